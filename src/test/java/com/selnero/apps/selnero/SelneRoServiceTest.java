package com.selnero.apps.selnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CopyingNotificationManager.class)
public class SelneRoServiceTest
{
	/**
	 * The service's first fetch, made before any login, is refused and recorded in this form.
	 */
	private static final String FETCH_401 = "GET /api/notifications/fetch 401";

	private final Application app = RuntimeEnvironment.getApplication();
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		// Installing again in every test does no harm, because Security.addProvider returns -1 and
		// adds nothing when a provider of that name is already present.
		AppSetup.installKeyStore();
		// Each test gets a fresh server on its own port, holding the only account that the configs
		// sign in with.
		server = new AppServer("+15550100", "s3cret", "staff");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void launchingSelneRoStartsTheService() {
		Robolectric.buildActivity(SelneRo.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SelneRoService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void scheduleFollowsNetworkAndBattery() throws Exception {
		config("");
		network(true, false);
		battery(85);
		Robolectric.buildService(SelneRoService.class).create();
		// The first poll is due 100 ms after create, before any interval applies.
		assertEquals(100, nextPoll());

		poll(100, 1);
		// The intervals seen in these tests are: wifi with battery at 80% or more waits 40 s,
		// mobile at 20 to 79% waits 120 s, and wifi at 50% waits 60 s. Battery under 20% schedules
		// nothing.
		assertEquals("wifi, battery 80% or more", 40000, nextPoll());

		network(false, true);
		battery(50);
		poll(40000, 2);
		assertEquals("mobile, battery 20 to 79%", 120000, nextPoll());

		network(true, false);
		battery(10);
		// No poll call comes first here: the battery broadcast alone removes the pending poll.
		assertEquals("battery under 20% stops polling", -1, nextPoll());
	}

	@Test
	public void noNetworkStopsPollingUntilItReturns() throws Exception {
		config("");
		network(true, false);
		battery(50);
		Robolectric.buildService(SelneRoService.class).create();
		assertEquals(100, nextPoll());

		network(false, false);
		// Losing both networks removes the pending poll. Reconnecting schedules a new one at the
		// interval for wifi and 50% battery.
		assertEquals(-1, nextPoll());

		network(true, false);
		assertEquals(60000, nextPoll());
	}

	@Test
	public void signsInOn401AndPostsEachFetchedRecord() throws Exception {
		// The config's password is Base64 of IV plus ciphertext, which the service decrypts with
		// the key stored under alias "selnero".
		config(AppSetup.encrypt("selnero", "s3cret"));
		server.queue(new JSONArray()
				.put(notice("order", 41, "Order shipped", "Your order left", "shipped"))
				.put(notice("chat", 42, "New message", "Hello there", "unread")));
		ServiceController<SelneRoService> service = Robolectric.buildService(SelneRoService.class).create();
		// The first fetch has no session and gets 401, and that answer sends the service to log
		// in.
		poll(100, 1);
		await(() -> server.requests().contains("POST /login 200"));

		// The next fetch carries the session cookie and receives both queued notices.
		poll(nextPoll(), 1);
		await(() -> server.requests().contains("GET /api/notifications/fetch 200"));
		NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(manager).getAllNotifications().size() == 2);

		// Each notice is posted with its notification_id as the notification id.
		Notification first = shadowOf(manager).getNotification(41);
		assertEquals("Order shipped", shadowOf(first).getContentTitle().toString());
		assertEquals("Your order left", shadowOf(first).getContentText().toString());
		Notification second = shadowOf(manager).getNotification(42);
		assertEquals("New message", shadowOf(second).getContentTitle().toString());
		assertEquals("Hello there", shadowOf(second).getContentText().toString());
		// The intent saved inside the PendingIntent names the launcher activity.
		Intent tap = shadowOf(second.contentIntent).getSavedIntent();
		assertEquals(SelneRo.class.getName(), tap.getComponent().getClassName());

		ActivityController<SelneRo> activity = Robolectric.buildActivity(SelneRo.class).setup();
		// SelneRo's onNewIntent replaces its current intent, so getIntent shows the tapped
		// notice's extras. Ids arrive as strings.
		activity.newIntent(tap);
		Intent shown = activity.get().getIntent();
		assertEquals("chat", shown.getStringExtra("notification_type"));
		assertEquals("42", shown.getStringExtra("notification_id"));
		assertEquals("unread", shown.getStringExtra("new_status"));
		// Tapping the other notice afterwards must show its own extras, so each notice's
		// PendingIntent keeps separate extras.
		activity.newIntent(shadowOf(first.contentIntent).getSavedIntent());
		shown = activity.get().getIntent();
		assertEquals("order", shown.getStringExtra("notification_type"));
		assertEquals("41", shown.getStringExtra("notification_id"));
		assertEquals("shipped", shown.getStringExtra("new_status"));
	}

	@Test
	public void anEmptyAuthKeySendsNoLogin() throws Exception {
		// The keystore alias is empty. The service logs that the credentials are missing and skips
		// login.
		AppSetup.writeConfig(app, "+15550100", AppSetup.encrypt("selnero", "s3cret"), "staff", "", server.url());
		Robolectric.buildService(SelneRoService.class).create();
		poll(100, 1);
		await(() -> ShadowLog.getLogsForTag("SelneRoService>>").stream()
				.anyMatch(item -> item.msg.startsWith("credentials not yet in config file")));
		// Exactly one request is recorded, so no login attempt follows the 401.
		assertEquals(List.of(FETCH_401), server.requests());
	}

	@Test
	public void aWrongPasswordIsRefusedAndNothingIsPosted() throws Exception {
		config(AppSetup.encrypt("selnero", "guess"));
		server.queue(new JSONArray().put(notice("order", 41, "Order shipped", "Your order left", "shipped")));
		ServiceController<SelneRoService> service = Robolectric.buildService(SelneRoService.class).create();
		poll(100, 1);
		await(() -> server.requests().contains("POST /login 401"));
		poll(nextPoll(), 2);
		// The second poll tries login again and is refused again. No fetch ever succeeds, so
		// nothing is posted.
		await(() -> server.requests().stream().filter("POST /login 401"::equals).count() == 2);
		NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	@Test
	public void stoppingTheServiceSignsOff() throws Exception {
		config("");
		SelneRo activity = Robolectric.buildActivity(SelneRo.class).setup().get();
		ServiceController<SelneRoService> service = Robolectric.buildService(SelneRoService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		SelneRoService.stopMyService(activity);
		assertEquals(SelneRoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// stopMyService only records the stop here. destroy runs onDestroy, which logs out and
		// leaves no poll pending.
		service.destroy();
		await(() -> server.requests().contains("GET /logout 200"));
		assertEquals(-1, nextPoll());
	}

	private void config(String encryptedPassword) throws Exception {
		AppSetup.writeConfig(app, "+15550100", encryptedPassword, "staff", "selnero", server.url());
	}

	private static JSONObject notice(String type, int id, String title, String content, String status) throws Exception {
		return new JSONObject().put("notification_type", type).put("notification_id", id)
				.put("title", title).put("content", content).put("new_status", status);
	}

	/** Sets which networks are connected and tells the service with a connectivity broadcast. */
	private void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcast receivers run on the main looper, so the looper is idled before the test reads
		// any effect.
		ShadowLooper.idleMainLooper();
	}

	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	private void battery(int percent) {
		// The broadcast is sticky, so a service registering afterwards still reads this level at
		// once.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
		ShadowLooper.idleMainLooper();
	}

	/** Milliseconds until the next pending poll, or -1 when none is pending. */
	private static long nextPoll() {
		long when = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
		// A time of 0 means no task is pending. Otherwise the result is the remaining delay from
		// the current uptime.
		return when == 0 ? -1 : when - SystemClock.uptimeMillis();
	}

	/** Advances the clock by millis and waits until the server has seen the given number of fetches. */
	private void poll(long millis, int fetches) throws InterruptedException {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		// The check uses at least, not equals, so a count already reached still passes. It counts
		// every fetch since this server started.
		await(() -> server.requests().stream().filter(r -> r.startsWith("GET /api/notifications/fetch")).count() >= fetches);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		// 200 tries of 50 ms give a 10-second limit.
		fail("timed out");
	}
}
