/*
 * Builds and sends one outgoing mail for a script statement, by either of two parallel paths:
 * execute reads the parsed CommonTree of the statement, while executeUsingExpr reads a prebuilt
 * MailTaskInfo of DelugeExpression objects. Both evaluate and check the sender, take recipients
 * from the configured proxy list or from the to, cc, bcc and reply-to expressions, then evaluate
 * the message, subject, content type, language and attachments into one MailClient. Next they
 * count the task, raise limit warnings, write a send-mail log entry and hand the MailClient to the
 * external executor. Each path ends with a finish method that runs the parent Task's matching
 * method, except when notifications are disabled under proxy mode, where it returns without it.
 */
package com.zoho.deluge.statements;

import com.adventnet.ds.query.Criteria;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.adventnet.workengine.util.CriteriaUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.ConstantExpression;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.livedata.FileAttachmentDetailsHolder;
import com.zoho.deluge.livedata.MailAttachmentDetailsHolder;
import com.zoho.deluge.livedata.MailClient;
import com.zoho.deluge.livedata.ReportAttachmentDetailsHolder;
import com.zoho.deluge.livedata.TemplateAttachmentDetailsHolder;
import com.zoho.deluge.livedata.ViewAttachmentDetailsHolder;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.services.connection.ConnectionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class MailTask extends Task {
	/**
	 * Holds the prebuilt expressions and literal settings that executeUsingExpr reads; the getters
	 * return the stored arrays themselves, so callers share them.
	 */
	public static class MailTaskInfo {
		private DelugeExpression fromExpr;
		private DelugeExpression[] toExprArray;
		private DelugeExpression[] ccExprArray;
		private DelugeExpression[] bccExprArray;
		private DelugeExpression[] replyToExprArray;
		private DelugeExpression messageExpr;
		private DelugeExpression subjectExpr;
		private String contentType;
		private String language;
		private MailAttachment[] attachmentArray;

		/**
		 * The cc, bcc, reply-to and attachment arrays may be null, since executeUsingExpr checks
		 * each before use, but the to array is iterated without a check and must be non-null.
		 * contentType and language go to MailClient as given, with no default.
		 */
		public MailTaskInfo(DelugeExpression fromExpr, DelugeExpression[] toExprArray, DelugeExpression[] ccExprArray,
				DelugeExpression[] bccExprArray, DelugeExpression[] replyToExprArray, DelugeExpression messageExpr,
				DelugeExpression subjectExpr, String contentType, String language, MailAttachment[] attachmentArray) {
			super();
			this.fromExpr = fromExpr;
			this.toExprArray = toExprArray;
			this.ccExprArray = ccExprArray;
			this.bccExprArray = bccExprArray;
			this.replyToExprArray = replyToExprArray;
			this.messageExpr = messageExpr;
			this.subjectExpr = subjectExpr;
			this.contentType = contentType;
			this.language = language;
			this.attachmentArray = attachmentArray;
		}

		/**
		 * Leaves every field null; subclasses must fill them before executeUsingExpr reads them.
		 */
		protected MailTaskInfo() {
		}

		public DelugeExpression getFromExpr() {
			return fromExpr;
		}

		public DelugeExpression[] getToExprArray() {
			return toExprArray;
		}

		public DelugeExpression[] getCcExprArray() {
			return ccExprArray;
		}

		public DelugeExpression[] getBccExprArray() {
			return bccExprArray;
		}

		public DelugeExpression[] getReplyToExprArray() {
			return replyToExprArray;
		}

		public DelugeExpression getMessageExpr() {
			return messageExpr;
		}

		public DelugeExpression getSubjectExpr() {
			return subjectExpr;
		}

		public String getContentType() {
			return contentType;
		}

		public String getLanguage() {
			return language;
		}

		public MailAttachment[] getAttachmentArray() {
			return attachmentArray;
		}

	}

	private static final Logger LOGGER = Logger.getLogger(MailTask.class.getName());

	/**
	 * Read once when the class loads, so a later change in the factory setting is not seen; it
	 * selects stricter sender checks and whether an empty recipient list is still sent.
	 */
	private static final boolean IS_DRESPECIFIC = ClientServiceFactory.getInstance().isDRESpecific();
	/**
	 * Set only by the three-argument constructor; executeUsingExpr dereferences it, so objects
	 * built from a CommonTree can only use execute.
	 */
	private MailTaskInfo mailTaskInfo;

	protected MailTask() {
	}

	public MailTask(CommonTree statementTree) {
		super(statementTree);
	}

	/**
	 * The expression and line number go to Task; mailTaskInfo supplies every mail part for
	 * executeUsingExpr.
	 */
	public MailTask(DelugeExpression expression, int lineNo, MailTaskInfo mailTaskInfo) {
		super(expression, lineNo);
		this.mailTaskInfo = mailTaskInfo;
	}

	/**
	 * Returns the first child of the node with token type 42, the same subtree execute evaluates
	 * as the sender address.
	 */
	public CommonTree getStatementTree() {
		CommonTree fromExprTree = (CommonTree) statementTree.getFirstChildWithType(42).getChild(0);
		return fromExprTree;
	}

	/**
	 * Evaluates the subtree with Task.evalExpression, converts it to its display value using the
	 * base ID column, then casts it to STRING; the result may be null, which callers test for.
	 */
	public String evalExp(CommonTree exprTree, ExecutionReferencer referencer) {
		Object val = evalExpression(exprTree, referencer);
		val = Util.getDisplayValue(val, referencer.getExternal().getBaseIDColumn(), referencer);
		val = referencer.getExprEvaluator().typeCast(val, DataTypes.DelugeType.STRING);
		return (String) val;
	}

	/**
	 * Same three steps as evalExp, but evaluates a DelugeExpression against the context; both
	 * address helpers depend on it returning null or a string.
	 */
	public String evalExpUsingExpr(DelugeExpression expression, ExecutionContext context) {
		Object val = expression.evaluate(context);
		val = Util.getDisplayValue(val, context.getReference().getExternal().getBaseIDColumn(),
				context.getReference());
		val = context.getReference().getExprEvaluator().typeCast(val, DataTypes.DelugeType.STRING);
		return (String) val;
	}

	@Override
	public void execute(ExecutionReferencer referencer) {
		// Collects every part of the mail and is passed to the external executor only at the end.
		MailClient mailClient = new MailClient();
		LOGGER.log(Level.SEVERE, "send mail task deluge ::::");
		CommonTree fromExprTree = (CommonTree) statementTree.getFirstChildWithType(42).getChild(0);
		final String from = evalExp(fromExprTree, referencer);
		// A sender that evaluates to null is reported through fileError with code 119.
		if (from == null) {
			fileError(ExecutionException.getInstance(119, "invalidMailAddr", "invalidMailAddr", statementTree.getLine()),
					referencer);
		}
		// In this mode the check is skipped when the sender node has token type 808, and a false
		// result files an unverifiedFromAddress error. Otherwise the boolean result is ignored and
		// only an ExecutionException from the check is reported, with the statement line attached.
		if (IS_DRESPECIFIC) {
			if (fromExprTree.getType() != 808 && !this.isValidMailTask(from, referencer)) {
				fileError(ExecutionException.getInstance(119, "unverifiedFromAddress", "unverifiedFromAddress",
						statementTree.getLine()), referencer);
			}
		} else {
			try {
				this.isValidMailTask(from, referencer);
			} catch (ExecutionException ex) {
				ex.setLine(statementTree.getLine());
				fileError(ex, referencer);
			}
		}
		mailClient.setFromAddr(from);

		ConnectionInterface connectionMeta = ClientServiceFactory.getInstance().getConnectionMeta();
		// config proxy details for notifications
		boolean isProxyEnabled = false;
		// appID is null when there is no symbol table and is passed on unchanged to the connection
		// settings.
		Long appID = (referencer.getSymbolTable() != null) ? referencer.getSymbolTable().getAppID() : null;
		// A failure here is only logged, so isProxyEnabled stays false and the normal recipient
		// path runs.
		try {
			isProxyEnabled = connectionMeta.isProxyEnabled(appID);
			LOGGER.log(Level.INFO, "[NOTIFICATION PROXY] Sendmail Proxy Status :: {0}", isProxyEnabled);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[NOTIFICATION PROXY] Exception while check if Proxy Enabled", e);
		}
		// With a proxy, the configured list replaces every recipient and cc, bcc and reply-to are
		// never set. An exception while reading the list is only logged, so the mail continues
		// with whatever To value was set.
		if (isProxyEnabled) {
			// skip the mail when notifications are disabled, otherwise send it to the proxy addresses
			try {
				if (!connectionMeta.isNotificationEnabled(appID)) {
					LOGGER.log(Level.SEVERE, "[NOTIFICATION PROXY] Sendmail Not Enabled for this Enviroment");
					return;
				}
				List<String> toEmailAddress = connectionMeta.getProxyValue(appID);
				mailClient.setToAddr(toEmailAddress);
				LOGGER.log(Level.INFO, "[NOTIFICATION PROXY] Sendmail Proxy Enabled :: Emails Configured :: {0}",
						toEmailAddress);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "[NOTIFICATION PROXY] Exception while setting proxy details", e);
			}
		} else {
			// Outside the DRE-specific mode an empty list ends the statement through
			// finishMailTask without sending; in that mode the empty list is set and sending goes
			// on.
			CommonTree toExprTree = (CommonTree) statementTree.getFirstChildWithType(43);
			List<String> mailIds = getMailIds(toExprTree, referencer);
			if (!mailIds.isEmpty()) {
				mailClient.setToAddr(mailIds);
			} else {
				LOGGER.log(Level.SEVERE, "send mail task deluge 'to' address is NULL::::");
				if (IS_DRESPECIFIC) {
					mailClient.setToAddr(mailIds);
				} else {
					finishMailTask(referencer);
					return;
				}
			}
			// The cc, bcc and reply-to nodes are optional; when one is absent its setter is not
			// called at all.
			CommonTree ccExprTree = (CommonTree) statementTree.getFirstChildWithType(632);
			if (ccExprTree != null) {
				mailClient.setCCAddr(getMailIds(ccExprTree, referencer));
			}
			CommonTree bccExprTree = (CommonTree) statementTree.getFirstChildWithType(631);
			if (bccExprTree != null) {
				mailClient.setBCCAddr(getMailIds(bccExprTree, referencer));
			}
			CommonTree replyToExprTree = (CommonTree) statementTree.getFirstChildWithType(633);
			if (replyToExprTree != null) {
				mailClient.setReplyTo(getMailIds(replyToExprTree, referencer));
			}
		}
		// Child 1 of the message node is the body, and the subject and content-type nodes are
		// searched inside the message node, not the statement. Content type and language are raw
		// token text, not evaluated, and default to "HTML" and "English" when absent.
		CommonTree messageExprTree = (CommonTree) statementTree.getFirstChildWithType(635);
		mailClient.setMessage(evalExp((CommonTree) messageExprTree.getChild(1), referencer));

		CommonTree subjectExprTree = (CommonTree) messageExprTree.getFirstChildWithType(634);
		mailClient.setSubject(evalExp((CommonTree) subjectExprTree.getChild(0), referencer));
		CommonTree contentTypeTree = (CommonTree) messageExprTree.getFirstChildWithType(34);
		mailClient.setContentType(contentTypeTree != null ? contentTypeTree.getChild(0).getText()
				: "HTML");

		CommonTree languageTree = (CommonTree) statementTree.getFirstChildWithType(636);
		mailClient.setLanguage((languageTree != null) ? languageTree.getChild(0).getText() : "English");
		CommonTree attachmentTree = (CommonTree) statementTree.getFirstChildWithType(699);

		List<MailAttachmentDetailsHolder> attachmentList = new ArrayList<>();
		if (attachmentTree != null) {
			int tempInd = 0;
			for (int attachInd = 0; attachInd < attachmentTree.getChildCount(); attachInd++) {
				CommonTree eachAttachment = (CommonTree) attachmentTree.getChild(attachInd);
				String attachment = null;
				// A leaf first child gives its own text, otherwise its first child's text. For
				// view, report and template attachments this text is parsed as a Long, so text
				// such as "abc" throws NumberFormatException, which the generic catch logs,
				// dropping only that attachment.
				if (eachAttachment.getChild(0).getChildCount() == 0) {
					attachment = eachAttachment.getChild(0).getText();
				} else {
					attachment = eachAttachment.getChild(0).getChild(0).getText();
				}

				// The file type comes from an optional second child and is an empty string when
				// missing.
				String type = "";
				if (eachAttachment.getChildCount() > 1) {
					type = eachAttachment.getChild(1).getText();
				}
				try {
					// The criteria come from a type-8 node under the first child and are resolved
					// from view ID to NView ID to NView, then built in FILTER context. Any failure
					// becomes an ExecutionException with code 100, which the outer catch rethrows,
					// stopping the statement.
					if (eachAttachment.getType() == 700) {
						Long viewID = Long.valueOf(attachment);
						CommonTree doTree = (CommonTree) eachAttachment.getChild(0);
						CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
						Criteria cri = null;
						try {
							if (criteriaTree != null) {
								Long formID = referencer.getSymbolTable().getNViewIDForViewID(viewID);
								NView refNView = referencer.getSymbolTable().getNView(formID);
								cri = referencer.getExprEvaluator().getCriteria(refNView, criteriaTree,
										CriteriaUtil.CriteriaContext.FILTER);
							}
						} catch (Exception e) {
							LOGGER.log(Level.INFO, "Error while getting criteria for the view : " + attachment, e);
							throw ExecutionException.getInstance(100, "invalidCriteriaCause",
									"invalidCriteriaInAttachDet", criteriaTree.getLine());
						}

						attachmentList.add(new ViewAttachmentDetailsHolder(viewID, cri, type,
								referencer.getSymbolTable().getTimeZone()));

					} else if (eachAttachment.getType() == 653) {
						attachmentList.add(new ReportAttachmentDetailsHolder(Long.valueOf(attachment)));
					} else if (eachAttachment.getType() == 179) {
						// With more than two children the record ID is evaluated from the child at
						// index 3; otherwise it is parsed from the current entity's base ID
						// column.
						Long recordID = null;
						if (eachAttachment.getChildCount() > 2) {
							CommonTree exprTree = (CommonTree) eachAttachment.getChild(3);
							recordID = (Long) referencer.getExprEvaluator().evaluateExpression(exprTree);
						} else {
							recordID = Long.valueOf(referencer.getRunTimeForm().getCurrentEntity()
									.getValue(referencer.getExternal().getBaseIDColumn()).toString());
						}
						// A null record ID drops the template attachment without any error.
						if (recordID != null) {
							Long templateID = Long.valueOf(attachment);
							attachmentList.add(new TemplateAttachmentDetailsHolder(templateID, recordID, type));
						}

					} else {
						// Every other attachment type is treated as a file: its first child is
						// evaluated and the raw value wrapped.
						Object value = evalExpression((CommonTree) eachAttachment.getChild(0), referencer);
						attachmentList.add(new FileAttachmentDetailsHolder(value));

					}
				} catch (ExecutionException e) {
					throw e;
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Error while sending mail <-> " + ex.getMessage(), ex);

				}

			}
		}

		mailClient.setAttachMentHolder(attachmentList);
		// The mail counter is raised only when isZeptomailEnabled is false; an ExecutionException
		// with no line (-1) gets the statement line before fileError.
		try {
			if (!referencer.getClientInterface().isZeptomailEnabled()) {
				referencer.getResultant().mailTaskIncremental();
			}
		} catch (ExecutionException ex) {
			if (ex.getLine() == -1) {
				ex.setLine(statementTree.getLine());
			}
			fileError(ex, referencer);
		}
		// An extra warning is raised when the client interface says the sender must be replaced;
		// the general mail warning follows for every mail that reaches this point.
		if (referencer.getClientInterface().needsEmailReplacement(from)) {
			ErrorUtil.throwLimitError(referencer, 1048, 1, "unverifiedMailTaskWarn",
					statementTree);
		}
		ErrorUtil.throwLimitError(referencer, 1, 1, "mailTaskWarn", statementTree);
		// The send-mail log entry is written before sending. An ExecutionException from either
		// call is filed with the statement line, while any other exception is only logged and the
		// statement still finishes.
		try {
			referencer.getResultant().getLoggers().createAndWriteSendMailLogger(statementTree.getLine());
			referencer.getExternal().executeMailTask(mailClient);
		} catch (ExecutionException ex) {
			if (ex.getLine() == -1) {
				ex.setLine(statementTree.getLine());
			}
			fileError(ex, referencer);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		// Runs the parent Task.execute once the mail has been handed off.
		finishMailTask(referencer);
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		ExecutionContext context = new ExecutionContext(referencer, new ExpressionLevelContext());
		MailClient mailClient = new MailClient();
		LOGGER.log(Level.SEVERE, "send mail task deluge ::::");
		final String from = evalExpUsingExpr(mailTaskInfo.getFromExpr(), context);
		if (from == null) {
			fileError(ExecutionException.getInstance(119, "invalidMailAddr", "invalidMailAddr", getLineUsingExpr()),
					referencer);
		}
		// In this mode a ConstantExpression sender skips verification; any other sender that fails
		// the check files unverifiedFromAddress.
		if (IS_DRESPECIFIC) {
			if (!(mailTaskInfo.getFromExpr() instanceof ConstantExpression)
					&& !this.isValidMailTask(from, referencer)) {
				fileError(ExecutionException.getInstance(119, "unverifiedFromAddress", "unverifiedFromAddress",
						getLineUsingExpr()), referencer);
			}
		} else {
			try {
				this.isValidMailTask(from, referencer);
			} catch (ExecutionException ex) {
				ex.setLine(getLineUsingExpr());
				fileError(ex, referencer);
			}
		}
		mailClient.setFromAddr(from);

		ConnectionInterface connectionMeta = ClientServiceFactory.getInstance().getConnectionMeta();
		// config proxy details for notifications
		boolean isProxyEnabled = false;
		Long appID = (referencer.getSymbolTable() != null) ? referencer.getSymbolTable().getAppID() : null;
		try {
			isProxyEnabled = connectionMeta.isProxyEnabled(appID);
			LOGGER.log(Level.INFO, "[NOTIFICATION PROXY] Sendmail Proxy Status :: {0}", isProxyEnabled);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[NOTIFICATION PROXY] Exception while check if Proxy Enabled", e);
		}
		if (isProxyEnabled) {
			// skip the mail when notifications are disabled, otherwise send it to the proxy addresses
			try {
				if (!connectionMeta.isNotificationEnabled(appID)) {
					LOGGER.log(Level.SEVERE, "[NOTIFICATION PROXY] Sendmail Not Enabled for this Enviroment");
					return;
				}
				List<String> toEmailAddress = connectionMeta.getProxyValue(appID);
				mailClient.setToAddr(toEmailAddress);
				LOGGER.log(Level.INFO, "[NOTIFICATION PROXY] Sendmail Proxy Enabled :: Emails Configured :: {0}",
						toEmailAddress);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "[NOTIFICATION PROXY] Exception while setting proxy details", e);
			}
		} else {
			// Empty results follow the same rule as in execute: return after finishing unless the
			// DRE-specific mode is on.
			List<String> mailIds = getMailIdsUsingExpr(mailTaskInfo.getToExprArray(), context);
			if (!mailIds.isEmpty()) {
				mailClient.setToAddr(mailIds);
			} else {
				LOGGER.log(Level.SEVERE, "send mail task deluge 'to' address is NULL::::");
				if (IS_DRESPECIFIC) {
					mailClient.setToAddr(mailIds);
				} else {
					finishMailTaskUsingExpr(referencer);
					return;
				}
			}
			if (mailTaskInfo.getCcExprArray() != null) {
				mailClient.setCCAddr(getMailIdsUsingExpr(mailTaskInfo.getCcExprArray(), context));
			}
			if (mailTaskInfo.getBccExprArray() != null) {
				mailClient.setBCCAddr(getMailIdsUsingExpr(mailTaskInfo.getBccExprArray(), context));
			}
			if (mailTaskInfo.getReplyToExprArray() != null) {
				mailClient.setReplyTo(getMailIdsUsingExpr(mailTaskInfo.getReplyToExprArray(), context));
			}
		}
		mailClient.setMessage(evalExpUsingExpr(mailTaskInfo.getMessageExpr(), context));
		mailClient.setSubject(evalExpUsingExpr(mailTaskInfo.getSubjectExpr(), context));
		// Content type and language are used exactly as stored, so a null stays null here, unlike
		// the "HTML" and "English" defaults of execute.
		mailClient.setContentType(mailTaskInfo.getContentType());
		mailClient.setLanguage(mailTaskInfo.getLanguage());
		List<MailAttachmentDetailsHolder> attachmentList = new ArrayList<>();
		if (mailTaskInfo.getAttachmentArray() != null) {
			for (int attachInd = 0; attachInd < mailTaskInfo.getAttachmentArray().length; attachInd++) {
				MailAttachment eachAttachment = mailTaskInfo.getAttachmentArray()[attachInd];
				// The file type is the string form of getFileType, or an empty string when it is
				// null.
				String type = "";
				if (eachAttachment.getFileType() != null) {
					type = eachAttachment.getFileType().toString();
				}
				try {
					// Dispatch is by subclass. Anything that is not a view, report or template
					// attachment is cast to FileAttachment, and a ClassCastException there is
					// logged by the generic catch, dropping that attachment.
					if (eachAttachment instanceof ViewAttachment) {
						Long viewID = ((ViewAttachment) eachAttachment).getViewId();
						Criteria cri = null;
						try {
							if (((ViewAttachment) eachAttachment).getCriteria() != null) {
								Long formID = referencer.getSymbolTable().getNViewIDForViewID(viewID);
								NView refNView = referencer.getSymbolTable().getNView(formID);
								// Builds the criteria through ExpressionUtil with the current
								// context, where execute uses the expression evaluator on a tree.
								cri = ExpressionUtil.getCriteria(refNView,
										((ViewAttachment) eachAttachment).getCriteria(),
										CriteriaUtil.CriteriaContext.FILTER, context);
							}
						} catch (Exception e) {
							LOGGER.log(Level.INFO, "Error while getting criteria for the view : " + viewID, e);
							throw ExecutionException.getInstance(100, "invalidCriteriaCause",
									"invalidCriteriaInAttachDet", getLineUsingExpr());
						}

						attachmentList.add(new ViewAttachmentDetailsHolder(viewID, cri, type,
								referencer.getSymbolTable().getTimeZone()));

					} else if (eachAttachment instanceof ReportAttachment) {
						attachmentList.add(new ReportAttachmentDetailsHolder(((ReportAttachment) eachAttachment).getReportId()));
					} else if (eachAttachment instanceof TemplateAttachment) {
						TemplateAttachment templateAttachment = (TemplateAttachment) eachAttachment;
						Long recordID = null;
						// The record expression result is cast to Long; a result of another type
						// throws ClassCastException, which is logged, and the attachment is lost.
						if (templateAttachment.getRecordExpr() != null) {
							recordID = (Long) templateAttachment.getRecordExpr().evaluate(context);
						} else {
							recordID = Long.valueOf(referencer.getRunTimeForm().getCurrentEntity()
									.getValue(referencer.getExternal().getBaseIDColumn()).toString());
						}
						if (recordID != null) {
							Long templateID = templateAttachment.getTemplateId();
							attachmentList.add(new TemplateAttachmentDetailsHolder(templateID, recordID, type));
						}

					} else {
						FileAttachment fileAttachment = (FileAttachment) eachAttachment;
						Object value = fileAttachment.getFileExpr().evaluate(context);
						attachmentList.add(new FileAttachmentDetailsHolder(value));

					}
				} catch (ExecutionException e) {
					throw e;
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Error while sending mail <-> " + ex.getMessage(), ex);

				}

			}
		}

		mailClient.setAttachMentHolder(attachmentList);
		try {
			if (!referencer.getClientInterface().isZeptomailEnabled()) {
				referencer.getResultant().mailTaskIncremental();
			}
		} catch (ExecutionException ex) {
			if (ex.getLine() == -1) {
				ex.setLine(getLineUsingExpr());
			}
			fileError(ex, referencer);
		}
		if (referencer.getClientInterface().needsEmailReplacement(from)) {
			ErrorUtil.throwLimitError(referencer, 1048, 1, "unverifiedMailTaskWarn",
					getLineUsingExpr());
		}
		ErrorUtil.throwLimitError(referencer, 1, 1, "mailTaskWarn", getLineUsingExpr());
		try {
			referencer.getResultant().getLoggers().createAndWriteSendMailLogger(getLineUsingExpr());
			referencer.getExternal().executeMailTask(mailClient);
		} catch (ExecutionException ex) {
			if (ex.getLine() == -1) {
				ex.setLine(getLineUsingExpr());
			}
			fileError(ex, referencer);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		finishMailTaskUsingExpr(referencer);
	}

	private List<String> getMailIdsUsingExpr(DelugeExpression[] expressionArray, ExecutionContext context) {
		List<String> mailids = new ArrayList<String>();
		for (int toInd = 0; toInd < expressionArray.length; toInd++) {
			String mailid = evalExpUsingExpr(expressionArray[toInd], context);
			if (mailid != null && !mailid.isEmpty()) {
				if (mailid.contains(",")) {
					String[] emailIDs = mailid.split(",");
					for (int ind = 0; ind < emailIDs.length; ind++) {
						mailid = emailIDs[ind];
						// The comparison uses the untrimmed piece, so the null text with a space
						// around it is kept and then trimmed.
						if (!mailid.equals(DataTypes.DelugeType.NULL_TYPE.getDisplayType())) // skip values shown as null
						{
							mailids.add(mailid.toString().trim());
						}
					}
				} else {
					if (!mailid.equals(DataTypes.DelugeType.NULL_TYPE.getDisplayType())) // skip values shown as null
					{
						mailids.add(mailid.toString().trim());
					}
				}
			}
		}
		return mailids;
	}

	/**
	 * Applies the same splitting, null-text and trimming rules to each child of the address node,
	 * evaluated through evalExp.
	 */
	private List<String> getMailIds(CommonTree exprTree, ExecutionReferencer referencer) {
		List<String> mailids = new ArrayList<String>();
		for (int toInd = 0; toInd < exprTree.getChildCount(); toInd++) {
			String mailid = evalExp((CommonTree) exprTree.getChild(toInd), referencer);
			if (mailid != null && !mailid.isEmpty()) {
				if (mailid.contains(",")) {
					String[] emailIDs = mailid.split(",");
					for (int ind = 0; ind < emailIDs.length; ind++) {
						mailid = emailIDs[ind];
						if (!mailid.equals(DataTypes.DelugeType.NULL_TYPE.getDisplayType())) // skip values shown as null
						{
							mailids.add(mailid.toString().trim());
						}
					}
				} else {
					if (!mailid.equals(DataTypes.DelugeType.NULL_TYPE.getDisplayType())) // skip values shown as null
					{
						mailids.add(mailid.toString().trim());
					}
				}
			}
		}
		return mailids;
	}

	/**
	 * Lower-cases the address, takes the "address" field from getNameAndMailId and asks the client
	 * interface if it is verified. An ExecutionException propagates; any other exception, such as
	 * toLowerCase on a null address, is logged and counted as unverified.
	 */
	private boolean isValidMailTask(String emailAddress, ExecutionReferencer referencer) {
		try {
			String emailId = ClientServiceFactory.getInstance().getNameAndMailId(emailAddress.toLowerCase())
					.getString("address");
			return referencer.getClientInterface().isVerifiedFromAddress(emailId);
		} catch (ExecutionException ex) {
			throw ex;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}

	}

	/**
	 * Called on the normal end of execute and on its empty-recipient return, so the parent
	 * Task.execute runs in both cases.
	 */
	private void finishMailTask(ExecutionReferencer referencer) {
		LOGGER.log(Level.SEVERE, "send mail task deluge completed::::");
		super.execute(referencer);
	}

	/**
	 * The executeUsingExpr counterpart of finishMailTask, running the parent
	 * Task.executeUsingExpr.
	 */
	private void finishMailTaskUsingExpr(ExecutionReferencer referencer) {
		LOGGER.log(Level.SEVERE, "send mail task deluge completed::::");
		super.executeUsingExpr(referencer);
	}
}
