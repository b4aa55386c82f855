/*
 * Runs a started Android service that polls the server for notifications and shows them as system
 * notifications. onCreate reads the server address from the app's config file, builds one HTTP
 * client whose cookie store carries the login session, and posts a Handler runnable. Each run
 * starts a worker thread for fetchNotifications, then adjustPolling re-queues the runnable at an
 * interval chosen from a network and battery score. A receiver for connectivity and battery
 * broadcasts also calls adjustPolling, and the m_queued_request counter keeps at most one runnable
 * pending. A 401 reply triggers loginClient, and onDestroy logs off on a background thread.
 */
package com.selnero.apps.selnero;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.client.methods.RequestBuilder;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.URI;

import org.jini.JIniFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelneRoService extends Service
{
	public static void startMyService(Context ctx)
	{
		ctx.startService( new Intent(ctx, SelneRoService.class));
	}
	
	public static void stopMyService(Context ctx)
	{
		ctx.stopService( new Intent(ctx, SelneRoService.class));
	}

	/**
	 * Number of runnable posts waiting on the handler; enQueue refuses to post while it is above
	 * zero, so the polling loop and health broadcasts cannot stack duplicate posts.
	 */
	private int m_queued_request          = 0 ;
	/**
	 * Polling period in milliseconds for a health score of zero; score2Interval divides it by
	 * score plus one, so higher scores poll more often.
	 */
	private static int baseInterval = 120000;
	private static boolean auth_ok              = false;
	/**
	 * Fallback server root, passed as the fallback when onCreate reads SERVER/http_host from the
	 * config file; every request URL appends a path to it.
	 */
	private static String http_host             = "https://www.portal.example/";

	private static NotificationManager  m_notificationManager;
	private static Notification.Builder m_builder;
	/**
	 * Set by the constructor so the static sendNotice can use the running service as a Context for
	 * intents and the notification builder.
	 */
	private static SelneRoService m_instance;
	private Handler                     handler       ;
	private Runnable                    runnable      ;
	private static CloseableHttpClient  m_client      ;
	/**
	 * Shared by m_client, so the session cookie set by the login reply is sent with later fetch
	 * and logout requests.
	 */
	private static BasicCookieStore     cookieStore   ;
	/**
	 * Application context captured in onCreate; the static calculateHealth reads system services
	 * through it, so it must not run before onCreate.
	 */
	private static Context context ;
	private static BroadcastReceiver    healthReceiver;
	private static  String configFile;
	private static final String TAG = "SelneRoService>>";


	public SelneRoService()
	{
		super();
		m_instance = this;
		Log.v(TAG, "SelneRoService instantiated.");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context         = getApplicationContext();
		String appPath = context.getFilesDir().getAbsolutePath();
		Log.d(TAG, "appPath is " + appPath);
		configFile = appPath + "/.config/SelneRo/SelneRoApp.conf"; 
		Log.d(TAG, "configFile is " + configFile);
		http_host = new JIniFile(configFile).ReadString("SERVER", "http_host", http_host);
		Log.v(TAG, "onCreate of SelneRoService executed.");
		cookieStore     = new BasicCookieStore() ;
		m_client        = HttpClientBuilder.create().setDefaultCookieStore(cookieStore).build();
		// Created on the main thread during onCreate, so posted runnables also run on the main
		// thread, which is why the runnable hands network work to a new Thread.
		handler         = new Handler() ;
		runnable        = new Runnable()
		{
			@Override
			public void run() {
				try{
					Log.d(TAG, " ****** I am code in runnable ***** ");
					// fetchNotifications does blocking network I/O, which Android forbids on the
					// main thread; the runnable returns as soon as the thread starts, so the next
					// interval counts from dispatch, not from when the fetch ends.
					new Thread(new Runnable() {
						public void run()
						{
							try {
								fetchNotifications();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).start();					
				} catch (Exception e) {
				} finally {
					// The decrement comes before adjustPolling so the enQueue guard lets the next
					// post through; being in finally, it keeps the loop alive even if starting the
					// thread throws.
					m_queued_request--;
					adjustPolling();
				}
			}
		};

		Log.v(TAG, "posting runnable for the first time.");
  		// The first fetch runs 100 ms after creation; every later delay comes from adjustPolling.
  		enQueue(100);				//first time
		Log.v(TAG, "done posting runnable ");

		// Any connectivity or battery broadcast re-scores health: a negative score cancels the
		// pending post, and a later non-negative one restarts polling through enQueue.
		healthReceiver = new BroadcastReceiver() {
			       @Override
			       public void onReceive(Context context, Intent intent) {
                	     Log.d(TAG, " **** there is change in health condition. **** ");                                    
               		 	 adjustPolling();
				       
			       }
		};
		
		// Now add the filter
		IntentFilter healthFilter = new IntentFilter();
		healthFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		healthFilter.addAction(Intent.ACTION_BATTERY_LOW);
        healthFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        healthFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		healthFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        healthFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// A failed registration is only logged; polling then continues but no longer reacts to
		// health changes.
		try {
	    		registerReceiver(healthReceiver, healthFilter);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.v(TAG, "onStartCommand of SelneRoService executed.");
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }


	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind done");
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return false;
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before removeCallbacks so a late broadcast cannot call
		// adjustPolling and post the runnable again after it was removed.
		unregisterReceiver(healthReceiver);
		handler.removeCallbacks(runnable);
		// Logout is a network call, so it runs on its own thread, using the static client and
		// cookies, which outlive this method.
		new Thread(new Runnable() {
			public void run()
			{
				logoffClient();
			}
		}).start();
		
		Log.v(TAG, "service has been stopped.");
		super.onDestroy();
	}

	private void adjustPolling() {
		int score = calculateHealth();
		Log.d(TAG, "checking phone health score is :" + score);
		if(score < 0)  {
				Log.d(TAG, "health score not ok! , shall disable polling , score:" + score);
				handler.removeCallbacks(runnable);
				// Resetting the counter lets the next non-negative score, from a broadcast, queue
				// the runnable again.
				m_queued_request = 0;
		} 
		if(score >= 0)  {
				// Example: Wi-Fi with 85 % battery scores 2, giving 120000 / 3 = 40000 ms; mobile
				// data with 50 % scores 0, giving 120000 ms.
				int newInterval = score2Interval(score);
				Log.d(TAG, "enQuing runnable , score is: " + score + " interval:" + newInterval);
				enQueue(newInterval);
		}
	}

	/**
	 * Posts only when none is pending; a call while one waits is dropped, so its delay is not
	 * applied and the earlier schedule stands.
	 */
	private void enQueue(int delay)
	{
		Log.d(TAG, "attempting to queue a runnable.");
		if (m_queued_request > 0) {
			Log.d(TAG, " queue already has runnable, queueCount= " + m_queued_request);
			return;
		}
		m_queued_request++;
		handler.postDelayed(runnable, delay);
		Log.d(TAG, "runnable enQueued successfully " + m_queued_request);
	}

	/**
	 * Adds 1 for Wi-Fi and nothing for mobile data; with neither connected the score is -1 and the
	 * battery is not read. Otherwise a charge of 80 % or more adds 1 and below 20 % subtracts 2,
	 * so mobile data at 10 % gives -2.
	 */
	private static int calculateHealth() {
		Log.d(TAG, "checking network and battery conditions.");
    	ConnectivityManager connManager = 
		(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
     	NetworkInfo data_info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
     	NetworkInfo wifi_info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
     	boolean connected = false;
     	int score = 0;
		if (data_info != null && data_info.isConnected()) {
			Log.d(TAG, "detected mobile data 3G/4G network connectivity.");
			score += 0;
			connected = true;
		}
		if (wifi_info != null && wifi_info.isConnected()) {
			Log.d(TAG, "detected WiFI connectivity.");
			score += 1;
			connected = true;
		}
		if (!connected) { 
			Log.d(TAG, "detected no connectivity :-(");
			score = -1;			
		} else {
			// check battery level
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		    // Passing a null receiver only returns the current sticky battery intent; nothing is
		    // registered.
		    Intent batteryStatus = context.registerReceiver(null, iFilter);
		    int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
		    int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
		    // For example a level of 45 on a scale of 100 gives 45. With no battery intent both
		    // values are -1, and -100 / -1 gives 100, which counts as a good charge.
		    float batteryPct = level * 100 / (float)scale;
		    Log.d(TAG, "battery pct is: " + batteryPct);
		    if (batteryPct >= 80) {
		    		Log.d(TAG, "battery charge is good!");
		    		score += 1;
		    } else if (batteryPct >= 20) {
		    		Log.d(TAG, "battery charge is ok!");
		    		score += 0;
		    } else {
		    		Log.d(TAG, "battery charge is low :-( ");
		    		score -= 2;
		    }
		    Log.d(TAG, "final score is: " + score);
		}
		
		return score;
	}
	
	/**
	 * A score s divides the base period by s + 1, so score 1 gives 60000 ms; a negative score
	 * doubles it to 240000 ms.
	 */
	private static int score2Interval(int score) {
		int result = baseInterval;
		if(score >=0) {
			result = baseInterval / (score +1);
		} else {
			result = baseInterval * 2;		
		}
		return result;
	}

	/**
	 * A 401 only triggers loginClient and the fetch is not retried, so the next poll is the first
	 * sent with the new session. Any failure, including a missing TotalRecords field, is caught
	 * and logged here.
	 */
	private void fetchNotifications()
	{	
		String url;
		String content;
		Log.d(TAG, " fetching new notifications from server ...");
		try {
			url = http_host + "/api/notifications/fetch";
			HttpGet request = new HttpGet(url);
			// The same 10 second limit covers leasing a pooled connection, connecting and waiting
			// for data, so one poll cannot wait indefinitely at any of those stages.
			int CONNECTION_TIMEOUT_MS = 10*1000 ; // Timeout in millis.
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
					.setConnectTimeout(CONNECTION_TIMEOUT_MS)
					.setSocketTimeout(CONNECTION_TIMEOUT_MS)
					.build();
			request.setConfig(requestConfig);
			Log.v(TAG, "executing http request for " + url + " Waiting for response ...");			
			CloseableHttpResponse response = m_client.execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				// The body is not read on this path, so the response is closed to release its
				// connection for later requests.
				response.close();
				Log.d(TAG, "The client is not logged in.");
				loginClient() ;
			} else {
				content = dumpResponse(response );
				JSONObject json = new JSONObject(content);
				Log.d(TAG, "JSON stringified:"  + json.toString());
				int totalRecords = json.getInt("TotalRecords");
				Log.d(TAG, "TotalRecords is:" + totalRecords);
				if(totalRecords > 0) {
					sendNoticeAll(json);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loginClient() 
	{
		Log.d(TAG, "attempting to login...");
		Log.d(TAG, "config file path is:" + configFile);
		JIniFile config = new JIniFile(configFile );
		String mobile       = config.ReadString("AUTH" , "mobile"     , "");
		String password     = config.ReadString("AUTH" , "password"   , "");
		String realm        = config.ReadString("AUTH" , "realm"      , "");
		String keystoreAlias = config.ReadString("AUTH" , "keystoreAlias"   , "");
		// Returns without a request if any of the four AUTH entries is empty; the stored password
		// is then decrypted with the keystore entry named by keystoreAlias.
		if(mobile.isEmpty() || password.isEmpty() || realm.isEmpty() || keystoreAlias.isEmpty()) {
			Log.d(TAG, "credentials not yet in config file , cannot login.");
			return;
		}
		Log.d(TAG, "keystore Alias is:" + keystoreAlias);
		new AndroidKeyStore(context);
		String plainPassword = AndroidKeyStore.decryptString(keystoreAlias, password);
		try {
				HttpUriRequest login_request = RequestBuilder.post()
						.setUri(new URI(http_host + "/login"))
						.addParameter("login_type"  , realm  )
						.addParameter("mobile" 		, mobile  )
						.addParameter("password"    , plainPassword)
						.addParameter("encrypted_passwd"    , "1")
						.build();
				Log.d(TAG, "sending POST ...");
				CloseableHttpResponse response = m_client.execute(login_request);
				Log.d(TAG, "returned from POST");
				try {
					// The reply is only checked to parse as JSON; its fields are not inspected,
					// and the session itself lands in cookieStore through the shared client.
					String content = dumpResponse(response);
					JSONObject json = new JSONObject(content);
				} catch (Exception e) {
					Log.e(TAG, "JSON response not OK or not JSON");
					return;
				} finally {
					response.close();
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void logoffClient()
	{
		Log.d(TAG, "attempting to logoff ...");
		try {
			// Sent through the shared client so the request carries the session cookie; the JSON
			// reply is only logged.
			String url = http_host + "/logout" + "?json=1";
			HttpGet request = new HttpGet(url);
			Log.v(TAG, "executing http request for " + url + " Waiting for response ...");
			CloseableHttpResponse response = m_client.execute(request);
			try {
				String content = dumpResponse(response);
				JSONObject json = new JSONObject(content);
				Log.d(TAG, ">>>>>>> JSON response stringified:" + json.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "JSON response not OK or not JSON");
				return;
			} finally {
				response.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	

	/**
	 * Logs the status line and every header, then reads the whole body into a string, consuming
	 * the entity; if reading fails it returns an empty string, which then fails JSON parsing in
	 * the callers.
	 */
	public static String dumpResponse(HttpResponse response ) {
	  	    HttpEntity entity = response.getEntity();
	  	    String     content = "" ;

			Log.d(TAG, "----------------------------------------");
			Log.d(TAG, response.getStatusLine().toString());
			
			Header[] headers = response.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				Log.d(TAG, headers[i].toString() );
			}
			Log.d(TAG, "----------------------------------------");

            try {
               content = EntityUtils.toString(entity);
	           Log.d(TAG, "////////////////////////////////////");	             
               Log.d(TAG, content);
	           Log.d(TAG, "\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\");
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return content;
	}

	
	/**
	 * Walks the first TotalRecords entries of Records; each payload is itself a JSON string and is
	 * parsed a second time. A bad or missing record throws to the single catch, so later records
	 * in the batch are not shown while earlier ones already are.
	 */
	private static void sendNoticeAll(JSONObject json)
	{
		Log.d(TAG, "In sendNoticeAll ");
		try {
			int totalRecords = json.getInt("TotalRecords");
			JSONArray records = json.getJSONArray("Records");
			for (int i=0; i< totalRecords; i++) {
				JSONObject record = records.getJSONObject(i);
				String notification_type =  record.getString("notification_type") ;
				int notification_id = record.getInt("notification_id");
				String payloadStr = record.getString("payload") ;
				JSONObject payload = new JSONObject(payloadStr);
				String title = payload.getString("title") ;
				String message = payload.getString("content") ;
				Log.d(TAG, "i=" + i + " , id=[" + notification_id+ "] , message type: " + notification_type + ",  message=" + message + ",  payload=" + payloadStr );
				sendNotice(title, message, notification_id, notification_type, payload );
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * Routes a tap back to the SelneRo activity with the notice's type, id as a string and
     * new_status, which stays empty when the payload lacks it; SINGLE_TOP lets an instance already
     * on top receive it instead of a new one.
     */
    public static void sendNotice(String contentTitle, String contentText, int id, String notification_type, JSONObject payload )
	{
		Log.d(TAG, ">>>>>>>>>>> new notification id=" + id + " , contentTitle: " + contentTitle + " contentText: " + contentText);
		Intent intent = new Intent(m_instance, SelneRo.class);
    	intent.putExtra( "notification_type" , notification_type );
    	intent.putExtra( "notification_id" , String.valueOf(id) );
    	String new_status = "";
    	try {
	    	new_status = payload.getString("new_status") ;
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	intent.putExtra( "new_status" , new_status );
	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
	    intent.setAction(Intent.ACTION_MAIN);
    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The notice id is the request code, so each notice keeps its own PendingIntent and extras.
		PendingIntent pIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Manager and builder are created lazily and kept static; the builder is reused, so every
		// field is set again for each notice.
		if (m_notificationManager == null) {
			  m_notificationManager = (NotificationManager)m_instance.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (m_builder == null) {
			  m_builder = new Notification.Builder(m_instance);
		}
		m_builder.setSmallIcon(R.drawable.icon);
		m_builder.setContentIntent(pIntent);
		m_builder.setDefaults(Notification.DEFAULT_ALL);
		m_builder.setContentTitle(contentTitle);
		m_builder.setContentText(contentText);
		Notification n;
		// build() exists from Jelly Bean on; older versions use getNotification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
		  n = m_builder.build();
		} else {
		  n = m_builder.getNotification();
		}
	    // Auto-cancel removes the notice when tapped, and notify with an id already shown replaces
	    // that notice.
	    n.flags |= Notification.FLAG_AUTO_CANCEL;
		m_notificationManager.notify(id, n);
	}

}
