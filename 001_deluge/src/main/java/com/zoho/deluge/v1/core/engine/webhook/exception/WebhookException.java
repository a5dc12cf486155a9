/*
 * Defines a checked exception for webhook errors whose code, message and help link come from a
 * message enum. Each CommonWebhookExceptionMessages entry pairs a numeric code with a
 * String.format template and a help link. A constructor copies these into the exception, filling
 * the template with caller arguments when they are given. The line number is kept separately and
 * can be replaced later through setLineNumber.
 */
package com.zoho.deluge.v1.core.engine.webhook.exception;

public class WebhookException extends Exception {
  public static interface WebhookExceptionMessage {
    public int getErrorCode();

    public String getErrorMessage();

    public String getHelpLink();
  }

  public static enum CommonWebhookExceptionMessages implements WebhookExceptionMessage {
    WEBHOOK_DATATYPE_MISMATCHES(
        7001, "Datatype mismatches in %s for %s, found %s required %s.", "https://docs.example/deluge/help/"),

    WEBHOOK_URLENCODING_ERROR(7002, "Error while encoding query parameters", "https://docs.example/deluge/help/"),

    DELUGE_HTTP_EXCEPTION(7003, "%s", "https://docs.example/deluge/help/"),

    SERVICE_DOESNOT_EXIST(7004, "Provided service name does not exist.", "https://docs.example/deluge/help/"),

    CONSTANT_MISMATCHES(7005, "Value of type %s should be directly provided for %s in %s.", "https://docs.example/deluge/help/"),;

    private int errorType;
    private String errorMessage;
    private String helpLink;

    CommonWebhookExceptionMessages(int errorType, String errorMessage, String helpLink) {
      this.errorType = errorType;
      this.errorMessage = errorMessage;
      this.helpLink = helpLink;
    }

    public int getErrorCode() {
      return errorType;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public String getHelpLink() {
      return helpLink;
    }
  }

  private int errorCode;
  private String exceptionMessage;
  private String helpLink;
  private int lineNo;

  /**
   * Fills the template's %s placeholders in order from exceptionArgs. With too few arguments
   * String.format throws MissingFormatArgumentException, while extra ones are ignored. For
   * example, WEBHOOK_DATATYPE_MISMATCHES with arguments a, b, c, d yields 'Datatype mismatches in
   * a for b, found c required d.'
   */
  public WebhookException(CommonWebhookExceptionMessages functionErrorMsg, String[] exceptionArgs, int lineNo) {
    errorCode = functionErrorMsg.getErrorCode();
    exceptionMessage = String.format(functionErrorMsg.getErrorMessage(), exceptionArgs);
    helpLink = functionErrorMsg.getHelpLink();
    this.lineNo = lineNo;
  }

  /**
   * Keeps the template unformatted, so any %s in it appears literally; this suits entries such as
   * SERVICE_DOESNOT_EXIST that have no placeholders.
   */
  public WebhookException(CommonWebhookExceptionMessages functionErrorMsg, int lineNo) {
    errorCode = functionErrorMsg.getErrorCode();
    exceptionMessage = functionErrorMsg.getErrorMessage();
    helpLink = functionErrorMsg.getHelpLink();
    this.lineNo = lineNo;
  }

  @Override
  public String getMessage() {
    return exceptionMessage;
  }

  public String getHelpLink() {
    return helpLink;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getLineNumber() {
    return lineNo;
  }

  public void setLineNumber(int lineNo) {
    this.lineNo = lineNo;
  }

}
