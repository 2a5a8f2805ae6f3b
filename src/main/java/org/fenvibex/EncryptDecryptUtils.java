/*
 * Encrypts a string with AES in CFB mode without padding and Base64-encodes the ciphertext, and
 * reverses both steps to decrypt. Each call builds a fresh Cipher from the same static key and IV,
 * so a value round-trips only while both methods share these constants.
 */
package org.fenvibex;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 
 * AES加解密转base64 
 */  
public class EncryptDecryptUtils {
	private static final String ENCODE = "UTF-8";
	private static final String AES = "AES";
	private static final byte[] AES_IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; // 初始向量
	private static final byte[] AES_KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; 
	/**
	 * CFB works as a stream mode, so the ciphertext is as long as the UTF-8 plaintext bytes; for
	 * example, 5 bytes in give 5 bytes out and an 8-character Base64 string.
	 */
	private static final String CIPHER_ALGORITHM = "AES/CFB/NOPadding";

	
	public static String doEncryptEncode(String content) throws Exception{
		SecretKeySpec secretKeySpec = new SecretKeySpec(AES_KEY, AES);
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);//算法/模式/补码方式
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(AES_IV));
		byte[] result =  cipher.doFinal(content.getBytes(ENCODE));
		return Base64.getEncoder().encodeToString(result);
	}  	
	public static String doDecodeDecrypt(String content) throws Exception{
		SecretKeySpec secretKeySpec = new SecretKeySpec(AES_KEY, AES);
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);//算法/模式/补码方式
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(AES_IV));
		// Base64 decoding comes before decryption, the reverse of the encrypt order. Malformed
		// Base64 throws IllegalArgumentException out of this method.
		byte[] base64 = Base64.getDecoder().decode(content);
		byte[] result =  cipher.doFinal(base64);
		return new String(result, Charset.forName(ENCODE)); 
	}  	
}
