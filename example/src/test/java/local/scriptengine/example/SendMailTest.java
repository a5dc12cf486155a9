/*
 * Runs a sendmail statement inside a void function with one parameter and checks what reaches the
 * host's MailEngine. The statement is built as a tree with HostTree. send sets an Outbox as the
 * expression engine's mail interface, then runs the function with "Ann" as its argument. The
 * Outbox keeps every MailClient it is handed. The tests cover the fields the statement fills, the
 * errors raised before sending, and which from addresses worked out at run time the caller's login
 * and admin ids allow.
 */
package local.scriptengine.example;

import static local.scriptengine.example.HostTree.function;
import static local.scriptengine.example.HostTree.text;
import static local.scriptengine.example.HostTree.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.ExpressionEngineImpl;
import com.zoho.deluge.v2.core.engine.expression.function.ClientInterfaceImpl;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngineManager;
import com.zoho.deluge.v2.core.engine.expression.http.ApacheHttpEngine;
import com.zoho.deluge.v2.core.exception.MailException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.mail.FileAttachmentDetail;
import com.zoho.deluge.v2.core.mail.MailClient;
import com.zoho.deluge.v2.core.mail.MailEngine;
import com.zoho.deluge.v2.core.mail.SendMailAttachment;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.DelugeVoid;
import com.zoho.deluge.v2.core.statement.SendMailConfig;
import com.zoho.deluge.v2.core.statement.SendMailStatement;
import com.zoho.deluge.v2.crud.SchemaModuleManager;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * sendmail hands the MailClient it fills to the MailEngine that the host sets; the host's engine
 * here keeps what it is given.
 */
class SendMailTest {

    /** The host's mail engine: keeps each mail, takes the address out of "Name <address>". */
    private static final class Outbox implements MailEngine {
        /**
         * Filled in the order executeMailTask is called. The tests read the first mail and count
         * the rest.
         */
        final List<MailClient> sent = new ArrayList<>();
        /**
         * Returned by IsMailAdminRestrict. When it is true, the admin address is refused as the
         * sender.
         */
        final boolean adminRestricted;

        Outbox(boolean adminRestricted) {
            this.adminRestricted = adminRestricted;
        }

        @Override
        public JSONObject getNameAndMailId(String mailAddress) {
            return new JSONObject().put("address", mailAddress.replaceAll(".*<|>.*", "").trim());
        }

        @Override
        public void executeMailTask(MailClient mailClient) {
            sent.add(mailClient);
        }

        @Override
        public boolean IsMailAdminRestrict() {
            return adminRestricted;
        }
    }

    /** sendmail [from: .. to: .., "b@x.com, c@x.com" subject: .. message: .. attachments: file: ..] in void f(string who) */
    private static void send(EngineSet engines, Outbox outbox, DelugeExpression from, List<DelugeExpression> to) {
        engines.getExpressionEngine().setMailInterface(outbox);
        SendMailConfig mail = new SendMailConfig(from, to, List.of(text("boss@x.com")), null, null, text("Hello"),
                HostTree.op("+", text("Hi "), variable("who")), null, null,
                List.of(new SendMailAttachment(SendMailAttachment.AttachmentType.FILE, text("notes"), null)));
        // The function's single parameter who receives "Ann", so the message becomes "Hi Ann".
        HostTree.run(engines, function(DelugeVoid.class, new String[] {"who"}, new SendMailStatement(mail, HostTree.at())),
                new ExecutionDetails(), "Ann");
    }

    private static EngineSet engines() {
        return Example.engines(new SchemaModuleManager(new InMemoryPersistenceHandler()));
    }

    @Test
    void theMailFilledFromTheScriptGoesToTheHostsMailEngine() {
        Outbox outbox = new Outbox(false);
        // The second to entry holds two addresses separated by a comma. The statement splits it,
        // which gives three recipients.
        send(engines(), outbox, text("Shop <shop@x.com>"), List.of(text("a@x.com"), text("b@x.com, c@x.com")));
        MailClient mail = outbox.sent.get(0);
        // The sender is kept as written, name included, not reduced to the address.
        assertEquals("Shop <shop@x.com>", mail.getFrom());
        assertEquals(List.of("a@x.com", "b@x.com", "c@x.com"), mail.getTo());
        assertEquals(List.of("boss@x.com"), mail.getCc());
        assertEquals("Hello", mail.getSubject());
        assertEquals("Hi Ann", mail.getMessage());
        // The config sets neither content type nor language, so these two values are ones the
        // statement fills in itself.
        assertEquals("HTML", mail.getContentType());
        assertEquals("English", mail.getLanguage());
        assertEquals("notes", ((DelugeText) ((FileAttachmentDetail) mail.getAttachments().get(0)).getValue()).getTextValue());
    }

    @Test
    void aMissingToOrAMalformedSenderIsReportedBeforeAnythingIsSent() {
        Outbox outbox = new Outbox(false);
        MailException noTo = assertThrows(MailException.class, () -> send(engines(), outbox, text("shop@x.com"), null));
        assertTrue(noTo.getMessage().startsWith("SendMail Error: 'to' parameter is required"), noTo.getMessage());
        // The closing '>' is missing, which makes the from address malformed.
        MailException badFrom = assertThrows(MailException.class, () -> send(engines(), outbox, text("Shop <shop@x.com"), List.of(text("a@x.com"))));
        assertTrue(badFrom.getMessage().startsWith("SendMail Error: invalid email address format in 'from'"), badFrom.getMessage());
        // Both failures came before executeMailTask, so the Outbox kept nothing.
        assertTrue(outbox.sent.isEmpty());
    }

    @Test
    void aSenderWorkedOutAtRunTimeMustBeTheCallersOwnAddress() {
        // the caller signed in as ann@x.com, its admin is admin@x.com
        ClientInterfaceImpl caller = new ClientInterfaceImpl(DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss"),
                DateTimeFormatter.ofPattern("dd-MMM-yyyy"), DateTimeFormatter.ofPattern("HH:mm:ss"), "UTC") {
            @Override
            public String getLoginMailID() {
                return "Ann@x.com";
            }

            @Override
            public String getAdminMailID() {
                return "admin@x.com";
            }
        };
        Outbox open = new Outbox(false);
        send(engines(caller), open, HostTree.op("+", variable("who"), text(" <ann@x.com>")), List.of(text("a@x.com")));
        // The admin address is allowed as long as the Outbox is not admin-restricted.
        send(engines(caller), open, HostTree.op("+", variable("who"), text(" <admin@x.com>")), List.of(text("a@x.com")));
        assertEquals(2, open.sent.size());

        MailException stranger = assertThrows(MailException.class, () -> send(engines(caller), open,
                HostTree.op("+", variable("who"), text(" <eve@x.com>")), List.of(text("a@x.com"))));
        assertTrue(stranger.getMessage().startsWith("SendMail Error: The 'from' address can only be zoho.adminuserid"), stranger.getMessage());
        // With an admin-restricted Outbox the admin address is refused as well, and the message
        // then names only the login id.
        MailException adminOnlyForAdmins = assertThrows(MailException.class, () -> send(engines(caller), new Outbox(true),
                HostTree.op("+", variable("who"), text(" <admin@x.com>")), List.of(text("a@x.com"))));
        assertTrue(adminOnlyForAdmins.getMessage().startsWith("SendMail Error: The 'from' address can only be either zoho.loginuserid"),
                adminOnlyForAdmins.getMessage());
        // The two refused sends added nothing to the open Outbox.
        assertEquals(2, open.sent.size());
    }

    private static EngineSet engines(ClientInterfaceImpl caller) {
        FunctionEngineManager functions = new FunctionEngineManager();
        // The engines are built directly here, not through Example.engines, so that the expression
        // engine gets this caller's login and admin ids.
        return new EngineSet(new ExpressionEngineImpl(functions, null, null, caller), new ApacheHttpEngine());
    }
}
