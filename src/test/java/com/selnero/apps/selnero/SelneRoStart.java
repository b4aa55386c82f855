package com.selnero.apps.selnero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.AppServer;

/**
 * The start: plays the host's and the UI layer's parts around the app against the server
 * stand-in. Run it with `mvn -q test -Dtest=SelneRoStart [-Dnotices=FILE]`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CopyingNotificationManager.class)
public class SelneRoStart
{
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONArray notices = new JSONArray(Files.readString(Path.of(System.getProperty("notices", "stubs/notices.json"))));
		AppServer server = new AppServer("+15550100", "s3cret", "staff");
		server.queue(notices);
		System.out.println("server stand-in at " + server.url() + " with " + notices.length() + " notices queued");

		// The provider must be installed before encrypt, which looks up the keystore by the name
		// AndroidKeyStore.
		AppSetup.installKeyStore();
		AppSetup.writeConfig(app, "+15550100", AppSetup.encrypt("selnero", "s3cret"), "staff", "selnero", server.url());

		SelneRo activity = Robolectric.buildActivity(SelneRo.class).setup().get();
		// The started-service intent recorded by the activity's onCreate is reused, so the service
		// handles the app's own start request.
		ServiceController<SelneRoService> service = Robolectric.buildService(SelneRoService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);

		// On the first poll the fetch is refused for lack of a session, and that makes the service
		// log in.
		nextPoll(server, 1);
		await(() -> server.requests().stream().anyMatch(r -> r.startsWith("POST /login")));
		// The second poll fetches with the session and posts the queued notices.
		nextPoll(server, 2);
		await(() -> shadowOf(manager).getAllNotifications().size() >= notices.length());

		System.out.println("\nnotifications posted:");
		for (int i = 0; i < notices.length(); i++) {
			int id = notices.getJSONObject(i).getInt("notification_id");
			Notification n = shadowOf(manager).getNotification(id);
			// A notice that wasn't posted, for instance because a wait ran out, is skipped rather
			// than failing the run.
			if (n == null) {
				continue;
			}
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			System.out.println("  id " + id + ": " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText()
					+ "\n    tap opens " + tap.getComponent().getShortClassName()
					+ " with notification_type=" + tap.getStringExtra("notification_type")
					+ " notification_id=" + tap.getStringExtra("notification_id")
					+ " new_status=" + tap.getStringExtra("new_status"));
		}

		SelneRoService.stopMyService(activity);
		// destroy runs the service's shutdown, which sends the logout awaited on the next line.
		service.destroy();
		await(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /logout")));
		System.out.println("\nserver request log:");
		server.requests().forEach(r -> System.out.println("  " + r));
		// The server stops here; none of the helpers printed below use it.
		server.stop();

		System.out.println("\ndevice helpers, as the UI layer calls them:");
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reuses the test provider so that getFilePath resolves to the path held in its DATA
		// column.
		Robolectric.setupContentProvider(AndroidUtilTest.FilesProvider.class, "com.selnero.test.files");
		AndroidUtilTest.FilesProvider.columns = new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
		System.out.println("  createChooseImageIntent:   " + describe(AndroidUtil.createChooseImageIntent().getParcelableExtra(Intent.EXTRA_INTENT)));
		System.out.println("  createChooseCameraIntent:  " + describe(AndroidUtil.createChooseCameraIntent()));
		System.out.println("  getCameraFilePath:         " + AndroidUtil.getCameraFilePath());
		System.out.println("  getFilePath:               " + AndroidUtil.getFilePath(app, Uri.parse("content://com.selnero.test.files/images/1")));
		System.out.println("  createCallIntent direct:   " + describe(AndroidUtil.createCallIntent("+15550100", "direct")));
		// Any type other than "direct" gives a dial intent.
		System.out.println("  createCallIntent dial:     " + describe(AndroidUtil.createCallIntent("+15550100", "dial")));
		System.out.println("  addContactIntent:          " + describe(AndroidUtil.addContactIntent("+15550100", "Ann Lee", "Acme")));
		System.out.println("  openLocationSettings:      " + describe(AndroidUtil.openLocationSettings()));
		System.out.println("  gpsStatus:                 " + AndroidUtil.gpsStatus(app));
		System.out.println("  openUrl:                   " + describe(AndroidUtil.openUrl("https://example.org/help")));
		System.out.println("  isExternalStorageWritable: " + AndroidUtil.isExternalStorageWritable());
		System.out.println("  mobileBuildInfo:           " + AndroidUtil.mobileBuildInfo());
	}

	private static String describe(Intent intent) {
		// Shows the data URI when there is one and otherwise the MIME type, followed by the extras
		// bundle if any.
		return intent.getAction() + " " + (intent.getDataString() != null ? intent.getDataString() : intent.getType())
				+ (intent.getExtras() != null ? " " + intent.getExtras() : "");
	}

	/** Advances the clock to the next pending poll and waits until the server has seen that many fetches. */
	private static void nextPoll(AppServer server, int fetches) throws InterruptedException {
		// Expects a poll to be pending. With none, the reported time is 0 and the delay comes out
		// negative.
		long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
		System.out.println("advancing the clock " + delay + " ms to the next poll");
		ShadowLooper.idleMainLooper(delay, TimeUnit.MILLISECONDS);
		await(() -> server.requests().stream().filter(r -> r.startsWith("GET /api/notifications/fetch")).count() >= fetches);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// After 10 s this returns without failing, even if the condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}
}
