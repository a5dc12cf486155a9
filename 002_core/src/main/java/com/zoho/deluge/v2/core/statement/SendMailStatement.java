/*
 * Models a mail-sending statement that is checked once at validation time and then, on each run,
 * evaluates its expressions into a MailClient that the engine's mail interface sends. Validation
 * requires a from, at least one to, a subject and a message. It checks each part's possible result
 * types, checks a literal from address for balanced angle brackets, limits the language to a fixed
 * list and type-checks each attachment. Execution evaluates the from address and, unless it is a
 * literal or a login/admin user field, matches it against the login or admin mail ID. It then
 * gathers recipients, splitting comma-separated text, applies HTML and English defaults, builds
 * attachment details and counts the mail in usage before sending. Exceptions other than
 * SuperDelugeException leave execute as a SENDMAIL_ERROR MailException tied to this statement's
 * range.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.ClientInterface;
import com.zoho.deluge.v2.core.engine.expression.http.HttpResponse;
import com.zoho.deluge.v2.core.exception.MailException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.expression.ConstantExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.mail.FileAttachmentDetail;
import com.zoho.deluge.v2.core.mail.MailAttachmentDetail;
import com.zoho.deluge.v2.core.mail.MailClient;
import com.zoho.deluge.v2.core.mail.MailEngine;
import com.zoho.deluge.v2.core.mail.ReportAttachmentDetail;
import com.zoho.deluge.v2.core.mail.SendMailAttachment;
import com.zoho.deluge.v2.core.mail.TemplateAttachmentDetail;
import com.zoho.deluge.v2.core.mail.ViewAttachmentDetail;
import com.zoho.deluge.v2.core.object.DelugeFile;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Represents Deluge's SendMail statement used for sending emails.
 * <p>
 * This class implements the sendmail statement which allows sending emails from Deluge scripts.
 * It handles email configuration including sender, recipients (to, cc, bcc, reply-to),
 * subject, message body, attachments, and various email formatting options.
 * <p>
 * The statement supports:
 * <ul>
 *   <li>Single or multiple recipients (to, cc, bcc, reply-to)</li>
 *   <li>Configurable content type (HTML by default)</li>
 *   <li>File, view, report, and template attachments</li>
 *   <li>Multi-language support</li>
 *   <li>Email validation and restrictions</li>
 * </ul>
 * 
 * @see com.zoho.deluge.v2.core.statement.SendMailConfig
 * @see com.zoho.deluge.v2.core.mail.MailClient
 * @see com.zoho.deluge.v2.core.mail.SendMailAttachment
 */
@DefaultQualifier(NonNull.class)
public class SendMailStatement implements DelugeStatement {
    /**
     * Used only to log ordinary exceptions raised while building a single attachment, which are
     * swallowed rather than failing the send.
     */
    private static final Logger LOGGER = Logger.getLogger(SendMailStatement.class.getName());
    /**
     * Matched with List.contains during validation, so the check is exact and case-sensitive;
     * "english" would be rejected.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("English", "Japanese", "Chinese");

    /**
     * May be null after construction; validation throws SENDMAIL_MISSING_FROM in that case, and
     * execute skips all sender setup when it is null.
     */
    private final DelugeExpression from;
    private final List<DelugeExpression> to;
    private final List<DelugeExpression> cc;
    private final List<DelugeExpression> bcc;
    private final List<DelugeExpression> replyTo;
    @Nullable private final DelugeExpression subject;
    private final DelugeExpression message;
    /**
     * Null here means execute sends the mail as "HTML"; the value is never checked during
     * validation.
     */
    @Nullable private final String contentType;
    /**
     * Null means "English" at execute time; a non-null value must be one of SUPPORTED_LANGUAGES or
     * validation fails.
     */
    @Nullable private final String language;
    private final List<SendMailAttachment> attachments;
    private final Range range;

    /**
     * Constructs a SendMail statement with the specified configuration and position.
     * 
     * @param config The sendmail configuration object containing all parameters
     * @param range The position in the source code
     */
    public SendMailStatement(SendMailConfig config, Range range) {
        // List fields are stored as the config's own list objects when present, so later changes
        // to those lists show through here; only absent lists are replaced.
        this.from = config.from;
        // Replacing null recipient lists with empty ones lets execute and validation loop over to,
        // cc, bcc and replyTo without null checks.
        this.to = config.to != null ? config.to : new ArrayList<>();
        this.cc = config.cc != null ? config.cc : new ArrayList<>();
        this.bcc = config.bcc != null ? config.bcc : new ArrayList<>();
        this.replyTo = config.replyTo != null ? config.replyTo : new ArrayList<>();
        this.subject = config.subject;
        this.message = config.message;
        this.contentType = config.contentType;
        this.language = config.language;
        this.attachments = config.attachments != null ? config.attachments : new ArrayList<>();
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    /**
     * Runs the statement and always returns DelugeObject.NULL on success; every outcome other than
     * a successful send leaves as an exception.
     */
    @Override
    public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
        try {
            // A new MailClient per run keeps addresses and attachments from one execution out of
            // the next.
            MailClient mailClient = new MailClient();
            MailEngine mailEngine = engineSet.getExpressionEngine().getMailInterface();
            ClientInterface clientInterface = engineSet.getExpressionEngine().getClientInterface();

            // Set from address
            if (from != null) {
                DelugeObject fromValue = from.execute(executionDetails, engineSet);
                // Both Java null and DelugeObject.NULL count as a missing sender, because the text
                // value is needed for the ownership check below.
                if (fromValue == null || fromValue == DelugeObject.NULL) {
                    throw new MailException(
                            MailException.Type.SENDMAIL_ERROR,
                            new Object[]{"'from' address evaluated to null"},
                            range
                    );
                }
                String fromAddress = fromValue.getTextValue();
                mailClient.setFrom(fromAddress);

                // Literal addresses and the two login/admin user fields are treated as valid
                // without a lookup; any other expression is compared against the login and admin
                // mail IDs at run time.
                boolean isValidMailTask = true;
                if (!(from instanceof ConstantExpression) && !isSystemEmailField(from)) {
                    isValidMailTask = isValidMailTask(fromAddress, clientInterface, mailEngine);
                }
                // The admin-restricted setting only selects which error type is thrown; both cases
                // stop the send.
                if (!isValidMailTask) {
                    if (mailEngine.IsMailAdminRestrict()) {
                        throw new MailException(
                                MailException.Type.SENDMAIL_INVALID_FROM_ADDRESS_ADMIN_RESTRICTED,
                                new Object[]{},
                                range
                        );
                    }
                    throw new MailException(
                            MailException.Type.SENDMAIL_INVALID_FROM_ADDRESS,
                            new Object[]{},
                            range
                    );
                }
            }

            // Set To addresses
            if (!to.isEmpty()) {
                List<String> toAddresses = new ArrayList<>();
                for (DelugeExpression toExpr : to) {
                    DelugeObject toValue = toExpr.execute(executionDetails, engineSet);
                    addMailIds(toAddresses, toValue);
                }
                // setTo is reached whenever the expression list is non-empty, even if every
                // expression evaluated to nothing and the address list stays empty.
                mailClient.setTo(toAddresses);
            }

            // Set CC addresses
            if (!cc.isEmpty()) {
                List<String> ccAddresses = new ArrayList<>();
                for (DelugeExpression ccExpr : cc) {
                    DelugeObject ccValue = ccExpr.execute(executionDetails, engineSet);
                    addMailIds(ccAddresses, ccValue);
                }
                mailClient.setCc(ccAddresses);
            }

            // Set BCC addresses
            if (!bcc.isEmpty()) {
                List<String> bccAddresses = new ArrayList<>();
                for (DelugeExpression bccExpr : bcc) {
                    DelugeObject bccValue = bccExpr.execute(executionDetails, engineSet);
                    addMailIds(bccAddresses, bccValue);
                }
                mailClient.setBcc(bccAddresses);
            }

            // Set Reply-To addresses
            if (!replyTo.isEmpty()) {
                List<String> replyToAddresses = new ArrayList<>();
                for (DelugeExpression replyToExpr : replyTo) {
                    DelugeObject replyToValue = replyToExpr.execute(executionDetails, engineSet);
                    addMailIds(replyToAddresses, replyToValue);
                }
                mailClient.setReplyTo(replyToAddresses);
            }

            // Set Subject
            if (subject != null) {
                DelugeObject subjectValue = subject.execute(executionDetails, engineSet);
                mailClient.setSubject(subjectValue.getTextValue());
            }

            // Set Message
            if (message != null) {
                DelugeObject messageValue = message.execute(executionDetails, engineSet);
                mailClient.setMessage(messageValue.getTextValue());
            }

            // Set Content Type
            mailClient.setContentType(contentType != null ? contentType : "HTML");

            // Set Language
            mailClient.setLanguage(language != null ? language : "English");

            // Process Attachments
            List<MailAttachmentDetail> attachmentList = new ArrayList<>();
            // Each attachment is built in its own try block: a SuperDelugeException aborts the
            // whole statement, while any other exception only drops that one attachment after
            // logging.
            for (SendMailAttachment attachment : attachments) {
                try {
                    switch (attachment.getType()) {
                        case FILE: {
                            Object value = attachment.getExpression().execute(executionDetails, engineSet);
                            // Convert HttpResponse to its value (DelugeObject)
                            if (value instanceof HttpResponse) {
                                @org.checkerframework.checker.nullness.qual.Nullable DelugeObject responseValue = ((HttpResponse) value).getValue();
                                if (responseValue != null) {
                                    value = responseValue;
                                }
                            }
                            attachmentList.add(new FileAttachmentDetail(value));
                            break;
                        }
                        case VIEW: {
                            Object viewValue = attachment.getExpression().execute(executionDetails, engineSet);
                            // A missing file type becomes the empty string; report and template
                            // attachments use the same rule.
                            String attachmentFormat = attachment.getFileType() != null ? attachment.getFileType() : "";
                            attachmentList.add(new ViewAttachmentDetail(viewValue, attachmentFormat));
                            break;
                        }
                        case REPORT: {
                            Object reportValue = attachment.getExpression().execute(executionDetails, engineSet);
                            String reportFormat = attachment.getFileType() != null ? attachment.getFileType() : "";
                            attachmentList.add(new ReportAttachmentDetail(reportValue, reportFormat));
                            break;
                        }
                        case TEMPLATE: {
                            Object templateValue = attachment.getExpression().execute(executionDetails, engineSet);
                            Object recordId = null;
                            if (attachment.getRecordExpression() != null) {
                                recordId = attachment.getRecordExpression().execute(executionDetails, engineSet);
                            }
                            // recordId is required for template attachments
                            if (recordId != null) {
                                String templateFormat = attachment.getFileType() != null ? attachment.getFileType() : "";
                                attachmentList.add(new TemplateAttachmentDetail(templateValue, recordId, templateFormat));
                            }
                            break;
                        }
                    }
                } catch (SuperDelugeException ex) {
                    // Re-throw Deluge exceptions
                    throw ex;
                } catch (Exception ex) {
                    // Log other exceptions but continue processing
                    LOGGER.log(Level.SEVERE, "Exception while processing sendmail attachment", ex);
                }
            }
            // Attachments are set even when the list is empty, so the client never holds
            // attachments from an earlier state.
            mailClient.setAttachments(attachmentList);

            mailClient.setClientInterface(clientInterface);

            // Execute mail task
            try {
                // The mail count is raised before the send, so a send that then throws has still
                // been counted.
                UsageHolder.getInstance().increamentMailCount();
                mailEngine.executeMailTask(mailClient);
            } catch (SuperDelugeException ex) {
                // A line number of -1 means the exception carries no position; filling in this
                // statement's start line makes mail-engine errors point at the sendmail call.
                if (ex.getLineNumber() == -1) {
                    ex.setLineNumber(range.getStartLine());
                }
                throw ex;
            }

        } catch (SuperDelugeException ex) {
            // Deluge exceptions, including those built above, pass through unchanged so their own
            // type and range are kept.
            throw ex;
        } catch (Exception ex) {
            // Any other exception is wrapped with only its message, so its original type is not
            // carried into the MailException.
            throw new MailException(
                    MailException.Type.SENDMAIL_ERROR,
                    new Object[]{ex.getMessage()},
                    range
            );
        }
        return DelugeObject.NULL;
    }

    /**
     * Lowercases the candidate, takes the "address" string from the mail engine's parsed form of
     * it, and compares that with the lowercased login and admin IDs. When admin restriction is on,
     * only a login ID match returns true; otherwise either ID matches. A null ID never matches.
     */
    private boolean isValidMailTask(String emailAddress, ClientInterface clientInterface, MailEngine mailEngine) {
        emailAddress = emailAddress.toLowerCase();
        String emailID = mailEngine.getNameAndMailId(emailAddress).getString("address");
        String loginMailID = clientInterface.getLoginMailID();
        String adminMailID = clientInterface.getAdminMailID();

        if (mailEngine.IsMailAdminRestrict()) {
            return loginMailID != null && emailID.equals(loginMailID.toLowerCase());
        } else {
            return (adminMailID != null && emailID.equals(adminMailID.toLowerCase())) ||
                    (loginMailID != null && emailID.equals(loginMailID.toLowerCase()));
        }
    }

    /**
     * Result of validateFromAddress: only NOT_VALID fails validation, while VARIABLE marks a from
     * whose text is known only at run time and is accepted as is.
     */
    private enum ValidFrom {
        VALID,
        NOT_VALID,
        VARIABLE
    }

    /**
     * Checks run in a fixed order (from, to, subject, message, cc, bcc, reply-to, language,
     * attachments) and the first failure throws, so later parts are not validated.
     */
    @Override
    public Set<Class<? extends DelugeObject>> validateExpression(@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, @NonNull ValidationDetails vd) {
        // Validate from
        if (from == null) {
            throw new MailException(MailException.Type.SENDMAIL_MISSING_FROM, range);
        }
        Set<Class<? extends DelugeObject>> fromType = from.validateExpression(statementFactory, vd);
        // The from expression must be able to produce DelugeText or DelugeObject; for example a
        // number-only expression fails here before any format check.
        if (!fromType.contains(DelugeText.class) && !fromType.contains(DelugeObject.class)) {
            throw new MailException(MailException.Type.SENDMAIL_INVALID_FROM, from.getRange());
        }

        // Format checking only rejects literals with unbalanced or misordered angle brackets;
        // identifiers and other expressions are not rejected here.
        ValidFrom validFrom = validateFromAddress(from, statementFactory.getEngineSet());
        if (validFrom == ValidFrom.NOT_VALID) {
            throw new MailException(MailException.Type.SENDMAIL_INVALID_FROM_FORMAT, from.getRange());
        }

        // Validate to
        if (to.isEmpty()) {
            throw new MailException(MailException.Type.SENDMAIL_MISSING_TO, range);
        }
        for (DelugeExpression toExpr : to) {
            Set<Class<? extends DelugeObject>> toType = toExpr.validateExpression(statementFactory, vd);
            // Recipients also accept DelugeCollection results, unlike from, since one expression
            // may stand for several addresses.
            if (!toType.contains(DelugeText.class) && !toType.contains(DelugeObject.class) &&
                    !toType.contains(DelugeCollection.class)) {
                throw new MailException(MailException.Type.SENDMAIL_INVALID_TO, toExpr.getRange());
            }
        }

        // Validate subject
        if (subject == null) {
            throw new MailException(MailException.Type.SENDMAIL_MISSING_SUBJECT, range);
        }
        subject.validateExpression(statementFactory, vd);

        // Validate message
        if (message == null) {
            throw new MailException(MailException.Type.SENDMAIL_MISSING_MESSAGE, range);
        }
        message.validateExpression(statementFactory, vd);

        // Validate cc
        for (DelugeExpression ccExpr : cc) {
            Set<Class<? extends DelugeObject>> ccType = ccExpr.validateExpression(statementFactory, vd);
            if (!ccType.contains(DelugeText.class) && !ccType.contains(DelugeObject.class) &&
                    !ccType.contains(DelugeCollection.class)) {
                throw new MailException(MailException.Type.SENDMAIL_INVALID_CC, ccExpr.getRange());
            }
        }

        // Validate bcc
        for (DelugeExpression bccExpr : bcc) {
            Set<Class<? extends DelugeObject>> bccType = bccExpr.validateExpression(statementFactory, vd);
            if (!bccType.contains(DelugeText.class) && !bccType.contains(DelugeObject.class) &&
                    !bccType.contains(DelugeCollection.class)) {
                throw new MailException(MailException.Type.SENDMAIL_INVALID_BCC, bccExpr.getRange());
            }
        }

        // Validate reply_to
        for (DelugeExpression replyToExpr : replyTo) {
            Set<Class<? extends DelugeObject>> replyToType = replyToExpr.validateExpression(statementFactory, vd);
            if (!replyToType.contains(DelugeText.class) && !replyToType.contains(DelugeObject.class) &&
                    !replyToType.contains(DelugeCollection.class)) {
                throw new MailException(MailException.Type.SENDMAIL_INVALID_REPLYTO, replyToExpr.getRange());
            }
        }

        // Validate language
        if (language != null && !SUPPORTED_LANGUAGES.contains(language)) {
            throw new MailException(MailException.Type.SENDMAIL_INVALID_LANGUAGE, range);
        }

        // Validate attachments
        validateAttachments(statementFactory, vd);

        return null;
    }

    /**
     * Each attachment kind has its own accepted result types: file accepts text, object, file,
     * collection or HttpResponse, while view, report and template accept text, object or number. A
     * template record expression is optional, but when present it must be able to produce
     * DelugeNumber or DelugeObject.
     */
    private void validateAttachments(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
        for (SendMailAttachment attachment : attachments) {
            switch (attachment.getType()) {
                case FILE: {
                    Set<Class<? extends DelugeObject>> fileType = attachment.getExpression().validateExpression(statementFactory, vd);
                    // Accept DelugeText, DelugeObject, DelugeFile, DelugeCollection, or HttpResponse
                    // HttpResponse is valid - it will be extracted to its value at runtime
                    if (!fileType.contains(DelugeText.class) && !fileType.contains(DelugeObject.class) &&
                            !fileType.contains(DelugeFile.class) && !fileType.contains(DelugeCollection.class) &&
                            !fileType.contains(HttpResponse.class)) {
                        throw new MailException(MailException.Type.SENDMAIL_INVALID_ATTACHMENT, attachment.getExpression().getRange());
                    }
                    break;
                }
                case VIEW: {
                    Set<Class<? extends DelugeObject>> viewType = attachment.getExpression().validateExpression(statementFactory, vd);
                    if (!viewType.contains(DelugeText.class) && !viewType.contains(DelugeObject.class) &&
                            !viewType.contains(DelugeNumber.class)) {
                        throw new MailException(MailException.Type.SENDMAIL_INVALID_VIEW_ATTACHMENT, attachment.getExpression().getRange());
                    }
                    break;
                }
                case REPORT: {
                    Set<Class<? extends DelugeObject>> reportType = attachment.getExpression().validateExpression(statementFactory, vd);
                    if (!reportType.contains(DelugeText.class) && !reportType.contains(DelugeObject.class) &&
                            !reportType.contains(DelugeNumber.class)) {
                        throw new MailException(MailException.Type.SENDMAIL_INVALID_REPORT_ATTACHMENT, attachment.getExpression().getRange());
                    }
                    break;
                }
                case TEMPLATE: {
                    Set<Class<? extends DelugeObject>> templateType = attachment.getExpression().validateExpression(statementFactory, vd);
                    if (!templateType.contains(DelugeText.class) && !templateType.contains(DelugeObject.class) &&
                            !templateType.contains(DelugeNumber.class)) {
                        throw new MailException(MailException.Type.SENDMAIL_INVALID_TEMPLATE_ATTACHMENT, attachment.getExpression().getRange());
                    }
                    if (attachment.getRecordExpression() != null) {
                        Set<Class<? extends DelugeObject>> recordType = attachment.getRecordExpression().validateExpression(statementFactory, vd);
                        if (!recordType.contains(DelugeNumber.class) && !recordType.contains(DelugeObject.class)) {
                            throw new MailException(MailException.Type.SENDMAIL_INVALID_TEMPLATE_RECORD, attachment.getRecordExpression().getRange());
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Classifies the from expression: a two-part identifier whose second part is loginuserid or
     * adminuserid (both parts compared case-insensitively) is VALID, a literal is checked for
     * bracket shape, and anything else is VARIABLE.
     */
    private static ValidFrom validateFromAddress(DelugeExpression from, EngineSet expressionEngine) {
        if (from instanceof IdentifierExpression) {
            IdentifierExpression identExpr = (IdentifierExpression) from;
            String[] path = identExpr.getVariableName();
            if (path.length == 2 && path[0].equalsIgnoreCase("zoho")) {
                String fieldName = path[1].toLowerCase();
                if (fieldName.equals("loginuserid") || fieldName.equals("adminuserid")) {
                    return ValidFrom.VALID;
                }
            }
        } else if (from instanceof ConstantExpression) {
            ConstantExpression constantExpr = (ConstantExpression) from;
            // The literal is evaluated with a fresh ExecutionDetails during validation to obtain
            // its text.
            String fromText = constantExpr.execute(new ExecutionDetails(), expressionEngine).getTextValue();
            
            boolean hasOpen = fromText.contains("<");
            boolean hasClose = fromText.contains(">");
            
            if (hasOpen != hasClose ||
                    fromText.indexOf('<') != fromText.lastIndexOf('<') ||
                    fromText.indexOf('>') != fromText.lastIndexOf('>') ||
                    (hasOpen && fromText.indexOf('<') > fromText.indexOf('>'))) {
                return ValidFrom.NOT_VALID;
            }
            return ValidFrom.VALID;
        }
        return ValidFrom.VARIABLE;
    }

    /**
     * Uses the same identifier test as the VALID branch of validateFromAddress, so the fields
     * passing validation are also the ones that skip the run-time ownership check.
     */
    private static boolean isSystemEmailField(DelugeExpression expr) {
        if (expr instanceof IdentifierExpression) {
            String[] path = ((IdentifierExpression) expr).getVariableName();
            if (path.length == 2 && path[0].equalsIgnoreCase("zoho")) {
                String fieldName = path[1].toLowerCase();
                return fieldName.equals("loginuserid") || fieldName.equals("adminuserid");
            }
        }
        return false;
    }

    /**
     * Adds mail addresses from a DelugeObject value to a list.
     * Handles both single values and comma-separated lists.
     * 
     * @param mailIds The list to add mail addresses to
     * @param value The DelugeObject containing the mail address(es)
     */
    private static void addMailIds(List<String> mailIds, DelugeObject value) {
        // Java null and DelugeObject.NULL add nothing, so optional recipient expressions that
        // evaluate to null are skipped rather than failing.
        if (value == null || value == DelugeObject.NULL) {
            return;
        }

        String mailId = value.getTextValue();
        if (mailId == null || mailId.isEmpty()) {
            return;
        }

        if (mailId.contains(",")) {
            String[] emailIDs = mailId.split(",");
            for (String id : emailIDs) {
                String trimmed = id.trim();
                if (!trimmed.isEmpty()) {
                    mailIds.add(trimmed);
                }
            }
        } else {
            // Text without a comma is trimmed and added as one entry; unlike the split branch, an
            // empty result after trimming is not filtered out.
            mailIds.add(mailId.trim());
        }
    }

    /**
     * Double dispatch to the visitor's sendmail hook so analysis passes can reach this node's
     * concrete type.
     */
    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitSendMailStatement(this);
    }

    /**
     * The transformer may return a different statement to replace this node in the tree.
     */
    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformSendMailStatement(this);
    }
}
