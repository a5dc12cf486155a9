/*
 * Builds a host application in memory, then runs scripts through parsing, validation and
 * generation, and compares the generated (stored) script with the expected text. The application
 * starts with one form, Employee (id 100, fields 101 to 104), and one function, calc (id 77). Host
 * callbacks come from proxies made by host(), so each test lists only the answers it needs.
 * workflow() is the common path: parse, validate with or without the form and an action, then
 * generate from the symbol table the validator returns. Most tests then parse the stored text
 * again and compare tree shapes, so generation has to give back the same statements.
 */
package com.zoho.deluge.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.deluge.CriteriaExecutor;
import com.zoho.deluge.analyzer.WorkflowAnalyzer;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.generator.NewFlowGenerator;
import com.zoho.deluge.generator.WorkflowGenerator;
import com.zoho.deluge.livedata.ExternalInterfaceImpl;
import com.zoho.deluge.livedata.SpecialVariableParser;
import com.zoho.deluge.livedata.SystemPropertiesImpl;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.validate.ValidationRestrictionInterface;
import com.zoho.deluge.validate.WorkflowValidator;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Scripts in the printed syntax go through ParserUtil (and CriteriaExecutor), the validator and
 * the generators as the engine joins them; the generated (stored) script gives the same statements,
 * with form, field, function and connection names as ids.
 */
class ScriptParsingTest {

    // ---- the host's part: an application with one form and one function, and answers to the engine's callbacks

    private final SymbolTableImpl app = new SymbolTableImpl(1L, "app");
    /**
     * Form id 100 is what appears as -|-100-|- in every stored script below.
     */
    private final NView employee = new NView(app, 100L, "Employee", "t_employee", "ID");
    /**
     * Answers validateAssignedType with true and supplies system properties with a fixed service
     * name and CURRENT_PRODUCTNUMBER 100 in the execution details. Every other call falls back to
     * host()'s defaults.
     */
    private final ClientInterface client = host(ClientInterface.class, Map.of("validateAssignedType", true, "getSystemProperties", new SystemPropertiesImpl() {
        @Override
        public String getCurrentServiceName() {
            return "creator";
        }

        @Override
        public HashMap<String, Object> getDelugeExecutionDetails() {
            return new HashMap<>(Map.of("CURRENT_PRODUCTNUMBER", 100));
        }
    }));
    /**
     * Every connection name resolves to service id 55, which is why "myconn" becomes -|-55-|- in
     * stored scripts.
     */
    private final ConnectionInterface connections = host(ConnectionInterface.class, Map.of("getConnectionServiceId", 55L, "getUserDefined", false));

    /**
     * Fields get ids 101 to 104 in this order. Added_User (103) is filled with zoho.loginuser by
     * the first workflow test's insert. Dept carries dropDownBehaviour and is the field the
     * form-action test calls ui.add on.
     */
    ScriptParsingTest() {
        employee.addNViewComponent(new NViewComponent(employee, 101L, "Name", 1, "STRING"));
        employee.addNViewComponent(new NViewComponent(employee, 102L, "Age", 5, "BIGINT"));
        employee.addNViewComponent(new NViewComponent(employee, 103L, "Added_User", 20, "STRING"));
        employee.addNViewComponent(new NViewComponent(employee, 104L, "Dept", 2, "STRING").set("dropDownBehaviour", true));
        app.addNView(employee);
        // Registers calc as function 77 with one BIGINT parameter at index 0 and a BIGINT return;
        // calls to it are stored as -|-77-|-(...).
        Hashtable<String, Object> calc = new Hashtable<>(Map.of("functionName", "calc", "returnType", "BIGINT", "appID", 1L,
                "functionID", 77L, "params", new Hashtable<>(Map.of(0, "BIGINT")), "paramDetail", new ArrayList<>()));
        app.addFunction(calc);
    }

    /** An implementation of a host interface answering from the map, else with its default or false/null. */
    @SuppressWarnings("unchecked")
    static <T> T host(Class<T> type, Map<String, Object> answers) {
        // A method name found in the map returns its value whatever the arguments. A default
        // method runs its own body. Otherwise a boolean method returns false, because a null
        // answer for a primitive return would throw NullPointerException, and any other method
        // returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
                answers.containsKey(method.getName()) ? answers.get(method.getName())
                        : method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args)
                        : method.getReturnType() == boolean.class ? (Object) false : null);
    }

    /**
     * Passes the same app, client and connections as generator(), with a restriction proxy that
     * gives only default answers.
     */
    private WorkflowValidator validator() {
        return new WorkflowValidator(app, null, client, connections, null, null, null, null,
                host(ValidationRestrictionInterface.class, Map.of()), null, null);
    }

    /**
     * Shares the app, client and connections with validator() so that names resolve to the same
     * ids on both sides.
     */
    private WorkflowGenerator generator() {
        return new WorkflowGenerator(app, client, null, connections, null, null, host(InvokeActionInterface.class, Map.of()));
    }

    /** A workflow script parsed, validated for the given action (form actions on Employee) and generated back. */
    private String workflow(String script, int action) throws Exception {
        // A negative action means a plain workflow with no form; any other value validates against
        // Employee with that action. The generator needs the symbol table that validation returns,
        // so validation must come first.
        CommonTree tree = ParserUtil.parseWorkflow(script);
        NView form = action < 0 ? null : employee;
        WorkFlowSymbolTable wfSymTable = form == null ? validator().validate(tree) : validator().validate(tree, form, action);
        return generator().generate(tree, form, wfSymTable);
    }

    /**
     * Lists the token type of each top-level statement, so that two trees compare by statement
     * kind and order and not by their text.
     */
    private static String statementTypes(CommonTree statements) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < statements.getChildCount(); i++) {
            types.append(statements.getChild(i).getType()).append(' ');
        }
        return types.toString();
    }

    // ---- one job per entry

    @Test
    void workflowGeneratesBackToTheSameStatements() throws Exception {
        // Covers record fetches, a projected field, for each with sort and range, insert, update,
        // delete, a list literal, loop control and try/catch.
        String script = "// records\n"
                + "r = Employee[Age > 30 && Name != \"\"];\n"
                + "n = Employee[Age > 30].Name;\n"
                + "for each e in Employee[Age > 1] sort by Name desc range from 1 to 5\n{\n\tinfo e.Name;\n}\n"
                + "id = insert into Employee\n[\n\tName = \"Ann\"\n\tAge = 4\n];\n"
                + "update Employee[Age == 4]\n[\n\tName = \"Bob\"\n];\n"
                + "delete from Employee[Age == 4];\n"
                + "l = {1, -2, 3};\n"
                + "for each index i in l\n{\n\tif (i == 1)\n\t{\n\t\tcontinue;\n\t}\n\telse if (i > 2)\n\t{\n\t\tbreak;\n\t}\n\telse\n\t{\n\t\tinfo i;\n\t}\n}\n"
                + "try\n{\n\tx = calc(1) / 0;\n}\ncatch (err)\n{\n\tinfo err;\n}\n";
        String stored = workflow(script, -1);
        // Names become -|-id-|- and spacing is rewritten, for example "for each  e", "if(",
        // "{1,-2,3}" and "try \n{". The insert also gains Added_User (103) set to zoho.loginuser,
        // which the script never wrote.
        assertEquals("// records\n"
                + "r = -|-100-|-[-|-102-|- > 30 && -|-101-|- != \"\"];\n"
                + "n = -|-100-|-[-|-102-|- > 30].-|-101-|-;\n"
                + "for each  e in -|-100-|-[-|-102-|- > 1] sort by -|-101-|- desc range from 1 to 5\n{\n\tinfo e.-|-101-|-;\n}\n"
                + "id = insert into -|-100-|-\n[\n\t-|-101-|-=\"Ann\"\n\t-|-102-|-=4\n\t-|-103-|-=zoho.loginuser\n];\n"
                + "update -|-100-|-[-|-102-|- == 4]\n[\n\t-|-101-|-=\"Bob\"\n];\n"
                + "delete from -|-100-|-[-|-102-|- == 4];\n"
                + "l = {1,-2,3};\n"
                + "for each index i in l\n{\n\tif(i == 1)\n\t{\n\t\tcontinue;\n\t}\n\telse if(i > 2)\n\t{\n\t\tbreak;\n\t}\n\telse\n\t{\n\t\tinfo i;\n\t}\n}\n"
                + "try \n{\n\tx = -|-77-|-(1) / 0;\n}catch (err)\n{\n\tinfo err;\n}\n", stored);
        // Parsing the stored text again must give the same statement kinds, in the same order, as
        // the original script.
        CommonTree storedTree = ParserUtil.parseWorkflow(stored);
        assertEquals(statementTypes(ParserUtil.parseWorkflow(script)), statementTypes(storedTree));
        // The engine runs the stored script: the analyzer reads its tree.
        ExecutionReferencer reference = ExecutionReferencer.getInstance(app, null, new ExternalInterfaceImpl(new SystemPropertiesImpl()),
                host(com.adventnet.workengine.message.ClientInterface.class, Map.of("getSystemProperties", new SystemPropertiesImpl())),
                null, null, null, null, DatatypeFactoryImpl.DEFAULT_DATATYPE_FACTORY, null, null);
        // The analyzer must return a result for the stored tree, built with a referencer from
        // default host parts.
        assertNotNull(WorkflowAnalyzer.getInstance(reference).analyzeTree(storedTree, false));
    }

    @Test
    void bracketedTasksGenerateBackToTheSameStatements() throws Exception {
        // Odd spacing such as "url :" and "type :" is the exact form that generation writes, since
        // the whole stored text must equal the script once names are replaced.
        String script = "r = invokeurl\n[\n\turl :\"http://x\"\n\ttype :POST\n\tparameters:{\"a\":1}\n\theaders:{\"b\":2}\n\tdetailed:true\n"
                + "\tcontent-type:\"multipart/form-data\"\n\tresponse-decoding:\"UTF-8\"\n\tresponse-format:\"text\"\n];\n"
                + "sendsms\n[\n\tfrom:\"a\"\n\tto :\"123\"\n\tmessage:\"hi\"\n\tconnection:\"myconn\"\n];\n"
                + "pushNotification\n[\n\tto:\"a@b.com\"\n\ttitle:\"t\"\n\tmessage:\"m\"\n];\n"
                + "s = executeShellScript\n[\n\tfile:\"a.sh\"\n\targuments :{\"x\"}\n];\n"
                + "async\n[\n\tfunction:calc(1)\n\ttag:\"t\"\n];\n"
                + "share form(\"Employee\",\"a@b.com\");\n";
        String stored = workflow(script, -1);
        // Only names change: the connection to 55, calc to 77 and Employee to 100.
        assertEquals(script.replace("\"myconn\"", "-|-55-|-").replace("calc", "-|-77-|-").replace("Employee", "-|-100-|-"), stored);
        // In tree text, the connection and the function show as bare ids 55 and 77, while the form
        // keeps its -|-100-|- markers.
        assertEquals(ParserUtil.parseWorkflow(script).toStringTree().replace("\"myconn\"", "55").replace("calc", "77").replace("Employee", "-|-100-|-"),
                ParserUtil.parseWorkflow(stored).toStringTree());
    }

    @Test
    void criteriaGeneratesBackWithFieldIds() throws Exception {
        // Criteria are validated and generated against the Employee form alone, without a
        // workflow.
        CommonTree criteria = ParserUtil.parseCriteria("(Age > 30 || Name == \"x\") && Name in last 2 weeks");
        WorkFlowSymbolTable wfSymTable = validator().validateCriteria(criteria, employee);
        String stored = generator().generateCriteria(wfSymTable, criteria, employee);
        // The stored criterion drops the parentheses; the next assertion shows that the tree
        // parsed back from it still has || under &&.
        assertEquals("-|-102-|- > 30 || -|-101-|- == \"x\" && -|-101-|- in last 2 weeks", stored);
        // "in last 2 weeks" parses to a FILTER node whose arguments are the field id and a COUNT
        // of 2.
        assertEquals("(&& (|| (> 102 30) (== 101 \"x\")) (FILTER last weeks (ARGUMENTS (FIELD 101) (COUNT 2))))",
                ParserUtil.parseCriteria(stored).toStringTree());
    }

    @Test
    void userDefinedFunctionGeneratesBack() throws Exception {
        // A user-defined function with a package-style name and typed parameters.
        String script = "int Test.total(int a, string b)\n{\n\tx = a * 2;\n\tif(b == \"\")\n\t{\n\t\treturn x;\n\t}\n\treturn calc(x) + 1;\n}";
        WorkFlowSymbolTable wfSymTable = validator().validate(script, false);
        // The generated function equals the input except that calc becomes -|-77-|-.
        assertEquals(script.replace("calc", "-|-77-|-"), generator().generate(wfSymTable, null, false));
    }

    @Test
    void htmlPageGeneratesBack() throws Exception {
        // A page mixing markup with <% %> code blocks and <%= %> expressions; validate(page, true)
        // treats it as a page.
        String script = "htmlpage Home(name)\ndisplayname=\"Home Page\"\ncontent\n<%{\n\tx = 5;\n\t%>\n<div>Hello <%=name%> and <%=x + 1%></div>\n<%\n"
                + "\tif(x > 1)\n\t{\n\t\t%>\n<p>big</p>\n<%\n\t}\n\n}%>";
        CommonTree page = ParserUtil.parseWorkflowPage(script);
        WorkFlowSymbolTable wfSymTable = validator().validate(page, true);
        // The page comes back exactly as written; it has no names to turn into ids.
        assertEquals(script, generator().generate(page, wfSymTable, true));
    }

    @Test
    void criteriaExecutorEvaluatesParsedCriteria() throws Exception {
        // Names are used with and without the input. prefix, and all are looked up in the same
        // value map.
        String criteria = "input.Age > Limit && (Name == Other || Age < Limit)";
        HashMap<String, Object> values = new HashMap<>(Map.of("Age", 40, "Limit", 30, "Name", "a", "Other", "a"));
        // Age 40 > Limit 30, and Name equals Other ("a"), so the result is true.
        assertEquals(true, new CriteriaExecutor("dd-MMM-yyyy").evaluateCriteria(criteria, values));
        values.put("Other", "b");
        // With Other "b", the right side needs Age < Limit, and 40 < 30 fails, so the whole
        // criterion is false.
        assertEquals(false, new CriteriaExecutor("dd-MMM-yyyy").evaluateCriteria(criteria, values));
    }

    // ---- the rules these jobs rest on

    @Test
    void keywordsMatchInAnyCaseAndTokensKeepTheirSpelling() throws Exception {
        // Mixes keywords with names that begin with capitals (Total, Employee, Age), which must
        // keep their spelling.
        String script = "Total = 1;\nif(Total > 0)\n{\n\tinfo \"Big\";\n}\nelse\n{\n\treturn;\n}\n"
                + "for each r in Employee[Age > 1]\n{\n\tinfo r;\n}\nb = Total is not null && true;\n";
        // Rewrites only keywords and the literals null and true in other letter cases.
        String upper = script.replace("if(", "IF(").replace("info", "INFO").replace("else", "Else").replace("return", "RETURN")
                .replace("for each", "FOR Each").replace(" in ", " IN ").replace("is not null", "IS NOT NULL").replace("true", "TRUE");
        // Keywords come out in one spelling whatever case they had, while null and true keep the
        // case they were typed in; hence the replace calls on the expected side.
        assertEquals(workflow(script, -1).replace("null", "NULL").replace("true", "TRUE"), workflow(upper, -1));
    }

    @Test
    void hiddenTokensGiveBackTheScriptForRewriting() throws Exception {
        // Holds a line comment and a block comment, which are hidden tokens to the parser.
        String script = "// fetch a page\nmap Get.page(string u)\n{\n\t/* through a connection */\n\tr = invokeurl\n\t[\n\t\turl :u\n\t\ttype :GET\n\t\tconnection:\"myconn\"\n\t];\n\treturn r;\n}\n";
        // The token stream, hidden tokens included, prints back the exact script.
        assertEquals(script, ParserUtil.getTokenStream(script).toString());
        WorkFlowSymbolTable wfSymTable = validator().validate(script, false);
        // NewFlowGenerator starts from the original text, so generation rewrites names in place
        // and keeps the comments and layout.
        NewFlowGenerator stored = new NewFlowGenerator(script);
        generator().generate(wfSymTable, null, true, stored);
        // Only the connection name changes, to -|-55-|-.
        assertEquals(script.replace("\"myconn\"", "-|-55-|-"), stored.getUserScript());
    }

    @Test
    void syntaxErrorsArePopulateExceptionsWithTheirDetail() throws Exception {
        // SpecialVariableParser reports syntax errors as entries of a JSON "error" array instead
        // of throwing.
        JSONObject error = new SpecialVariableParser("a = 1;\nb = ;", "dd-MMM-yyyy", null, null, false, false).parse()
                .getJSONArray("error").getJSONObject(0);
        // The missing value is on the second script line.
        assertEquals(2, error.getInt("lineNumber"));
        assertEquals("no viable alternative at input ';'", error.getString("message"));
        // Each parse entry point throws PopulateException: an incomplete criterion, a missing
        // semicolon, and a page code block left open.
        assertThrows(PopulateException.class, () -> ParserUtil.parseCriteria("Age >"));
        assertThrows(PopulateException.class, () -> ParserUtil.parseUserDefinedWorkflow("int f()\n{\n\tx = 1\n}"));
        assertThrows(PopulateException.class, () -> ParserUtil.parseWorkflowPage("htmlpage p()\ncontent\n<%{\n}"));
    }

    @Test
    void operatorsKeepTheirGroupingThroughGeneration() throws Exception {
        // Mixes arithmetic and logical grouping with parentheses.
        String script = "a = true;\nb = false;\nx = (1 + 2) * 3 - 4 / (5 % 2);\ny = (a || b) && !(a && b);\nz = a && (b || a);\nw = a || b && a;\n";
        String stored = workflow(script, -1);
        // Arithmetic parentheses stay, while the parentheses around logical operands are dropped.
        assertEquals("a = true;\nb = false;\nx = (1 + 2) * 3 - 4 / (5 % 2);\ny = a || b && !(a && b);\nz = a && b || a;\nw = a || b && a;\n", stored);
        // Both texts must parse to the same tree, so dropping those parentheses cannot change the
        // grouping.
        assertEquals(ParserUtil.parseWorkflow(script).toStringTree(), ParserUtil.parseWorkflow(stored).toStringTree());
    }

    @Test
    void formActionScriptGeneratesBackWithInputFieldIds() throws Exception {
        // Action 3 validates against Employee, so field names without input. also resolve.
        String stored = workflow("hide Name;\nshow Age;\nalert \"hi\";\ninput.Name = \"x\";\nDept:ui.add(\"a\");\n"
                + "if(input.Age > 3)\n{\n\tsuccess message \"ok\";\n}\nreload;\n", 3);
        // input. becomes ZC_INPUT in assignments and in ui.add, but ZC_CRI_INPUT inside the if
        // condition.
        assertEquals("hide -|-101-|-;\nshow -|-102-|-;\nalert \"hi\";\nZC_INPUT.-|-101-|- = \"x\";\nZC_INPUT.-|-104-|-:ui.add(\"a\");\n"
                + "if(ZC_CRI_INPUT.-|-102-|- > 3)\n{\n\tsuccess message \"ok\";\n}\nreload;\n", stored);
        // Client tasks parse to CLIENT nodes, and a field read in the condition becomes
        // FETCH_ENDLESS_VALUE.
        assertEquals("(STATEMENTS (CLIENT (hide 101)) (CLIENT (show 102)) (CLIENT alert \"hi\") (ASSIGNMENT (= 101 \"x\")) (CLIENT (UI_ADD (add 104 \"a\")))"
                + " (if (COND (> (FETCH_ENDLESS_VALUE (ZC_CRI_INPUT 102)) 3)) (STATEMENTS (CLIENT (success \"ok\")))) (CLIENT reload))",
                ParserUtil.parseWorkflow(stored).toStringTree());
    }

    @Test
    void hideAndShowKeepEveryListedField() throws Exception {
        // Each list keeps every field, in the order written.
        assertEquals("hide -|-101-|-,-|-102-|-;\nshow -|-102-|-,-|-101-|-;\n", workflow("hide Name, Age;\nshow Age, Name;\n", 3));
    }

    @Test
    void forEachAndInsertRefuseValuesTheyCannotTake() throws Exception {
        // A number or a boolean cannot be iterated; a map or a string can.
        for (String value : new String[] { "5", "true" }) {
            // A number or a boolean used in for each fails with message key listIterateError.
            assertEquals("listIterateError", assertThrows(PopulateException.class,
                    () -> workflow("x = " + value + ";\nfor each a in x\n{\n\tinfo 1;\n}\n", -1)).getMessageKey());
        }
        // A map is accepted; the output differs only in the double space after "for each".
        assertEquals("m = Map();\nfor each  a in m\n{\n\tinfo a;\n}\n", workflow("m = Map();\nfor each a in m\n{\n\tinfo a;\n}\n", -1));
        assertEquals("m = \"a\";\nfor each  a in m\n{\n\tinfo a;\n}\n", workflow("m = \"a\";\nfor each a in m\n{\n\tinfo a;\n}\n", -1));
        // insert on a record's field needs a subform field, of the record's own form also in a form action.
        NView item = new NView(app, 200L, "Item", "t_item", "ID");
        item.addNViewComponent(new NViewComponent(item, 201L, "Title", 1, "STRING"));
        NView order = new NView(app, 300L, "Order", "t_order", "ID");
        order.addNViewComponent(new NViewComponent(order, 301L, "Num", 5, "BIGINT"));
        // Items is marked as a subform field that refers to the Item form.
        order.addNViewComponent(new NViewComponent(order, 302L, "Items", 13, "Item").set("subForm", true).setRefNView(item));
        app.addNView(item);
        app.addNView(order);
        // -1 runs without a form and 3 runs as a form action on Employee; both must behave the
        // same.
        for (int action : new int[] { -1, 3 }) {
            // Employee's Name is not a subform field, so insert on it fails with funcApplicableTo.
            assertEquals("funcApplicableTo", assertThrows(PopulateException.class,
                    () -> workflow("r = Employee[Age > 1];\nr.Name.insert(\"a\");\n", action)).getMessageKey());
            // Order's Items is accepted, and the Order names become ids 300, 301 and 302.
            assertEquals("o = -|-300-|-[-|-301-|- > 1];\no.-|-302-|-.insert(\"a\");\n", workflow("o = Order[Num > 1];\no.Items.insert(\"a\");\n", action));
        }
    }

    @Test
    void validatingWithAFormActionDeclaresFormdata() throws Exception {
        // This validate overload takes the tree and workflow type 2, and the result reports that
        // type back.
        WorkFlowSymbolTable wfSymTable = validator().validate(ParserUtil.parseWorkflow("x = formdata;\n"), false, 2, false);
        // formdata must be declared even though the script never assigns it.
        assertNotNull(wfSymTable.getVariableDTypeInstance("formdata"));
        assertEquals(2, wfSymTable.getWorkFlowType());
    }
}
