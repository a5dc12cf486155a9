/*
 * Checks, analyzes and regenerates a send-mail statement held as an ANTLR CommonTree, where each
 * clause is found as the first child of a fixed token type. validate runs validateMailTask, which
 * throws PopulateException at the first rule broken and otherwise records email domains,
 * verified-address ids, warnings and recipient lists in the workflow symbol table. analyze and
 * analyzeForExpr walk the same clauses, and the latter also builds a MailTask from converted
 * expressions and attachment objects. getSyntax, getJSON and generateScriptfromJSON turn the tree,
 * or its visual JSON, back into script text through the syntax template. validateAttachments and
 * getAttachmentString can replace attachment children in the tree, so passes that run later see
 * the rewritten shape.
 */
package com.zoho.deluge.validate.statements;

import com.adventnet.workengine.error.errorcode.ErrorCode;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.adventnet.workengine.util.WorkEngineUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.livedata.SystemProperties;
import com.zoho.deluge.statements.FileAttachment;
import com.zoho.deluge.statements.MailAttachment;
import com.zoho.deluge.statements.MailTask;
import com.zoho.deluge.statements.ReportAttachment;
import com.zoho.deluge.statements.TemplateAttachment;
import com.zoho.deluge.statements.ViewAttachment;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.exception.Warning;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one referencer and statement tree through the StatementValidatorImpl
 * constructor, and reaches symbol tables, the expression validator and the generator through
 * inherited getters.
 */
public class MailStatementValidator extends StatementValidatorImpl {

	private static final Logger LOGGER = Logger.getLogger(MailStatementValidator.class.getName());
	/**
	 * Read once when the class loads; when true, validateMailTask also checks the angle brackets
	 * in the from text.
	 */
	private static final boolean IS_DRESPECIFIC = ClientServiceFactory.getInstance().isDRESpecific();

	public MailStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}
	
	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		validateMailTask(statementTree);
		return null;
	}
	
	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		MailTask mailTask = new MailTask(statementTree);
		CommonTree fromExpression = (CommonTree) statementTree.getFirstChildWithType(42);
		analyzeExpression((CommonTree) fromExpression.getChild(0));
		
		CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
		for (int i = 0; i < toExpression.getChildCount(); i++) {
			analyzeExpression((CommonTree) toExpression.getChild(i));
		}
		
		CommonTree replyExpression = (CommonTree) statementTree.getFirstChildWithType(633);
		if(replyExpression != null) {
			for(int i = 0; i < replyExpression.getChildCount(); i++) {
				analyzeExpression((CommonTree) replyExpression.getChild(i));
			}
		}
		
		CommonTree ccExpression = (CommonTree) statementTree.getFirstChildWithType(632);
		if(ccExpression != null) {
			for(int i = 0; i < ccExpression.getChildCount(); i++) {
				analyzeExpression((CommonTree) ccExpression.getChild(i));
			}
		}
		
		CommonTree bccExpression = (CommonTree) statementTree.getFirstChildWithType(631);
		if(bccExpression != null) {
			for(int i = 0; i < bccExpression.getChildCount(); i++) {
				analyzeExpression((CommonTree) bccExpression.getChild(i));
			}
		}
		
		CommonTree messageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
		if(messageExpression != null) {
			// The message body is read from child 1, not child 0, both here and in every other
			// pass over the message node.
			analyzeExpression((CommonTree) messageExpression.getChild(1));
			CommonTree subjectExpression =  (CommonTree) messageExpression.getFirstChildWithType(634);
			if (subjectExpression != null) {
				analyzeExpression((CommonTree) subjectExpression.getChild(0));
			}
		}
		
		CommonTree attachmentsExpression = (CommonTree) statementTree.getFirstChildWithType(699);
        if (attachmentsExpression != null) {
            for (int attachInd = 0; attachInd < attachmentsExpression.getChildCount(); attachInd++) {
				CommonTree eachAttachment = (CommonTree) attachmentsExpression.getChild(attachInd);
				if (eachAttachment.getType() == 700) {
					CommonTree doTree = (CommonTree) eachAttachment.getChild(0);
					// Only a view attachment whose first child holds a criteria node of type 8
					// gets criteria analysis; a view without criteria needs nothing analyzed.
					CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
					if (criteriaTree != null) {
						getExpressionAnalyzer().analyzeCriteria(criteriaTree);
					}
				} else if (eachAttachment.getType() == 703) {
					analyzeExpression((CommonTree) eachAttachment.getChild(0));
				} else if (eachAttachment.getType() == 179) {
					// A template attachment with more than two children carries a record
					// expression at index 3, and only that expression is analyzed; a shorter
					// template attachment names only the template.
					if (eachAttachment.getChildCount() > 2) {
						analyzeExpression((CommonTree) eachAttachment.getChild(3));
					}
				}
            }
        }
		
		return mailTask;
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		CommonTree fromExpression = (CommonTree) statementTree.getFirstChildWithType(42);
		analyzeExpression((CommonTree) fromExpression.getChild(0));
		
		CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
		for (int i = 0; i < toExpression.getChildCount(); i++) {
			analyzeExpression((CommonTree) toExpression.getChild(i));
		}
		
		CommonTree replyExpression = (CommonTree) statementTree.getFirstChildWithType(633);
		if(replyExpression != null) {
			for(int i = 0; i < replyExpression.getChildCount(); i++) {
				analyzeExpression((CommonTree) replyExpression.getChild(i));
			}
		}
		
		CommonTree ccExpression = (CommonTree) statementTree.getFirstChildWithType(632);
		if(ccExpression != null) {
			for(int i = 0; i < ccExpression.getChildCount(); i++) {
				analyzeExpression((CommonTree) ccExpression.getChild(i));
			}
		}
		
		CommonTree bccExpression = (CommonTree) statementTree.getFirstChildWithType(631);
		if(bccExpression != null) {
			for(int i = 0; i < bccExpression.getChildCount(); i++) {
				analyzeExpression((CommonTree) bccExpression.getChild(i));
			}
		}
		
		CommonTree messageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
		if(messageExpression != null) {
			analyzeExpression((CommonTree) messageExpression.getChild(1));
			CommonTree subjectExpression =  (CommonTree) messageExpression.getFirstChildWithType(634);
			if (subjectExpression != null) {
				analyzeExpression((CommonTree) subjectExpression.getChild(0));
			}
		}
		
		CommonTree attachmentsExpression = (CommonTree) statementTree.getFirstChildWithType(699);
        if (attachmentsExpression != null) {
            for (int attachInd = 0; attachInd < attachmentsExpression.getChildCount(); attachInd++) {
				CommonTree eachAttachment = (CommonTree) attachmentsExpression.getChild(attachInd);
				if (eachAttachment.getType() == 700) {
					CommonTree doTree = (CommonTree) eachAttachment.getChild(0);
					CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
					if (criteriaTree != null) {
						getExpressionAnalyzer().analyzeCriteria(criteriaTree);
					}
				} else if (eachAttachment.getType() == 703) {
					analyzeExpression((CommonTree) eachAttachment.getChild(0));
				} else if (eachAttachment.getType() == 179) {
					if (eachAttachment.getChildCount() > 2) {
						analyzeExpression((CommonTree) eachAttachment.getChild(3));
					}
				}
            }
        }
		
		DelugeExpression fromExpr = TreeToExpressionConverter.convertToExpression((CommonTree) fromExpression.getChild(0), getReferencer());
		DelugeExpression[] toExpr = new DelugeExpression[toExpression.getChildCount()];
		for (int i = 0; i < toExpression.getChildCount(); i++) {
			toExpr[i] = TreeToExpressionConverter.convertToExpression((CommonTree) toExpression.getChild(i), getReferencer());
		}
		// The array is sized zero when the clause is absent, so MailTaskInfo always receives an
		// array, never null.
		DelugeExpression[] ccExpr = new DelugeExpression[ccExpression != null ? ccExpression.getChildCount() : 0];
		if(ccExpression != null) {
			for(int i = 0; i < ccExpression.getChildCount(); i++) {
				ccExpr[i] = TreeToExpressionConverter.convertToExpression((CommonTree) ccExpression.getChild(i), getReferencer());
			}
		}
		DelugeExpression[] bccExpr = new DelugeExpression[bccExpression != null ? bccExpression.getChildCount() : 0];
		if(bccExpression != null) {
			for(int i = 0; i < bccExpression.getChildCount(); i++) {
				bccExpr[i] = TreeToExpressionConverter.convertToExpression((CommonTree) bccExpression.getChild(i), getReferencer());
			}
		}
		DelugeExpression[] replyExpr = new DelugeExpression[replyExpression != null ? replyExpression.getChildCount() : 0];
		if(replyExpression != null) {
			for(int i = 0; i < replyExpression.getChildCount(); i++) {
				replyExpr[i] = TreeToExpressionConverter.convertToExpression((CommonTree) replyExpression.getChild(i), getReferencer());
			}
		}
		DelugeExpression messageExpr = null, subjectExpr = null;
		// HTML is the default content type, kept when the message node has no content-type child
		// of type 34.
		String contentType = "HTML"; 
		if(messageExpression != null) {
			messageExpr = messageExpression.getChild(1) == null ? null 
					: TreeToExpressionConverter.convertToExpression((CommonTree) messageExpression.getChild(1), getReferencer());
			// This assumes the subject node exists whenever the message node does; if
			// getFirstChildWithType returned null here, the chained getChild call would throw.
			subjectExpr = messageExpression.getFirstChildWithType(634).getChild(0) == null ? null
					: TreeToExpressionConverter.convertToExpression((CommonTree) messageExpression.getFirstChildWithType(634).getChild(0), getReferencer());
			// Only the text of the content-type node's first child is kept. getSyntax and getJSON,
			// by contrast, also append a second child that is not of type 178.
			contentType = messageExpression.getFirstChildWithType(34) != null 
					? messageExpression.getFirstChildWithType(34).getChild(0).getText() : contentType;
		}
		
		// The language comes from the first child of the node of type 636, and defaults to English
		// when that node is absent.
		String language = statementTree.getFirstChildWithType(636) != null 
							? statementTree.getFirstChildWithType(636).getChild(0).getText() : "English";
		// Has one slot per attachment child, filled in the same order as the tree so each index
		// matches the script.
		MailAttachment[] attachmentArray = new MailAttachment[attachmentsExpression != null ? attachmentsExpression.getChildCount() : 0];
        if (attachmentsExpression != null) {
            for (int attachInd = 0; attachInd < attachmentsExpression.getChildCount(); attachInd++) {
				CommonTree eachAttachment = (CommonTree) attachmentsExpression.getChild(attachInd);
				attachmentArray[attachInd] = getMailAttachment(eachAttachment);
			}
        }
		MailTask.MailTaskInfo mailTaskInfo = new MailTask.MailTaskInfo(fromExpr, toExpr, ccExpr, bccExpr, replyExpr, messageExpr, subjectExpr, contentType, language, attachmentArray);
		// Built with a null tree and only the statement's line number, so at run time this task
		// relies entirely on the converted MailTaskInfo.
		return new MailTask(null, statementTree.getLine(), mailTaskInfo);
	}
	
	private MailAttachment getMailAttachment(CommonTree attachmentTree) {
		// Node type 700 maps to VIEW, 703 to FILE and 179 to TEMPLATE; every other type, including
		// 653, falls through to REPORT.
		MailAttachment.Category category = attachmentTree.getType() == 700 ? MailAttachment.Category.VIEW
				: attachmentTree.getType() == 703 ? MailAttachment.Category.FILE
						: attachmentTree.getType() == 179 ? MailAttachment.Category.TEMPLATE
								: MailAttachment.Category.REPORT;
		MailAttachment.FileType fileType = null;
		// The id text is the first child's own text when that child is a leaf, and otherwise the
		// text of its first grandchild. For example, a view node whose first child holds the name
		// plus a criteria node yields that name.
		String attachment = attachmentTree.getChild(0).getChildCount() == 0 ? attachmentTree.getChild(0).getText()
				: attachmentTree.getChild(0).getChild(0).getText();
		// The optional second child names the file format; without it the empty text goes to
		// getAttachmentType and comes back as PDF.
		String type = attachmentTree.getChildCount() > 1 ? attachmentTree.getChild(1).getText() : "";

		switch (category) {
		case VIEW: {
			// Long.valueOf throws NumberFormatException if the id text is not numeric, so this
			// conversion expects ids that have already been resolved to numbers.
			Long viewId = Long.valueOf(attachment);
			CommonTree criteriaTree = (CommonTree) ((CommonTree) attachmentTree.getChild(0)).getFirstChildWithType(8);
			FetchCriteria<?, ?> criteria = null;
			if (criteriaTree != null) {
				// Criteria are converted only when the view node carries a criteria child;
				// otherwise ViewAttachment receives null criteria.
				criteria = TreeToExpressionConverter.getFetchCriteria(criteriaTree, getReferencer());
			}
			fileType = getAttachmentType(type);
			return new ViewAttachment(fileType, viewId, criteria);
		}
		case FILE:
			// A file attachment keeps its whole first child as an expression to evaluate at run
			// time, not a numeric id.
			DelugeExpression fileExpr = TreeToExpressionConverter.convertToExpression((CommonTree) attachmentTree.getChild(0), getReferencer());
			return new FileAttachment(fileExpr);
		case REPORT:
			fileType = getAttachmentType(type);
			Long reportId = Long.valueOf(attachment);
			return new ReportAttachment(fileType, reportId);
		case TEMPLATE:
			fileType = getAttachmentType(type);
			Long templateId = Long.valueOf(attachment);
			// The record expression comes from index 3 only when there are more than two children,
			// the same test analyze uses, so both passes agree on which templates carry a record.
			DelugeExpression recordExpr = attachmentTree.getChildCount() > 2
					? TreeToExpressionConverter.convertToExpression((CommonTree) attachmentTree.getChild(3), getReferencer())
					: null;
			return new TemplateAttachment(fileType, templateId, recordExpr);
		default:
			LOGGER.log(Level.SEVERE, "Invalid attachment type: {0}", attachmentTree.getType());
			return null;
		}
	}

	/**
	 * Matches csv, tsv, xls and inline case-insensitively; any other text yields PDF, and a null
	 * value would throw NullPointerException at toLowerCase.
	 */
	private MailAttachment.FileType getAttachmentType(String value) {
		switch (value.toLowerCase()) {
		case "csv": return MailAttachment.FileType.CSV;
		case "tsv": return MailAttachment.FileType.TSV;
		case "xls": return MailAttachment.FileType.XLS;
		case "inline": return MailAttachment.FileType.INLINE;
	
		default: return MailAttachment.FileType.PDF;
		}
	}
	
	@Override
	public int getType() {
		return 210;
	}

	@Override	
	public String getSyntax(CommonTree statementTree, String tabSpace) {
		ClientInterface clientInterface = getExternal();
		SymbolTable symTable = getSymbolTable();
		CommonTree fromExpression = (CommonTree) statementTree.getFirstChildWithType(42);
		HashMap<String, Object> mailMap = getStatementDetContainer(tabSpace);
		String fromValue = getExpressionGenerator().getExpressionString((CommonTree) fromExpression.getChild(0));
		mailMap.put("<FROMVALUE>",fromValue);
		CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
		// getMailExpression joins the recipient expressions with commas, so two recipients produce
		// one value such as a,b.
		String toValue = getMailExpression(toExpression);
		mailMap.put("<TOVALUE>",toValue);
		CommonTree ccExpression = (CommonTree) statementTree.getFirstChildWithType(632);
		if (ccExpression != null) {
			String ccValue = getMailExpression(ccExpression);
			mailMap.put("<CCVALUE>",ccValue);
		}
		CommonTree bccExpression = (CommonTree) statementTree.getFirstChildWithType(631);
		if (bccExpression != null) {
			String bccValue = getMailExpression(bccExpression);
			mailMap.put("<BCCVALUE>",bccValue);
		}
		
		CommonTree replytoExpression = (CommonTree) statementTree.getFirstChildWithType(633);
		if (replytoExpression != null) {
			String replytoValue = getMailExpression(replytoExpression);
			mailMap.put("<REPLYTOVALUE>",replytoValue);
		}
		CommonTree messsageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
		String msgValue = getExpressionGenerator().getExpressionString((CommonTree) messsageExpression.getChild(1));
		mailMap.put("<MESSAGEVALUE>",msgValue);
		CommonTree subjectExpression = (CommonTree) messsageExpression.getFirstChildWithType(634);
		String subjectValue = getExpressionGenerator().getExpressionString((CommonTree) subjectExpression.getChild(0));
		mailMap.put("<SUBJECTVALUE>",subjectValue);
		CommonTree languageTree = (CommonTree)statementTree.getFirstChildWithType(636);
        	// The language value is the first child's raw text, not passed through the expression
        	// generator.
        	if(languageTree != null)
        		mailMap.put("<LANGUAGEVALUE>",languageTree.getChild(0).getText());
        	CommonTree contentTypeTree = (CommonTree)messsageExpression.getFirstChildWithType(34);
        	if(contentTypeTree != null) {
        		// A trim setting lives in its own child of type 178 under the content-type node
        		// and fills <TRIMVALUE> separately.
        		CommonTree trimTagTree = (CommonTree)contentTypeTree.getFirstChildWithType(178);
        		if(trimTagTree != null) {
        			mailMap.put("<TRIMVALUE>",trimTagTree.getChild(0).getText());
        		}
        		// The content type is the first child's text, plus the second child's text when
        		// that child exists and is not the trim node. For example, children x and y give x
        		// y, while x followed by a trim node gives just x.
        		String temp = contentTypeTree.getChild(0).getText();
        		if(contentTypeTree.getChild(1) != null && contentTypeTree.getChild(1).getType() != 178)
        			temp = temp+" "+contentTypeTree.getChild(1).getText();
        		mailMap.put("<CONTYPEVALUE>",temp);
        	}
        CommonTree attachmentTree = (CommonTree) statementTree.getFirstChildWithType(699);
        if(attachmentTree != null) {
        	String attachString = getAttachmentString(attachmentTree);
        	mailMap.put("<ATTACHMENTVALUE>",attachString);
        	// Runs only when attachments exist: if feature flag 57 is enabled for the owner,
        	// generateISCTicket is called for the app. Any exception is logged without its
        	// details, and the syntax is still produced.
        	try {
				if (clientInterface.isFeatureEnabled("" + symTable.getOwnerZUID(), 57)) {
					Long appid = symTable.getAppID();

					clientInterface.generateISCTicket("zoho.creator.createRecord", appid,
							symTable.getOwnerZUID(), null);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while generating ISC ticket");
			}
        }
		String workflowStr = getTemplate().getSyntaxDef(getTemplate().getSendMailSyntax(), mailMap);  
		return workflowStr;		
	}
	
	/**
	 * Result of hasValidMailID. VALID and NOT_VALID are firm answers about a system or literal
	 * address; VARIABLE means the address is only known at run time.
	 */
	private enum validMail{
		VALID,NOT_VALID,VARIABLE
	}

	/**
	 * For a node of type 49, the first child's text is compared with the upper-cased admin and
	 * login user id names; a match gives VALID, and anything else gives VARIABLE. For a literal of
	 * type 808, the quotes are stripped, the address is checked and parsed, and its domain is
	 * recorded. It is VALID if it equals an app admin address or has a verified id, and NOT_VALID
	 * otherwise. All other node types stay VARIABLE.
	 */
	private validMail hasValidMailID(CommonTree mailExpression) throws Exception {
		validMail valid = validMail.VARIABLE;
		if (mailExpression.getType() == 49) {
			return (!mailExpression.getChild(0).getText().equals("System.loginuserid".toUpperCase())
					&& !mailExpression.getChild(0).getText().equals("System.adminuserid".toUpperCase()))
							? validMail.VARIABLE : validMail.VALID;
		} else if (mailExpression.getType() == 808) {
			String emailAddress = mailExpression.getText();
			if (emailAddress.startsWith("\"") || emailAddress.startsWith("'")) {
				// Drops the first and last character, assuming the closing quote matches the
				// opening one; for example, 'abc' becomes abc.
				emailAddress = emailAddress.substring(1, emailAddress.length() - 1);
			}
			// Any PopulateException thrown by this check or the lookups below reaches
			// validateMailTask, which stamps it with the statement's line.
			ClientServiceFactory.getInstance().validateFromAddress(emailAddress);
			// Uses the address field of the parsed name-and-address JSON, so a from text that
			// carries a display name is compared by its bare address only.
			String email = ClientServiceFactory.getInstance().getNameAndMailId(emailAddress)
					.getString("address");

			String domain = ClientServiceFactory.getInstance().getMailDomain(email);
			// The domain is recorded before the admin and verified checks, so it is stored even
			// when the address turns out to be NOT_VALID.
			getReferencer().getWfSymTable().addEmailDomain(domain);

			// The app's admin addresses are accepted first and need no verified-address lookup.
			for (String adminEmailID : getExternal().getAdminEmailIds(getReferencer().getSymbolTable().getAppID())) {
				if (email.equals(adminEmailID)) {
					return validMail.VALID;
				}
			}
			
			Long verifiedEmailId = getExternal().getEmailAddressVerifiedId(email);
			if (verifiedEmailId != null) {
				// Records the verified id in the workflow symbol table before accepting the
				// address.
				getReferencer().getWfSymTable().addFunctionVerifiedEmailAddressMapping(verifiedEmailId);
				return validMail.VALID;
			} else {
				return validMail.NOT_VALID;
			}
		}
		return valid;
	}
	
	/**
	 * Checks the parts in a fixed order: statement restriction, mail server config, the from
	 * clause, then to, cc, bcc and reply-to, language, message and subject, and attachments.
	 * Finally it stores the recipient lists. It stops at the first PopulateException; a from
	 * address known only at run time adds a warning instead of failing.
	 */
	private void validateMailTask(CommonTree mailtasktree) throws Exception {
		try {
			getReferencer().getWfValidator().getValidationRestrictionInterface().validateRestrictStatement("SENDMAIL", mailtasktree.getLine());
		} catch (PopulateException ex) {
			ex.setLineNo(mailtasktree.getLine());
			throw ex;
		}

		// Used only in the service-name test on the admin user id sender further down.
		String serviceName = ((SystemProperties) getReferencer().getExternal().getSystemProperties()).getCurrentServiceName();
		ClientInterface clientInterface = getExternal();
		
		clientInterface.validateMailServerConfig(mailtasktree.getLine());
		validMail validFrom = validMail.VARIABLE;
		CommonTree fromExpression = null;
		fromExpression = (CommonTree) mailtasktree.getFirstChildWithType(42);
		if (fromExpression == null) {
			throw new PopulateException("missingFromInMail", mailtasktree.getLine());
		}
		// Exactly one from expression is allowed; zero or several children are rejected with the
		// same error.
		if (fromExpression.getChildCount() != 1) {
			throw new PopulateException("fromAddressisInValid", mailtasktree.getLine());
		}
		
		// The from value must be OBJECT or STRING, and this type check runs before any address
		// lookup.
		String type = getExpressionValidator().validateExpression((CommonTree) fromExpression.getChild(0)).getDataType();
		if (!(type.equals("OBJECT") || type.equals("STRING"))) {
			throw new PopulateException("invalidEmailAddFormat", mailtasktree.getLine());
		}
		// One data-type stack is shared by the recipient, message and subject validations that
		// follow.
		Stack<VariableDataType> stack = new Stack<VariableDataType>();
		if(IS_DRESPECIFIC) {
			String fromtext = fromExpression.getChild(0).getText();
			// Rejects from text whose angle brackets are unbalanced, repeated or reversed. For
			// example, a<b>c passes; a>b<c fails because '<' comes after '>'; and a<<b> fails on
			// the second '<'. Text with no brackets passes.
			if (fromExpression != null && ((fromtext.contains("<") != fromtext.contains(">")) || (fromtext.indexOf("<") != fromtext.lastIndexOf("<"))
				|| (fromtext.indexOf(">") != fromtext.lastIndexOf(">")) || (fromtext.indexOf("<") > fromtext.indexOf(">")))) {
				throw new PopulateException("invalidEmailAddFormat", fromExpression.getLine());
			}
		}
		try {
			// During migration the from address counts as VALID without any lookup, so no domain
			// or verified id is recorded.
			validFrom = getSymbolTable().isMigration() ? validMail.VALID
					: hasValidMailID((CommonTree) fromExpression.getChild(0));
		} catch (PopulateException ex) {
			ex.setLineNo(mailtasktree.getLine());
			throw ex;
		}

		// Only a system field has a child holding its name; a literal address has none
		if (validFrom == validMail.VALID && serviceName.equalsIgnoreCase("ZohoChat")
				&& fromExpression.getChild(0).getChild(0) != null
				&& fromExpression.getChild(0).getChild(0).getText().equals("System.adminuserid".toUpperCase())) {
			// For the service name checked above, the admin user id is refused as sender even
			// though hasValidMailID rated it VALID; a literal address has no child and skips this
			// check.
			throw new PopulateException("fromAddressisInValid", mailtasktree.getLine());
		}
		if (validFrom == validMail.NOT_VALID) {
			throw new PopulateException("fromAddressisInValid", mailtasktree.getLine());
		}
		if (validFrom == validMail.VARIABLE) {
			// A from address decided only at run time is allowed, but leaves a warningFromNotAdmin
			// warning.
			showWarning(mailtasktree);
		}

		CommonTree toExpression = null;
		toExpression = (CommonTree) mailtasktree.getFirstChildWithType(43);
		if (toExpression == null) {
			throw new PopulateException("missingToInMail", mailtasktree.getLine());
		}
		// Each recipient in the to, cc, bcc and reply-to clauses must be OBJECT, STRING or LIST.
		// Absent cc, bcc and reply-to nodes arrive as null and are skipped.
		iterateMailExpressions(toExpression, stack);
		iterateMailExpressions((CommonTree) mailtasktree.getFirstChildWithType(632), stack);
		iterateMailExpressions((CommonTree) mailtasktree.getFirstChildWithType(631), stack);
		iterateMailExpressions((CommonTree) mailtasktree.getFirstChildWithType(633), stack);
		
		CommonTree languageExpression = (CommonTree) mailtasktree.getFirstChildWithType(636);
		if(languageExpression != null) {
			// The language text must be contained in WorkEngineUtil.languageList; the error
			// reports the text of the language node itself, not its child.
			if(!WorkEngineUtil.languageList.contains(languageExpression.getChild(0).getText())) {
				throw new PopulateException("invalidFieldValue", new String[] { languageExpression.getText() }, languageExpression.getLine());
			}
		}
		
		CommonTree messsageExpression = null;
		messsageExpression = (CommonTree) mailtasktree.getFirstChildWithType(635);
		if (messsageExpression == null) {
			throw new PopulateException("missingMsgInMail", mailtasktree.getLine());
		}
		CommonTree subjectExpression = null;
		subjectExpression = (CommonTree) messsageExpression.getFirstChildWithType(634);
		if (subjectExpression == null) {
			throw new PopulateException("missingSubInMail", mailtasktree.getLine());
		}
		// The message body and subject are validated against the shared stack, but their result
		// types are not checked here.
		getExpressionValidator().validateExpression((CommonTree)messsageExpression.getChild(1), stack);
		getExpressionValidator().validateExpression((CommonTree)subjectExpression.getChild(0), stack);

		CommonTree attachmentTree = (CommonTree) mailtasktree.getFirstChildWithType(699);
		if (attachmentTree != null) {
			validateAttachments(attachmentTree);
		}

		// The to, cc and bcc lists are stored after all other checks pass; reply-to is not part of
		// these details.
		getWFSymTable().addMailTaskDetails(getMailList(toExpression),
				getMailList((CommonTree) mailtasktree.getFirstChildWithType(632)),
				getMailList((CommonTree) mailtasktree.getFirstChildWithType(631)));
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws JSONException {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		ExpressionGenerator expGen = getExpressionGenerator();
		CommonTree fromExpression = (CommonTree) statementTree.getFirstChildWithType(42);
		CommonTree fromChild = (CommonTree)fromExpression.getChild(0);
		statementDet.put("fromAddress",new JSONObject().put("value",expGen.getExpressionString(fromChild)).put("valueType",expGen.valueType(fromChild)));
		CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
		statementDet.put("toAddress",new JSONObject().put("value", getMailExpression(toExpression)).put("valueType",expGen.valueType((CommonTree)toExpression.getChild(0))));
		CommonTree ccExpression = (CommonTree) statementTree.getFirstChildWithType(632);
		if (ccExpression != null) {
			statementDet.put("ccAddress",new JSONObject().put("value", getMailExpression(ccExpression)).put("valueType",expGen.valueType((CommonTree)ccExpression.getChild(0))));
		}
		CommonTree bccExpression = (CommonTree) statementTree.getFirstChildWithType(631);
		if (bccExpression != null) {
			statementDet.put("bccAddress",new JSONObject().put("value", getMailExpression(bccExpression)).put("valueType",expGen.valueType((CommonTree)bccExpression.getChild(0))));
		}
		CommonTree replytoExpression = (CommonTree) statementTree.getFirstChildWithType(633);
		if (replytoExpression != null) {
			statementDet.put("replyTo",new JSONObject().put("value", getMailExpression(replytoExpression)).put("valueType",expGen.valueType((CommonTree)replytoExpression.getChild(0))));
		}
		CommonTree messsageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
		CommonTree msgChild = (CommonTree)messsageExpression.getChild(1);
		statementDet.put("message",new JSONObject().put("value", expGen.getExpressionString(msgChild)).put("valueType",expGen.valueType(msgChild)));
		CommonTree subjectExpression = (CommonTree) messsageExpression.getFirstChildWithType(634);
		CommonTree subjectChild = (CommonTree)subjectExpression.getChild(0);
		statementDet.put("subject",new JSONObject().put("value", expGen.getExpressionString(subjectChild)).put("valueType",expGen.valueType(subjectChild)));
		CommonTree languageTree = (CommonTree)statementTree.getFirstChildWithType(636);
        	if(languageTree != null) {
			CommonTree langChild = (CommonTree)languageTree.getChild(0);
	        	// The language value is stored as raw text, just as getSyntax writes it.
	        	statementDet.put("language",new JSONObject().put("value", langChild.getText()).put("valueType",expGen.valueType(langChild)));
		}
		CommonTree contentTypeTree = (CommonTree)messsageExpression.getFirstChildWithType(34);
        	if(contentTypeTree != null) {
        		// Joins the content type the same way getSyntax does, so the JSON value matches
        		// <CONTYPEVALUE>.
        		String temp = contentTypeTree.getChild(0).getText();
        		if(contentTypeTree.getChild(1) != null && contentTypeTree.getChild(1).getType() != 178)
        			temp = temp+" "+contentTypeTree.getChild(1).getText();
        		statementDet.put("contentType",new JSONObject().put("value", temp).put("valueType",expGen.valueType((CommonTree)contentTypeTree.getChild(0))));
			CommonTree trimTagTree = (CommonTree)contentTypeTree.getFirstChildWithType(178);
			if(trimTagTree != null) {
				CommonTree trimChild = (CommonTree)trimTagTree.getChild(0);
				statementDet.put("trimTags",new JSONObject().put("value", trimChild.getText()).put("valueType",expGen.valueType(trimChild)));
			}
		}
		CommonTree attachmentTree = (CommonTree) statementTree.getFirstChildWithType(699);
		if (attachmentTree != null)
			statementDet.put("attachments",new JSONObject().put("value", getAttachmentString(attachmentTree)).put("valueType",expGen.valueType((CommonTree)attachmentTree.getChild(0))));
		return statementDet;
	}

	private void iterateMailExpressions(CommonTree expressionTree, Stack<VariableDataType> dataTypeStack) throws Exception {
		// A null clause counts as zero children, which lets callers pass optional recipient nodes
		// without checking them first.
		int count = expressionTree != null ? expressionTree.getChildCount() : 0;
		for (int i = 0; i < count; i++) {
			String type = getExpressionValidator().validateExpression((CommonTree) expressionTree.getChild(i), dataTypeStack).getDataType();
			if (!(type.equals("OBJECT") || type.equals("STRING")
								|| type.equals("LIST"))) {
				throw new PopulateException("invalidEmailAddFormat", expressionTree.getLine());
			}
		}
	}

	private void showWarning(CommonTree mailTree) {
		// The warning is placed on the from expression's own line rather than the statement's
		// line.
		mailTree = (CommonTree) mailTree.getFirstChildWithType(42).getChild(0);
		Warning w = new Warning("warningFromNotAdmin", new String[0], mailTree.getLine());
		getWFSymTable().addWarning(w);
	}

	/**
	 * Follows first children down to a leaf and returns the leaf's text; for example, a chain A,
	 * B, C gives C.
	 */
	private String lastChild(CommonTree mailTree) {
		if (mailTree.getChild(0) == null) {
			return mailTree.getText();
		}
		return lastChild((CommonTree) mailTree.getChild(0));
	}

	/**
	 * Checks each attachment by node type. Type 700 must name an existing view, pass the
	 * restriction check and have valid criteria; 653 must name an existing report; 179 must name a
	 * template of the current or named form. Any other type is a file reference, checked against
	 * record variables, lookup, subform or barcode fields, input fields or declared variables.
	 * After the loop, the attachment feature must be enabled unless the workflow type is 101 or a
	 * migration is running.
	 */
	private void validateAttachments(CommonTree attachmentsTree) throws Exception {
		ClientInterface clientInterface = getExternal();
		SymbolTable symTable = getSymbolTable();
		NView frmSymTable = getFormBean();
		int attCnt = attachmentsTree.getChildCount();
		// In a custom workflow, input.field references are not rewritten, and plain field names
		// are not checked against the form.
		boolean isCustomWorkflow = RestrictionUtil.isCustomWorkflow(getWorkFlowAction());
		boolean isTemplate = false;
		for (int i = 0; i < attCnt; i++) {
			CommonTree attachment = (CommonTree) attachmentsTree.getChild(i);
			int attachType = attachment.getType();
			if (attachType == 700) {
				CommonTree viewDet = (CommonTree) attachment.getChild(0);
				String viewLinkName = viewDet.getChild(0).getText();
				if (!symTable.hasView(viewLinkName)) {
					throw new PopulateException("No such view exist", attachment.getLine());
				}
				(getReferencer().getWfValidator()).getValidationRestrictionInterface().validateAttachments(viewLinkName,symTable.getNViewForView(viewLinkName),attachmentsTree.getLine());
				CommonTree criteriaTree = (CommonTree) viewDet.getFirstChildWithType(8);
				if (criteriaTree != null) {
					NView viewNView = symTable.getNViewForView(viewLinkName);
					// The view's NView is loaded into the criteria before validateCrDataObjectCrit
					// checks the criteria fields against that view.
					getExpressionValidator().loadNView(viewNView, (criteriaTree));
					getExpressionValidator().validateCrDataObjectCrit(criteriaTree, viewNView);
				}
			}else if (attachType == 653) {
					CommonTree repDet = (CommonTree) attachment.getChild(0);
					if (!symTable.hasReports(repDet.getChild(0).getText())) {
						throw new PopulateException("No such report exist", attachment.getLine());
					}
			} else if (attachType == 179) {
				// With more than two children, the template names its form at index 2 and a record
				// expression at index 3, which must be BIGINT. frmSymTable then switches to that
				// form and stays switched for the attachments that follow.
				if (attachment.getChildCount() > 2) {
					String formLinkName = attachment.getChild(2).getText();
					if (!getSymbolTable().hasForm(formLinkName)) {
						throw new PopulateException("formNotExistInApp", formLinkName, attachment.getLine());
					}
					frmSymTable = getSymbolTable().getNView(formLinkName);
					CommonTree exprTree = (CommonTree) attachment.getChild(3);
					String exprType = getExpressionValidator().validateExpression(exprTree).getDataType();
					if (!exprType.equals(DataTypes.DelugeType.BIGINT.getTypeAsString())) {
						throw new PopulateException("expectingDatatype", new String[] { DataTypes.DelugeType.BIGINT.getTypeAsString(), exprType }, attachment.getLine(), -1,
								new String[] { exprType, DataTypes.DelugeType.BIGINT.getTypeAsString() }, new String[] { DataTypes.DelugeType.BIGINT.getTypeAsString() });
					}
				}
				// Without a form bean or a named form there is no form to look up the template in,
				// so the syntax is rejected.
				if (frmSymTable == null) {
					throw new PopulateException("templateInvalidSyntax", attachment.getLine());
				}
				String templateName = attachment.getChild(0).getText();
				if (frmSymTable != null && !frmSymTable.hasTemplate(templateName)) {
					throw new PopulateException("templateNotExistInForm", new String[] { templateName, frmSymTable.getFormName() }, attachment.getLine());
				}
			} else {
				// For a first child of type 28 or 191, its own first child names an object, and
				// that node's first child names a field.
				if (attachment.getChild(0).getType() == 28 || attachment.getChild(0).getType() == 191) {
					CommonTree fetchObject = (CommonTree) attachment.getChild(0).getChild(0);
					String fetObjName = fetchObject.getText();
					String fetFieldLinkName = fetchObject.getChild(0).getText();
					// Added to support both input.field and field
					if (fetObjName.toUpperCase().equals("INPUT") && fetchObject.getChild(1) != null) {
						fetObjName = fetFieldLinkName;
						fetFieldLinkName = fetchObject.getChild(1).getText();
						// Rewrites input.a.b in the tree as a.b using new tokens of type 810, so
						// getAttachmentString and later passes see the shorter form.
						attachment.getChild(0).setChild(0, new CommonTree(new CommonToken(810, fetObjName)));
						attachment.getChild(0).getChild(0).addChild(new CommonTree(new CommonToken(810, fetFieldLinkName)));
					}
					// A record variable must own the field. A barcode field with a further child
					// accepts only file as that child, compared case-insensitively, and then goes
					// through the custom-field restriction check.
					if (getWFSymTable().isNViewVariable(fetObjName)) {
						NView fetFrmSymbolTable = getExpressionValidator().getNViewObjRef(fetObjName);
						if (!fetFrmSymbolTable.hasNViewComp(fetFieldLinkName)) {
							throw new PopulateException(fetFieldLinkName + " does not exist in " + fetFrmSymbolTable.getFormLinkName(), attachment.getLine());
						}
						if (fetchObject.getChildCount() > 1 && fetFrmSymbolTable.getNViewCompDetail(fetFieldLinkName).isBarCode()) {
							String customField = fetchObject.getChild(1).getText();
							if (!customField.equalsIgnoreCase("file")) {
								throw new PopulateException(customField + " does not exist in " + fetFrmSymbolTable.getFormLinkName(), attachment.getLine());
							}
							(getReferencer().getWfValidator()).getValidationRestrictionInterface().validateCustomField(fetFrmSymbolTable.getNViewCompDetail(fetFieldLinkName), fetFieldLinkName, attachment.getLine(), "SENDMAIL");
						}
					} else if (frmSymTable != null && frmSymTable.hasNViewComp(fetObjName) && (frmSymTable.getNViewCompDetail(fetObjName).isLookup()
							|| frmSymTable.getNViewCompDetail(fetObjName).isSubForm() || frmSymTable.getNViewCompDetail(fetObjName).isBarCode())) {
						// Lookup and subform fields are checked against the form they refer to,
						// and barcode fields against the current form, where the name file is also
						// accepted.
						NView fetFrmSymbolTable = !frmSymTable.getNViewCompDetail(fetObjName).isBarCode()
								? frmSymTable.getNViewCompDetail(fetObjName).getRefNView() : frmSymTable;
						fetFrmSymbolTable.loadNViewCompDetails();
						if (!fetFrmSymbolTable.hasNViewComp(fetFieldLinkName) && !(frmSymTable.getNViewCompDetail(fetObjName).isBarCode() && fetFieldLinkName.equalsIgnoreCase("file"))) {
							throw new PopulateException(fetFieldLinkName + " does not exist in " + fetFrmSymbolTable.getFormLinkName(), attachment.getLine());
						}
						// The custom-field restriction check is skipped when the field name equals
						// the object name, ignoring case.
						if (!fetFieldLinkName.equalsIgnoreCase(fetObjName)) {
							(getReferencer().getWfValidator()).getValidationRestrictionInterface().validateCustomField(frmSymTable.getNViewCompDetail(fetObjName), fetFieldLinkName, attachment.getLine(), "SENDMAIL");
						}
					} else if (fetObjName.toUpperCase().equals("INPUT") && !isCustomWorkflow) {
						// Replaces the whole dotted reference with the bare field name, so the
						// attachment becomes a plain field reference that must exist in the form.
						attachment.setChild(0, new CommonTree(new CommonToken(810, fetFieldLinkName)));
						if (!frmSymTable.hasNViewComp(fetFieldLinkName)) {
							throw new PopulateException(fetObjName + " is not declared", attachment.getLine());
						}
					} else if (!getWFSymTable().hasVariable(fetchObject.getChild(0).getText())) {
						throw new PopulateException(fetObjName + " is not declared", attachment.getLine());
					} else {
						// A declared variable used as the object must be STRING, OBJECT or FILE.
						String variableDatatype = getWFSymTable().getVariableDataType(fetchObject.getChild(0).getText());
						if (!(variableDatatype.equalsIgnoreCase(DataTypes.DelugeType.STRING.getTypeAsString()) || variableDatatype.equalsIgnoreCase(DataTypes.DelugeType.OBJECT.getTypeAsString()) || variableDatatype.equalsIgnoreCase(DataTypes.DelugeType.FILE.getTypeAsString()))) {
							throw new PopulateException(attachment.getChild(0).getText() + " does not exist in ", attachment.getLine());
						}
					}
				} else if (getWFSymTable().hasVariable(attachment.getChild(0).getText())) {
					// A plain variable may also be a LIST, which the dotted form above does not
					// allow.
					String variableDatatype = getWFSymTable().getVariableDataType(attachment.getChild(0).getText());
					if (!(variableDatatype.equalsIgnoreCase(DataTypes.DelugeType.STRING.getTypeAsString()) || variableDatatype.equalsIgnoreCase(DataTypes.DelugeType.OBJECT.getTypeAsString()) || variableDatatype.equalsIgnoreCase(DataTypes.DelugeType.FILE.getTypeAsString()) || variableDatatype.equalsIgnoreCase(DataTypes.DelugeType.LIST.getTypeAsString()))) {
						throw new PopulateException(attachment.getChild(0).getText() + " does not exist in ", attachment.getLine());
					}
				} else {
					String fieldName = attachment.getChild(0).getText();
					// Outside custom workflows, an undeclared plain name must be a field of the
					// current form.
					if (!isCustomWorkflow && !frmSymTable.hasNViewComp(fieldName)) {
						throw new PopulateException(fieldName + " does not exist in " + frmSymTable.getFormLinkName(), attachment.getLine());
					}
				}
			}
		}

		// Attachments are allowed when feature flag 100 is enabled for the owner or when the
		// client's own attachment setting is on.
		boolean isAttachmentFeatureEnabled = clientInterface.isFeatureEnabled("" + symTable.getOwnerZUID(), 100) || clientInterface.isAttachmentFeatureEnabled();
		LOGGER.log(Level.INFO, "attachment logger:::sharedBy:::{0}:::status:::{1}",
				new String[] { symTable.getOwnerZUID().toString(), String.valueOf(isAttachmentFeatureEnabled) });
		// Workflow type 101 and migrations are exempt from the attachment feature check.
		if (!isTemplate && getWFSymTable().getWorkFlowType() != 101
				&& !isAttachmentFeatureEnabled && !symTable.isMigration()) {
			throw new PopulateException(ErrorCode.ATTACHMENT_IS_NOT_SUPPORTED, attachmentsTree.getLine());
		}

	}

	/**
	 * Renders each attachment as type:id text through getAttachmentSyntax, adds " as " plus the
	 * second child when one exists, and joins the entries with commas. For example, a view V with
	 * criteria C followed by a report R, neither with a second child, gives view:V[C],report:R.
	 */
	private String getAttachmentString(CommonTree attachmentsTree) {
		int attCnt = attachmentsTree.getChildCount();
		NView frmSymTable = getFormBean();
		String wfStr = "";
		for (int i = 0; i < attCnt; i++) {
			CommonTree attachment = (CommonTree) attachmentsTree.getChild(i);
			int attachType = attachment.getType();
			if (attachType == 700) {
				CommonTree viewDet = (CommonTree) attachment.getChild(0);
				String viewLinkName = viewDet.getChild(0).getText();
				CommonTree criteriaTree = (CommonTree) viewDet.getFirstChildWithType(8);
				String criteriaStr = null;
				if (criteriaTree != null) {
					NView viewNView = null;
					try {
						// If the view lookup fails, the stack trace is printed and the criteria
						// are rendered against a null NView.
						viewNView = getSymbolTable().getNViewForView(viewLinkName);
					} catch (Exception e) {
						e.printStackTrace();
					}
					criteriaStr = getExpressionGenerator().getCriteriaString((CommonTree) criteriaTree.getChild(0), viewNView);
				}
				String idStr = getExpressionGenerator().getViewID(viewLinkName);
				wfStr += getAttachmentSyntax(idStr, "view", null, criteriaStr);
			} else if (attachType == 653) {
					CommonTree repDet = (CommonTree) attachment.getChild(0);
					String idStr = getExpressionGenerator().getReportID(repDet.getChild(0).getText());
					wfStr += getAttachmentSyntax(idStr, "report", null, null);
			} else {
				// Mirrors the dotted-reference branches of validateAttachments, including the
				// rewrite of input.a.b to a.b.
				if (attachment.getChild(0).getType() == 28 || attachment.getChild(0).getType() == 191) {
					CommonTree fetchObject = (CommonTree) attachment.getChild(0).getChild(0);
					String fetObjName = fetchObject.getText();
					String fetFieldLinkName = fetchObject.getChild(0).getText();
					if (fetObjName.toUpperCase().equals("INPUT") && fetchObject.getChild(1) != null) {
						fetObjName = fetFieldLinkName;
						fetFieldLinkName = fetchObject.getChild(1).getText();
						attachment.getChild(0).setChild(0, new CommonTree(new CommonToken(810, fetObjName)));
						attachment.getChild(0).getChild(0).addChild(new CommonTree(new CommonToken(810, fetFieldLinkName)));
					}
					if (getWFSymTable().isNViewVariable(fetObjName)) {
						NView fetFrmSymbolTable = getWFSymTable().getRefNView(fetObjName);
						getExpressionGenerator().getFormID(fetFrmSymbolTable);
						String idStr = getExpressionGenerator().getFormCompID(fetFrmSymbolTable, fetFieldLinkName);
						// For a barcode field with a further child, the id gets that child's text
						// appended; for example, id F with child file gives F.file.
						idStr = fetFrmSymbolTable.getNViewCompDetail(fetFieldLinkName).isBarCode() && fetchObject.getChildCount() > 1 ? idStr + "." + fetchObject.getChild(1).getText() : idStr;

						wfStr += getAttachmentSyntax(idStr, "file", fetObjName, null);
					} else if (frmSymTable != null && frmSymTable.hasNViewComp(fetObjName) && (frmSymTable.getNViewCompDetail(fetObjName).isLookup()
							|| frmSymTable.getNViewCompDetail(fetObjName).isSubForm() || frmSymTable.getNViewCompDetail(fetObjName).isBarCode())) {
						
						NView fetFrmSymbolTable = frmSymTable.getNViewCompDetail(fetObjName).isBarCode() ? frmSymTable
								: frmSymTable.getNViewCompDetail(fetObjName).getRefNView();
						// If loading the form details fails, the failure is logged and this
						// attachment adds no id text.
						try {
							fetFrmSymbolTable.loadNViewCompDetails();
							String idStr = getExpressionGenerator().getFormCompID(fetObjName);
							// A barcode field writes the field link name itself; a lookup or
							// subform field writes the referred form's component id, prefixed by
							// the object's own id.
							String idStr1 = frmSymTable.getNViewCompDetail(fetObjName).isBarCode() ? fetFieldLinkName : getExpressionGenerator().getFormCompID(fetFrmSymbolTable, fetFieldLinkName);
							wfStr += getAttachmentSyntax(idStr1, "file", idStr, null);
						} catch (Exception e) {
							logger.log(Level.INFO, "Error on fetching form details");
						}

					} else if (fetObjName.toUpperCase().equals("INPUT") && !RestrictionUtil.isCustomWorkflow(getWorkFlowAction())) {
						attachment.setChild(0, new CommonTree(new CommonToken(810, fetFieldLinkName)));
						String idStr = getExpressionGenerator().getFormCompID(fetFieldLinkName);
						wfStr += getAttachmentSyntax(idStr, "file", null, null);
					} else if (fetObjName.toUpperCase().equals("INPUT") && getWFSymTable().hasVariable(fetchObject.getChild(0).getText())) {
						String idStr = (fetchObject.getChild(0).getText());
						wfStr += getAttachmentSyntax(idStr, "file", null, null);
					} 
				} else if (attachType == 179) {
					String recordString = "";
					String templateName = attachment.getChild(0).getText();
					// A template with a named form switches frmSymTable to that form, for this
					// attachment and later ones, and appends :formId expr after the template
					// entry.
					if (attachment.getChildCount() > 2) {
						String formName = attachment.getChild(2).getText();
						try {
							frmSymTable = getSymbolTable().getNView(formName);
						} catch (Exception e) {
							logger.log(Level.INFO, "Error on fetching form details", e);
						}
						CommonTree exprTree = (CommonTree) attachment.getChild(3);
						String exprString = getExpressionGenerator().getExpressionString(exprTree);
						recordString = ":" + getExpressionGenerator().getFormID(frmSymTable) + " " + exprString;
					}
					// A template name found in the form is mapped to its new link name before the
					// id lookup.
					if (frmSymTable.hasTemplate(templateName)) {
						templateName = frmSymTable.getNewTemplateLinkName(templateName);
					}
					String idStr = getExpressionGenerator().getTemplateID(templateName, frmSymTable);
					wfStr += getAttachmentSyntax(idStr, "template", null, null) + recordString;
				} else {
					String fieldName = attachment.getChild(0).getText();
					
					String idStr = null;
					// Declared variables are written by name; any other name is taken as a form
					// field and written by its component id.
					if (getWFSymTable().hasVariable(fieldName)) {
						idStr = fieldName;
					} else {
						idStr = getExpressionGenerator().getFormCompID(fieldName);
					}
					wfStr += getAttachmentSyntax(idStr, "file", null, null);
				}
			}
			if (attachment.getChild(1) != null) {
				// The node is concatenated through its toString, which for a CommonTree gives the
				// node's token text.
				wfStr += " as " + attachment.getChild(1);
			}
			// Commas go only between entries, never after the last one.
			if (i < attCnt - 1) {
				wfStr = wfStr + ",";
			}
		}
		return wfStr;
	}

	/**
	 * Produces type:id, or type:fetVar.id when a fetch variable is given, and appends [criteria]
	 * only for non-empty criteria. For example, id 5, type file, variable r and no criteria give
	 * file:r.5.
	 */
	public String getAttachmentSyntax(String idStr, String type, String fetVar, String criteria) {
		String attachStr = type + ":";
		if (fetVar != null) {
			attachStr += fetVar + "." + idStr;
		} else {
			attachStr += idStr;
		}
		if (criteria != null && !criteria.equals("")) {
			attachStr += "[" + criteria + "]";
		}
		return attachStr;
	}

	public String getMailExpression(CommonTree expressionTree) {
		String ids = "";
		// Joins each child's generated expression with commas and no spaces; a clause with no
		// children yields an empty value.
		for (int i = 0; i < expressionTree.getChildCount(); i++) {
			ids += getExpressionGenerator().getExpressionString((CommonTree) expressionTree.getChild(i));
			if (i < expressionTree.getChildCount() - 1)
				ids += ",";
		}
		return ids;
	}

	/**
	 * Returns null for an absent clause. Otherwise it returns the distinct quoted literals of type
	 * 808, each with its first and last characters dropped, in tree order. Because duplicates are
	 * skipped, all non-literal children together add a single null entry.
	 */
	public List<String> getMailList(CommonTree mailListTree) {
		if (mailListTree != null) {
			List<String> mailIDs = new ArrayList<String>();
			for (CommonTree mailListExpressionTree : (List<CommonTree>) mailListTree.getChildren()) {
				String mailString = null;
				if (mailListExpressionTree.getType() == 808) {
					mailString = mailListExpressionTree.getText();
					mailString = mailString.substring(1, (mailString.length() - 1));
				}
				if (!mailIDs.contains(mailString))
					mailIDs.add(mailString);
			}
			return mailIDs;
		}
		return null;
	}

	private boolean validateAddress(CommonTree expression) throws Exception {
		Boolean retVal = false;
		// True for a type-49 child whose own first child is the admin or login user id, or for any
		// expression that validates as STRING; OBJECT and every other type give false.
		if (expression.getChild(0).getType() == 49) {
			String systemField = expression.getChild(0).getChild(0).getText();
			if (systemField.equals("System.adminuserid".toUpperCase()) || systemField.equals("System.loginuserid".toUpperCase())) {
				retVal = true;
			}
		} else if (getExpressionValidator().validateExpression((CommonTree) expression.getChild(0)).getDataType().equals("STRING")) {
			retVal = true;
		}
		return retVal;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
            // fixExpressionTreeForVisualJSON adjusts the tree before getJSON reads it. The JSON is
            // then wrapped with the workflow description, summary and current block id.
            WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
            VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("MailStatement", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
            fixExpressionTreeForVisualJSON(statementTree);
            JSONObject statementMap = getJSON(statementTree, "");
            visualBuilderBeanObject.setVisualJson(statementMap);
            return visualBuilderBeanObject.getVisualBuilderMetaMap();
        }

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> mailMap = getStatementDetContainer(tabSpace);
		// Reverse of getJSON: copies the value of each clause object into the same placeholders
		// getSyntax fills. From, to, message and subject must be present, or getJSONObject throws
		// JSONException; the other clauses are optional.
		JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
		mailMap.put("<FROMVALUE>",visualJSON.getJSONObject("fromAddress").get("value"));
		mailMap.put("<TOVALUE>",visualJSON.getJSONObject("toAddress").get("value"));
		mailMap.put("<MESSAGEVALUE>",visualJSON.getJSONObject("message").get("value"));
		mailMap.put("<SUBJECTVALUE>",visualJSON.getJSONObject("subject").get("value"));
		if(visualJSON.has("ccAddress"))
			mailMap.put("<CCVALUE>",visualJSON.getJSONObject("ccAddress").get("value"));
		if(visualJSON.has("bccAddress"))
			mailMap.put("<BCCVALUE>",visualJSON.getJSONObject("bccAddress").get("value"));
		if(visualJSON.has("replyTo"))
			mailMap.put("<REPLYTOVALUE>",visualJSON.getJSONObject("replyTo").get("value"));
		if(visualJSON.has("language"))
			mailMap.put("<LANGUAGEVALUE>",visualJSON.getJSONObject("language").get("value"));
		if(visualJSON.has("contentType"))
			mailMap.put("<CONTYPEVALUE>",visualJSON.getJSONObject("contentType").get("value"));
		if(visualJSON.has("trimTags"))
			mailMap.put("<TRIMVALUE>",visualJSON.getJSONObject("trimTags").get("value"));
		if(visualJSON.has("attachments"))
			mailMap.put("<ATTACHMENTVALUE>",visualJSON.getJSONObject("attachments").get("value"));
        	return template.getSyntaxDef(template.getSendMailSyntax(), mailMap);
	}
}
