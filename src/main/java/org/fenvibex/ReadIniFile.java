/*
 * Loads the classpath file config.ini, read as UTF-8, into a map of trimmed key=value pairs,
 * rereading it on every call.
 */
package org.fenvibex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * 读取类路径下的配置文件config.ini（key=value）
 */
public class ReadIniFile {

	public Map<String, String> readFile() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				ReadIniFile.class.getClassLoader().getResourceAsStream("config.ini"), Charset.forName("UTF-8")));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int index = line.indexOf('=');
				// Splits at the first '=', so ' a = b=c' gives a→'b=c'. Lines without '=' or
				// starting with it are skipped, and a later duplicate key wins.
				if (index > 0) {
					map.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
				}
			}
		} finally {
			reader.close();
		}
		return map;
	}
}
