/*
 * Runs AuthServlet_New against a FaceBodyStub process started on a free port, with
 * facebody.endpoint and facebody.protocol pointed at it. Two synthetic PNGs under target serve as
 * photos, and the 'face' logger is captured. call() feeds mocked parameters to doGet or doPost and
 * returns the written body, which the tests compare as code|message|score.
 */
package org.zalmelor;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.*;

public class AuthServlet_NewTest {

	private static Process stub;
	private static File a, b;
	private static StringWriter log = new StringWriter();

	@BeforeClass
	public static void start() throws Exception {
		int port = freePort();
		stub = new ProcessBuilder("java", "stubs/FaceBodyStub.java", "" + port).redirectErrorStream(true).start();
		// Blocks until the stub prints its listening line (stderr is merged), so requests don't
		// race server startup.
		new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		System.setProperty("facebody.endpoint", "localhost:" + port);
		System.setProperty("facebody.protocol", "HTTP");
		a = photo(0, new File("target"));
		b = photo(90, new File("target"));
		Logger.getLogger("face").addAppender(new WriterAppender(new SimpleLayout(), log));
	}

	@AfterClass
	public static void stop() {
		stub.destroy();
	}

	@Test
	public void comparesPhotoPathsAndInlineBase64() throws Exception {
		assertEquals("1|比对成功|100.0", call(false, "张三丰", a.getPath(), a.getPath()));
		String unlike = call(false, "张三丰", a.getPath(), b.getPath());
		// substring(7) skips the seven-character prefix '1|比对成功|', leaving only the score.
		assertTrue(unlike, unlike.startsWith("1|比对成功|") && Double.parseDouble(unlike.substring(7)) < 100);
		String inline = Base64.getEncoder().encodeToString(Files.readAllBytes(a.toPath()));
		assertEquals(unlike, call(false, "张三丰", inline, b.getPath()));
		assertEquals(unlike, call(true, "张三", a.getPath(), b.getPath()));
		// Expects masked names in the log: 张三丰 becomes 张*丰 and the two-character 张三 becomes 张*.
		assertTrue(log.toString(), log.toString().contains("Name:张*丰 | semblance:") && log.toString().contains("Name:张* | semblance:"));
		// This photo is created in the system temp directory rather than target, and it is
		// expected to yield an empty body.
		assertEquals("", call(false, "张三", photo(0, null).getPath(), a.getPath()));
	}

	@Test
	public void failingServiceAnswersServiceError() throws Exception {
		// pom.xml is a file but not an image; like the unreachable endpoint below, it is expected
		// to give the service-error reply.
		assertEquals("3|服务异常|", call(false, "张三", "pom.xml", a.getPath()));
		// A just-released port has no listener, so connections fail; finally restores the old
		// endpoint for other tests.
		String endpoint = System.setProperty("facebody.endpoint", "localhost:" + freePort());
		try {
			assertEquals("3|服务异常|", call(false, "张三", a.getPath(), b.getPath()));
		} finally {
			System.setProperty("facebody.endpoint", endpoint);
		}
	}

	private static String call(boolean get, String name, String facefile, String idphoto) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getParameter("name")).thenReturn(name);
		when(req.getParameter("certno")).thenReturn("110101190001010011");
		when(req.getParameter("facefile")).thenReturn(facefile);
		when(req.getParameter("idphoto")).thenReturn(idphoto);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		StringWriter out = new StringWriter();
		when(resp.getWriter()).thenReturn(new PrintWriter(out));
		if (get) {
			new AuthServlet_New().doGet(req, resp);
		} else {
			new AuthServlet_New().doPost(req, resp);
		}
		return out.toString();
	}

	private static File photo(int shift, File dir) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				// Red is a horizontal gradient offset by shift modulo 256 and green a vertical
				// one, so shift 90 makes b differ from a without being blank.
				image.setRGB(x, y, ((x * 4 + shift) % 256) << 16 | (y * 4) << 8);
			}
		}
		File file = File.createTempFile("face", ".png", dir);
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
