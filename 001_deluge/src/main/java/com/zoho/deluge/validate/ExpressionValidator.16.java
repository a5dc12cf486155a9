package com.zoho.deluge.validate;

import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.webhook.InvokeIntegTaskDetail;
import com.zoho.deluge.v1.core.engine.webhook.exception.WebhookException;
import com.zoho.deluge.v1.integration.properties.InvokeAPIMetaDetails;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.services.integration.DoHttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class ExpressionValidator {
	private final DelugeReferencer reference;

	/**
	 * Checks each invokeApi option's expression type, resolves a constant connection into impact
	 * details, and tags the task with its RESPONSEOBJECT return type. Absent optional options are
	 * skipped.
	 */
	public void validateInvokeApiTask(CommonTree invokeApiTaskTree) throws Exception {
		CommonTree invokeApiTree = (CommonTree) invokeApiTaskTree.getFirstChildWithType(234);

		CommonTree serviceNameTree = (CommonTree) invokeApiTree.getFirstChildWithType(275);
		CommonTree pathTree = (CommonTree) invokeApiTree.getFirstChildWithType(276);
		CommonTree typeTree = (CommonTree) invokeApiTree.getFirstChildWithType(247);
		CommonTree parametersTree = (CommonTree) invokeApiTree.getFirstChildWithType(242);
		CommonTree bodyTree = (CommonTree) invokeApiTree.getFirstChildWithType(246);
		CommonTree headerTree = (CommonTree) invokeApiTree.getFirstChildWithType(243);
		CommonTree connectionTree = (CommonTree) invokeApiTree.getFirstChildWithType(60);
		CommonTree respDecodingTree = (CommonTree) invokeApiTree.getFirstChildWithType(255);

		/* get the service name */
		serviceNameTree = (CommonTree) serviceNameTree.getChild(0);
		String serviceName = serviceNameTree.getText().toLowerCase();
		// A quoted service name is rejected. Only an unquoted name, lowercased, is looked up as an
		// integration.
		if (!serviceName.startsWith("\"")) {
			if (InvokeAPIMetaDetails.getIntegration(serviceName) == null) {
				fileError("invokeapiServiceNotValid", new String[] { serviceName }, serviceNameTree.getLine());
			}

			// Validation restrictions
			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();
			if(validationRestrictionInterface!=null) {
				validationRestrictionInterface.isAllowedInvokeAPIService(serviceName.toLowerCase(), serviceNameTree.getLine());

			}
		} else {
			fileError("invokeapiConstantRestricted", new String[] { "service", "TEXT" }, serviceNameTree.getLine());
		}

		if (pathTree == null) {
			fileError("Path is mandatory in invokeApi task", serviceNameTree.getLine());
		} else {
			/* get the path - starts Here */
			List<String> pathDatatypes = new ArrayList<String>();
			pathTree = (CommonTree) pathTree.getChild(0);
			String path = pathTree.getText().toLowerCase();
			// A quoted type-808 path has its quotes stripped and counts as STRING. Any other path
			// takes the type list of its expression, where OBJECT is also accepted.
			if (pathTree.getType() == 808 && path.startsWith("\"")) {
				path = path.replace("\"", "");
				pathDatatypes.add("STRING");

			} else {
				pathDatatypes = validateExpression(pathTree).getDataTypeList();
			}

			if (!pathDatatypes.contains("STRING") && !pathDatatypes.contains("OBJECT")) {
				throw new WebhookException(WebhookException.CommonWebhookExceptionMessages.WEBHOOK_DATATYPE_MISMATCHES,
						new String[] { "invokeAPI", InvokeIntegTaskDetail.LEXER_TO_STRING.get(pathDatatypes),
								pathDatatypes.toString(), "String" },
						pathTree.getLine());
			}

			/* get the path Ends Here*/
		}

		// Defaults to GET when no type is given. valueOf throws IllegalArgumentException for a
		// name that is not an HttpMethod constant.
		DoHttpRequest.HttpMethod type = DoHttpRequest.HttpMethod.GET;
		if (typeTree != null) {
			type = DoHttpRequest.HttpMethod.valueOf(typeTree.getChild(0).getText().toUpperCase());
		}

		CommonTree contentTypeTree = null;

		/* get the header */
		if (headerTree != null) {
			headerTree = (CommonTree) headerTree.getChild(0);
			String headerDataType = validateExpression(headerTree).getDataType();

			if (!headerDataType.equals("OBJECT") && !headerDataType.equals("MAP")
					&& !headerDataType.equals("COLLECTION")) {
				fileError("invokeapiParamTypeMisMatch",
						new String[] { "headers", headerDataType, "COLLECTION / MAP" }, headerTree.getLine());
			}

			// Get the Value for Content-Type

			for (int i = 0; i < headerTree.getChildCount(); i++) {

				// The key text is compared with its first and last characters cut off, so a key
				// token "content-type" in quotes matches. The comparison is case-sensitive, and
				// only the first matching entry is kept.
				if (headerTree.getChild(i).getChild(0).getText()
						.substring(1, headerTree.getChild(i).getChild(0).getText().length() - 1).equals("content-type")) {
					contentTypeTree = (CommonTree) headerTree.getChild(i);
					break;
				}

			}

		}
		/* get the header - Ends Here*/

		/* validate the body type */
		if (contentTypeTree != null) {
			if (bodyTree == null) {
				fileError("invokeapiBodyMandatory", contentTypeTree.getLine());
			} else {
				// Child 1 of the header entry is its value; child 0 is the key matched above.
				contentTypeTree = (CommonTree) contentTypeTree.getChild(1);
				List<String> possibleTypes = new ArrayList<String>();
				possibleTypes.add("OBJECT");
				String expectedType = null;
				if (contentTypeTree.getType() == 808) {
					// Content-Type is a constant
					{
						String contentType = contentTypeTree.getText().substring(1,
								contentTypeTree.getText().length() - 1);

						// OBJECT is always accepted. A constant Content-Type then widens the
						// accepted body types: multipart/form-data allows MAP, form-urlencoded
						// allows MAP or STRING, octet-stream allows FILE, and any other value,
						// e.g. application/json, allows STRING.
						if (contentType.equalsIgnoreCase("multipart/form-data")) {
							possibleTypes.add("MAP");
							expectedType = "MAP";
						} else if (contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
							possibleTypes.add("MAP");
							possibleTypes.add("STRING");
							expectedType = "MAP / STRING";
						} else if (contentType.equalsIgnoreCase("application/octet-stream")) {
							possibleTypes.add("FILE");
							expectedType = "FILE";
						} else {
							possibleTypes.add("STRING");
							expectedType = "STRING";
						}
						String bodyDataType = validateExpression((CommonTree) bodyTree.getChild(0)).getDataType();

						if (!possibleTypes.contains(bodyDataType)) {
							fileError("invokeapiParamTypeMisMatch",
									new String[] { "body", bodyDataType, expectedType }, bodyTree.getLine());
						}
					}
				} else {
					String contentTypeDataType = validateExpression(contentTypeTree).getDataType();

					if (!(contentTypeDataType.equals("STRING") || contentTypeDataType.equals("OBJECT"))) {
						fileError("invokeapiParamTypeMisMatch",
								new String[] { "content-type", contentTypeDataType, "STRING" },
								contentTypeTree.getLine());
					}

					// Content-Type is a variable
					possibleTypes.add("MAP");
					possibleTypes.add("STRING");
					possibleTypes.add("FILE");
					possibleTypes.add("OBJECT"); // for unknown content type
					expectedType = "MAP / STRING / FILE";
				}
				bodyTree = (CommonTree) bodyTree.getChild(0);
				String bodyDataType = validateExpression(bodyTree).getDataType();

				if (!possibleTypes.contains(bodyDataType)) {
					fileError("misMatchParamTypeInTask",
							new String[] { "Parameters", "invokeApi", bodyDataType, expectedType },
							bodyTree.getLine());
				}
			}
		} else if (bodyTree != null) {
			bodyTree = (CommonTree) bodyTree.getChild(0);
			String requestDataType = validateExpression(bodyTree).getDataType();

			if (!requestDataType.equals("MAP") && !requestDataType.equals("OBJECT")
					&& !requestDataType.equals("STRING") && !requestDataType.equals("LIST")) {
				fileError("misMatchParamTypeInTask", new String[] { "body", "invokeApi", requestDataType, "MAP" },
						bodyTree.getLine());
			}

		}

		/* validate the parameters type */
		if (parametersTree != null) {
			parametersTree = (CommonTree) parametersTree.getChild(0);
			String parametersDataType = validateExpression(parametersTree).getDataType();

			if (!parametersDataType.equals("OBJECT") && !parametersDataType.equals("MAP")
					&& !parametersDataType.equals("COLLECTION")) {
				fileError("invokeapiParamTypeMisMatch",
						new String[] { "parameters", parametersDataType, "COLLECTION / MAP" },
						parametersTree.getLine());
			}
		}
		/* validate the parameters type ends here*/

		/* validate the responseDecoding Starts here */
		if (respDecodingTree != null) {
			respDecodingTree = (CommonTree) respDecodingTree.getChild(0);
			String respDecodingType = validateExpression(respDecodingTree).getDataType();

			if (!respDecodingType.equals("STRING") && !respDecodingType.equals("OBJECT")) {
				fileError("invokeapiParamTypeMisMatch",
						new String[] { "response-decoding", respDecodingType, "STRING" }, respDecodingTree.getLine());
			}

		}
		/* validate the responseDecoding Ends here*/

		JSONObject connectionData = new JSONObject();

		/* validate the connection */
		if (connectionTree == null) {
			fileError("invokeapiConnectionMandatory", pathTree.getLine());
		}
		if (connectionTree != null) {
			connectionTree = (CommonTree) connectionTree.getChild(0);
			String connectionLinkName = connectionTree.getText();
			String connectionsDataType = validateExpression(connectionTree).getDataType();

			ValidationRestrictionInterface validationRestrictionInterface = getValidationRestrictionInterface();

			// If it's a variable, check whether it's of type CONNECTION
			if (!connectionsDataType.equals("STRING") || connectionTree.getType() != 808
					&& !connectionLinkName.equalsIgnoreCase("Platform_RunTime_Connection")) {
				if (!connectionsDataType.equals("CONNECTION")) {
					if(validationRestrictionInterface!=null && !validationRestrictionInterface.isConnectionConstantAllowed(getAppBean())) {
						fileError("invokeapiParamTypeMisMatch",
								new String[] { "connection", connectionsDataType, "STRING" },
								connectionTree.getLine());
					}
				}
			}

			/* validating if connection link name is constant */
			if (connectionTree.getType() == 808 && connectionsDataType.equals("STRING")) {
				ConnectionInterface connectionInterface = reference.getConnection();

				connectionLinkName = connectionLinkName.replace("\"", "");
				try {
					connectionInterface.validateConnectionLinkName(connectionLinkName, getExternal(), getAppBean(),
							validateExpression(connectionTree), ConnectorStatementType.INVOKE_API_TASK);

					/* getting connectionId, connector, connectionlinkname */
					Long connectedServiceId = connectionInterface.getConnectionServiceId(getAppBean(), connectionLinkName);
					connectionData.put("connectionId", connectedServiceId);
					connectionData.put("connection", connectionInterface.getConnectionLinkName(connectionLinkName));
					connectionData.put("service", connectionInterface.getConnectorLinkName(connectionLinkName));

				} catch (PopulateException ex) {
					// A PopulateException is reported under its own message key. Any other failure
					// while resolving the name is reported as a connection that does not exist.
					fileError(ex.getMessageKey(), connectionLinkName, connectionTree.getLine());
				} catch (Exception e) {
					fileError("invokeapiConnectionDoesnotExists", new String[] { connectionLinkName },
							connectionTree.getLine());
				}
			}
		}
		/* validate the connection Ends here*/

		if (connectionData.length() != 0) {
			getWFSymTable().addWebhookExecutionImpactDetails(connectionData.toString());
		}

		// Appends a RETURNTYPE child carrying RESPONSEOBJECT to the task tree. Each call adds
		// another such child.
		String returnType = "RESPONSEOBJECT";
		CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
		returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
		invokeApiTaskTree.addChild(returnTree);

	}

	/**
	 * Validates the FTP content options in dependency order and tags the task with a
	 * RESPONSEOBJECT return type.
	 */
	public void validateFtpTask(CommonTree ftpTaskTree) throws Exception {

		CommonTree ftpContentTree = (CommonTree) ftpTaskTree.getFirstChildWithType(232);
		CommonTree sftpTree = (CommonTree) ftpTaskTree.getFirstChildWithType(229);

		CommonTree hostTree = (CommonTree) ftpContentTree.getFirstChildWithType(311);
		CommonTree pathTree = (CommonTree) ftpContentTree.getFirstChildWithType(276);
		CommonTree actionTree = (CommonTree) ftpContentTree.getFirstChildWithType(248);
		CommonTree portTree = (CommonTree) ftpContentTree.getFirstChildWithType(312);
		CommonTree connectionTree = (CommonTree) ftpContentTree.getFirstChildWithType(60);
		CommonTree fileTree = (CommonTree) ftpContentTree.getFirstChildWithType(250);


		// The action is validated first because the path and file rules depend on it: download
		// requires a path and rejects files, upload requires files.
		String action=validateAction(actionTree);
		validateFtpHost(hostTree);
		validateFtpPort(portTree);
		validateFtpPath(pathTree,action);
		validateFtpFiles(fileTree,action);
		validateFtpConnection(connectionTree, sftpTree);

		String returnType = "RESPONSEOBJECT";
		CommonTree returnTree = new CommonTree(new CommonToken(38, "RETURNTYPE"));
		returnTree.addChild(new CommonTree(new CommonToken(810, returnType)));
		ftpTaskTree.addChild(returnTree);

	}

	private void validateFtpHost(CommonTree hostTree) throws Exception {


			if (hostTree == null) {
				// There is no tree to take a line number from, so -1 is passed.
				fileError("ftpHostMandatory", -1);
			}
			hostTree = (CommonTree) hostTree.getChild(0);
			String hostDataType = validateExpression(hostTree).getDataType();

			// Quoted host text passes regardless of its type. Otherwise the host must be STRING or
			// OBJECT.
			if (!(hostTree.getText().startsWith("\"")) && !hostDataType.equals("STRING")
					&& !hostDataType.equals("OBJECT")) {
				fileError("ftpTaskConstantRestricted", new String[] { "host", "STRING" }, hostTree.getLine());
			}

	}

	private void validateFtpPort(CommonTree portTree) throws Exception {


			if (portTree != null) {

				portTree = (CommonTree) portTree.getChild(0);

				String portDataType = validateExpression(portTree).getDataType();

				if (!portDataType.equals("BIGINT") && !portDataType.equals("OBJECT")) {
					fileError("ftpTaskConstantRestricted", new String[] { "port", "INTEGER" }, portTree.getLine());
				}

				// The port is parsed from the token text and then range-checked.
				int port = Integer.parseInt(portTree.getText());
				isValidPort(port, portTree.getLine());

			}
	}

	private String validateAction(CommonTree actionTree) {

			if (actionTree == null) {
				fileError("ftpActionMandatory", -1);
			}

			actionTree = (CommonTree) actionTree.getChild(0);

			String action = actionTree.getText().toLowerCase();

			// DELETE action is not supported
			if(action.equals("delete")) {
				fileError("ftpDeleteActionNotSupported", actionTree.getLine());
			}
			return action;

		}


	private void validateFtpPath(CommonTree pathTree,String action) throws Exception{

			if (pathTree != null) {
				pathTree = (CommonTree) pathTree.getChild(0);
				String pathDataType = validateExpression(pathTree).getDataType();

				// Same rule as the host: quoted text passes, otherwise STRING or OBJECT.
				if (!(pathTree.getText().startsWith("\"")) && !pathDataType.equals("STRING")
						&& !pathDataType.equals("OBJECT")) {
					fileError("ftpTaskConstantRestricted", new String[] { "path", "STRING" }, pathTree.getLine());
				}
			} else {
				if(action.equals("download")) {
					fileError("ftpPathMandatory", -1);
				}
			}

	}


	private void validateFtpFiles(CommonTree fileTree,String action) throws Exception {

			if (fileTree != null) {

				if(action.equals("download")) {
					fileError("ftpFileNotSupportedDownload",fileTree.getLine());
				}

				fileTree = (CommonTree) fileTree.getChild(0);
				String fileDataType = validateExpression(fileTree).getDataType();

				// OBJECT and RESPONSEOBJECT are accepted alongside the concrete types, though the
				// message names only LIST.
				if (!fileDataType.equals("LIST") && !fileDataType.equals("MAP") && !fileDataType.equals("FILE")
						&& !fileDataType.equals("STRING") && !fileDataType.equals("OBJECT")
						&& !fileDataType.equals("RESPONSEOBJECT")) {
					fileError("ftpParamTypeMisMatch", new String[] { "files", "ftpTask", fileDataType, "LIST" },
							fileTree.getLine());
				}
			} else {

				if(action.equals("upload")) {
					fileError("ftpFileMandatory",-1);
				}
			}

	}





	private void validateFtpConnection(CommonTree connectionTree, CommonTree sftpTree) throws Exception {


			JSONObject connectionData = new JSONObject();

			if (connectionTree != null) {

				/* Get the connectorStatementType */
				ConnectorStatementType connectorStatementType = null;
				// The presence of the sftp child alone selects the SFTP connector type used in
				// link-name validation.
				connectorStatementType = sftpTree == null ? ConnectorStatementType.FTP_CONNECTOR
						: ConnectorStatementType.SFTP_CONNECTOR;

				connectionTree = (CommonTree) connectionTree.getChild(0);
				String connectionLinkName = connectionTree.getText();
				String connectionsDataType = validateExpression(connectionTree).getDataType();
				// Passes a STRING token of type 808 or any CONNECTION-typed expression. Unlike
				// invokeApi, no restriction interface is consulted here.
				if ((!(connectionsDataType.equals("STRING") && connectionTree.getType() == 808))) {
					if (!connectionsDataType.equals("CONNECTION")) {
						fileError("ftpParamTypeMisMatch",
								new String[] { "connection", connectionsDataType, "STRING" }, connectionTree.getLine());
					}
				}
				/* validating if connection link name is constant */
				if (connectionTree.getType() == 808 && connectionsDataType.equals("STRING")) {
					ConnectionInterface connectionInterface = reference.getConnection();
					connectionLinkName = connectionLinkName.replace("\"", "");

					try {
						connectionInterface.validateConnectionLinkName(connectionLinkName, getExternal(), getAppBean(),
								validateExpression(connectionTree), connectorStatementType);
						Long connectedServiceId = connectionInterface.getConnectionServiceId(getAppBean(),
								connectionLinkName);
						connectionData.put("connectionId", connectedServiceId);
						connectionData.put("connection", connectionInterface.getConnectionLinkName(connectionLinkName));
						connectionData.put("service", connectionInterface.getConnectorLinkName(connectionLinkName));

					} catch (PopulateException ex) {
						fileError(ex.getMessageKey(), connectionLinkName, connectionTree.getLine());
					} catch (Exception e) {
						fileError("ftpConnectionDoesNotExists", new String[] { connectionLinkName },
								connectionTree.getLine());
					}
				}
			}
			if (connectionData.length() != 0) {
				getWFSymTable().addWebhookExecutionImpactDetails(connectionData.toString());
			}


	}

	private void isValidPort(int port, int lineNo) {

		// Accepted ports are 21, 22, or 1025 to 65534. Both bounds are exclusive, so 1024 and
		// 65535 are rejected even though they appear in the message.
		if (!((port == 21) || (port == 22) || (port > 1024 && port < 65535))) {
			fileError("ftpTaskPortRestricted",
					new String[] { String.valueOf(port), String.valueOf(1024), String.valueOf(65535) }, lineNo);
		}
	}

	/**
	 * validateGroupComp throws PopulateException for an unknown name, so the lookup runs only for
	 * existing child fields.
	 */
	public NViewComponent validateAndGetGroupComp(NViewComponent groupField, String fieldLinkName, int line) {
		validateGroupComp(groupField, fieldLinkName, line);

		return groupField.getGroupComponent(fieldLinkName);
	}

	public void validateGroupComp(NViewComponent groupField, String fieldLinkName, int line) {
		if (!groupField.hasGroupComponent(fieldLinkName)) {
			throw new PopulateException("childFieldDoesntExistInParentField",
					new String[] { fieldLinkName, groupField.getLinkName() }, line);
		}
	}

}
