package com.lorrevel.cams.action.notifier;

import com.lorrevel.cams.db.entity.CAMSNotification;

import java.io.UnsupportedEncodingException;

/**
 * Callers must handle the checked UnsupportedEncodingException even though the built-in notifiers
 * do not throw it.
 */
public interface Notifier {
	/**
	 * Builds a notification using details in the {@link CAMSNotification} and sends it to its recipients
	 * @param camsNotification the content of the notification
	 */
	public void sendNotification(CAMSNotification camsNotification) throws UnsupportedEncodingException;
}
