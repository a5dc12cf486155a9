/*
 * Works with the Guest form through scripts that insert, fetch, update, delete and loop, and
 * through the engine's criteria, lookup and SQL-template calls directly. Script tests build their
 * text with insert() and compare logged messages through infoLines. The lookup test writes rows
 * with JDBC on the connection RelationalAPI provides and expects them as records 1 to 3, so it
 * relies on an empty Guest table. The criteria tests render stored-form criteria as WHERE clauses
 * for two SQL dialects and compare the text.
 */
package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Executor;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.query.MYSQLQueryTemplate;
import com.zoho.deluge.query.PGSQLQueryTemplate;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Records of the form Guest through the script example's host. Criteria given to the engine
 * directly are in the stored form the host keeps: field ids in place of names (Name is 11, Age 12).
 */
class ScriptRecordsTest {

    @Test
    void scriptInsertsFetchesUpdatesDeletesAndLoopsOverGuests() throws Exception {
        // All the steps run in one script, so each one sees the writes of the steps before it.
        Resultant resultant = ScriptExample.run(insert("bob", 31) + insert("ann", 27) + insert("cy", 40)
                + "r = Guest[Name == \"ann\"];\n"
                + "info \"fetched \" + r.Name + \" \" + r.Age;\n"
                + "r.Age = 28;\n"
                + "info \"updated \" + r.Age;\n"
                + "delete from Guest[Name == \"cy\"];\n"
                + "for each g in Guest[ID != 0] sort by Name\n{\n    info \"each \" + g.Name + \" \" + g.Age + \" \" + g.Added_User;\n}\n"
                + "none = Guest[Name == \"cy\"];\n"
                + "info \"none \" + none.Name;\n");
        assertFalse(resultant.isFailure());
        // The loop lists ann and then bob because cy was deleted and sort by Name orders the rest.
        // ann shows 28 because r.Age = 28 was written back, and Added_User is filled as admin. A
        // fetch that found nothing prints null for its field instead of failing.
        assertEquals(List.of("fetched ann 27", "updated 28", "each ann 28 admin", "each bob 31 admin", "none null"), infoLines(resultant));
    }

    @Test
    void fieldIsReadOffAFetch() throws Exception {
        // A field can be read straight off a fetch expression without assigning it first.
        Resultant resultant = ScriptExample.run(insert("ann", 27) + "info Guest[Name == \"ann\"].Age;\n");
        assertFalse(resultant.isFailure());
        assertEquals(List.of("27"), infoLines(resultant));
    }

    @Test
    void updateOfAFetchThatFoundNothingChangesNothing() throws Exception {
        // Assigning to a field of an empty fetch does nothing and raises no error, so bob keeps
        // 31.
        Resultant resultant = ScriptExample.run(insert("bob", 31) + "r = Guest[Name == \"nobody\"];\nr.Age = 5;\ninfo Guest[Name == \"bob\"].Age;\n");
        assertFalse(resultant.isFailure());
        assertEquals(List.of("31"), infoLines(resultant));
    }

    @Test
    void fetchCriteriaCallsTextFunctions() throws Exception {
        // contains("O") matches only bob, so the match ignores case. The loop keeps Cy through
        // startsWith and ann (17) through Age < 21, and sort by Age puts ann first.
        Resultant resultant = ScriptExample.run(insert("bob", 31) + insert("ann", 17) + insert("Cy", 40) + "info Guest[Name.contains(\"O\")].count();\n"
                + "for each g in Guest[Name.startsWith(\"C\") || Age < 21] sort by Age\n{\n    info g.Name;\n}\n");
        assertFalse(resultant.isFailure());
        assertEquals(List.of("1", "ann", "Cy"), infoLines(resultant));
    }

    @Test
    void lookupCriteriaFindsTheMatchingGuests() throws Exception {
        ExecutionReferencer referencer = ScriptExample.referencer();
        // The rows are written with JDBC outside any script, with capitalised names and integer
        // ages.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement insert = connection.prepareStatement("INSERT INTO Guest (Name, Age) VALUES (?, ?)")) {
            for (Object[] guest : new Object[][] {{"Bob", 31}, {"Ann", 27}, {"Cy", 40}}) {
                insert.setString(1, (String) guest[0]);
                insert.setInt(2, (Integer) guest[1]);
                insert.executeUpdate();
            }
        }
        // In the stored criteria, 12 is Age, so 12 > 30 keeps Bob (31) and Cy (40). The result
        // maps each record id to its field ids and values.
        assertEquals("[{\"1\":{\"11\":\"Bob\",\"12\":31},\"3\":{\"11\":\"Cy\",\"12\":40}}]", lookup(referencer, "-|-12-|- > 30"));
        // Field 11 is Name, and equality with Bob matches only record 1.
        assertEquals("[{\"1\":{\"11\":\"Bob\",\"12\":31}}]", lookup(referencer, "-|-11-|- == \"Bob\""));
    }

    @Test
    void criteriaBecomesTheWhereClauseOfEachDatabase() throws Exception {
        // getCriteria turns the stored-form text for form Guest into a Criteria that both
        // templates render.
        Criteria criteria = ScriptExample.referencer().getExprEvaluator()
                .getCriteria("Guest", "-|-12-|- > 30 && -|-11-|- in {\"ann\", \"bob\"} && !(-|-11-|- == \"cy\")");
        // Each && wraps its left side in another pair of brackets, and field ids come back as
        // Guest column names. Both dialects give identical text here.
        String where = "(((Guest.Age > 30) AND (Guest.Name IN ('ann', 'bob'))) AND (NOT (Guest.Name = 'cy')))";
        assertEquals(where, MYSQLQueryTemplate.getInstance().formWhereClause(criteria));
        assertEquals(where, PGSQLQueryTemplate.getInstance().formWhereClause(criteria));
        criteria = ScriptExample.referencer().getExprEvaluator().getCriteria("Guest", "!(-|-11-|- == \"cy\" || -|-12-|- > 30)");
        // A negated || is rendered as an AND of two negations.
        assertEquals("((NOT (Guest.Name = 'cy')) AND (NOT (Guest.Age > 30)))", MYSQLQueryTemplate.getInstance().formWhereClause(criteria));
    }

    @Test
    void postgresReadsATableWhoseNameStartsWithADigitByOneName() throws Exception {
        // In the PostgreSQL output the table name that begins with a digit gets an underscore
        // prefix, in the column reference and after from.
        Table table = new Table("2024Guest");
        SelectQuery query = new SelectQuery(table);
        query.addSelectColumn(new SelectColumn(table, "Name"));
        assertEquals("select _2024Guest.Name from _2024Guest;", PGSQLQueryTemplate.getInstance().getReadQuery(query));
    }

    @Test
    void textIntoANumberFieldIsRefused() {
        // Text that cannot become a number makes the insert throw from run, with the conversion
        // error key.
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> ScriptExample.run("a = \"many\";\ninsert into Guest\n[\n    Name = \"bob\"\n    Age = a\n];\n"));
        assertEquals("convertionError", refused.getErrorKey());
    }

    /**
     * Selects ID, Name and Age from Guest and runs the criteria against the form's view, passing
     * field ids 11 and 12. The returned value's toString is the JSON-like text the assertions
     * compare.
     */
    private static String lookup(ExecutionReferencer referencer, String criteria) throws Exception {
        Table table = new Table("Guest");
        SelectQuery query = new SelectQuery(table);
        for (String column : new String[] {"ID", "Name", "Age"}) {
            query.addSelectColumn(new SelectColumn(table, column));
        }
        return Executor.getInstance(referencer).executeLookupCriteria(referencer, criteria, referencer.getSymbolTable().getNView("Guest"),
                List.of(11L, 12L), query, new HashMap<>()).getResult().getReturnValue().toString();
    }

    /**
     * The name is pasted between quotes as it stands, so it must not contain a quote of its own.
     */
    private static String insert(String name, int age) {
        return "insert into Guest\n[\n    Name = \"" + name + "\"\n    Age = " + age + "\n];\n";
    }

    private static List<String> infoLines(Resultant resultant) {
        return resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).collect(Collectors.toList());
    }
}
