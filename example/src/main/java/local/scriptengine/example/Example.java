/*
 * Builds by hand the statement tree of a short script function and runs it through the engine. run
 * sets up an in-memory Guest table and its schema. engines wraps that schema with the built-in
 * functions, the host's formats and an HTTP engine. welcome assembles the tree, with each node
 * placed on its script line through at. In run, the type of names is declared before validate,
 * validation comes before optimize, and only the optimized function is executed. main prints the
 * returned text and then each info line collected in the details.
 */
package local.scriptengine.example;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.TokenRange;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.ExpressionEngineImpl;
import com.zoho.deluge.v2.core.engine.expression.function.ClientInterfaceImpl;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngineManager;
import com.zoho.deluge.v2.core.engine.expression.function.builtin.BuiltinFunctions;
import com.zoho.deluge.v2.core.engine.expression.http.ApacheHttpEngine;
import com.zoho.deluge.v2.core.expression.BinaryOperatorExpression;
import com.zoho.deluge.v2.core.expression.ConstantExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.expression.FunctionExpression;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.expression.criteria.BinaryCriteria;
import com.zoho.deluge.v2.core.expression.criteria.CriteriaOperator;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.DebuggerStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.ForEachStatement;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.InsertStatement;
import com.zoho.deluge.v2.core.statement.Parameter;
import com.zoho.deluge.v2.core.statement.ReturnStatement;
import com.zoho.deluge.v2.core.statement.SelectStatement;
import com.zoho.deluge.v2.core.statement.SelectStatementConfig;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.transaction.TransactionHandler;
import com.zoho.deluge.v2.crud.SchemaModuleManager;
import com.zoho.deluge.v2.crud.TableColumn;
import com.zoho.deluge.v2.crud.TableMetadata;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Does the caller's part for the engine: builds the engines over an in-memory store, builds the
 * tree of this function (as a parser would), validates, optimises and runs it:
 *
 * <pre>
 *  1 string welcome(string names)
 *  2 {
 *  3     greeting = "Welcome";
 *  4     for each name in names.toList()
 *  5     {
 *  6         insert into Guest [ Name = name.proper() ];
 *  7     }
 *  8     guests = Guest[Name != ""] sort by Name range from 1 to 10;
 *  9     for each guest in guests
 * 10     {
 * 11         info guest.Name;
 * 12         greeting = greeting + " " + guest.Name;
 * 13     }
 * 14     return greeting;
 * 15 }
 * </pre>
 */
public final class Example {

    /**
     * Not instantiable; every member of the class is static.
     */
    private Example() {
    }

    public static void main(String[] args) {
        // The script takes one text parameter, so the arguments are joined with commas: bob and
        // ann give "bob,ann", and no arguments give the empty string.
        String names = String.join(",", args);
        ExecutionDetails details = new ExecutionDetails();
        DelugeObject result = run(names, details);
        System.out.println("welcome(\"" + names + "\") returned: " + result.getTextValue());
        // The info lines are read only after the run returns, from the same details object that
        // was handed to run.
        for (ExecutionLogger line : details.getLoggers()) {
            System.out.println("info: " + line.getTextValue());
        }
    }

    /**
     * Runs welcome(names) on fresh engines and an empty Guest table; info lines go to details.
     */
    public static DelugeObject run(String names, ExecutionDetails details) {
        // Each call gets a fresh store, so guests inserted by one run never appear in another.
        InMemoryPersistenceHandler store = new InMemoryPersistenceHandler();
        // Registers Guest with id as its key column, which the store fills on insert when a row
        // has none.
        store.addTable("Guest", "id");
        TableMetadata guest = new TableMetadata("Guest");
        guest.addColumn(new TableColumn("id", DelugeNumber.class, true, false, null));
        guest.addColumn(new TableColumn("Name", DelugeText.class, false, false, null));
        SchemaModuleManager modules = new SchemaModuleManager(store);
        modules.addTable(guest);

        EngineSet engineSet = engines(modules);
        // The factory is a lambda that hands back this same engine set on every request, so
        // validation sees the engines that later optimize and run the function.
        ExpressionFactory<ParserRuleContext, DelugeExpression> factory = () -> engineSet;

        Function function = welcome();
        // Declares the parameter names as text to the expression engine before validate checks the
        // calls made on it, such as toList.
        engineSet.getExpressionEngine().setVariableReturnType(new String[] {"names"}, Set.of(DelugeText.class));
        // The validation details are made just for this call and are not kept afterwards.
        function.validate(factory, new ValidationDetails());
        // optimize returns a function, and that returned function replaces the one built; the
        // hand-built tree itself is never executed.
        function = engineSet.getDelugeAnalyzer().optimize(function, engineSet);
        // The names text is the only argument, matching the single Parameter of welcome.
        return TransactionHandler.executeFunction(function, new Object[] {names}, details, engineSet);
    }

    /**
     * The engines a host builds: the built-in functions, its date formats and time zone, its records.
     */
    static EngineSet engines(SchemaModuleManager modules) {
        // Only the built-in function engine is added to the manager.
        FunctionEngineManager functions = new FunctionEngineManager();
        functions.addFunctionEngine(new BuiltinFunctions());
        // Three formats are given, for date-time, date and time, followed by the zone UTC.
        ClientInterfaceImpl client = new ClientInterfaceImpl(DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss"),
                DateTimeFormatter.ofPattern("dd-MMM-yyyy"), DateTimeFormatter.ofPattern("HH:mm:ss"), "UTC");
        return new EngineSet(new ExpressionEngineImpl(functions, modules, null, client), new ApacheHttpEngine());
    }

    /**
     * Mirrors the class comment's script statement by statement, and each node carries the script
     * line it stands for.
     */
    private static Function welcome() {
        // The keys are field paths held as arrays. Arrays compare by identity, so only this very
        // array finds its entry.
        HashMap<String[], DelugeExpression> guestValues = new HashMap<>();
        guestValues.put(new String[] {"Name"},
                new FunctionExpression(true, null, "proper", new DelugeExpression[] {variable(6, "name")}, new TokenRange(0, 0), at(6)));
        // Guest[Name != ""] sort by Name range from 1 to 10. The empty string and both bounds are
        // given as script text, with the quotes kept around the empty string.
        SelectStatementConfig fetch = new SelectStatementConfig("Guest",
                new BinaryCriteria(CriteriaOperator.NOT_EQUAL, new String[] {"Name"}, constant(8, "\"\""), 8),
                constant(8, "1"), constant(8, "10"), "Name", false);
        DelugeStatement[] body = {
            new AssignmentStatement(new String[] {"greeting"}, constant(3, "\"Welcome\""), at(3)),
            new ForEachStatement("name",
                    new FunctionExpression(true, null, "toList", new DelugeExpression[] {variable(4, "names")}, new TokenRange(0, 0), at(4)),
                    new DelugeStatement[] {new InsertStatement(null, "Guest", guestValues, at(6))}, at(4)),
            new SelectStatement(new String[] {"guests"}, fetch, at(8)),
            new ForEachStatement("guest", variable(9, "guests"), new DelugeStatement[] {
                new DebuggerStatement(variable(11, "guest", "Name"), at(11)),
                new AssignmentStatement(new String[] {"greeting"},
                        new BinaryOperatorExpression("+",
                                new BinaryOperatorExpression("+", variable(12, "greeting"), constant(12, "\" \""), at(12)),
                                variable(12, "guest", "Name"), at(12)), at(12))}, at(9)),
            new ReturnStatement(variable(14, "greeting"), at(14))};
        return new Function(DelugeText.class, null, "welcome", new Parameter[] {new Parameter("names", "string")},
                new StatementBlock(body, true, new Range(2, 15, 0, 1)));
    }

    /**
     * at(6) gives Range(6, 6, 0, 0).
     */
    private static Range at(int line) {
        return new Range(line, line, 0, 0);
    }

    /**
     * The path is the variable name followed by any fields, so variable(11, "guest", "Name")
     * stands for guest.Name.
     */
    private static IdentifierExpression variable(int line, String... path) {
        return new IdentifierExpression(path, at(line));
    }

    /**
     * The text is script source, so text constants keep their quotes, as in constant(3,
     * "\"Welcome\"").
     */
    private static ConstantExpression constant(int line, String scriptText) {
        return new ConstantExpression(scriptText, at(line));
    }
}
