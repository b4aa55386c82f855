/*
 * Robolectric tests of the AndroidUtil helpers. They cover the intents built for picking or
 * capturing images, calling, adding contacts, location settings and URLs. They also cover the
 * file-path lookup through a content provider, GPS and storage status, and the build-info JSON.
 * FilesProvider is a minimal provider whose static columns field a test sets before querying, and
 * whose last cursor lets the test check that the helper closed it. The camera tests depend on
 * Robolectric's external Pictures directory, which one test blocks with a symlink.
 */
package com.selnero.apps.selnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest
{
	/** Serves one row with the columns named in COLUMNS, and keeps the last cursor handed out. */
	public static class FilesProvider extends ContentProvider
	{
		/**
		 * A test sets this before each query, and the returned cursor has exactly these columns.
		 * Leaving DATA out is how the test provokes the IllegalArgumentException it expects.
		 */
		static String[] columns;
		/**
		 * Kept so a test can assert afterwards that the caller closed the cursor, even when the
		 * caller threw.
		 */
		static Cursor last;

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// The DATA column holds a path and every other column a bare file name, so the
				// test can tell which column the helper read.
				row[i] = columns[i].equals(MediaStore.MediaColumns.DATA) ? "/sdcard/DCIM/cat.jpg" : "cat.jpg";
			}
			cursor.addRow(row);
			last = cursor;
			return cursor;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void choosePhotoWrapsPickOfImages() {
		Intent chooser = AndroidUtil.createChooseImageIntent();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
	}

	@Test
	public void filePathIsTheDataColumnAndAMissingColumnThrows() {
		// Registers the provider under the authority used in the URI below, so the application's
		// content resolver routes the query to it.
		Robolectric.setupContentProvider(FilesProvider.class, "com.selnero.test.files");
		Uri uri = Uri.parse("content://com.selnero.test.files/images/1");
		FilesProvider.columns = new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
		assertEquals("/sdcard/DCIM/cat.jpg", AndroidUtil.getFilePath(context, uri));

		FilesProvider.columns = new String[] {MediaStore.MediaColumns.DISPLAY_NAME};
		try {
			AndroidUtil.getFilePath(context, uri);
			fail("a provider without DATA must throw");
		} catch (IllegalArgumentException expected) {
			// The cursor must be closed even though the lookup threw, so the helper has to release
			// it on failure as well.
			assertTrue(FilesProvider.last.isClosed());
		}
	}

	@Test
	public void cameraPathIsTheExtraOutputFile() {
		Intent intent = AndroidUtil.createChooseCameraIntent();
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
		// The intent's output URI and the remembered camera path must agree, so a later
		// getCameraFilePath finds the captured file.
		assertEquals(output.getPath(), AndroidUtil.getCameraFilePath());
		File file = new File(AndroidUtil.getCameraFilePath());
		// The name is IMG_, eight digits, an underscore, six digits and .jpg, for example
		// IMG_12345678_123456.jpg.
		assertTrue(file.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SelneRo"),
				file.getParentFile());
		// The helper must have created the SelneRo folder itself.
		assertTrue(file.getParentFile().isDirectory());
	}

	@Test
	public void cameraIntentWithoutAPicturesDirectoryHasNoOutput() throws Exception {
		// Pictures/SelneRo links to a place under a plain file, so mkdirs fails even for root.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File plain = new File(pictures, "plain");
		assertTrue(plain.createNewFile());
		Files.createSymbolicLink(new File(pictures, "SelneRo").toPath(), new File(plain, "SelneRo").toPath());
		Intent intent = AndroidUtil.createChooseCameraIntent();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
		// Without the folder the intent still captures but names no output, and the remembered
		// path is null, so callers must expect null.
		assertFalse(intent.hasExtra(MediaStore.EXTRA_OUTPUT));
		assertNull(AndroidUtil.getCameraFilePath());
	}

	@Test
	public void onlyDirectPlacesTheCall() {
		Intent direct = AndroidUtil.createCallIntent("+15550100", "direct");
		assertEquals(Intent.ACTION_CALL, direct.getAction());
		assertEquals("tel:+15550100", direct.getDataString());
		// The match is case-sensitive: "Direct" falls back to ACTION_DIAL, which only opens the
		// dialer.
		assertEquals(Intent.ACTION_DIAL, AndroidUtil.createCallIntent("+15550100", "Direct").getAction());
	}

	@Test
	public void addContactCarriesPhoneNameAndCompany() {
		Intent intent = AndroidUtil.addContactIntent("+15550100", "Ann Lee", "Acme");
		assertEquals(ContactsContract.Intents.Insert.ACTION, intent.getAction());
		assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, intent.getType());
		assertEquals("+15550100", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("Ann Lee", intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("Acme", intent.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
	}

	@Test
	public void locationSettingsAction() {
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, AndroidUtil.openLocationSettings().getAction());
	}

	@Test
	public void gpsStatusFollowsTheGpsProvider() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The status string follows only the GPS provider's enabled flag in the shadow
		// LocationManager.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals("ON", AndroidUtil.gpsStatus(context));
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("OFF", AndroidUtil.gpsStatus(context));
	}

	@Test
	public void openUrlViewsTheAddress() {
		Intent intent = AndroidUtil.openUrl("https://example.org/a?b=1");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/a?b=1", intent.getDataString());
	}

	@Test
	public void storageIsWritableOnlyWhenMountedReadWrite() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AndroidUtil.isExternalStorageWritable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only media counts as not writable; only MEDIA_MOUNTED passes.
		assertFalse(AndroidUtil.isExternalStorageWritable());
	}

	@Test
	public void buildInfoIsJson() throws Exception {
		// ShadowBuild changes the static Build fields that the helper reads. The SDK level and
		// release are checked against whatever the runner provides.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setBrand("AcmeBrand");
		ShadowBuild.setModel("A1");
		JSONObject info = new JSONObject(AndroidUtil.mobileBuildInfo());
		assertEquals("Acme", info.getString("manufacturer"));
		assertEquals("AcmeBrand", info.getString("brand"));
		assertEquals("A1", info.getString("model"));
		assertEquals(Build.VERSION.SDK_INT, info.getInt("SDKVersion"));
		assertEquals(Build.VERSION.RELEASE, info.getString("androidVersion"));
		// osName comes from the JVM's system property, which is the host's operating system under
		// Robolectric.
		assertEquals(System.getProperty("os.name"), info.getString("osName"));
	}
}
