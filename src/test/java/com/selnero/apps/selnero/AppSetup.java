package com.selnero.apps.selnero;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import standin.AndroidKeyStoreProvider;

/** What the device and the app's sign-in leave behind before the service runs. */
class AppSetup
{
	/** Installs the keystore stand-in, as the device has it installed. */
	static void installKeyStore()
	{
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	/**
	 * Creates an AES key under alias in the keystore and returns plain encrypted with it, as
	 * Base64 of the 12-byte IV and the GCM ciphertext.
	 */
	static String encrypt(String alias, String plain) throws GeneralSecurityException, IOException
	{
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		SecretKey key = generator.generateKey();
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		store.setKeyEntry(alias, key, null, null);
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] data = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** Writes the app's INI config: [AUTH] with the given keys and [SERVER] http_host. */
	static void writeConfig(Context context, String mobile, String password, String realm, String alias,
			String httpHost) throws IOException
	{
		File file = new File(context.getFilesDir(), ".config/SelneRo/SelneRoApp.conf");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "[AUTH]\nmobile = " + mobile + "\npassword = " + password
				+ "\nrealm = " + realm + "\nkeystoreAlias = " + alias + "\n\n[SERVER]\nhttp_host = " + httpHost + "\n");
	}
}
