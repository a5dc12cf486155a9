/*
 * Builds a one-view symbol table, parses short Deluge workflow scripts, validates each one, and
 * passes the tree and the validation result to WorkflowGeneratorAsJSON. The resulting JSON is then
 * checked with JSON pointer queries. The first test walks plain statements, nested blocks and
 * fetches; the second shows that one statement that cannot be rendered makes generate return null
 * for the entire script.
 */
package com.zoho.deluge.util;

import static com.zoho.deluge.util.ScriptParsingTest.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.deluge.generator.WorkflowGenerator;
import com.zoho.deluge.generator.WorkflowGeneratorAsJSON;
import com.zoho.deluge.validate.ValidationRestrictionInterface;
import com.zoho.deluge.validate.WorkflowValidator;
import com.zoho.workengine.parser.external.ClientInterface;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.util.Map;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * A parsed and validated script's JSON, as WorkflowGeneratorAsJSON builds it with the host's
 * workflow generator: one object per statement, nested statements and fetches included.
 */
class WorkflowJsonTest {

    /**
     * Each top-level statement gives one array element, and block bodies are reached through
     * pointers such as /1/childTasks/0, so the script's four top-level statements give a length of
     * 4.
     */
    @Test
    void jsonHoldsEachStatementsParts() throws Exception {
        SymbolTableImpl app = new SymbolTableImpl(1L, "app");
        // The script's criteria and fetched field use Employee's Age and Name columns, so the
        // validator can resolve them only because they are declared here.
        NView employee = new NView(app, 100L, "Employee", "t_employee", "ID");
        employee.addNViewComponent(new NViewComponent(employee, 101L, "Name", 1, "STRING"));
        employee.addNViewComponent(new NViewComponent(employee, 102L, "Age", 5, "BIGINT"));
        app.addNView(employee);
        ClientInterface client = host(ClientInterface.class, Map.of("validateAssignedType", true));
        CommonTree tree = ParserUtil.parseWorkflow("x = 1 + 2;\nif(x > 2)\n{\n\tinfo \"big\";\n}\nelse\n{\n\tinfo x;\n}\n"
                + "for each r in Employee[Age > 1]\n{\n\tinfo r.Name;\n}\nn = Employee[Age > 30].Name;\n");
        WorkflowValidator validator = new WorkflowValidator(app, null, client, null, null, null, null, null,
                host(ValidationRestrictionInterface.class, Map.of()), null, null);
        WorkflowGenerator generator = new WorkflowGenerator(app, client, null, null, null, null, host(InvokeActionInterface.class, Map.of()));
        // validate runs first because its result is an argument to generate.
        JSONArray json = new WorkflowGeneratorAsJSON(app, client, generator).generate(tree, null, validator.validate(tree));
        assertEquals(4, json.length());
        assertEquals("1 + 2", json.query("/0/visualJSON/value/value"));
        assertEquals("x > 2", json.query("/1/visualJSON/criteria/value"));
        assertEquals("\"big\"", json.query("/1/childTasks/0/visualJSON/value/value"));
        // The else branch is the first subTask of the if object, and its info statement is that
        // branch's first childTask.
        assertEquals("x", json.query("/1/subTasks/0/childTasks/0/visualJSON/value/value"));
        assertEquals("Employee[Age > 1]", json.query("/2/visualJSON/iterationObject/value"));
        assertEquals("r.Name", json.query("/2/childTasks/0/visualJSON/value/value"));
        // The right side of n = ... is a whole fetch object nested under value/value, with its own
        // criteria and fieldsToFetch.
        assertEquals("Age > 30", json.query("/3/visualJSON/value/value/visualJSON/criteria/value"));
        assertEquals("Name", json.query("/3/visualJSON/value/value/visualJSON/fieldsToFetch/value"));
    }

    /** A statement whose JSON fails (return has no visual builder task), also in a block, fails the whole JSON, not only its own object. */
    @Test
    void statementWhoseJsonFailsGivesNoJson() throws Exception {
        SymbolTableImpl app = new SymbolTableImpl(1L, "app");
        ClientInterface client = host(ClientInterface.class, Map.of("validateAssignedType", true));
        // One script has return at top level and the other has it inside an if block, so both the
        // outer and the nested paths are covered.
        for (String script : new String[] { "info 1;\nreturn;\n", "x = 1;\nif(x > 0)\n{\n\tinfo 2;\n\treturn;\n}\ninfo x;\n" }) {
            CommonTree tree = ParserUtil.parseWorkflow(script);
            WorkflowValidator validator = new WorkflowValidator(app, null, client, null, null, null, null, null,
                    host(ValidationRestrictionInterface.class, Map.of()), null, null);
            WorkflowGenerator generator = new WorkflowGenerator(app, client, null, null, null, null, host(InvokeActionInterface.class, Map.of()));
            // The script text is the assertion message, so a failure names the case that still
            // produced JSON.
            assertNull(new WorkflowGeneratorAsJSON(app, client, generator).generate(tree, null, validator.validate(tree)), script);
        }
    }
}
