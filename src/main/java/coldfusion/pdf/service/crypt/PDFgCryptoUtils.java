package coldfusion.pdf.service.crypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto primitives of the registration protocol. The session id goes to the calling server RSA
 * encrypted with its public key; each auth token is Base64 of a 12 byte IV followed by the
 * AES/GCM ciphertext and its 128 bit tag, under the key SHA-256 of the session id as a decimal
 * string in UTF-8.
 */
public final class PDFgCryptoUtils {

	private static final SecureRandom random = new SecureRandom();
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH = 128;

	public static long generateRandom() {
		return random.nextLong();
	}

	public static byte[] rsaEncrypt(byte[] data, PublicKey publicKey) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}

	/**
	 * Decrypts an auth token; throws when the token was not made with this session id.
	 */
	public static String decrypt(String authToken, String sessionId) throws GeneralSecurityException {
		ByteBuffer token = ByteBuffer.wrap(Base64.getDecoder().decode(authToken));
		byte[] iv = new byte[IV_LENGTH];
		token.get(iv);
		byte[] key = MessageDigest.getInstance("SHA-256").digest(sessionId.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH, iv));
		return new String(cipher.doFinal(token.array(), IV_LENGTH, token.remaining()), StandardCharsets.UTF_8);
	}
}
