/*
 * Pushes each notification to listeners through NotificationsBroadcaster as a JSON event named
 * Notification, with no HTTP call to the messaging server.
 */
package com.lorrevel.cams.action.notifier;

import com.lorrevel.cams.db.entity.CAMSNotification;
import com.lorrevel.cams.web.NotificationsBroadcaster;

import dagger.Lazy;

import javax.inject.Inject;

@BuiltInNotifier
public class TVINotifier implements Notifier {
	public static final String TYPE = "tvi";
	private final Lazy<NotificationsBroadcaster> notification_broadcaster;

	@Inject
	public TVINotifier(Lazy<NotificationsBroadcaster> notification_broadcaster) {
		this.notification_broadcaster = notification_broadcaster;
	}

	@Override
	public void sendNotification(CAMSNotification notification) {
		// The broadcaster is first obtained from the Lazy here, on the first send.
		notification_broadcaster.get().broadcastJson("Notification", notification);
	}
}
