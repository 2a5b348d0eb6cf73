/*
 * Decrypts stored passwords, reading the aes256.key setting again on every call and raising any
 * kind of failure as one RuntimeException.
 */
package com.melnelor.bdf.util.security;

import com.melnelor.bdf.util.properties.GlobalProperties;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密存储配置中保存的密码
 */
public class DecoderUtil {

	/**
	 * Base64 of AES-256/ECB/PKCS5Padding ciphertext; the key is the setting aes256.key (64 hex digits).
	 */
	public static String aes256(String encrypted) {
		// Null input returns null without the key being read.
		if (encrypted == null) {
			return null;
		}
		try {
			String hex = GlobalProperties.getProperty("aes256.key", "");
			byte[] key = new byte[hex.length() / 2];
			for (int i = 0; i < key.length; i++) {
				// Each pair of hex digits becomes one byte, e.g. "1f" gives 31; an odd last digit
				// is dropped by the integer division.
				key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			// The MIME decoder skips line breaks and any other characters outside the Base64
			// alphabet.
			byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(encrypted));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException("password decryption failed", e);
		}
	}
}
