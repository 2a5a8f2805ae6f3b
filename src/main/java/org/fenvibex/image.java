package org.fenvibex;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * 图片文件转base64
 */
public class image {

	public static String getImgStr(String path) throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
	}
}
