/*
 * Declares mail operations: resolving a name and address from a mail address, running a task for a
 * MailClient, and an admin-restriction flag.
 */
package com.zoho.deluge.v2.core.mail;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;
import org.json.JSONException;
import org.json.JSONObject;

@DefaultQualifier(NonNull.class)
public interface MailEngine {	
	JSONObject getNameAndMailId(String mailAddress) throws JSONException;

	void executeMailTask(MailClient mailClient);

	boolean IsMailAdminRestrict();
}
