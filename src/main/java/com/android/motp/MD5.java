/*
 * Hashes the text's bytes with MD5 once, at construction, and renders the 16-byte digest as hex.
 */
package com.android.motp;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	
	byte[] digest;
	
	public MD5(CharSequence text) {
		try {
			digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String asHex() {
		// Signum 1 keeps the value non-negative, and %032x restores the leading zeros BigInteger
		// drops.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
