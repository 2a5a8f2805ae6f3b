/*
 * Compares a submitted face image with an ID photo through the Alibaba Cloud facebody CompareFace
 * API and writes a pipe-separated result line. doGet hands off to doPost. doPost decrypts the
 * Account entry from the INI file and reads it as JSON to get the access key pair, falling back to
 * placeholders, then calls ALiYun. ALiYun resolves both images, masks the name for logging, builds
 * a client through createClient and writes either a success line with the confidence or an error
 * line.
 */
package org.zalmelor;

import com.aliyun.facebody20191230.Client;
import com.aliyun.facebody20191230.models.CompareFaceRequest;
import com.aliyun.facebody20191230.models.CompareFaceResponse;
import com.aliyun.tea.TeaException;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.Common;
import com.aliyun.teautil.models.RuntimeOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.fenvibex.EncryptDecryptUtils;
import org.fenvibex.LoggerEnum;
import org.fenvibex.ReadIniFile;
import org.fenvibex.image;

/**
 * 人脸比对servlet入口
 *
 */
public class AuthServlet_New extends HttpServlet {

	/**
	 * All of this servlet's logging goes to the logger named by LoggerEnum.face.
	 */
	private static Logger logger = LogManager.getLogger(LoggerEnum.face.toString());
	
	private static final long serialVersionUID = 545769489424179515L;

    public Client createClient(String accessKeyId, String accessKeySecret) throws Exception {
        Config config = new Config();
        // The endpoint is the Shanghai host unless the facebody.endpoint system property overrides
        // it. The protocol comes only from facebody.protocol.
        try {
            // 您的AccessKey ID
            config.setAccessKeyId(accessKeyId);
            // 您的AccessKey Secret
            config.setAccessKeySecret(accessKeySecret);
            // 访问的域名
            config.endpoint = System.getProperty("facebody.endpoint", "facebody.cn-shanghai.aliyuncs.com");
            config.protocol = System.getProperty("facebody.protocol");
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        // The client is built even if a setting above failed, using whatever fields were set.
        return new Client(config);
    }

	/**
	 * get请求转交post处理
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * post请求入口
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/html,charset=utf-8");
		resp.setCharacterEncoding("UTF-8");
		// The request encoding must be set before the first getParameter call in ALiYun, so that
		// the name is decoded as UTF-8.
		req.setCharacterEncoding("UTF-8");
		PrintWriter out = null;
		String appID = "";
		String appKey = "";
		String area = "";
		try
		{
			out = resp.getWriter();
			ReadIniFile rf = new ReadIniFile();
			Map<String, String> map = rf.readFile();
			String info = map.get("Account");
			// Account holds Base64 AES ciphertext of a JSON object with aliyun_id and aliyun_key.
			// Any failure in reading, decrypting or parsing jumps to the catch, which installs the
			// placeholder credentials.
			String account = EncryptDecryptUtils.doDecodeDecrypt(info);
			JSONObject jsonObject = JSONObject.fromObject(account);
			appID = jsonObject.getString("aliyun_id");
			appKey = jsonObject.getString("aliyun_key");
			area = map.get("Area");

			// An empty id or key falls back to the same placeholders as a failure does.
			if (appID.equals("") || appKey.equals("")) {
				appID = "YOUR_ACCESS_KEY_ID";
				appKey = "YOUR_ACCESS_KEY_SECRET";
				area = "3706";
			}
		}
		catch (Exception e)
		{
			appID = "YOUR_ACCESS_KEY_ID";
			appKey = "YOUR_ACCESS_KEY_SECRET";
			area = "3706";
		}

		try
		{
			ALiYun(req, resp, out, appID, appKey);
		}
		catch (Exception e){
			e.printStackTrace();
			// Exceptions that escape ALiYun become a 400 response. These include a missing request
			// parameter or a failing image lookup before the comparison.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	// 用以阿里云做人脸识别
	private void ALiYun(HttpServletRequest req, HttpServletResponse resp, PrintWriter out, String appID, String appKey) throws Exception {
		String name = "", confidence = "";
		JSONObject resultJson = null;
		name = req.getParameter("name");
		req.getParameter("certno");
		String facefile = req.getParameter("facefile");
		String face = facefile;
		// A value shorter than 260 characters goes through image.getImgStr, and a longer one is
		// sent as given. A missing parameter throws NullPointerException here.
		if(facefile.length()<260 ) {
			face = image.getImgStr(facefile);
		}
		String idphoto = req.getParameter("idphoto");
		String id = idphoto;
		if(idphoto.length()<260 ) {
			id = image.getImgStr(idphoto);
		}
		
		// 姓名脱敏后用于日志
		if( name.length()==2 ) {
			// For example, "AB" becomes "A*" and "ABCD" becomes "A*D". One-character names are
			// logged unchanged.
			name = name.substring(0, 1) + "*";
		}else if( name.length()>2 ) {
			name = name.substring(0, 1) + "*" + name.substring(name.length()-1);
		}
		
		Client client = this.createClient(appID, appKey);
		// Image A is the submitted face and B is the ID photo. Common.toBytes turns each string
		// into request bytes.
		CompareFaceRequest compareFaceRequest = new CompareFaceRequest()
				// 不设置人脸图像的质量检测阈值
				.setQualityScoreThreshold(null)
				.setImageDataA(Common.toBytes(face))
				.setImageDataB(Common.toBytes(id));
		RuntimeOptions runtime = new RuntimeOptions();
		try {
			CompareFaceResponse compareFaceResponse = client.compareFaceWithOptions(compareFaceRequest, runtime);			
			String result = new Gson().toJson(compareFaceResponse);
			// The response is serialised with Gson and parsed again so the confidence can be read
			// from body.data. A missing field throws and ends in the generic catch.
			resultJson = JSONObject.fromObject(result).getJSONObject("body").getJSONObject("data");
			confidence = resultJson.getString("confidence");
			logger.debug( "Name:" + name + " | semblance:" + confidence );
			// The success line is status, message and confidence separated by pipes, for example
			// "1|比对成功|87.5".
			out.write("1|比对成功|" + confidence);
			out.flush();
			out.close();
		} catch (TeaException error) {
			Common.assertAsString(error.message);
			logger.error(error.message);
			// confidence is still empty unless the failure came after it was read, so the third
			// field is normally blank.
			out.write("3|服务异常|" + confidence);
			out.flush();
			out.close();
		} catch (Exception _error) {
			// Other exceptions are wrapped in a TeaException so they get the same message logging
			// and output as the branch above.
			TeaException error = new TeaException(_error.getMessage(), _error);
			Common.assertAsString(error.message);
			logger.error(error.message);
			out.write("3|服务异常|" + confidence);
			out.flush();
			out.close();
		}
	}

}
