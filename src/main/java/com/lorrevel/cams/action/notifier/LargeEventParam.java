package com.lorrevel.cams.action.notifier;

/**
 * A binary payload paired with the MIME type that describes it.
 */
public interface LargeEventParam {
	// mime type of the data
	String getMimeType();
	// data payload
	byte[] getData();
}
