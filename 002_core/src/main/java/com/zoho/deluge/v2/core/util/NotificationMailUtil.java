/*
 * Builds a map of mail header fields for an error notification. The map uses a fixed subject, tag
 * and language, and the given message is the body text. Any exception thrown while the map is
 * being filled is swallowed, so the caller never sees it.
 */
package com.zoho.deluge.v2.core.util;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class NotificationMailUtil {

    public static void sendErrorMail(String message) {
        try{
            String subjectmessage = "Send Mail Task Failed";
            Map<String, Object> mailDetails = new HashMap<>();
            mailDetails.put("Project-Key", "projectKey");
            mailDetails.put("MailFrom", "mailFromAddr");
            mailDetails.put("From", "noreply-sendmailtaskerror@mailer.example");
            mailDetails.put("mailFromAddr", "systemgenerated@usermail.example");
            mailDetails.put("To", "info@notify.example");
            // The message is stored as given, without any check or change.
            mailDetails.put("TEXT", message);
            mailDetails.put("Subject", subjectmessage);
            mailDetails.put("Language", "English");
            mailDetails.put("Tag", "Deluge-Sendmail-Failed");

        }catch (Exception e){
            // Failures while preparing the error mail are ignored.
        }
    }
}
