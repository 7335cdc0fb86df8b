/*
 * Stand-in for com.safenetinc.luna.UserRole of the SafeNet Luna JSP (vendor SDK, not on Maven
 * Central): the roles a Luna partition can be logged in with.
 */
package com.safenetinc.luna;

public enum UserRole
{
	CRYPTO_OFFICER,
	CRYPTO_USER
}
