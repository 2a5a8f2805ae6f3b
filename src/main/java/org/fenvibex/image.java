/*
 * Base64-encodes an image file's bytes, refusing any file whose real path falls outside the
 * configured ImagePath directory.
 */
package org.fenvibex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * 图片文件转base64，只读 ImagePath 目录（空为工作目录）内的文件
 */
public class image {

	public static String getImgStr(String path) throws Exception {
		Path dir = Paths.get(new ReadIniFile().readFile().get("ImagePath")).toRealPath();
		// Absolute or '../' paths can escape dir here, so the check below compares real paths.
		Path file = dir.resolve(path).toRealPath();
		if (!file.startsWith(dir)) {
			throw new IOException("Not in ImagePath: " + path);
		}
		return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
	}
}
