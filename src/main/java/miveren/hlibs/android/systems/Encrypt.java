/*
 * Encrypts and decrypts bytes with a text passphrase: both methods hash the UTF-8 passphrase with
 * MD5 into a 16-byte AES key and run AES in ECB mode with PKCS7 padding, so decrypt reverses
 * encrypt only with the same passphrase.
 */
package miveren.hlibs.android.systems;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {
	public static byte[] encrypt(String keyStr, byte[] data) throws Exception {
		MessageDigest md = MessageDigest.getInstance("md5");
		byte[] digestOfPassword = md.digest(keyStr.getBytes("UTF-8"));
		SecretKey key = new SecretKeySpec(digestOfPassword, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(String keyStr, byte[] data) throws Exception {
		MessageDigest md = MessageDigest.getInstance("md5");
		byte[] digestOfPassword = md.digest(keyStr.getBytes("UTF-8"));
		SecretKey key = new SecretKeySpec(digestOfPassword, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// A wrong passphrase usually shows up as a padding exception from doFinal rather than as
		// garbled output.
		return cipher.doFinal(data);
	}
}
