// Stand-in for the outside AES-256 implementation that no registry serves: AES-256/CBC with a
// random IV, the key derived from the cryptTag by SHA-256 (a fixed default tag when it is null);
// the IV and cipher text are Base64 encoded together.
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl
{
	private static final String DEFAULT_TAG = "MSPIntegrationCryptTag";

	private Cipher getCipher(int mode, String cryptTag, byte[] iv) throws Exception
	{
		byte[] key = MessageDigest.getInstance("SHA-256").digest((cryptTag == null ? DEFAULT_TAG : cryptTag).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public String encrypt(String plainText, String cryptTag) throws Exception
	{
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, cryptTag, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
		System.arraycopy(encrypted, 0, out, 16, encrypted.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public String decrypt(String cipherText, String cryptTag) throws Exception
	{
		byte[] in = Base64.getDecoder().decode(cipherText);
		byte[] plain = getCipher(Cipher.DECRYPT_MODE, cryptTag, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
		return new String(plain, StandardCharsets.UTF_8);
	}
}
