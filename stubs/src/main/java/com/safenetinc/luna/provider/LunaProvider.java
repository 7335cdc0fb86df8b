/*
 * Stand-in for com.safenetinc.luna.provider.LunaProvider, the JCE provider of the SafeNet Luna
 * JSP (vendor SDK, not on Maven Central). It offers AES ciphers and parameters under the name
 * "LunaProvider", computed in this process by BouncyCastle's implementation, for the keys of the
 * simulated partitions (LunaSecretKey).
 */
package com.safenetinc.luna.provider;

import java.security.Provider;

public final class LunaProvider extends Provider
{
	private static final long serialVersionUID = 1L;

	public LunaProvider()
	{
		super("LunaProvider", "1.0", "Stand-in for the SafeNet Luna JCE provider");
		put("Cipher.AES", "org.bouncycastle.jcajce.provider.symmetric.AES$ECB");
		put("AlgorithmParameters.AES", "org.bouncycastle.jcajce.provider.symmetric.AES$AlgParams");
	}
}
