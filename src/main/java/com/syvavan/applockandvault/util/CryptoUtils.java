/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding. The UTF-8 bytes of the
 * key string form the key, so encrypt and decrypt must get the same key string.
 */
package com.syvavan.applockandvault.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES with the given 8-byte key; the cipher text travels as Base64.
 */
public class CryptoUtils
{
	private static SecretKey makeKey(String key) throws Exception
	{
		// DESKeySpec uses the first 8 bytes and throws InvalidKeyException when fewer are given.
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
	}

	public static String encrypt(String plain, String key) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, makeKey(key));
		// NO_WRAP writes the Base64 on one line without line breaks, and decrypt decodes it with
		// the same flag.
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decrypt(String cipherText, String key) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, makeKey(key));
		return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), "UTF-8");
	}
}
