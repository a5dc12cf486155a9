/*
 * Fetches guest names with each kind of criteria: and, or, not, each comparison, in and not in a
 * list, a date range, a bare column and is not. Each case inserts rows with RecordsTest's insert,
 * appends the statements namesOf builds for the criteria, and runs them together with
 * RecordsTest.run. The result lists the matching names, each followed by a comma.
 */
package local.scriptengine.example;

import static local.scriptengine.example.HostTree.at;
import static local.scriptengine.example.HostTree.constant;
import static local.scriptengine.example.HostTree.text;
import static local.scriptengine.example.RecordsTest.insert;
import static local.scriptengine.example.RecordsTest.namesOf;
import static local.scriptengine.example.RecordsTest.where;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.deluge.v2.core.expression.CollectionExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.criteria.AndCriteria;
import com.zoho.deluge.v2.core.expression.criteria.Criteria;
import com.zoho.deluge.v2.core.expression.criteria.CriteriaOperator;
import com.zoho.deluge.v2.core.expression.criteria.FilterCriteria;
import com.zoho.deluge.v2.core.expression.criteria.NotCriteria;
import com.zoho.deluge.v2.core.expression.criteria.OrCriteria;
import com.zoho.deluge.v2.core.expression.criteria.UnaryCriteria;
import com.zoho.deluge.v2.core.statement.DelugeStatement;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Criteria on a fetch, run on Ann (3 visits, member), Bob (1), Cid (2, member), Dee (5); the
 * names come back sorted.
 */
class CriteriaTest {

    private static String fetch(Criteria criteria) {
        // The rows are inserted anew for every fetch, Bob with no Member value and Dee with Member
        // false, so each criteria sees the same four guests.
        List<DelugeStatement> script = new ArrayList<>(List.of(
                insert("Name", text("Ann"), "Visits", constant("3"), "Member", constant("true")),
                insert("Name", text("Bob"), "Visits", constant("1")),
                insert("Name", text("Cid"), "Visits", constant("2"), "Member", constant("true")),
                insert("Name", text("Dee"), "Visits", constant("5"), "Member", constant("false"))));
        script.addAll(namesOf(criteria));
        return RecordsTest.run(script);
    }

    /**
     * A Name == name criteria, the building block of the and/or/not case.
     */
    private static Criteria name(String name) {
        return where("Name", CriteriaOperator.DOUBLE_EQUALS, text(name));
    }

    /**
     * The or picks Ann, Bob and Dee; the not keeps only visit counts from 2 to 4, which Bob (1)
     * and Dee (5) fail, leaving Ann (3).
     */
    @Test
    void andOrAndNotCombineBinaryCriteria() {
        // Guest[(Name == "Ann" || Name == "Bob" || Name == "Dee") && !(Visits < 2 || Visits > 4)]
        assertEquals("Ann,", fetch(new AndCriteria(new OrCriteria(new OrCriteria(name("Ann"), name("Bob")), name("Dee")),
                new NotCriteria(new OrCriteria(where("Visits", CriteriaOperator.LESSTHAN, constant("2")),
                        where("Visits", CriteriaOperator.GREATERTHAN, constant("4")))))));
    }

    @Test
    void eachComparisonSelectsItsRows() {
        // Expected names for each operator and value, by index: > 3 gives Dee (5), and >= 3 adds
        // Ann (3). < 2 gives Bob (1), and <= 2 adds Cid (2). != 3 gives everyone but Ann, and == 3
        // gives Ann.
        String[] expected = {"Dee,", "Ann,Dee,", "Bob,", "Bob,Cid,", "Bob,Cid,Dee,", "Ann,"};
        CriteriaOperator[] operators = {CriteriaOperator.GREATERTHAN, CriteriaOperator.GREATERTHAN_EQUAL, CriteriaOperator.LESSTHAN,
            CriteriaOperator.LESSTHAN_EQUAL, CriteriaOperator.NOT_EQUAL, CriteriaOperator.DOUBLE_EQUALS};
        String[] values = {"3", "3", "2", "2", "3", "3"};
        for (int i = 0; i < operators.length; i++) {
            // The operator's name labels a failing assertion, so it shows which comparison broke.
            assertEquals(expected[i], fetch(where("Visits", operators[i], constant(values[i]))), operators[i].name());
        }
    }

    @Test
    void inAndNotInTakeTheValuesOfAList() {
        // Guest[Name in {"Ann", "Cid"}] and Guest[Name not in {"Ann", "Cid"}]
        CollectionExpression names = new CollectionExpression(new DelugeExpression[] {text("Ann"), text("Cid")}, at());
        assertEquals("Ann,Cid,", fetch(where("Name", CriteriaOperator.IN, names)));
        assertEquals("Bob,Dee,", fetch(where("Name", CriteriaOperator.NOT_IN, names)));
    }

    @Test
    void aDateFilterSelectsTheRowsInItsRange() {
        // Visited at noon: Ann 3 days ago, Bob today, Cid 8 days ago, Dee tomorrow, Eve 7 days ago
        List<DelugeStatement> script = new ArrayList<>();
        String[] names = {"Ann", "Bob", "Cid", "Dee", "Eve"};
        int[] days = {-3, 0, -8, 1, -7};
        for (int i = 0; i < names.length; i++) {
            // Each date is built from today's date when the code runs, so the expected names hold
            // on any day.
            String visited = LocalDate.now().plusDays(days[i]).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy"));
            script.add(insert("Name", text(names[i]), "Visited", constant("'" + visited + " 12:00:00'")));
        }
        // Guest[Visited in last 7 days] and Guest[Visited in 3 days ago]
        assertEquals("Ann,Eve,", RecordsTest.run(concat(script, namesOf(
                new FilterCriteria(new String[] {"Visited"}, CriteriaOperator.LAST_DAYS, CriteriaOperator.IN, constant("7"))))));
        // The first fetch finds Ann and Eve, so "last 7 days" leaves out today's and tomorrow's
        // visits and the one 8 days ago. "3 days ago" matches only the day of Ann's visit.
        assertEquals("Ann,", RecordsTest.run(concat(script, namesOf(
                new FilterCriteria(new String[] {"Visited"}, CriteriaOperator.AGO_DAYS, CriteriaOperator.IN, constant("3"))))));
    }

    private static List<DelugeStatement> concat(List<DelugeStatement> first, List<DelugeStatement> then) {
        // Copies first, so the date script stays unchanged and both fetches start from the same
        // inserts.
        List<DelugeStatement> all = new ArrayList<>(first);
        all.addAll(then);
        return all;
    }

    @Test
    void aBareColumnHoldsWhereItIsTrue() {
        // Guest[Member] and Guest[Member && Visits > 2]
        assertEquals("Ann,Cid,", fetch(new UnaryCriteria(new String[] {"Member"})));
        // A bare Member holds only for Ann and Cid, whose Member is true, since Bob has no Member
        // and Dee's is false. Joined with Visits > 2, only Ann (3) remains, because Cid has 2.
        assertEquals("Ann,", fetch(new AndCriteria(new UnaryCriteria(new String[] {"Member"}),
                where("Visits", CriteriaOperator.GREATERTHAN, constant("2")))));
    }

    @Test
    void isNotSelectsTheOtherRows() {
        // is not with a text picks every guest whose name differs from it.
        assertEquals("Bob,Cid,Dee,", fetch(where("Name", CriteriaOperator.IS_NOT, text("Ann"))));
    }
}
