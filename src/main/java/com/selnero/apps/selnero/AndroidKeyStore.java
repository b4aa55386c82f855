/*
 * Decrypts strings sealed with AES-GCM under an alias in the platform keystore. The constructor
 * loads the keystore into a static field, so one instance must be built before the static
 * decryptString is called.
 */
package com.selnero.apps.selnero;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Access to keys in the device's "AndroidKeyStore". decryptString takes Base64 of a 12-byte IV
 * followed by the AES/GCM/NoPadding ciphertext with its 128-bit tag.
 */
public class AndroidKeyStore
{
	private static final String TAG = "AndroidKeyStore>>";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	/**
	 * This is static and set only by the constructor. If no instance was built or loading failed,
	 * decryptString fails and reports it as IllegalStateException.
	 */
	private static KeyStore keyStore;

	public AndroidKeyStore(Context context)
	{
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
		} catch (Exception e) {
			Log.e(TAG, "cannot load AndroidKeyStore", e);
		}
	}

	public static String decryptString(String alias, String cipherText)
	{
		try {
			Key key = keyStore.getKey(alias, null);
			byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			// The GCM tag trails the ciphertext, so the cipher gets every byte after the 12-byte
			// IV. A wrong key or altered bytes make doFinal throw.
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("cannot decrypt with key " + alias, e);
		}
	}
}
