package local.scriptengine.example;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Executor;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.livedata.ExternalInterfaceImpl;
import com.zoho.deluge.logger.BasicLogger;
import com.zoho.deluge.logger.DebugLogger;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v1.core.engine.function.FunctionEngineFactory;
import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;

/**
 * Does the host application's part for the script engine of 001_deluge: builds the application's
 * symbol table, its account and limits, hands them to the engine with the engine's own function,
 * webhook and data type parts, and runs this script (its first line is built from the arguments):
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
 * }
 * info names.size() + " names";
 * return greeting;
 * </pre>
 */
public final class ScriptExample {

    private static final Long APP_ID = 1L;

    private ScriptExample() {
    }

    public static void main(String[] args) throws Exception {
        Resultant resultant = run(script(args));
        if (resultant.getExecException() != null) {
            System.out.println("error: " + resultant.getExecException().getMessage());
        }
        System.out.println("returned: " + resultant.getResult().getReturnValue());
        for (DebugLogger line : resultant.getDebugLoggers()) {
            System.out.println("info: " + line.getMessage());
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
                + "}\n"
                + "info names.size() + \" names\";\n"
                + "return greeting;\n";
    }

    /**
     * Runs the script text as a workflow of an application with no forms.
     */
    public static Resultant run(String script) throws Exception {
        SymbolTableImpl symbols = new SymbolTableImpl(APP_ID, "example");
        ScriptHost.Properties properties = new ScriptHost.Properties();
        ExecutionReferencer referencer = ExecutionReferencer.getInstance(symbols, new ScriptHost.App(APP_ID),
                new ExternalInterfaceImpl(properties), new ScriptHost.Client(APP_ID, "example", properties),
                new ScriptHost.NoRecords(), new FunctionEngineFactory(), null, new WebhookEngine(null),
                new DatatypeFactoryImpl(symbols.getDateFormat(), symbols.getTimeZone()),
                new ScriptHost.Configurations(), new ScriptHost.NoRestrictions());
        referencer.setInvokeActionInterface(new ScriptHost.NoActions());
        referencer.getResultant().setLoggers(new BasicLogger());
        return Executor.getInstance(referencer).executeWorkflow(script);
    }
}
