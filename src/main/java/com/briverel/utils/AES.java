/*
 * Encrypts and decrypts strings with AES under a key derived once into a static field, the first
 * time an instance is created. Text goes from value bytes through AES to uppercase hex and then
 * Base64, and decrypt runs the same steps backwards; both return their input unchanged when
 * anything throws. The byte variants skip the hex and Base64 layers and take the key string from
 * the caller.
 */
package com.briverel.utils;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密类
 */
public class AES {
	private static String key = null;
	private static final String HEX_CHARS = "0123456789ABCDEF";
	private static final int CRYPTO_PROVIDER_MIN_SDK = 17;
	
	private static final byte[] keyBytes = new byte[16];

	public AES(Context context) {
		if (key == null) {
			try {
				throw new Exception();
			} catch (Exception e) {
				// When the seed literal is longer than ten characters, only its characters at
				// indexes 2 to 7 feed the derivation.
				if ("AES_KEY_SEED_PLACEHOLDER".length() > 10) {
					deriveKey("AES_KEY_SEED_PLACEHOLDER".substring(2, 8));
				} else {
					deriveKey("AES_KEY_SEED_PLACEHOLDER");
				}
				if (key == null && key.length() == 0) {
					key = "AES_FALLBACK_KEY_PLACEHOLDER";
				}
			}
		}
	}

	private void deriveKey(String inputKey) {
		String keyString = MD5.stringMd5(inputKey);
		int length = keyString.length();
		// Keeps a middle slice of the digest string: for a 32-character digest this is
		// substring(7, 23), 16 characters.
		key = keyString.substring(length / 4 - 1, length / 2 + 7);
	}

	public String encrypt(String value) {
		try {
			String hex = bytesToHex(this.aesEncrypt(
					generateKey(key.getBytes()), value.getBytes()));
			value = new String(Base64.encode(hex.getBytes(), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public String decrypt(String message) {
	
		if (message != null && message.length() > 0) {
			try{
				byte[] keyData = key.getBytes();
				int lenght;
				if (keyData.length < 16) {
					lenght = keyData.length;
				}
				else {
					lenght = 16;
				}
				System.arraycopy(keyData, 0, keyBytes, 0, lenght);
				String messageData = new String(Base64.decode(message, Base64.DEFAULT));
				byte[] deData = aesDecrypt(generateKey(keyData), hexToBytes(messageData));
				message = new String(deData);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return message;
	}

	public byte[] encryptBytes(String key, byte[] message) throws Exception {
		return aesEncrypt(generateKey(key.getBytes()), message);
	}

	public byte[] decryptBytes(String key, byte[] message) throws Exception {
		return aesDecrypt(generateKey(key.getBytes()), message);
	}

	private byte[] generateKey(byte[] key) throws Exception {
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		SecureRandom secureRandom;
		// Either branch turns the same key bytes into the same key: MD5 directly yields 16 bytes
		// for AES-128, while the older path draws the key from a SHA1PRNG seeded with those bytes.
		if (Build.VERSION.SDK_INT >= CRYPTO_PROVIDER_MIN_SDK) {
			// The seeded "Crypto" SHA1PRNG no longer exists, so the same seed must give the same key another way.
			return java.security.MessageDigest.getInstance("MD5").digest(key);
		} else {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
		}
		secureRandom.setSeed(key);
		try {
			keyGenerator.init(128, secureRandom);
		} catch (Exception e1) {
			try {
				keyGenerator.init(192, secureRandom);
			} catch (Exception e2) {
				keyGenerator.init(256, secureRandom);
			}
		}
		return keyGenerator.generateKey().getEncoded();
	}

	private byte[] aesEncrypt(byte[] key, byte[] message) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		// A bare "AES" transformation uses the provider's default mode and padding, so encryption
		// and decryption must run on providers that agree on it.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		return cipher.doFinal(message);
	}

	private byte[] aesDecrypt(byte[] key, byte[] message) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		return cipher.doFinal(message);
	}

	public String toHexString(String value) {
		return bytesToHex(value.getBytes());
	}

	public String hexToString(String hex) {
		return new String(hexToBytes(hex));
	}

	public byte[] hexToBytes(String hex) {
		// An odd-length string drops its last character and a non-hex pair throws
		// NumberFormatException; "FF" parses to 255, whose byteValue is -1.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Integer
					.valueOf(hex.substring(2 * i, 2 * i + 2), 16)
					.byteValue();
		}
		return bytes;
	}

	public String bytesToHex(byte[] bytes) {
		if (null != bytes) {
			StringBuffer hexChars = new StringBuffer(bytes.length * 2);
			for (int count = 0; count < bytes.length; count++) {
				byte currentByte = bytes[count];
				appendHexByte(hexChars, currentByte);
			}
			return hexChars.toString();
		} else {
			return "";
		}
	}

	private void appendHexByte(StringBuffer string, byte aByte) {
		// The mask after the shift is needed because bytes are sign-extended: for -1 (0xFF), aByte
		// >> 4 is -1, and & 0x0F turns it into 15, giving "F".
		string.append(HEX_CHARS.charAt((aByte >> 4) & 0x0F)).append(
				HEX_CHARS.charAt(aByte & 0x0F));
	}
}
