/*
 * Default MailEngine: getNameAndMailId returns null, executeMailTask does nothing, and
 * IsMailAdminRestrict reports false, so callers get no lookup result and no restriction.
 */
package com.zoho.deluge.v2.core.mail;

import org.json.JSONException;
import org.json.JSONObject;

public class MailEngineImpl implements MailEngine {

    @Override
    public JSONObject getNameAndMailId(String mailAddress) throws JSONException {
        return null;
    }

    @Override
    public void executeMailTask(MailClient mailMessage) {
    }

    @Override
    public boolean IsMailAdminRestrict() {
      
        return false;
    }

}
