/*
 * Describes validation and execution failures of FTP and SFTP tasks. These include missing or
 * mistyped host, action, path, file or port parameters, bad connections, credentials, hosts and
 * paths, and I/O time limits. Each instance exposes its Type through the public final field t, and
 * the message is the Type text, optionally filled with String.format. A Range, when given, is
 * stored after construction and appended to the message by the superclass.
 */
package com.zoho.deluge.v2.core.exception;

import com.zoho.deluge.v2.core.details.Range;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class FtpException extends SuperDelugeException {

    private static final long serialVersionUID = -407312599206838115L;
    @Override
    public String getDisplayExceptionType() {
        return "FtpException";
    }
    public static enum Type	{
        FTP_HOST_MANDATORY("FTP Error: 'host' parameter is required"),
        FTP_ACTION_MANDATORY("FTP Error: 'action' parameter is required"),
        FTP_PATH_MANDATORY("FTP Error: 'path' parameter is required for download action"),
        FTP_FILE_MANDATORY("FTP Error: 'file' parameter is required for upload action"),
        FTP_DELETE_ACTION_NOT_SUPPORTED("FTP Error: 'delete' action is not supported"),
        FTP_FILE_NOT_SUPPORTED_DOWNLOAD("FTP Error: 'file' parameter is not supported for download action"),
        FTP_HOST_TYPE_MISMATCH("FTP Error: 'host' value must be a String"),
        FTP_PORT_TYPE_MISMATCH("FTP Error: 'port' value must be a Number"),
        FTP_PATH_TYPE_MISMATCH("FTP Error: 'path' value must be a String"),
        FTP_FILE_TYPE_MISMATCH("FTP Error: 'file' value must be a List, Map, File, or String"),
        FTP_PORT_RESTRICTED("FTP Error: port in the range 1025-65534"),
        FTP_PORT_INVALID("FTP Error: invalid port value: %s"),
        FTP_CONNECTION_INVALID("FTP Error: invalid connection: %s"),
        FTP_CONNECTION_NOT_EXISTS("FTP Error: connection '%s' does not exist"),
        FTP_CONNECTION_NULL("FTP Error: connection value is null"),
        FTP_CREDENTIALS_FAILED("FTP Error: unable to retrieve credentials from connection response"),
        FTP_HOST_INVALID("FTP Error: invalid or restricted host: %s"),
        FTP_INVALID_PATH("FTP Error: invalid path: %s"),
        FTP_IO_SOCKET_TIME_EXCEEDED("FTP Error: IO socket time limit exceeded. The cumulative network I/O time has exceeded the allowed limit"),
        FTP_ERROR("Error while executing FTP task : %s"),
        SFTP_ERROR("Error while executing SFTP task : %s"),;
        final String text;

        Type(String text) {
            this.text = text;
        }
    }

    public final Type t;

    /**
     * No formatting is applied, so types whose text contains %s keep the placeholder; use the
     * Object[] constructors for those.
     */
    public FtpException(Type t) {
        super(t.text, null);
        this.t =t;
    }
    public FtpException(Type t, Range range) {
        super(t.text, null);
        this.t =t;
        super.setRange(range);
    }

    /**
     * Each %s is filled in order; for example, FTP_PORT_INVALID with {"abc"} yields "FTP Error:
     * invalid port value: abc".
     */
    public FtpException(Type t, Object[] values) {
        super(String.format(t.text, values), null);
        this.t =t;
    }

    public FtpException(Type t, Object[] values, Range range) {
        super(String.format(t.text, values), null);
        this.t =t;
        super.setRange(range);
    }

    @Override
    public int hashCode() {
        return t.text.hashCode();
    }

    /**
     * Two FtpExceptions are equal whenever their Types match, even when their formatted values or
     * ranges differ; hashCode uses only the Type text to stay consistent with that.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof FtpException && ((FtpException) obj).t.equals(this.t);
    }
}
