// Stand-in for the outside crypto utility that no registry serves: hands encryption to the
// instance set with setEnDecryptInstance.
package com.zoho.framework.utils.crypto;

public class CryptoUtil
{
	private static EnDecryptAES256Impl instance = new EnDecryptAES256Impl();

	public static void setEnDecryptInstance(EnDecryptAES256Impl enDecrypt)
	{
		instance = enDecrypt;
	}

	public static String encrypt(String plainText, String cryptTag) throws Exception
	{
		return instance.encrypt(plainText, cryptTag);
	}

	public static String decrypt(String cipherText, String cryptTag) throws Exception
	{
		return instance.decrypt(cipherText, cryptTag);
	}
}
