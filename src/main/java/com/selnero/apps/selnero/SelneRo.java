package com.selnero.apps.selnero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity. It starts the notification service; a tapped notice reaches it again
 * (FLAG_ACTIVITY_SINGLE_TOP) and its intent, with the notice's extras, becomes the current one.
 */
public class SelneRo extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SelneRoService.startMyService(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}
}
