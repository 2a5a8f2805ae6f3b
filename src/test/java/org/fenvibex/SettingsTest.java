/*
 * Tests the settings helpers: Quality values written to a temporary config.ini must map to quality
 * names, account JSON must survive an encrypt/decrypt round trip, and Utility.random must stay
 * within 0 to 999,999,999.
 */
package org.fenvibex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void qualityFollowsConfigIni() throws Exception {
		// 测试用配置写入 target/test-classes（类路径在前），用完删除
		File ini = new File(SettingsTest.class.getClassLoader().getResource("").toURI().resolve("config.ini"));
		// Each pair is a written Quality value and the name getProperty must return; 9 checks that
		// an unknown value gives NONE.
		String[][] cases = { { "1", "LOW" }, { "2", "NORMAL" }, { "3", "HIGH" }, { "9", "NONE" } };
		try {
			for (String[] c : cases) {
				Files.write(ini.toPath(), ("Quality=" + c[0] + "\n").getBytes("UTF-8"));
				assertEquals(c[1], Utility.getProperty());
			}
		} finally {
			ini.delete();
		}
	}

	@Test
	public void accountSurvivesEncryptDecrypt() throws Exception {
		String account = "{\"aliyun_id\":\"账号\",\"aliyun_key\":\"密钥\"}";
		assertEquals(account, EncryptDecryptUtils.doDecodeDecrypt(EncryptDecryptUtils.doEncryptEncode(account)));
	}

	@Test
	public void randomStaysInRange() {
		int n = Utility.random();
		assertTrue(n >= 0 && n < 1000000000);
	}
}
