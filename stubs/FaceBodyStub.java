// 本地替身：代替阿里云 facebody 的 CompareFace 服务（无法访问真实服务时使用），仅依赖 JDK
// 启动：java stubs/FaceBodyStub.java 8089
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class FaceBodyStub {

	private static final int GRID = 16;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", FaceBodyStub::handle);
		server.start();
		System.out.println("FaceBodyStub listening on " + port);
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		String requestId = UUID.randomUUID().toString();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Any Authorization header, or none, is accepted; the key id is only pulled out for
		// logging, whereas the real service checks the request signature.
		String keyId = auth == null ? "" : auth.replaceAll(".*Credential=([^,]*).*", "$1");
		int status = 200;
		String json;
		try {
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			double confidence = compare(decode(form.get("ImageDataA")), decode(form.get("ImageDataB")));
			json = "{\"RequestId\":\"" + requestId + "\",\"Data\":{\"Confidence\":" + confidence + "}}";
			System.out.println("CompareFace AccessKeyId=" + keyId + " Confidence=" + confidence);
		} catch (Exception e) {
			status = 400;
			String message = e.getMessage() == null ? e.toString() : e.getMessage();
			json = "{\"RequestId\":\"" + requestId + "\",\"Code\":\"InvalidImage\",\"Message\":\""
					+ message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
			System.out.println("CompareFace AccessKeyId=" + keyId + " error: " + message);
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseForm(String body) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				form.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		}
		return form;
	}

	// base64 解码并读取图片，读不出时报错
	private static BufferedImage decode(String data) throws Exception {
		if (data == null) {
			throw new IllegalArgumentException("Missing image data");
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)));
		if (image == null) {
			throw new IllegalArgumentException("The image can not be read");
		}
		return image;
	}

	// 两张图缩成灰度小网格，100 减去平均差（百分比）
	private static double compare(BufferedImage a, BufferedImage b) {
		// Confidence is plain pixel similarity of two 16x16 gray grids, not face matching, so
		// identical images give 100.0 and faceless images still get a score, unlike the real
		// face-compare service.
		double[] ga = grid(a), gb = grid(b);
		double diff = 0;
		for (int i = 0; i < ga.length; i++) {
			diff += Math.abs(ga[i] - gb[i]);
		}
		return Math.round((100 - diff / ga.length / 255 * 100) * 100) / 100.0;
	}

	private static double[] grid(BufferedImage image) {
		double[] cells = new double[GRID * GRID];
		int[] counts = new int[GRID * GRID];
		int w = image.getWidth(), h = image.getHeight();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y), cell = (y * GRID / h) * GRID + x * GRID / w;
				cells[cell] += 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
				counts[cell]++;
			}
		}
		for (int i = 0; i < cells.length; i++) {
			cells[i] /= Math.max(counts[i], 1);
		}
		return cells;
	}
}
