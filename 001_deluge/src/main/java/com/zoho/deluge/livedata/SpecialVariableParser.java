/*
 * Validates a script of assignment statements that declare special variables and turns it into a
 * JSON change set. parse runs the script through the workflow parser, and parseStatements walks
 * each top-level statement. For each one it checks the syntax prefix, the group and name lengths
 * and the collection contents, then compares the result with what the factory already holds to
 * sort the variable into a created or an updated list. generateJSON infers each value's type and
 * normalised value, and updateCheck decides whether a known variable's value really changed,
 * recursing into map entries. Errors from every stage go into one shared array, and if that array
 * is non-empty the result holds only the errors.
 */
package com.zoho.deluge.livedata;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.deluge.v1.collectionobject.Collection;
import com.zoho.workengine.parser.exception.PopulateException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one script plus the date format and string flags used when comparing with
 * stored values. The factory supplies existing groups and variables, and utilities supplies the
 * accepted syntax prefix and the type conversion.
 */
public class SpecialVariableParser {

	private static final String ID = "id";

	private static final String KEY = "key";

	private static final String VALUE = "value";

	private static final String OLD_VALUE = "oldValue";

	private static final String DATA_TYPE = "dataType";

	/**
	 * Group used when the assignment names no group segment; it is never added to the list of new
	 * groups.
	 */
	private static final String DEFAULT_GROUP = "$default";

	private static final String ERROR = "error";

	private static final String DOT = ".";

	/**
	 * Lengths are compared in characters with a strict greater-than, so a 50-character group name
	 * is accepted and a 51-character one is reported.
	 */
	private static final Integer GROUP_LENGTH = 50;

	private static final Integer KEY_LENGTH = 50;

	private static final String GROUPS = "groups";

	private static final String VARIABLES = "variables";

	private static final String CREATED = "created";

	private static final String UPDATED = "updated";

	private static final String MESSAGE = "message";

	private static final String LINE_NUMBER = "lineNumber";

	private static final String ENTRY_NUMBER = "entryNumber";

	private static final String GROUP_NAME = "groupName";

	private static final String GROUP = "group";

	private static final String VARIABLE = "variable";

	private String script = null;

	/**
	 * Passed to every typeCast and parseDateString call, so script literals and stored values are
	 * read with the same date format.
	 */
	private String declaredDateFormat = null;

	/**
	 * Only used, together with the newline flag, to decode stored STRING values before they are
	 * compared with the script's value.
	 */
	private boolean isEscapeCharactersPropertyEnabled;

	private boolean isNewLinePropertyEnabled;

	private SpecialVariableFactory factory = null;

	private SpecialVariableUtil utilities = null;

	public SpecialVariableParser(String script, String declaredDateFormat, SpecialVariableFactory factory,
			SpecialVariableUtil utilities, boolean isEscapeCharactersPropertyEnabled,
			boolean isNewLinePropertyEnabled) {
		this.script = script;
		this.declaredDateFormat = declaredDateFormat;
		this.factory = factory;
		this.isEscapeCharactersPropertyEnabled = isEscapeCharactersPropertyEnabled;
		this.isNewLinePropertyEnabled = isNewLinePropertyEnabled;
		this.utilities = utilities;
	}

	/**
	 * The result is either what parseStatements returns or an object holding only an error array;
	 * statements are never examined when the script fails to parse.
	 */
	public JSONObject parse() throws JSONException {
		CommonTree parsedTree = null;
		boolean continueParsing = false;
		JSONObject parseData = new JSONObject();
		JSONObject errorJSON = new JSONObject();
		JSONArray errors = new JSONArray();
		try {
			parsedTree = ParserUtil.parseWorkflow(this.script);
			continueParsing = true;
		} catch (RecognitionException recEx) {
			// A RecognitionException carries no usable detail here, so a generic message with no
			// line number is reported.
			errorJSON.put(MESSAGE, new PopulateException("specialVariableScriptParsingError").getOnlyMessage());
			errors.put(errorJSON);
		} catch (PopulateException popEx) {
			errorJSON.put(LINE_NUMBER, popEx.getLineNumber());
			// Keeps only the third line of the exception's multi-line message, trimmed, along with
			// its line number.
			errorJSON.put(MESSAGE, popEx.getOnlyMessage().split("\n")[2].trim());
			errors.put(errorJSON);
		}
		if (continueParsing) {
			parseData = parseStatements(parsedTree);
		} else {
			parseData.put(ERROR, errors);
		}
		return parseData;
	}

	// Token types used below: 7 assignment statement, 191 expression, 12 map, 11 list
	public JSONObject parseStatements(CommonTree statementsTree) throws JSONException {
		// A null tree yields null rather than an error object, so callers of this public method
		// must handle that case.
		if (statementsTree == null) {
			return null;
		}
		JSONArray errors = new JSONArray();
		List<String> newGroups = new ArrayList<String>();
		JSONArray newVariables = new JSONArray();
		JSONArray updatedVariables = new JSONArray();
		// Counts stored variables that the script assigns again. At the end it is compared with
		// the factory's total for this syntax: if 3 variables are stored and the script assigns
		// only 2 of them, 3 > 2 and a deletion error is added.
		int validatedVariableCount = 0;
		// Maps "group.variable" to the first line that assigned it; only key presence is used, to
		// catch duplicates.
		Map<String, Integer> variableDetails = new HashMap<>();
		for (int treeIndex = 0; treeIndex < statementsTree.getChildCount(); treeIndex++) {
			CommonTree eachTree = (CommonTree) statementsTree.getChild(treeIndex);
			JSONObject errorJSON = new JSONObject();
			// One error object per statement, pre-filled with its line; every check on this
			// statement writes its message into it.
			errorJSON.put(LINE_NUMBER, eachTree.getLine());
			if (eachTree.getType() == 7) {
				CommonTree statementTree = (CommonTree) eachTree.getChild(0);
				CommonTree leftExpression = (CommonTree) statementTree.getChild(0);
				CommonTree rightExpression = (CommonTree) statementTree.getChild(1);
				// The target must be an expression (a variable reference), and the value must be a
				// literal, not another expression.
				if (leftExpression.getType() == 191) {
					if (rightExpression.getType() == 191) {
						errorJSON.put(MESSAGE,
								new PopulateException("specialVariableAssignExpressionDenied", new String[] {}, eachTree.getLine()).getOnlyMessage());
						errors.put(errorJSON);
					} else {
						CommonTree variableTree = (CommonTree) leftExpression.getChild(0);
						// Joins the root token with its first child, so a reference whose root is
						// "a" with first child "b" gives "a.b", which must equal the configured
						// syntax ignoring case.
						String providedType = String.join(DOT, variableTree.getText(), variableTree.getChild(0).getText());
						if (this.utilities.getSyntax().equalsIgnoreCase(providedType)) {
							String group = DEFAULT_GROUP;
							int variableIndex = 1;
							// Child 0 is the second syntax segment. With 3 children, child 1 is
							// the group and child 2 the variable; with 2, child 1 is the variable
							// in the default group. Given the syntax "a.b", "a.b.g.v" gives group
							// g and variable v, while "a.b.v" gives $default.v. More than 3
							// children is an error, but processing still reads child 1 as the
							// variable.
							if (variableTree.getChildCount() > 3) {
								errorJSON.put(MESSAGE, new PopulateException("specialVariableUnSupportedSyntax",
										new String[] { this.utilities.getSyntax().toLowerCase() }, eachTree.getLine()).getOnlyMessage());
								errors.put(errorJSON);
							} else if (variableTree.getChildCount() == 3) {
								group = variableTree.getChild(1).getText();
								variableIndex++;
							}
							String variable = variableTree.getChild(variableIndex).getText();
							String completeVariableName = String.join(DOT, group, variable);
							// A duplicate is reported but still goes through the remaining checks;
							// only the first line is recorded.
							if (variableDetails.containsKey(completeVariableName)) {
								errorJSON.put(MESSAGE, new PopulateException("specialVariableAlreadyExists", new String[] { variable }, eachTree.getLine()).getOnlyMessage());
								errors.put(errorJSON);
							} else {
								variableDetails.put(completeVariableName, eachTree.getLine());
							}
							if (group.length() > GROUP_LENGTH) {
								errorJSON.put(MESSAGE, new PopulateException("specialVariableSizeExceeds",
										new String[] { GROUP, GROUP_LENGTH.toString() }, eachTree.getLine()).getOnlyMessage());
								errors.put(errorJSON);
							}
							if (variable.length() > KEY_LENGTH) {
								errorJSON.put(MESSAGE, new PopulateException("specialVariableSizeExceeds",
										new String[] { VARIABLE, KEY_LENGTH.toString() }, eachTree.getLine()).getOnlyMessage());
								errors.put(errorJSON);
							}
							// A group is recorded once, and only if it is not the default group
							// and the factory does not know it yet.
							if (!(group.equals(DEFAULT_GROUP) || this.factory.hasGroup(group) || newGroups.contains(group))) {
								newGroups.add(group);
							}
							// Decides both the wording of nested-collection errors and, later,
							// whether the value is compared for update or listed as created.
							boolean hasVariable = this.factory.hasSpecialVariable(utilities.getSyntax(), group, variable);
							Object value = rightExpression.getText();
							// A map literal becomes a LinkedHashMap, so entry order is kept, and
							// keys and values keep their raw text, quotes included.
							if (rightExpression.getType() == 12) {
								LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
								for (int keyValuePairIndex = 0; keyValuePairIndex < rightExpression.getChildCount(); keyValuePairIndex++) {
									CommonTree keyValuePair = (CommonTree) rightExpression.getChild(keyValuePairIndex);
									String mapKey = keyValuePair.getChild(0).getText();
									// Keys must be double-quoted string literals; an entry with a
									// bad key is still added if its value passes the checks below.
									if (!mapKey.startsWith("\"") || !mapKey.endsWith("\"")) {
										errorJSON.put(ENTRY_NUMBER, keyValuePairIndex + 1);
										errorJSON.put(MESSAGE, new PopulateException("specialVariableCollectionKeyMustbeString").getOnlyMessage());
										errors.put(errorJSON);
									}
									if (keyValuePair.getChild(1).getType() == 191) {
										errorJSON.put(ENTRY_NUMBER, keyValuePairIndex + 1);
										errorJSON.put(MESSAGE, new PopulateException("specialVariableCollectionShouldNotBeAExpression").getOnlyMessage());
										errors.put(errorJSON);
									} else {
										boolean noError = true;
										// Nested maps or lists and single-quoted literals (dates)
										// are rejected per entry, using the 1-based entry number.
										if ((keyValuePair.getChild(1).getType() == 12) || (keyValuePair.getChild(1).getType() == 11)) {
											errorJSON.put(ENTRY_NUMBER, keyValuePairIndex + 1);
											errorJSON.put(MESSAGE, new PopulateException("SpecialVariableErrordueToNestedColl",
													new String[] { hasVariable ? "Update" : "Initialize" }, eachTree.getLine()).getOnlyMessage());
											errors.put(errorJSON);
											noError = false;
										}
										String mapValue = keyValuePair.getChild(1).getText();
										if (mapValue.startsWith("'") && mapValue.endsWith("'")) {
											errorJSON.put(ENTRY_NUMBER, keyValuePairIndex + 1);
											errorJSON.put(MESSAGE, new PopulateException("specialVariableDateInCollectionDenied").getOnlyMessage());
											errors.put(errorJSON);
											noError = false;
										}
										if (noError) {
											map.put(mapKey, mapValue);
										}
									}
								}
								// Also fires when every entry was rejected, since rejected entries
								// never reach the map.
								if (map.isEmpty()) {
									errorJSON.put(MESSAGE, new PopulateException("specialVariableCollectionShouldNotBeEmpty").getOnlyMessage());
									errors.put(errorJSON);
								}
								value = map;
							}
							// A list literal gets the same per-element checks as map values; an
							// empty result becomes the text "{}" instead of raising an error.
							if (rightExpression.getType() == 11) {
								LinkedList<String> list = new LinkedList<String>();
								for (int valueIndex = 0; valueIndex < rightExpression.getChildCount(); valueIndex++) {
									CommonTree valueTree = (CommonTree) rightExpression.getChild(valueIndex);
									if (valueTree.getType() == 191) {
										errorJSON.put(ENTRY_NUMBER, valueIndex + 1);
										errorJSON.put(MESSAGE, new PopulateException("specialVariableCollectionShouldNotBeAExpression").getOnlyMessage());
										errors.put(errorJSON);
									} else {
										boolean noError = true;
										if ((valueTree.getType() == 12) || (valueTree.getType() == 11)) {
											errorJSON.put(ENTRY_NUMBER, valueIndex + 1);
											errorJSON.put(MESSAGE, new PopulateException("SpecialVariableErrordueToNestedColl",
													new String[] { hasVariable ? "Update" : "Initialize" }, eachTree.getLine()).getOnlyMessage());
											errors.put(errorJSON);
											noError = false;
										}
										String listValue = valueTree.getText();
										if (listValue.startsWith("'") && listValue.endsWith("'")) {
											errorJSON.put(ENTRY_NUMBER, valueIndex + 1);
											errorJSON.put(MESSAGE, new PopulateException("specialVariableDateInCollectionDenied").getOnlyMessage());
											errors.put(errorJSON);
											noError = false;
										}
										if (noError) {
											list.add(listValue);
										}
									}
								}
								value = list;
								if (list.isEmpty()) {
									value = "{}";
								}
							}
							// generateJSON adds its own errors to the shared array and leaves out
							// the value when the type cannot be inferred.
							JSONObject eachVariableJSON = generateJSON(variable, value, eachTree.getLine(), null, errors);
							eachVariableJSON.put(GROUP_NAME, group);
							// No value means it could not be typed. An existing variable is still
							// counted, so the same statement does not also cause a deletion error.
							if (!eachVariableJSON.has(VALUE)) {
								errorJSON.put(MESSAGE, new PopulateException("specialVariableNullAssignDenied", new String[] {}, eachTree.getLine()).getOnlyMessage());
								errors.put(errorJSON);
								if (hasVariable) {
									validatedVariableCount++;
								}
							} else if (!newGroups.contains(group) && hasVariable) {
								SpecialVariable existingVariable = this.factory.getSpecialVariable(utilities.getSyntax(), group, variable);
								try {
									// Types match on display type, with one exception: a stored
									// TIMESTAMP variable also accepts a DATE literal.
									if (existingVariable.getSpecialDatatType().getDisplayType().equals(eachVariableJSON.getString(DATA_TYPE))
											|| (existingVariable.getSpecialDatatType().equals(DelugeType.TIMESTAMP)
													&& eachVariableJSON.getString(DATA_TYPE).equals(DelugeType.DATE.getDisplayType()))) {
										// The stored text is parsed into the same form
										// generateJSON produces; STRING values are also decoded
										// with the escape and newline flags, so the comparison
										// matches the script's literal form.
										Object existingValue = utilities.parseDateString(existingVariable.getSpecialValue(), this.declaredDateFormat);
										if (existingVariable.getSpecialDatatType().equals(DelugeType.STRING)) {
											existingValue = DataTypes.parseDisplayValueOfSpecialVariable(existingValue.toString(),
													this.isEscapeCharactersPropertyEnabled, this.isNewLinePropertyEnabled);
										}
										Boolean isUpdated = updateCheck(existingValue, eachVariableJSON.get(VALUE), existingVariable.getSpecialDatatType(), eachTree.getLine(),
												null, errors);
										// An unchanged value is left out of the updated list, but
										// it still counts toward validatedVariableCount below.
										if (isUpdated) {
											eachVariableJSON.put(ID, existingVariable.getSpecialVariableID());
											eachVariableJSON.put(OLD_VALUE, existingValue);
											updatedVariables.put(eachVariableJSON);
										}
									} else {
										errorJSON.put(MESSAGE, new PopulateException("specialVariableDataTypeMisMatch",
												new String[] { existingVariable.getSpecialDatatType().getTypeAsString() }, eachTree.getLine()).getOnlyMessage());
										errors.put(errorJSON);
									}
								} catch (PopulateException ex) {
									errorJSON.put(MESSAGE, ex.getOnlyMessage());
									errors.put(errorJSON);
								} catch (Exception ex) {
									errorJSON.put(MESSAGE,
											new PopulateException("specialVariableDataTypeModificationError",
													new String[] { existingVariable.getSpecialDatatType().getTypeAsString() }, eachTree.getLine()).getOnlyMessage());
									errors.put(errorJSON);
								}
								// Counted whatever the outcome, because the statement does account
								// for the stored variable.
								validatedVariableCount++;
							} else {
								// Added even when this statement produced errors; the final step
								// drops all lists if any error exists.
								newVariables.put(eachVariableJSON);
							}
						} else {
							errorJSON.put(MESSAGE, new PopulateException("specialVariableUnSupportedSyntax",
									new String[] { this.utilities.getSyntax().toLowerCase() }, eachTree.getLine()).getOnlyMessage());
							errors.put(errorJSON);
						}
					}
				} else {
					errorJSON.put(MESSAGE, new PopulateException("specialVariableUnSupportedSyntax",
							new String[] { this.utilities.getType(), this.utilities.getSyntax().toLowerCase() }, eachTree.getLine()).getOnlyMessage());
					errors.put(errorJSON);
				}
			} else if (eachTree.getType() != 45) {
				// Statements that are neither assignments nor token type 45 are rejected; type 45
				// statements are passed over without an error.
				errorJSON.put(MESSAGE, new PopulateException("specialVariableOnlyAssignStatementisAllowed", new String[] {}, eachTree.getLine()).getOnlyMessage());
				errors.put(errorJSON);
			}
		}
		// Every stored variable for this syntax must be assigned again in the script, or the
		// script is treated as deleting one.
		if (this.factory.getVariablesbySyntaxType(this.utilities.getSyntax()).size() > validatedVariableCount) {
			JSONObject errorJSON = new JSONObject();
			errorJSON.put(MESSAGE, new PopulateException("specialVariableDeletionDenied").getOnlyMessage());
			errors.put(errorJSON);
		}
		JSONObject parseData = new JSONObject();
		// A single error anywhere suppresses the groups and the created and updated lists
		// entirely.
		if (errors.length() > 0) {
			parseData.put(ERROR, errors);
		} else {
			parseData.put(GROUPS, newGroups);
			JSONObject variables = new JSONObject();
			variables.put(CREATED, newVariables);
			variables.put(UPDATED, updatedVariables);
			parseData.put(VARIABLES, variables);
		}
		return parseData;
	}

	/**
	 * Returns true when the new value differs from the stored one under the rules for the stored
	 * type. Types with no case return false, and conversion failures in the TIMESTAMP and
	 * COLLECTION cases are added to errors, after which false is returned.
	 */
	private boolean updateCheck(Object existingValue, Object newValue, DelugeType dataType, Integer lineNo, Integer entryNo, JSONArray errors)
			throws JSONException {
		JSONObject errorJSON = new JSONObject();
		errorJSON.put(LINE_NUMBER, lineNo);
		if (entryNo != null) {
			errorJSON.put(ENTRY_NUMBER, entryNo);
		}
		switch (dataType) {
			case BIGINT -> {
				// "5" and "05" both parse to 5, so they count as unchanged; non-numeric text
				// throws NumberFormatException, which the caller's generic handler reports.
				return (Long.parseLong(existingValue.toString())) != (Long.parseLong(newValue.toString()));
			}
			case STRING -> {
				return !(existingValue.toString().equals(newValue.toString()));
			}
			case DECIMAL -> {
				// BigDecimal.equals also compares scale, so "1.0" against "1.00" counts as a
				// change.
				return !((new BigDecimal(existingValue.toString())).equals(new BigDecimal(newValue.toString())));
			}
			case BOOLEAN -> {
				return (Boolean.parseBoolean(existingValue.toString())) != (Boolean.parseBoolean(newValue.toString()));
			}
			case TIMESTAMP -> {
				// Quotes are stripped and both sides are cast to DATE with the declared format, so
				// differently written literals for the same date compare equal.
				String existingDateString = existingValue.toString().replace("'", "");
				String newDateString = newValue.toString().replace("'", "");
				try {
					Date existingDate = (Date) utilities.typeCast(existingDateString, DelugeType.DATE, this.declaredDateFormat);
					Date newDate = (Date) utilities.typeCast(newDateString, DelugeType.DATE, this.declaredDateFormat);
					return !(existingDate.equals(newDate));
				} catch (PopulateException popEx) {
					// A cast failure is recorded and the switch exits, so false is returned.
					errorJSON.put(MESSAGE, popEx.getOnlyMessage());
					errors.put(errorJSON);
				}
			}
			case COLLECTION -> {
				// The stored value must already be a Collection, as produced by parseDateString,
				// while the script's map or list is wrapped in a new one.
				Collection existingCollection = (Collection) existingValue;
				Collection newCollection = new Collection(newValue);
				// Different sizes count as a change without checking any entries.
				if (!(existingCollection.size().equals(newCollection.size()))) {
					return true;
				}
				try {
					if (existingCollection.isMap() && newCollection.isMap()) {
						@SuppressWarnings("unchecked")
						Map<String, Object> newMap = (Map<String, Object>) newCollection.getObj();
						@SuppressWarnings("unchecked")
						Map<String, Object> existingMap = (Map<String, Object>) existingCollection.getObj();
						// 1-based entry number passed to the recursive check so its errors point
						// at the map entry.
						int index = 0;
						for (String key : existingMap.keySet()) {
							if (newMap.containsKey(key)) {
								Object existingMapValue = existingMap.get(key);
								Object newMapValue = newMap.get(key);
								// Each entry's type is guessed from the stored text, and date-like
								// types are compared as plain strings. If the new value cannot be
								// cast to that type, the entry counts as changed.
								DelugeType mapValueDataType = utilities.predictUIInputValueDataType(existingMapValue.toString());
								try {
									if (mapValueDataType == DelugeType.DATE || mapValueDataType == DelugeType.TIME || mapValueDataType == DelugeType.TIMESTAMP) {
										mapValueDataType = DelugeType.STRING;
									}
									utilities.typeCast(newMapValue, mapValueDataType, this.declaredDateFormat);
									Boolean isUpdated = updateCheck(existingMapValue, newMapValue, mapValueDataType, lineNo, index + 1, errors);
									if (isUpdated) {
										return true;
									}
								} catch (PopulateException popEx) {
									return true;
								}
							} else {
								// A stored key missing from the new map means a change, since
								// equal sizes with a missing key imply a different key set.
								return true;
							}
							index++;
						}
					} else if (!existingCollection.isMap() && !newCollection.isMap()) {
						@SuppressWarnings("unchecked")
						List<Object> newList = (List<Object>) newCollection.getObj();
						@SuppressWarnings("unchecked")
						List<Object> existingList = (List<Object>) existingCollection.getObj();
						// With sizes already equal, any element that differs at its position,
						// including a reordered list such as [1,2] to [2,1], counts as a change.
						if (!existingList.equals(newList)) {
							return true;
						}
					} else {
						// One side a map and the other a list counts as a change.
						return true;
					}
				} catch (PopulateException executeEx) {
					errorJSON.put(MESSAGE, executeEx.getOnlyMessage());
					errors.put(errorJSON);
				} 
			}
			default -> {
			}
		}
		return false;
	}

	/**
	 * Infers the type from the literal's text and builds {lineNumber, key, dataType, value}. For a
	 * STRING or DATE the first and last characters, its quotes, are removed, so "abc" in quotes
	 * becomes abc. TIMESTAMP literals are reported as unsupported but still converted. An
	 * uninferable value gets an error and no dataType or value.
	 */
	private JSONObject generateJSON(String key, Object value, Integer lineNo, Integer entryNo, JSONArray errors) throws JSONException {
		JSONObject errorJSON = new JSONObject();
		errorJSON.put(LINE_NUMBER, lineNo);
		if (entryNo != null) {
			errorJSON.put(ENTRY_NUMBER, entryNo);
		}
		JSONObject valueDetailsJSON = new JSONObject();
		valueDetailsJSON.put(LINE_NUMBER, lineNo);
		if (key != null) {
			valueDetailsJSON.put(KEY, key);
		}
		DelugeType valueDataType = this.utilities.predictCodeViewExpressionDataType(value.toString());
		if (valueDataType != null) {
			if (valueDataType == DelugeType.STRING || valueDataType == DelugeType.DATE) {
				value = value.toString().substring(1, value.toString().length() - 1);
			} else if (valueDataType == DelugeType.TIMESTAMP) {
				errorJSON.put(MESSAGE, new PopulateException("specialVariableUnSupportedDataType", new String[] { DelugeType.TIMESTAMP.getTypeAsString() }, lineNo).getOnlyMessage());
				errors.put(errorJSON);
			}
			try {
				// If the cast fails, the error is recorded and the unconverted (quote-stripped)
				// value is still stored with its inferred type.
				value = utilities.parseDateString(this.utilities.typeCast(value, valueDataType, this.declaredDateFormat), this.declaredDateFormat);
			} catch (PopulateException executeEx) {
				errorJSON.put(MESSAGE, executeEx.getOnlyMessage());
				errors.put(errorJSON);
			}
			valueDetailsJSON.put(DATA_TYPE, valueDataType.getDisplayType());
			valueDetailsJSON.put(VALUE, value);
		} else {
			errorJSON.put(MESSAGE, new PopulateException("specialVariableValueShouldNotBeAExpression").getOnlyMessage());
			errors.put(errorJSON);
		}
		return valueDetailsJSON;
	}

}
