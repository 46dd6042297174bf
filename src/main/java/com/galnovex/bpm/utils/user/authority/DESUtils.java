package com.galnovex.bpm.utils.user.authority;

import com.galnovex.bpm.utils.ConfigUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of the workbench login password, with the key "desKey" of config.properties.
 * The result is upper-case hex, so it can stand in a URL query as it is.
 */
public class DESUtils {

	public static String encrypt(String data) throws Exception {
		DESKeySpec keySpec = new DESKeySpec(ConfigUtils.load().getProperty("desKey").getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
		byte[] bytes = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
