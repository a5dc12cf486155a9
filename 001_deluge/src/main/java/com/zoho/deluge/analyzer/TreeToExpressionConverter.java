/*
 * Turns an ANTLR CommonTree from the parser into executable expression objects by branching on
 * each node's integer token type. convertToExpression is the entry point and recurses into child
 * nodes; helpers build dot paths, function and aggregate calls, list, map and JSON literals,
 * record and field fetches, and two kinds of criteria: CriteriaExpression for ordinary conditions
 * and FetchCriteria for the criteria under fetch and aggregate nodes. Each helper converts its
 * operands by calling back into convertToExpression with the same DelugeReferencer. All methods
 * are static and keep no state between calls; the only context passed down is the private
 * isKeyOrValue flag, which is set only for the key and value of pair arguments in
 * getArgumentExpressions and is not carried to deeper levels.
 */
package com.zoho.deluge.analyzer;

import com.zoho.deluge.execute.expression.AggregateFunctionExpression;
import com.zoho.deluge.execute.expression.ArithmeticExpression;
import com.zoho.deluge.execute.expression.BooleanFieldCriteria;
import com.zoho.deluge.execute.expression.CollectionExpression;
import com.zoho.deluge.execute.expression.ConstantExpression;
import com.zoho.deluge.execute.expression.CriteriaExpression;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.execute.expression.FetchFieldDataExpression;
import com.zoho.deluge.execute.expression.FetchRecordExpression;
import com.zoho.deluge.execute.expression.FilterCriteria;
import com.zoho.deluge.execute.expression.FunctionCriteria;
import com.zoho.deluge.execute.expression.FunctionExpression;
import com.zoho.deluge.execute.expression.InputFieldCriteriaExpression;
import com.zoho.deluge.execute.expression.JsonExpression;
import com.zoho.deluge.execute.expression.KeyValuePairExpression;
import com.zoho.deluge.execute.expression.ListExpression;
import com.zoho.deluge.execute.expression.LogicalCriteria;
import com.zoho.deluge.execute.expression.MapExpression;
import com.zoho.deluge.execute.expression.NegateCriteria;
import com.zoho.deluge.execute.expression.NoChildExpression;
import com.zoho.deluge.execute.expression.NormalCriteria;
import com.zoho.deluge.execute.expression.NullExpression;
import com.zoho.deluge.execute.expression.ReferenceIDExpression;
import com.zoho.deluge.execute.expression.SpecialVariableExpression;
import com.zoho.deluge.execute.expression.SystemFieldExpression;
import com.zoho.deluge.execute.expression.ThisAppVariableExpression;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

/**
 * Holds only static methods and no instance state, so every call works purely on the tree and
 * referencer it is given.
 */
public class TreeToExpressionConverter {
/**
 * Converts an AST node into a corresponding {@link DelugeExpression}.
 *
 * <p>This method analyses the current AST node and maps it to one of the
 * supported expression types. Expression construction depends on whether
 * the node represents a variable, constant, function, conditional criteria,
 * collection structure, or another supported expression.</p>
 *
 * @param expression the AST node to convert
 * @param referencer the contextual reference resolver used during conversion
 * @return the resolved {@link DelugeExpression}, or {@code null} if the node
 * cannot be converted into an expression supported by the converter
 */
public static DelugeExpression convertToExpression(CommonTree expression, DelugeReferencer referencer) {
	// Starts with isKeyOrValue false, so a two-child node that is not a boolean operator always
	// becomes an ArithmeticExpression here rather than a NullExpression.
	return convertToExpression(expression, referencer, false);
}

 /*
     * 	This Implementation is done considering there is no nested variable dot expression
     * 	all the system fields and  deluge properties are handled separately.If there is any
     * 	nested variable dot expression this implementation won't work.
     */
private static DelugeExpression convertToExpression(CommonTree expression, DelugeReferencer referencer, boolean isKeyOrValue) {
	// A type-49 node keeps the field in its first child and an optional sub-field in its second;
	// expression is replaced by the first child, so the sub-field is read back through that
	// child's parent.
	if(expression.getType()==49){
		expression = (CommonTree) expression.getChild(0);
		String field = expression.getText();
		String subField = expression.parent.getChild(1) != null ? expression.parent.getChild(1).getText() : null;	//subField may be null in case of system_fields_name.
		return new SystemFieldExpression(expression.getLine(), field, subField);
	}
	else if(expression.getType()==191 && expression.getChild(0)!=null && expression.getChild(0).getChild(0)!=null
		    &&(expression.getChild(0).getText().equalsIgnoreCase("THIS") || expression.getChild(0).getText().equalsIgnoreCase("THISAPP"))){
		// Entered only when the first child reads THIS or THISAPP in any case and itself has a
		// child; from here on expression is that this/thisapp node and its children are the
		// accessed names.
		expression = (CommonTree) expression.getChild(0);
		// Upper-cased so the member name matches regardless of case, e.g. executionCount and
		// EXECUTIONCOUNT both take the next branch.
		String expressionName = expression.getChild(0).getText().toUpperCase();
		// Checks only the member name, so it applies to both this and thisapp and carries no
		// group, name or id.
		if(expressionName.equals("EXECUTIONCOUNT")) {
			SpecialVariableExpression.SpecialVariableType specialVariableType = SpecialVariableExpression.SpecialVariableType.THIS_EXECUTION_COUNT;
			SpecialVariableExpression.SpecialVariableInfo specialVariableInfo = new SpecialVariableExpression.SpecialVariableInfo(specialVariableType, null, null, null);
			return new SpecialVariableExpression(expression.getLine(), specialVariableInfo);
		}
		else if(expression.getText().equals("this") && expressionName.equals("VARIABLES")) {
			SpecialVariableExpression.SpecialVariableType specialVariableType = SpecialVariableExpression.SpecialVariableType.THIS_VARIABLES;
			String groupName = "$default";
			int variableIndex = 1;
			// With three children the middle one names the group: this.variables.g.v gives group g
			// and the variable name from index 2; with two children the group stays $default and
			// the name comes from index 1.
			if (expression.getChildCount() == 3) {
				groupName = expression.getChild(1).getText();
				variableIndex++;
			}
			String variableName = expression.getChild(variableIndex).getText();
			SpecialVariableExpression.SpecialVariableInfo specialVariableInfo = new SpecialVariableExpression.SpecialVariableInfo(specialVariableType, groupName, variableName, null);
			return new SpecialVariableExpression(expression.getLine(), specialVariableInfo);
		}
		else if(expression.getText().equals("thisapp") && expressionName.equals("VARIABLES")) {
			SpecialVariableExpression.SpecialVariableType specialVariableType = SpecialVariableExpression.SpecialVariableType.THIS_APP_VARIABLES;
			// The second child's text must be a decimal integer; Long.valueOf throws
			// NumberFormatException otherwise.
			Long variableID = Long.valueOf(expression.getChild(1).getText());
			SpecialVariableExpression.SpecialVariableInfo specialVariableInfo = new SpecialVariableExpression.SpecialVariableInfo(specialVariableType, null, null, variableID);
			return new SpecialVariableExpression(expression.getLine(), specialVariableInfo);
		}
		else if(referencer.getExternalExecutor().isValidThisAppVariable(expression.getChild(0).getText().toLowerCase())) {
			return new ThisAppVariableExpression(expression.getLine(), expression.getChild(0).getText().toLowerCase(), expression.getChild(1).getText().toLowerCase());
		}
		else {
			// Any other this/thisapp access yields a NullExpression rather than null, so the
			// caller still gets an expression carrying the source line.
			return new NullExpression(expression.getLine());
		}
	}
	else if((expression.getType()==191 || expression.getType()==28) && expression.getChild(0).getText().equals("ZC_CRI_INPUT")) {
		Long nViewCompId = Long.valueOf(expression.getChild(0).getChild(0).getText());
		return new InputFieldCriteriaExpression(expression.getLine(), nViewCompId);
	}
	else if(expression.getType()==191 || expression.getType()==28) {
		// Every other 191 or 28 node, including a this/thisapp node whose first child has no
		// children, becomes a plain DotExpression path.
		return getDotExpression(expression);
	}	
	else if(expression.getType() == 19) {
		// Type 19 and type 48 nodes share the same DO, criteria, sort and range layout; type 48
		// adds a field id and an optional sub-field.
		return getFetchStatementExpression(expression, referencer);
	}
	else if(expression.getType() == 48) {
		return getFetchFieldExpression(expression, referencer);
	}
	else if(expression.getType() == 29)
	{
		return getFunctionExpression(expression, referencer);
	}
	else if(expression.getType() == 27)
	{
		return getAggregateFunctionExpression(expression, referencer);
	}
	else if(expression.getType() == 13)
	{
		// Both sides are converted with isKeyOrValue false, so a pair met here is not filtered the
		// way later pair arguments are in getArgumentExpressions.
		DelugeExpression key = convertToExpression((CommonTree) expression.getChild(0), referencer);
		DelugeExpression value = convertToExpression((CommonTree) expression.getChild(1), referencer);
		return new KeyValuePairExpression(key, value, expression.getLine());
	}
	else if(expression.getType() == 139)
	{
		// Only the first type-33 child supplies the elements; if it is missing or empty,
		// getArgumentExpressions returns null and the collection is built with a null array.
		CommonTree argumentsTree = (CommonTree) expression.getFirstChildWithType(33);
		DelugeExpression[] args = getArgumentExpressions(argumentsTree, referencer);
		return new CollectionExpression(args, expression.getLine());
	}
	else if(expression.getType() == 138 || expression.getType() == 11)
	{
		return getListExpression(expression, referencer);
	}
	else if(expression.getType() == 137 || expression.getType() == 12)
	{
		return getMapOrJSONExpression(expression, referencer);
	}
	else
	{
		// For leaves, type 768 is checked first, then ConstantsUtil, then type 815, so a leaf
		// matching any of these never reaches the NoChildExpression fallback.
		if(expression.getChildCount() == 0)
		{
			if(expression.getType() == 768)
			{
				return new NullExpression(expression.getLine());
			}
			if(ConstantsUtil.isConstant(expression.getType()))
			{
				// Passes the raw token text together with the token type rather than a parsed
				// value.
				return new ConstantExpression(expression.getLine(), expression.getText(), expression.getType());
			}
			if(expression.getType() == 815)
			{
				return new ReferenceIDExpression(expression.getLine(), expression.getText());
			}
			// Any other leaf keeps only its text and line.
			return new NoChildExpression(expression.getLine(), expression.getText());
		}
		else if(expression.getChildCount() == 1 && expression.getType() == 754 || expression.getChildCount() == 2 && OperatorConstants.isBooleanOpr(expression.getType()))
		{
			// Reached by a one-child 754 node or a two-child boolean operator; && binds tighter
			// than ||, so each count test pairs only with its own type test.
			return getConditionalCriteria(expression, referencer);
		}
		else if(expression.getChildCount() == 2)
		{
			// Any remaining two-child node is taken as a binary operator whose token type is kept
			// as oprType.
			int oprType = expression.getType();
			// Inside pair arguments, a two-child node whose type is not an arithmetic operator
			// becomes a NullExpression; boolean operators never get here because the criteria
			// branch above catches them first.
			if(isKeyOrValue && !OperatorConstants.isArithmeticOperatorForLexerType(expression.getType())) {
				return new NullExpression(expression.getLine());
			}
			DelugeExpression leftExpression = convertToExpression((CommonTree) expression.getChild(0), referencer);
			DelugeExpression rightExpression = convertToExpression((CommonTree) expression.getChild(1), referencer);
			return new ArithmeticExpression(expression.getLine(), oprType, leftExpression, rightExpression);
		}
		else
		{
			// A node with one child that is not type 754, or with three or more children, gives
			// null; getFunctionExpression relies on this null to fall back to a dot path.
			return null;
		}
	}
}
/**
 * Builds one Member per direct child, each recording whether the child is of type 815, its text
 * and its whole subtree from getChildrenOfDotExprNode.
 */
private static DotExpression getDotExpression(CommonTree expression) {
	DotExpression.Member[] children = new DotExpression.Member[expression.getChildCount()];
	for(int i = 0; i < expression.getChildCount(); i++) {
		CommonTree child = (CommonTree) expression.getChild(i);
		children[i] = new DotExpression.Member(child.getType() == 815, child.getText(), getChildrenOfDotExprNode(child));
	}
	return new DotExpression(expression.getLine(), children);
}

/**
 * Recurses depth-first; a leaf gets an empty array, never null, which ends the recursion. A child
 * a with one child b gives [Member(a, [Member(b, [])])].
 */
private static DotExpression.Member[] getChildrenOfDotExprNode(CommonTree expression) {
	DotExpression.Member[] member = new DotExpression.Member[expression.getChildCount()];
	for(int i = 0; i < expression.getChildCount(); i++) {
		CommonTree child = (CommonTree) expression.getChild(i);
		member[i] = new DotExpression.Member(child.getType() == 815, child.getText(), getChildrenOfDotExprNode(child));
	}
	return member;
}

/**
 * Builds the criteria tree for fetch and aggregate nodes: logical and negated parts recurse
 * through this method, while operands go through convertToExpression.
 */
public static FetchCriteria<?,?> getFetchCriteria(CommonTree criteriaTree, DelugeReferencer referencer) {
	
	criteriaTree = criteriaTree.getType() == 8 ? (CommonTree) criteriaTree.getChild(0) : criteriaTree;	// Deals only with criteria without any parentheses.
	// A two-child 753 or 752 node joins two sub-criteria, keeping the node text as the operator.
	if(criteriaTree.getChildCount() == 2 && (criteriaTree.getType() == 753 || criteriaTree.getType() == 752)) {
		String operator = criteriaTree.getText();
		FetchCriteria<?, ?> leftCriteria = getFetchCriteria((CommonTree) criteriaTree.getChild(0), referencer);
		FetchCriteria<?, ?> rightCriteria = getFetchCriteria((CommonTree) criteriaTree.getChild(1), referencer);
		return new LogicalCriteria<>(leftCriteria, rightCriteria, operator);
	}
	else if(criteriaTree.getType() == 140) {
		// The operator is the first two child texts joined by one space, so children x and y give
		// x y; only strings BuiltInFunctions accepts are built, any other returns null.
		String operatorString = criteriaTree.getChild(0).getText() + " " + criteriaTree.getChild(1).getText();
		if(BuiltInFunctions.isValidCriteria(operatorString)) {
			CommonTree argTree = (CommonTree) criteriaTree.getChild(2);
			// Both operand subtrees are optional: a missing type-141 child leaves the right side
			// null and a missing type-17 child leaves the left side null.
			CommonTree countTree = (CommonTree) argTree.getFirstChildWithType(141);
			DelugeExpression rightExpression = (countTree == null)  ? null : convertToExpression((CommonTree) countTree.getChild(0), referencer);
			CommonTree fieldTree = (CommonTree) argTree.getFirstChildWithType(17);
			DelugeExpression leftExpression = (fieldTree == null) ? null : convertToExpression((CommonTree) fieldTree.getChild(0), referencer);
			return new FilterCriteria<>(leftExpression, rightExpression, operatorString);
		}
		else
		{
			return null;
		}
	}
	else if(criteriaTree.getType() == 29) {
		CommonTree functionTree = (CommonTree) criteriaTree.getChild(0);
		String functionName = functionTree.getText();
		CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
		// Only the first child of the arguments node is converted; any further arguments are not
		// read.
		DelugeExpression argumentExpr = (argumentsTree != null) ? convertToExpression((CommonTree) argumentsTree.getChild(0), referencer) : null;
		FunctionExpression.FirstNodeExpression firstNodeExpression;
		CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
		if (appNameVar != null) {	// If it's the `APPNAME_VAR` tree, then reach out to the actual value by traversing one child from it.
			firstNodeExpression = new FunctionExpression.FirstNodeExpression(convertToExpression((CommonTree) appNameVar.getChild(0), referencer), true);
		}
		else {	// Else, just traverse one child from the `FUNCTION_ID` node to consider the first child of the function.
			firstNodeExpression = new FunctionExpression.FirstNodeExpression(convertToExpression((CommonTree) functionTree.getChild(0), referencer), false);
		}
		return new FunctionCriteria<>(firstNodeExpression, argumentExpr, functionName);
	}
	else if(criteriaTree.getType() == 754) {
		// The negation wraps whatever its single child converts to, including nested logical or
		// function criteria.
		CommonTree functionTree = (CommonTree) criteriaTree.getChild(0);
		return new NegateCriteria<>(getFetchCriteria(functionTree, referencer), criteriaTree.getText());
	}
	else if(criteriaTree.getChildCount() == 0 && criteriaTree.getType() == 815 || criteriaTree.getChildCount() == 1 && criteriaTree.getType() == 191) {
		// A bare type-815 leaf or a one-child type-191 node is tested as a boolean value on its
		// own.
		return new BooleanFieldCriteria<>(convertToExpression(criteriaTree, referencer));
	}
	else {
		// Every other node is treated as a binary comparison: the node text is the operator and
		// children 0 and 1 are the operands, so the node is expected to have at least two
		// children.
		DelugeExpression leftExpression = convertToExpression((CommonTree) criteriaTree.getChild(0), referencer);
		DelugeExpression rightExpression = convertToExpression((CommonTree) criteriaTree.getChild(1), referencer);
		return new NormalCriteria<>(leftExpression, rightExpression, criteriaTree.getText());
	}
}

/**
 * Builds a CriteriaExpression for conditions: unary and logical nodes recurse through this method,
 * and operands go through convertToExpression, so a null from a nested branch ends up inside the
 * parent criteria.
 */
public static CriteriaExpression getConditionalCriteria(CommonTree boolTree, DelugeReferencer referencer) {
	// Type 754 is tested before any child-count case, so a negation always becomes UNARY with no
	// right side.
	if(boolTree.getType() == 754)
	{
		DelugeExpression leftExpression = getConditionalCriteria((CommonTree) boolTree.getChild(0), referencer);
		return new CriteriaExpression(leftExpression, null, boolTree.getText(), CriteriaExpression.CriteriaType.UNARY, boolTree.getLine());
	}
	else if(boolTree.getType() == 29)
	{
		// Function nodes become FUNCTION criteria labelled with the fixed text Function instead of
		// the node text.
		DelugeExpression leftExpression = convertToExpression(boolTree, referencer);
		return new CriteriaExpression(leftExpression, null, "Function", CriteriaExpression.CriteriaType.FUNCTION, boolTree.getLine());
	}
	else if(boolTree.getChildCount() == 2 && (boolTree.getType() == 753 || boolTree.getType() == 752))
	{
		DelugeExpression leftExpression = getConditionalCriteria((CommonTree) boolTree.getChild(0), referencer);
		DelugeExpression rightExpression = getConditionalCriteria((CommonTree) boolTree.getChild(1), referencer);
		return new CriteriaExpression(leftExpression, rightExpression, boolTree.getText(), CriteriaExpression.CriteriaType.LOGICAL, boolTree.getLine());
	}
	else if(boolTree.getChildCount() == 2)
	{
		// Any other two-child node, including a two-child dot node, becomes a NORMAL comparison
		// with both sides converted.
		DelugeExpression leftExpression = convertToExpression((CommonTree) boolTree.getChild(0), referencer);
		DelugeExpression rightExpression = convertToExpression((CommonTree) boolTree.getChild(1), referencer);
		return new CriteriaExpression(leftExpression, rightExpression, boolTree.getText(), CriteriaExpression.CriteriaType.NORMAL, boolTree.getLine());
	}
	else if(boolTree.getChildCount() == 0)
	{
		// A leaf is a BOOLEAN criteria whose only side is the converted leaf.
		DelugeExpression leftExpression = convertToExpression(boolTree, referencer);
		return new CriteriaExpression(leftExpression, null, boolTree.getText(), CriteriaExpression.CriteriaType.BOOLEAN, boolTree.getLine());
	}
	else if(boolTree.getType() == 191 && boolTree.getChild(0).getText().equals("ZC_CRI_INPUT"))
	{
		DelugeExpression leftExpression = convertToExpression(boolTree, referencer);
		return new CriteriaExpression(leftExpression, null, boolTree.getText(), CriteriaExpression.CriteriaType.BOOLEAN, boolTree.getLine());
	}
	else if(boolTree.getType() == 191 || boolTree.getType() == 28)
	{
		DelugeExpression leftExpression = convertToExpression(boolTree, referencer);
		return new CriteriaExpression(leftExpression, null, boolTree.getText(), CriteriaExpression.CriteriaType.BOOLEAN, boolTree.getLine());
	}
	else if(boolTree.getType() == 48)
	{
		DelugeExpression leftExpression = convertToExpression(boolTree, referencer);
		return new CriteriaExpression(leftExpression, null, boolTree.getText(), CriteriaExpression.CriteriaType.BOOLEAN, boolTree.getLine());
	}
	// Any other node, such as a one-child node of an unlisted type, gives null.
	return null;
}

/**
 * Builds either a typed list from type 138 or a plain element list from other types; the flag and
 * the child-0 text are stored only for the typed form.
 */
private static ListExpression getListExpression(CommonTree listTree, DelugeReferencer referencer)
{
	// For type 138, child 0's text is kept with the flag true and the elements come from child 1;
	// other types list every child with the flag false and no text.
	if(listTree.getType() == 138)
	{
		// With only child 0 present the list is built with no elements.
		if(listTree.getChildCount() == 1)
		{
			return new ListExpression(new DelugeExpression[0], true, listTree.getLine(), listTree.getChild(0).getText());
		}
		else if(listTree.getChild(1).getType() == 11)
		{
			CommonTree bcTree = (CommonTree) listTree.getChild(1);
			DelugeExpression[] elements = new DelugeExpression[bcTree.getChildCount()];
			for(int i = 0; i < bcTree.getChildCount(); i++)
				elements[i] = convertToExpression((CommonTree) bcTree.getChild(i), referencer);
			ListExpression bcExpression = new ListExpression(elements, false, listTree.getLine(), null);
			DelugeExpression[] children = {bcExpression}; //List expression has only one parameter, and that is the union of all lists passed as arguments.
			return new ListExpression(children, true, listTree.getLine(), listTree.getChild(0).getText());
		}
		else
		{
			// Otherwise child 1 alone becomes the single element; any children after it are not
			// read.
			DelugeExpression[] elements = new DelugeExpression[1];
			elements[0] = convertToExpression((CommonTree) listTree.getChild(1), referencer);
			return new ListExpression(elements, true, listTree.getLine(), listTree.getChild(0).getText());
		}
	}
	else
	{
		DelugeExpression[] elements = new DelugeExpression[listTree.getChildCount()];
		for(int i = 0; i < listTree.getChildCount(); i++)
			elements[i] = convertToExpression((CommonTree) listTree.getChild(i), referencer);
		return new ListExpression(elements, false, listTree.getLine(), null);
	}
}

//Map or JSON Expression creation.
private static DelugeExpression getMapOrJSONExpression(CommonTree commonTree, DelugeReferencer referencer)
{
	// Type 137 yields a MapExpression, and isMapTypeString is true only on an exact,
	// case-sensitive match of child 0's text with MAP:STRING.
	if(commonTree.getType() == 137)
	{
		CommonTree mapTypeTree = (CommonTree) commonTree.getChild(0);
		boolean isMapTypeString = mapTypeTree.getText().equals("MAP:STRING");
		DelugeExpression elementExpression = null;
		if(mapTypeTree.getChildCount() > 0) //If any expressions exists, note that only one expression can exist within the map tree.
		{
			CommonTree mapElementTree =  (CommonTree) mapTypeTree.getChild(0);
			elementExpression = convertToExpression(mapElementTree, referencer);
		}
		return new MapExpression(elementExpression, isMapTypeString, commonTree.getLine());
	}
	else
	{
	// Other types yield a JsonExpression with one KeyValuePairExpression per child in child order;
	// no children give an empty array, not null.
	int count = commonTree.getChildCount();
	KeyValuePairExpression[] keyValuePairs = new KeyValuePairExpression[count];

	for(int i = 0; i < count; i++)
	{
		CommonTree child = (CommonTree) commonTree.getChild(i);
		DelugeExpression key = convertToExpression((CommonTree) child.getChild(0), referencer);		//We expect the child to have 2 components.
		DelugeExpression value = convertToExpression((CommonTree) child.getChild(1), referencer);
		keyValuePairs[i] = new KeyValuePairExpression(key, value, child.getLine());
	}
	return new JsonExpression(keyValuePairs, commonTree.getLine());
	}

}


/**
 * Child 0 holds the function name; under it an optional type-33 child gives the argument field id
 * and an optional type-26 child gives the target and criteria, each left null when absent.
 */
private static AggregateFunctionExpression getAggregateFunctionExpression(CommonTree expression, DelugeReferencer referencer) {
	CommonTree functionTree = (CommonTree) expression.getChild(0);
	String functionName = functionTree.getText();
	CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
	// Only the first argument is read, and its text must parse as a Long.
	Long argFieldId = (argumentsTree != null && argumentsTree.getChild(0) != null) ? Long.valueOf(argumentsTree.getChild(0).getText()) : null;
	CommonTree doTree = (CommonTree) functionTree.getFirstChildWithType(26);
	CommonTree appliedOnTree = doTree != null ? (CommonTree) doTree.getChild(0) : null;
	Long appliedOnFieldId = null;	// It's not certain that appliedOnTree is an id value tree.
	String appliedOnVarName = null;
	if(appliedOnTree != null && appliedOnTree.getType() == 815) {	// ID is the form_id or sectionId values
		appliedOnFieldId = Long.valueOf(appliedOnTree.getText());
	}
	else {
		// The target is stored as either an id or a name, never both; with no type-26 child both
		// stay null.
		appliedOnVarName = appliedOnTree != null ? appliedOnTree.getText() : null; // DOT or other variable names (otherID)
	}
	CommonTree criteriaTree = doTree != null ? (CommonTree) doTree.getFirstChildWithType(8) : null;	// Criteria (BOOL) tree is under DO tree.
	FetchCriteria<?, ?> fetchCriteria = criteriaTree != null ? getFetchCriteria(criteriaTree, referencer) : null;
	return new AggregateFunctionExpression(functionName, appliedOnVarName, fetchCriteria, appliedOnFieldId, argFieldId, expression.getLine());
}

/**
 * Builds the function name, a first-node expression for whatever precedes the call, and the
 * argument list; a function node with no children leaves the first node empty.
 */
public static FunctionExpression getFunctionExpression(CommonTree expression, DelugeReferencer referencer) {
	CommonTree functionTree = (CommonTree) expression.getChild(0);	// First child wiil be the `FUNCTION_ID` node.
	String functionName = functionTree.getText();
	CommonTree firstChild = (CommonTree) functionTree.getChild(0);	// Get the first child of the function.
	boolean isAppNameVar = false;
	DelugeExpression firstChildInternalExpression = null;
 	if (firstChild != null) {	// There exists parent of this function.
 		if(firstChild.getType() == 31) {
 			isAppNameVar = true;	// This is the case like return appname.section.structs::sum(int_list_1);
 			// Two children give a two-member path: child 0 with no subtree, then child 1 with its
 			// subtree, so appname, section with structs below becomes members appname and
 			// section[structs].
 			if(firstChild.getChildCount() == 2) {
 				DotExpression.Member[] members = new DotExpression.Member[2];
 				members[0] = new DotExpression.Member(false, firstChild.getChild(0).getText(), new DotExpression.Member[0]);
 				members[1] = new DotExpression.Member(false, firstChild.getChild(1).getText(), getChildrenOfDotExprNode((CommonTree) firstChild.getChild(1)));
 				firstChildInternalExpression = new DotExpression(firstChild.getLine(), members);
 			}
 			else if(firstChild.getChildCount() == 1) {
 				DotExpression.Member[] members = new DotExpression.Member[1];
 				members[0] = new DotExpression.Member(false, firstChild.getChild(0).getText(), new DotExpression.Member[0]);
 				firstChildInternalExpression = new DotExpression(firstChild.getLine(), members);
 			}
 			else {
 				// Any other child count leaves the first node without an expression while
 				// isAppNameVar stays true.
 				firstChildInternalExpression = null;
 			}
 		}
 		else if (firstChild.getText().equalsIgnoreCase("app") && FunctionsUtil.isOrgFunction(firstChild.getText() + "." + functionName)){	// This is for IntegrationFunction which doesn't have a continuation of dots like app.section.appName::
 			DotExpression.Member[] appMember = new DotExpression.Member[1];
 			appMember[0] = new DotExpression.Member(false, firstChild.getText(), new DotExpression.Member[0]);
 			firstChildInternalExpression = new DotExpression(firstChild.getLine(), appMember);
 		}
 		else { 
			// Other first children are converted normally; when that gives null, as for a node
			// with three or more children, the child is wrapped under a new type-191 node so
			// getDotExpression turns it into a one-member path keeping its subtree.
			firstChildInternalExpression = convertToExpression(firstChild, referencer);
			if(firstChildInternalExpression == null)
			{
				CommonTree firstChildTree = new CommonTree(new CommonToken(191,"FETCH_ENDLESS_VALUE"));
				// ANTLR's addChild also sets firstChild's parent to the new wrapper node.
				firstChildTree.addChild(firstChild);
				firstChildInternalExpression = getDotExpression(firstChildTree);
		 	}
		 }
	}
	FunctionExpression.FirstNodeExpression firstNodeExpression = new FunctionExpression.FirstNodeExpression(firstChildInternalExpression, isAppNameVar);
	// Arguments come from the first type-33 child of the function node; with none, args is null
	// rather than an empty array.
	CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
	DelugeExpression[] args = getArgumentExpressions(argumentsTree, referencer);
	return new FunctionExpression(expression.getLine(), functionName, firstNodeExpression, args);
}

//Form Related fetch statement creation.
private static FetchRecordExpression getFetchStatementExpression(CommonTree expression, DelugeReferencer referencer) {
	// The type-26 child is required: its child 0 must be a numeric id and it is expected to hold a
	// type-8 criteria child for getFetchCriteria.
	CommonTree doTree = (CommonTree) expression.getFirstChildWithType(26);
	CommonTree sortAndRangeTree = (CommonTree) expression.getFirstChildWithType(39);
	Long formId = Long.valueOf(doTree.getChild(0).getText());
	CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
	FetchCriteria<?, ?> fetchCriteria = getFetchCriteria(criteriaTree, referencer);
	DelugeExpression rangeStart = null;
	DelugeExpression rangeEnd = null;
	FetchRecordExpression.SortColumn[] sortColumns = null;
	if(sortAndRangeTree != null)	// It's not necessary that range and sort by must be specified.
	{
		CommonTree sortTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(40);
		CommonTree rangeTree =  (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
		if(sortTree != null)
		{
			// Each sort child's text is a numeric column id, ascending unless it has exactly one
			// child reading desc in any case; 12 with child DESC gives SortColumn(12, false).
			int noOfSortColumns = sortTree.getChildCount();
			sortColumns = new FetchRecordExpression.SortColumn[noOfSortColumns];
			for(int i = 0; i < noOfSortColumns; i++) {
				CommonTree sortColumnTree = (CommonTree) sortTree.getChild(i);
				Long sortColumn = Long.parseLong(sortColumnTree.getText());
				boolean isAscending = true;
				String order = sortColumnTree.getChildCount() == 1 ? sortColumnTree.getChild(0).getText() : null;
				if(order != null && order.equalsIgnoreCase("desc"))
					isAscending = false;
				sortColumns[i] = new FetchRecordExpression.SortColumn(sortColumn, isAscending);
			}
		}
		if(rangeTree != null) {
			CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);	// from tree is optional as in the case of toExp 
			rangeStart = fromTree != null ? convertToExpression((CommonTree) fromTree.getChild(0), referencer) : null;
			CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43); // On existence of both from and toExp, from comes first, and then toExp.
			// A missing to part leaves rangeEnd null, and a missing from part leaves rangeStart
			// null, so either end of the range may be open.
			if(toTree != null)
				rangeEnd = convertToExpression((CommonTree) toTree.getChild(0), referencer);
		}
	}
	// sortColumns stays null, not empty, when no sort part is given.
	FetchRecordExpression.FetchRecordInfo fetchRecordInfo = new FetchRecordExpression.FetchRecordInfo(formId, fetchCriteria, rangeStart, rangeEnd, sortColumns);
	return new FetchRecordExpression(expression.getLine(),fetchRecordInfo);
}

/**
 * Builds the fetch part the same way as getFetchStatementExpression, then adds the field id from
 * child 1 and the optional sub-field.
 */
private static FetchFieldDataExpression getFetchFieldExpression(CommonTree expression, DelugeReferencer referencer) {
	CommonTree doTree = (CommonTree) expression.getFirstChildWithType(26);
	CommonTree sortAndRangeTree = (CommonTree) expression.getFirstChildWithType(39);
	Long formId = Long.valueOf(doTree.getChild(0).getText());
	CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
	FetchCriteria<?, ?> fetchCriteria = getFetchCriteria(criteriaTree, referencer);
	DelugeExpression rangeStart = null;
	DelugeExpression rangeEnd = null;
	FetchRecordExpression.SortColumn[] sortColumns = null;
	if(sortAndRangeTree != null)	// It's not necessary that range and sort by must be specified.
	{
		CommonTree sortTree = (CommonTree) sortAndRangeTree.getFirstChildWithType(40);
		CommonTree rangeTree =  (CommonTree) sortAndRangeTree.getFirstChildWithType(41);
		if(sortTree != null)
		{
			int noOfSortColumns = sortTree.getChildCount();
			sortColumns = new FetchRecordExpression.SortColumn[noOfSortColumns];
			for(int i = 0; i < noOfSortColumns; i++) {
				CommonTree sortColumnTree = (CommonTree) sortTree.getChild(i);
				Long sortColumn = Long.parseLong(sortColumnTree.getText());
				boolean isAscending = true;
				String order = sortColumnTree.getChildCount() == 1 ? sortColumnTree.getChild(0).getText() : null;
				if(order != null && order.equalsIgnoreCase("desc"))
					isAscending = false;
				sortColumns[i] = new FetchRecordExpression.SortColumn(sortColumn, isAscending);
			}
		}
		if(rangeTree != null) {
			CommonTree fromTree = (CommonTree) rangeTree.getFirstChildWithType(42);	// from tree is optional as in the case of toExp 
			rangeStart = fromTree != null ? convertToExpression((CommonTree) fromTree.getChild(0), referencer) : null;
			CommonTree toTree = (CommonTree) rangeTree.getFirstChildWithType(43); // On existence of both from and toExp, from comes first, and then toExp.
			if(toTree != null)
				rangeEnd = convertToExpression((CommonTree) toTree.getChild(0), referencer);
		}
	}
	Long fieldId = Long.valueOf(expression.getChild(1).getText());	// Child(0) will be the do tree, child1 will be the field_id tree and child(2) will be the optional ID which is for EXP
	// The sub-field is taken only when child 2 exists and is of type 815; otherwise it stays null.
	Long subField = (expression.getChild(2) != null && expression.getChild(2).getType() == 815 ) ? Long.valueOf(expression.getChild(2).getText()) : null;
	FetchRecordExpression.FetchRecordInfo fetchRecordInfo = new FetchRecordExpression.FetchRecordInfo(formId, fetchCriteria, rangeStart, rangeEnd, sortColumns);
	return new FetchFieldDataExpression(expression.getLine(), fetchRecordInfo, fieldId, subField);
}

/**
 * Applies the same per-column rule as the inline sort loops; expects a non-null tree, and a tree
 * with no children gives an empty array.
 */
static FetchRecordExpression.SortColumn[] getSortColumns(CommonTree sortTree) {
	int noOfSortColumns = sortTree.getChildCount();
	FetchRecordExpression.SortColumn[] sortColumns = new FetchRecordExpression.SortColumn[noOfSortColumns];
	for(int i = 0; i < noOfSortColumns; i++) {
		CommonTree sortColumnTree = (CommonTree) sortTree.getChild(i);
		Long sortColumn = Long.parseLong(sortColumnTree.getText());
		boolean isAscending = true;
		String order = sortColumnTree.getChildCount() == 1 ? sortColumnTree.getChild(0).getText() : null;
		if(order != null && order.equalsIgnoreCase("desc"))
			isAscending = false;
		sortColumns[i] = new FetchRecordExpression.SortColumn(sortColumn, isAscending);
	}
	return sortColumns;
}

/**
 * Returns null, not an empty array, for a missing or childless arguments node.
 */
private static DelugeExpression[] getArgumentExpressions(CommonTree argumentsTree, DelugeReferencer referencer) {
	int argSize = argumentsTree != null ? argumentsTree.getChildCount() : 0;
	if(argSize==0)
		return null;
	DelugeExpression[] args = new DelugeExpression[argSize];
	// Pair handling switches on only when the first argument is of type 13, and that first
	// argument still goes through the normal conversion.
	boolean hasKeyValuePairArguments = argumentsTree.getChild(0).getType() == 13;
	for(int i = 0; i < argSize; i++) 
	{
		CommonTree argTree = (CommonTree) argumentsTree.getChild(i);
		// After the first, any two-child argument is split into key and value with isKeyOrValue
		// true, whatever its own type; a side that is a two-child node of neither a boolean nor an
		// arithmetic operator type becomes a NullExpression.
		if(i != 0 && hasKeyValuePairArguments && argTree.getChildCount() == 2) {
			DelugeExpression key = convertToExpression((CommonTree) argTree.getChild(0), referencer, true);
			DelugeExpression value = convertToExpression((CommonTree) argTree.getChild(1), referencer, true);
			args[i] = new KeyValuePairExpression(key, value, argTree.getLine());
		}
		else {
			// Arguments with other child counts, and all arguments when the first is not a pair,
			// are converted normally with the flag false.
			args[i] = convertToExpression(argTree, referencer);
		}
	}
	return args;
}
}
