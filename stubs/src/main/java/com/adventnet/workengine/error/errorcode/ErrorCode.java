// Stand-in for the platform's error code list: the message keys that validation errors carry.
package com.adventnet.workengine.error.errorcode;

public class ErrorCode {

	public static final String ATTACHMENT_IS_NOT_SUPPORTED = "attachmentNotSupported";
}
