/*
 * Stand-in for BlowFishUtil of the maker's shared library, which is not to be had: Blowfish
 * encryption through javax.crypto, the key being the bytes of the given text, the result in hex.
 */
package com.rennero.raymedi.common.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BlowFishUtil {

	private BlowFishUtil() {
	}

	public static String blowFishEncryptionInHex(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
