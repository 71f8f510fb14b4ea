/*
 * Both methods build a key from the raw bytes given and use the platform's default AES cipher. Any
 * failure, such as null input or a key of the wrong length, is reported by returning null instead
 * of throwing.
 */
package com.obnomex.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Encrypts and decrypts strings with AES,
 * using Base64 for the encrypted text
 *
 */
public final class AesUtil {
	
	public static final String UTF8_CHARSET 
	= new String(new char[]{'u','t','f','-','8'});
	
	public static final String AES_ALGORITHM 
	= new String(new char[]{'A','E','S'});
	
	/**
	 * Text is turned into UTF-8 bytes, encrypted, then Base64-encoded with the DEFAULT flag, which
	 * inserts line breaks.
	 */
	public static String encrypt(String text, byte[] cachedKey){
		
		String result = null;
		
		try {
			final SecretKeySpec key = new SecretKeySpec(cachedKey, AES_ALGORITHM);
			final Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encData = cipher.doFinal(text.getBytes(UTF8_CHARSET));
			result = Base64.encodeToString(encData, Base64.DEFAULT);
		}catch (Throwable t){
		}
		return result;
	}
	
	/**
	 * Reverses encrypt step by step, so it needs the same key bytes; the DEFAULT decoder accepts
	 * the line breaks encrypt adds.
	 */
	public static String decrypt(String text, byte[] cachedKey){
		
		String result = null;
		
		try {
			final byte[] encryptedBytes = Base64.decode(text, Base64.DEFAULT);
			final SecretKeySpec key = new SecretKeySpec(cachedKey, AES_ALGORITHM);
			final Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decData = cipher.doFinal(encryptedBytes);
			result = new String(decData, UTF8_CHARSET);
		}catch (Throwable t){
		}
		return result;
	}
}
