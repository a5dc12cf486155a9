package com.zoho.deluge.encryption;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A stored secret key pair as the cypher functions use it: the algorithm ("RSA" or "ECDSA"), the
 * curve name for ECDSA, and either key, which may be missing.
 */
public class KeyPair {

	private final String algorithm;
	private final String curve;
	private final PublicKey publicKey;
	private final PrivateKey privateKey;

	public KeyPair(String algorithm, String curve, PublicKey publicKey, PrivateKey privateKey) {
		this.algorithm = algorithm;
		this.curve = curve;
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getCurve() {
		return curve;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
