/*
 * Helpers that return a time-seeded random integer and map the Quality setting from ReadIniFile to
 * a label.
 */
package org.fenvibex;

import java.util.Date;
import java.util.Map;
import java.util.Random;

public class Utility {

	/**
	 * 以当前时间为种子生成随机数
	 */
	public static int random() {
		Date date = new Date();
		long timeMill = date.getTime();
        System.out.println(timeMill);
        // Seeding with the millisecond clock means two calls in the same millisecond return the
        // same value, always in 0 to 999999999.
        Random rand = new Random(timeMill);
        return rand.nextInt(1000000000);
	}
	
	/**
	 * 读取系统配置的图像质量
	 */
	public static String getProperty() {
		// 图像质量 1-低，2-普通，3-高
		String quality = "";
		try
		{
			ReadIniFile rf = new ReadIniFile();
			Map<String, String> map = rf.readFile();
			quality = map.get("Quality");
			// Any failure, including a null from a missing Quality key, is caught below and gives
			// NONE. For example, "2" becomes NORMAL and "5" becomes NONE.
			if( quality.equals("1") ) {
				quality = "LOW";
			}else if( quality.equals("2") ) {
				quality = "NORMAL";
			}else if( quality.equals("3") ) {
				quality = "HIGH";
			}else {
				quality = "NONE";
			}
		}
		catch (Exception e)
		{
			quality = "NONE";
		}
		
		return quality;
	}
}
