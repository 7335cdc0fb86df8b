/*
 * Stand-in for com.safenetinc.luna.provider.key.LunaSecretKey of the SafeNet Luna JSP (vendor
 * SDK, not on Maven Central): a secret (AES) key of a simulated partition, held in memory.
 */
package com.safenetinc.luna.provider.key;

import javax.crypto.SecretKey;

public final class LunaSecretKey extends LunaKey implements SecretKey
{
	private static final long serialVersionUID = 1L;

	private final SecretKey key;

	public LunaSecretKey(SecretKey key)
	{
		this.key = key;
	}

	@Override
	public String getAlgorithm()
	{
		return key.getAlgorithm();
	}

	@Override
	public String getFormat()
	{
		return key.getFormat();
	}

	@Override
	public byte[] getEncoded()
	{
		return key.getEncoded();
	}
}
