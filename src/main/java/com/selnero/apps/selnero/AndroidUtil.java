package com.selnero.apps.selnero;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build Intents and read device state for the app. The only shared state is
 * cameraFilePath, which links a camera capture to the later path lookup.
 */
public class AndroidUtil {
	private static final String TAG = "AndroidUtil >>>>>>  ";
	
	public static Intent createChooseImageIntent() {
		Log.d(TAG, " I am in Java file AndroidUtil function  createChooseImageIntent ");    
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		return Intent.createChooser(intent, "Select Photo");
	}
	
	/**
	 * Returns the DATA column of the first row for the given content Uri. The cursor is closed in
	 * finally even when a column lookup throws.
	 */
	public static String getFilePath(Context context, Uri uri)
	{
		Cursor cursor = null;
		String file_path = "";
		
		try {			
		    String fileName = "";
		   	final String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};			 
	        cursor = context.getContentResolver().query(uri, projection, null, null, null);
	
	        // getColumnIndexOrThrow throws IllegalArgumentException when the provider does not
	        // expose the column, and the exception propagates to the caller.
	        final int column_index_fname = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
	        final int column_index_fpath = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
	        cursor.moveToFirst();
	        fileName = cursor.getString(column_index_fname);
	        file_path = cursor.getString(column_index_fpath);
	        Log.d(TAG, " AndroidUtil function  fileName is " +fileName);	        
	        Log.d(TAG, " AndroidUtil function  filePath is " +file_path);
	    } finally {
	        if(cursor!=null)
	        	cursor.close();
	    }
	    return file_path;
	}
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * createChooseCameraIntent sets it and getCameraFilePath reads it back after the capture.
	 */
	public static String cameraFilePath;

	public static Intent createChooseCameraIntent() {
		Log.d(TAG, " I am in Java file AndroidUtil function  createChooseCameraIntent ");
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    
		File f = getOutputMediaFile(MEDIA_TYPE_IMAGE);
		
		// The path is stored before the intent is launched because the camera app writes to the
		// EXTRA_OUTPUT file, and the caller needs that location afterwards. Without a file (the
		// directory can't be created) there is no EXTRA_OUTPUT and getCameraFilePath gives null.
		cameraFilePath = f == null ? null : f.getPath();
		Log.d(TAG, " In  createChooseCameraIntent getPath = " + cameraFilePath );		 		
		if (f != null)
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
	      
		return intent;
	}
	
	public static Intent createCallIntent(String number, String method) {		
		Log.d(TAG, " I am in Java file AndroidUtil function  createCallIntent ");
		Intent call_intent;
		// Only the exact string "direct" places the call at once. Any other value opens the dialer
		// with the number filled in. method must not be null.
		if(method.equals("direct")==true) {			
			call_intent = new Intent(Intent.ACTION_CALL);
		} else {			
			call_intent = new Intent(Intent.ACTION_DIAL);
		}
		call_intent.setData(Uri.parse("tel:"+number));		
		return call_intent;
	}
	
	public static Intent addContactIntent(String number, String name, String co_name) {		
		Log.d(TAG, " I am in Java file AndroidUtil function  addContactIntent ");
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, co_name);

		return intent;
	}	
	
	public static Intent openLocationSettings() {		
		return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}	

	//Check GPS ON/OFF
	public static String gpsStatus(Context context)
	{
	    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    String status = "OFF";
	    boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    if (gps_enabled) status = "ON";
	    return status;
	}	
	
	public static String getCameraFilePath() {		
		Log.d(TAG, " In getCameraFilePath cameraFilePath = " + cameraFilePath );
		return cameraFilePath;
	}

	public static Intent openUrl(String url) {
  	  	Intent intent = new Intent(Intent.ACTION_VIEW);  	
  	  	intent.setData(Uri.parse(url));	
  	  	return intent;
	}
	
	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
	    // A read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * Returns null if the directory cannot be created or if type is not MEDIA_TYPE_IMAGE. Names
	 * have the form IMG_yyyyMMdd_HHmmss.jpg, so two calls in the same second give the same file.
	 */
	private static File getOutputMediaFile(int type){
		// To be safe, you should check that the SDCard is mounted
	    // using Environment.getExternalStorageState() before doing this.
	    File mediaFile = null;
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"SelneRo");
	    // This location works best if you want the created images to be shared
	    // between applications and persist after your app has been uninstalled.

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            Log.d(TAG, "failed to create directory through mkdirs ");
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +  "IMG_"+ timeStamp + ".jpg");
	    }
	    
	    return mediaFile;
		
	}	

	/**
	 * Returns a JSON string. SDKVersion is an int, and the other values are strings. If put
	 * throws, the fields added so far are still returned.
	 */
	public static String mobileBuildInfo() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("osName", System.getProperty("os.name"));
			// OS Version
			obj.put("osVersion", System.getProperty("os.version"));
			// Manufacturer
			obj.put("manufacturer", Build.MANUFACTURER);
			// Phone brand and model
			obj.put("brand", Build.BRAND);
			obj.put("model", Build.MODEL);
			// Android version
			obj.put("SDKVersion", Build.VERSION.SDK_INT);
			obj.put("androidVersion", Build.VERSION.RELEASE);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	
}
