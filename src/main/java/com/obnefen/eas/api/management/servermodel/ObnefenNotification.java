package com.obnefen.eas.api.management.servermodel;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * A notification sent by a managed object, its source being the object's name.
 */
public class ObnefenNotification extends Notification {

	public ObnefenNotification(String type, ObjectName source, long sequenceNumber, String message) {
		super(type, source, sequenceNumber, message);
	}
}
