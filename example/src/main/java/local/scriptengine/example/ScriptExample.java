package local.scriptengine.example;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Executor;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.generator.WorkflowGenerator;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.MailClient;
import com.zoho.deluge.logger.BasicLogger;
import com.zoho.deluge.logger.DebugLogger;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v1.core.engine.function.FunctionEngineFactory;
import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;
import com.zoho.deluge.validate.WorkflowValidator;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

/**
 * Does the host application's part for the script engine of 001_deluge: builds the application's
 * symbol table (a form Guest), its records, account and limits, hands them to the engine with the
 * engine's own function, webhook and data type parts, and saves and runs this script (its first
 * line is built from the arguments):
 *
 * <pre>
 * names = {"bob", "ann"};
 * greeting = "Hello";
 * for each name in names
 * {
 *     person = name.trim().proper();
 *     if(person.length() > 3)
 *     {
 *         info person + " has a long name";
 *     }
 *     else
 *     {
 *         info person;
 *     }
 *     greeting = greeting + " " + person;
 *     insert into Guest
 *     [
 *         Name = person
 *     ];
 * }
 * info names.size() + " names";
 * for each guest in Guest[Name != ""] sort by Name
 * {
 *     info "guest " + guest.Name;
 * }
 * sendmail
 * [
 *     from: zoho.adminuserid
 *     to: "guests@example.com"
 *     subject: "Guests"
 *     message: greeting
 * ]
 * </pre>
 */
public final class ScriptExample {

    private static final Long APP_ID = 1L;

    private ScriptExample() {
    }

    public static void main(String[] args) throws Exception {
        // The engine's own log lines are left out of the example's output.
        Logger.getLogger("").setLevel(Level.OFF);
        Resultant resultant = run(script(args));
        if (resultant.isFailure()) {
            System.out.println("error: " + resultant.getExecException().getMessage());
        }
        for (DebugLogger line : resultant.getDebugLoggers()) {
            System.out.println("info: " + line.getMessage());
        }
        for (MailClient mail : ((ScriptHost.External) resultant.getExecutionReferencer().getExternal()).mails) {
            System.out.println("mail from " + mail.getFromAddr() + " to " + mail.getToAddr() + ": " + mail.getSubject() + ": " + mail.getMessage());
        }
    }

    /**
     * The script above, with the names as its list.
     */
    public static String script(String... names) {
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            list.append(list.length() == 0 ? "" : ", ").append('"').append(name.replace("\"", "")).append('"');
        }
        return "names = {" + list + "};\n"
                + "greeting = \"Hello\";\n"
                + "for each name in names\n"
                + "{\n"
                + "    person = name.trim().proper();\n"
                + "    if(person.length() > 3)\n"
                + "    {\n"
                + "        info person + \" has a long name\";\n"
                + "    }\n"
                + "    else\n"
                + "    {\n"
                + "        info person;\n"
                + "    }\n"
                + "    greeting = greeting + \" \" + person;\n"
                + "    insert into Guest\n"
                + "    [\n"
                + "        Name = person\n"
                + "    ];\n"
                + "}\n"
                + "info names.size() + \" names\";\n"
                + "for each guest in Guest[Name != \"\"] sort by Name\n"
                + "{\n"
                + "    info \"guest \" + guest.Name;\n"
                + "}\n"
                + "sendmail\n"
                + "[\n"
                + "    from: zoho.adminuserid\n"
                + "    to: \"guests@example.com\"\n"
                + "    subject: \"Guests\"\n"
                + "    message: greeting\n"
                + "]\n";
    }

    /**
     * Builds what ExecutionReferencer.getInstance takes, as the host does for each execution: the
     * symbol table with the form Guest, the running application with its live form, an empty Guest
     * table, and the host's and engine's parts.
     */
    static ExecutionReferencer referencer() throws SQLException {
        SymbolTableImpl symbols = new SymbolTableImpl(APP_ID, "example");
        symbols.addNView(GuestRecords.form(symbols));
        GuestRecords records = new GuestRecords();
        ScriptHost.App app = new ScriptHost.App(APP_ID);
        app.addForm(records.runTimeForm());
        GuestRecords.createTable();
        ScriptHost.Properties properties = new ScriptHost.Properties();
        FunctionEngineFactory functions = new FunctionEngineFactory();
        ScriptFunctions applicationFunctions = new ScriptFunctions(symbols);
        functions.addFunctionEngine(applicationFunctions);
        ExecutionReferencer referencer = ExecutionReferencer.getInstance(symbols, app, new ScriptHost.External(properties, functions),
                new ScriptHost.Client(APP_ID, "example", properties), records, functions, null, new WebhookEngine(null),
                new DatatypeFactoryImpl(symbols.getDateFormat(), symbols.getTimeZone()),
                new ScriptHost.Configurations(), new ScriptHost.NoRestrictions());
        referencer.setInvokeActionInterface(new ScriptHost.NoActions());
        referencer.setAsyncFunctionInterface(applicationFunctions);
        referencer.getResultant().setLoggers(new BasicLogger());
        return referencer;
    }

    /**
     * Does what the host does when a script is saved and run: parses it, validates it, generates
     * the stored text (names become ids) and runs that as a workflow.
     */
    public static Resultant run(String script) throws Exception {
        return run(script, null);
    }

    /**
     * Saves and runs the script as above, in an application with these variables (none when null).
     */
    public static Resultant run(String script, ScriptVariables variables) throws Exception {
        return run(script, variables, -1, null);
    }

    /**
     * Saves and runs the script as a form action of Guest (a workflow type of
     * OperatorConstants.isFormAction, such as 3): validated and generated with the form, and run
     * on its live form, whose record being entered holds these values by column.
     */
    public static Resultant run(String script, int workflowType, Map<String, Object> input) throws Exception {
        return run(script, null, workflowType, input);
    }

    private static Resultant run(String script, ScriptVariables variables, int workflowType, Map<String, Object> input) throws Exception {
        ExecutionReferencer referencer = referencer();
        ((ScriptHost.Properties) referencer.getSystemProperties()).actionType = workflowType;
        referencer.setSpecialVariableFactory(variables);
        ScriptHost.Validation validation = new ScriptHost.Validation(referencer.getSystemProperties());
        WorkflowValidator validator = new WorkflowValidator(referencer.getSymbolTable(), null, validation, null,
                referencer.getFunctionEngine(), referencer.getWebhookEngine(), referencer.getDatatypeFactory(), null,
                (ScriptHost.NoRestrictions) referencer.getExecutionRestrictions(), null, referencer.getInvokeActionInterface());
        // No function engine for the generator: it asks an engine for every call, built-ins too,
        // which the engine's FunctionEngineFactory does not know.
        WorkflowGenerator generator = new WorkflowGenerator(referencer.getSymbolTable(), validation,
                null, null, null, null, referencer.getInvokeActionInterface());
        validator.setSpecialVariableFactory(variables);
        generator.setSpecialVariableFactory(variables);
        CommonTree tree = ParserUtil.parseWorkflow(script);
        NView form = OperatorConstants.isFormAction(workflowType) ? referencer.getSymbolTable().getNView(GuestRecords.FORM_ID) : null;
        String stored = generator.generate(tree, form, form == null ? validator.validate(tree) : validator.validate(tree, form, workflowType));
        if (form != null) {
            Entity entered = new Entity(form.getTableName(), form.getPk());
            input.forEach(entered::addOrUpdateColumn);
            referencer.setRunTimeForm(referencer.getRunTimeApp().getForm(form.getFormID()));
            referencer.getRunTimeForm().getEntitySet().addCurrentEntity(entered);
        }
        return Executor.getInstance(referencer).executeWorkflow(stored);
    }
}
