/*
 * Hashes strings with MD5 and deletes files by path.
 */
package zm.mobile.util;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	/**
	 * The md5 of s as 32 lowercase hex digits.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			// BigInteger(1, …) reads the digest as positive, and %032x restores leading zeros, so
			// a digest starting with byte 0x0a gives "0a…", not "a…".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
