/*
 * Describes one attachment in a send mail call as its kind, an expression for the attached item,
 * and an optional file type, form link name and record expression. Instances are immutable, and
 * the three-argument constructor delegates to the five-argument one with a null form link name and
 * record expression.
 */
package com.zoho.deluge.v2.core.mail;

import com.zoho.deluge.v2.core.expression.DelugeExpression;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Definition of attachment in send mail calls
 *
 */
@DefaultQualifier(NonNull.class)
public class SendMailAttachment {

    public enum AttachmentType { VIEW, REPORT, FILE, TEMPLATE }

    private final AttachmentType type;
    private final DelugeExpression expression;
    /**
     * These three fields may be null, so callers must check them before use, unlike type and
     * expression, which the DefaultQualifier marks non-null.
     */
    private final @Nullable String fileType;
    private final @Nullable String formLinkName;
    private final @Nullable DelugeExpression recordExpression;

    public SendMailAttachment(AttachmentType type, DelugeExpression expression, @Nullable String fileType) {
        // Delegating leaves a single constructor that assigns every field.
        this(type, expression, fileType, null, null);
    }

    public SendMailAttachment(AttachmentType type, DelugeExpression expression, @Nullable String fileType,
                              @Nullable String formLinkName, @Nullable DelugeExpression recordExpression) {
        this.type = type;
        this.expression = expression;
        this.fileType = fileType;
        this.formLinkName = formLinkName;
        this.recordExpression = recordExpression;
    }

    public AttachmentType getType() {
        return this.type;
    }

    public DelugeExpression getExpression() {
        return this.expression;
    }

    public @Nullable String getFileType() {
        return this.fileType;
    }

    public @Nullable String getFormLinkName() {
        return this.formLinkName;
    }

    public @Nullable DelugeExpression getRecordExpression() {
        return this.recordExpression;
    }
}
