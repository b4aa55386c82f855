package com.selnero.apps.selnero;

import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The host's part in notify: a device's notification service gets a copy of each notice, while
 * Robolectric keeps the caller's object, which a reused Notification.Builder changes afterwards.
 */
@Implements(NotificationManager.class)
public class CopyingNotificationManager extends ShadowNotificationManager
{
	@Implementation
	@Override
	protected void notify(String tag, int id, Notification notification) {
		super.notify(tag, id, notification.clone());
	}
}
