/*
 * Checks that sendmail and pushnotification blocks reach the example host with their expressions
 * already evaluated. After each run the test casts the referencer's external object to
 * ScriptHost.External and reads the mails or pushes it collected. These tests therefore depend on
 * the host recording each hand-over in those lists.
 */
package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.livedata.MailClient;

import java.util.List;

import org.junit.jupiter.api.Test;

class ScriptMailTest {

    @Test
    void sendmailReachesTheHostsHandOverWithItsFields() throws Exception {
        // from is the admin-user variable, not a literal, and the expected address shows it
        // resolved. The message n + " guests" is computed before the hand-over.
        Resultant resultant = ScriptExample.run("n = 2;\nsendmail\n[\n    from: zoho.adminuserid\n    to: \"ann@example.com\", \"bob@example.com\"\n"
                + "    subject: \"Party\"\n    message: n + \" guests\"\n]\n");
        assertFalse(resultant.isFailure());
        List<MailClient> mails = ((ScriptHost.External) resultant.getExecutionReferencer().getExternal()).mails;
        assertEquals(1, mails.size());
        assertEquals("admin@example.com", mails.get(0).getFromAddr());
        assertEquals(List.of("ann@example.com", "bob@example.com"), mails.get(0).getToAddr());
        assertEquals("Party", mails.get(0).getSubject());
        assertEquals("2 guests", mails.get(0).getMessage());
    }

    @Test
    void sendmailFromTheAdminsAddressIsHandedOver() throws Exception {
        // Here the same admin address is given as a literal, and it is handed over unchanged.
        Resultant resultant = ScriptExample.run("sendmail\n[\n    from: \"admin@example.com\"\n    to: \"ann@example.com\"\n    subject: \"Party\"\n    message: \"hi\"\n]\n");
        List<MailClient> mails = ((ScriptHost.External) resultant.getExecutionReferencer().getExternal()).mails;
        assertEquals(List.of("admin@example.com"), mails.stream().map(MailClient::getFromAddr).toList());
    }

    @Test
    void pushNotificationReachesTheHostWithItsComputedValues() throws Exception {
        Resultant resultant = ScriptExample.run("who = \"ann@example.com\";\nn = 3;\npushnotification\n[\n    to: who\n"
                + "    title: \"Table \" + n\n    message: \"Your table for \" + n + \" is ready\"\n];\ninfo \"sent\";\n");
        List<List<String>> pushes = ((ScriptHost.External) resultant.getExecutionReferencer().getExternal()).pushes;
        // Each push is recorded as a list of recipient, title and message, in that order, with the
        // concatenations already done.
        assertEquals(List.of(List.of("ann@example.com", "Table 3", "Your table for 3 is ready")), pushes);
    }
}
