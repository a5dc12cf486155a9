/*
 * Runs scripts that insert, update, delete and fetch Guest records, and checks the names they read
 * back, the schema errors they hit, a host user function's transaction and typed values. guests()
 * builds a new store, its schema and the engines over them. The run helpers put the given
 * statements into a parameterless text function run by HostTree, and one overload first inserts
 * the given rows. insert, where and namesOf build the statement trees, and namesOf's script
 * returns the fetched names joined with commas in fetch order. Each guests() call gives an empty
 * store, so a test that reads back its own writes runs every script on one EngineSet.
 */
package local.scriptengine.example;

import static local.scriptengine.example.HostTree.at;
import static local.scriptengine.example.HostTree.constant;
import static local.scriptengine.example.HostTree.function;
import static local.scriptengine.example.HostTree.op;
import static local.scriptengine.example.HostTree.returns;
import static local.scriptengine.example.HostTree.text;
import static local.scriptengine.example.HostTree.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.TokenRange;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.ExpressionEngine;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionIdentifier;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.exception.ThrowsException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.FunctionExpression;
import com.zoho.deluge.v2.core.expression.criteria.BinaryCriteria;
import com.zoho.deluge.v2.core.expression.criteria.Criteria;
import com.zoho.deluge.v2.core.expression.criteria.CriteriaOperator;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeDateTime;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.DeleteStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.ForEachStatement;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.InsertStatement;
import com.zoho.deluge.v2.core.statement.SelectStatement;
import com.zoho.deluge.v2.core.statement.SelectStatementConfig;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.statement.ThrowsStatement;
import com.zoho.deluge.v2.core.statement.UpdateStatement;
import com.zoho.deluge.v2.core.transaction.TransactionHandler;
import com.zoho.deluge.v2.crud.SchemaModuleManager;
import com.zoho.deluge.v2.crud.TableColumn;
import com.zoho.deluge.v2.crud.TableMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Records of a Guest table (id, Name, Visits, Member) kept by the example's in-memory store, written and
 * read by scripts through SchemaModuleManager.
 */
class RecordsTest {

    /** The engines over an empty Guest table in a new store. */
    static EngineSet guests() {
        // The table is added both to the store, which keeps the rows, and to the module manager
        // below, which holds the columns; a fetch from a module the manager lacks fails with
        // "Module does not exist".
        InMemoryPersistenceHandler store = new InMemoryPersistenceHandler();
        store.addTable("Guest", "id");
        TableMetadata guest = new TableMetadata("Guest");
        guest.addColumn(new TableColumn("id", DelugeNumber.class, true, false, null));
        // Inserts elsewhere that give only Name, or Name and Visits, succeed, while one without
        // Name is refused, so of these columns only Name must be given.
        guest.addColumn(new TableColumn("Name", DelugeText.class, false, false, null));
        guest.addColumn(new TableColumn("Visits", DelugeNumber.class, false, true, null));
        guest.addColumn(new TableColumn("Member", DelugeBoolean.class, false, true, null));
        guest.addColumn(new TableColumn("Visited", DelugeDateTime.class, false, true, null));
        SchemaModuleManager modules = new SchemaModuleManager(store);
        modules.addTable(guest);
        // Example.engines builds the engine set that the scripts run on, over these modules.
        return Example.engines(modules);
    }

    /** Runs a text function made of the given statements on a Guest table holding the given rows. */
    static String run(List<DelugeStatement> statements, Object... guests) {
        // guests alternate name and visit count, so ("Ann", 3, "Bob", 1) adds two inserts ahead of
        // the statements; an odd count throws ArrayIndexOutOfBoundsException at guests[i + 1].
        List<DelugeStatement> body = new ArrayList<>();
        for (int i = 0; i < guests.length; i += 2) {
            // The count becomes a constant of its decimal text, so 3 becomes constant("3").
            body.add(insert("Name", text((String) guests[i]), "Visits", constant(String.valueOf(guests[i + 1]))));
        }
        body.addAll(statements);
        // A new guests() set per call, so rows never carry over between calls of this overload.
        return run(guests(), body);
    }

    /**
     * Takes the engines from the caller so that several scripts can share one store, as the user
     * function test needs.
     */
    static String run(EngineSet engines, List<DelugeStatement> body) {
        return HostTree.run(engines, function(DelugeText.class, new String[0], body.toArray(new DelugeStatement[0])),
                new ExecutionDetails()).getTextValue();
    }

    /** insert into Guest [column = value ...] */
    static InsertStatement insert(Object... columnsAndValues) {
        // The keys are one-item String arrays, which HashMap compares by identity, so naming a
        // column twice gives two entries rather than one replacing the other.
        HashMap<String[], DelugeExpression> values = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(new String[] {(String) columnsAndValues[i]}, (DelugeExpression) columnsAndValues[i + 1]);
        }
        return new InsertStatement(null, "Guest", values, at());
    }

    static BinaryCriteria where(String column, CriteriaOperator operator, DelugeExpression value) {
        return new BinaryCriteria(operator, new String[] {column}, value, 1);
    }

    /** guests = Guest[criteria] sort by .. range ..; names = ""; for each g in guests { names = names + g.Name + ","; } return names; */
    static List<DelugeStatement> namesOf(SelectStatementConfig fetch) {
        // The fetch stores the rows in guests and the loop appends each Name and a comma, so rows
        // Ann then Bob give "Ann,Bob," and no rows give "". The last statement is the return,
        // which the snippet test removes.
        return Arrays.asList(new SelectStatement(new String[] {"guests"}, fetch, at()),
                new AssignmentStatement(new String[] {"names"}, text(""), at()),
                new ForEachStatement("g", variable("guests"), new DelugeStatement[] {new AssignmentStatement(new String[] {"names"},
                        op("+", op("+", variable("names"), variable("g", "Name")), text(",")), at())}, at()),
                returns(variable("names")));
    }

    static List<DelugeStatement> namesOf(Criteria criteria) {
        // Sorts by Name with no range and no direction, which the ascending-sort test shows means
        // ascending.
        return namesOf(new SelectStatementConfig("Guest", criteria, null, null, "Name", null));
    }

    @Test
    void insertUpdateDeleteThenFetchWithCriteriaSortAndRange() {
        List<DelugeStatement> script = new ArrayList<>();
        HashMap<String[], DelugeExpression> visits = new HashMap<>();
        visits.put(new String[] {"Visits"}, constant("4"));
        // These run after the inserts that run prepends: Bob's Visits go from 1 to 4 and Dee's row
        // is deleted.
        script.add(new UpdateStatement(null, "Guest", where("Name", CriteriaOperator.DOUBLE_EQUALS, text("Bob")), visits, at()));
        script.add(new DeleteStatement("Guest", where("Name", CriteriaOperator.DOUBLE_EQUALS, text("Dee")), at()));
        // Keeps Visits >= 2 sorted by Visits with true; the comment below lists them as Eve 6, Bob
        // 4, Ann 3, Cid 2, so true sorts descending, and range 2 to 3 picks the 2nd and 3rd, Bob
        // and Ann.
        script.addAll(namesOf(new SelectStatementConfig("Guest", where("Visits", CriteriaOperator.GREATERTHAN_EQUAL, constant("2")),
                constant("2"), constant("3"), "Visits", true)));
        // left: Eve 6, Bob 4, Ann 3, Cid 2; the 2nd and 3rd of them
        assertEquals("Bob,Ann,", run(script, "Ann", 3, "Bob", 1, "Cid", 2, "Dee", 5, "Eve", 6));
    }

    @Test
    void aSortWithNoDirectionIsAscending() {
        // Rows go in as Cid 3, Ann 1, Bob 2, so "Ann,Bob,Cid," can only come from sorting by
        // Visits from low to high.
        assertEquals("Ann,Bob,Cid,", run(namesOf(new SelectStatementConfig("Guest", where("Visits", CriteriaOperator.GREATERTHAN, constant("0")),
                null, null, "Visits", null)), "Cid", 3, "Ann", 1, "Bob", 2));
    }

    @Test
    void aFetchWithNoFieldRecordedAsSelectedReadsEveryColumn() {
        // run unvalidated as a snippet, so no field of guests is recorded as selected; a snippet
        // takes no return, so names is read back from the engine
        EngineSet engines = guests();
        // Both rows give only Name, and Bob goes in first, yet the fetch sorted by Name reads Ann
        // first.
        List<DelugeStatement> script = new ArrayList<>(List.of(insert("Name", text("Bob")), insert("Name", text("Ann"))));
        script.addAll(namesOf(where("Name", CriteriaOperator.NOT_EQUAL, text(""))));
        // Drops namesOf's return statement, since a snippet takes no return.
        script.remove(script.size() - 1);
        // The snippet runs on the shared engines, so the names variable it sets stays readable
        // from their expression engine afterwards.
        TransactionHandler.executeSnippet(new StatementBlock(script.toArray(new DelugeStatement[0]), true, at()), new ExecutionDetails(), engines);
        assertEquals("Ann,Bob,", engines.getExpressionEngine().getVariableValue(new String[] {"names"}).getTextValue());
    }

    /** The host's user function addGuest(name): run by TransactionHandler.executeFunction when a script calls it. */
    private record UserFunction(Function function, EngineSet engines) implements FunctionEngine, FunctionDetail {
        /**
         * Builds the identifier with the same static factory that getFunctionIdenttifier uses
         * below.
         */
        public FunctionIdentifier getFunctionIdentifier(boolean isApplied, String packageName, String functionName, int numberOfArgs) {
            return FunctionIdentifier.getFunctionIdentifier(isApplied, packageName, functionName, numberOfArgs);
        }
        public boolean hasPackageName(String packageName) {
            return false;
        }
        public boolean hasFullName(String fullName) {
            // Matches only the full name addGuest; hasPackageName above never matches, so a call
            // with a package does not reach this function.
            return "addGuest".equals(fullName);
        }
        public FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier) {
            // Answers with itself for addGuest and null for any other name, although
            // hasFunctionDetails says true for every identifier.
            return hasFullName(functionIdentifier.getFullName()) ? this : null;
        }
        public Set<Class<? extends DelugeObject>> validateFunction(FunctionIdentifier functionIdentifier,
                Set<Class<? extends DelugeObject>>[] argumentsReturnTypes, TokenRange functionCallContext, ValidationDetails vd) {
            // Validation reports text as the call's type whatever the argument types are.
            return Set.of(DelugeText.class);
        }
        public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier) {
            return true;
        }
        public FunctionIdentifier getFunctionIdenttifier() {
            // Identifies as addGuest with one argument, not applied and with no package.
            return getFunctionIdentifier(false, null, "addGuest", 1);
        }
        @SuppressWarnings("unchecked")
        public Class<? extends DelugeObject>[] getReturnType() {
            // A raw Class array, hence the suppressed unchecked warning.
            return new Class[] {DelugeText.class};
        }
        public List<Class<?>[]> getArgumentValueClasses() {
            // An empty list, and validate below checks nothing, so no argument class is enforced
            // here.
            return List.of();
        }
        public void validate(Set<Class<? extends DelugeObject>>[] argumentsReturnTypes) {
        }
        public DelugeObject execute(ExpressionEngine expressionEngine, DelugeObject[] arguments, ExecutionDetails executionDetails) {
            // Runs the prepared function with the call's arguments, details and engines, so its
            // insert goes to the same store and transaction as the calling script.
            return TransactionHandler.executeFunction(function, arguments, executionDetails, engines);
        }
    }

    /** insert into Guest [Name = "Ann"]; return addGuest("Bob"); where addGuest inserts its name, then may throw; gives the names kept. */
    private static String annThenAddGuestBob(boolean throwsAfterInsert) {
        // A new store on each call, so the two calls in the transaction test don't see each
        // other's rows.
        EngineSet engines = guests();
        List<DelugeStatement> addGuest = new ArrayList<>(List.of(insert("Name", variable("name")), returns(text(""))));
        if (throwsAfterInsert) {
            // Index 1 puts the throw after the insert and before the return, so Bob's row is
            // written and then the function throws "full".
            addGuest.add(1, new ThrowsStatement(text("full"), at()));
        }
        // The function is prepared through HostTree before it is registered, and each script run
        // on these engines can then call it by name.
        engines.getExpressionEngine().getFunctionEngineManager().addFunctionEngine(new UserFunction(
                HostTree.prepare(engines, function(DelugeText.class, new String[] {"name"}, addGuest.toArray(new DelugeStatement[0]))), engines));
        List<DelugeStatement> script = List.of(insert("Name", text("Ann")),
                returns(new FunctionExpression(false, null, "addGuest", new DelugeExpression[] {text("Bob")}, new TokenRange(0, 0), at())));
        if (throwsAfterInsert) {
            // The throw in addGuest leaves the outer run as a ThrowsException.
            assertThrows(ThrowsException.class, () -> run(engines, script));
        } else {
            run(engines, script);
        }
        // A further run on the same engines reads back which names were kept.
        return run(engines, namesOf(where("Name", CriteriaOperator.NOT_EQUAL, text(""))));
    }

    @Test
    void aUserFunctionCalledAfterAWriteRunsInATransactionTheOutermostCallEnds() {
        // The transaction opens at addGuest (a query was already counted): committed at the end, rolled back on the throw.
        assertEquals("Ann,Bob,", annThenAddGuestBob(false));
        // Bob's insert inside addGuest is rolled back with the throw, while Ann's, written before
        // the call, is kept.
        assertEquals("Ann,", annThenAddGuestBob(true));
    }

    @Test
    void unknownModulesAndFieldsMissingRequiredFieldsAndWrongTypesAreRefused() {
        DelugeException module = assertThrows(DelugeException.class, () -> run(namesOf(
                new SelectStatementConfig("Host", where("Name", CriteriaOperator.DOUBLE_EQUALS, text("Ann")), null, null, null, null))));
        // The suffix from " (at line" on is removed, so only the message text is compared.
        assertEquals("Module does not exist: Host", module.getMessage().replaceAll(" \\(at line.*", ""));
        // Age is not a column of Guest.
        DelugeException field = assertThrows(DelugeException.class,
                () -> run(namesOf(where("Age", CriteriaOperator.DOUBLE_EQUALS, constant("3")))));
        assertEquals("Field 'Age' does not exist in module 'Guest'", field.getMessage().replaceAll(" \\(at line.*", ""));
        // This insert gives Visits but not the Name column.
        DelugeException required = assertThrows(DelugeException.class,
                () -> run(List.of(insert("Visits", constant("1")), returns(text("")))));
        assertEquals("Required Field not provided: Name", required.getMessage().replaceAll(" \\(at line.*", ""));
        HashMap<String[], DelugeExpression> visits = new HashMap<>();
        visits.put(new String[] {"Visits"}, text("many"));
        // Visits is a number column, so setting it to the text "many" is refused.
        DelugeException type = assertThrows(DelugeException.class, () -> run(List.of(
                new UpdateStatement(null, "Guest", where("Name", CriteriaOperator.DOUBLE_EQUALS, text("Ann")), visits, at()), returns(text("")))));
        assertEquals("Incompatible data type for field: 'Visits'. Expected: 'number'", type.getMessage().replaceAll(" \\(at line.*", ""));
    }

    @Test
    void decimalsBooleansAndDateTimesReadBackAsStored() {
        // insert into Guest [Name = "Ann", Visits = 2.75, Member = true, Visited = '15-Mar-2024 10:30:00'];
        // g = Guest[Name == "Ann"]; return g.Visits + "," + g.Member + "," + g.Visited.getMinutes();
        List<DelugeStatement> script = List.of(
                insert("Name", text("Ann"), "Visits", constant("2.75"), "Member", constant("true"), "Visited", constant("'15-Mar-2024 10:30:00'")),
                new SelectStatement(new String[] {"g"}, new SelectStatementConfig("Guest", where("Name", CriteriaOperator.DOUBLE_EQUALS, text("Ann")),
                        null, null, null, null), at()),
                returns(op("+", op("+", op("+", op("+", variable("g", "Visits"), text(",")), variable("g", "Member")), text(",")),
                        HostTree.call("getMinutes", variable("g", "Visited")))));
        // The decimal 2.75 and true read back unchanged, and the stored time 10:30:00 gives 30
        // minutes.
        assertEquals("2.75,true,30", run(guests(), script));
    }
}
