/*
 * Checks CriteriaExecutor on two value sets: each criterion in the list must hold for one row and
 * fail for the other. The criteria cover comparisons, null, dates compared by day, arithmetic and
 * text method calls. A second test checks that numbers compare by value, that division gives a
 * fraction and that long arithmetic keeps results beyond int range.
 */
package com.zoho.deluge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Standalone criteria: literals are typed by the parser's token numbers. */
class CriteriaExecutorTest {

    /**
     * Builds one row keyed by field name. Score is a BigDecimal built from text, so "2.5" keeps
     * its exact value. Joined is a Timestamp parsed from an ISO instant in UTC.
     */
    private static HashMap<String, Object> values(long age, String name, String score, boolean member, String note, String joined) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("Age", age);
        values.put("Name", name);
        values.put("Score", new BigDecimal(score));
        values.put("Member", member);
        values.put("Note", note);
        values.put("Joined", Timestamp.from(Instant.parse(joined)));
        return values;
    }

    @Test
    void literalsArithmeticTextFunctionsAndLogicOnTwoValueSets() throws Exception {
        String[] criteria = {
            "Age > 18 && Name == \"Ann\"",                       // number, text, and
            "Score >= 2.5",                                      // decimal
            "Member == true",                                    // boolean
            "Note == null",                                      // null
            "Joined == '01-Jan-2024'",                           // date: the whole day
            "Joined > '31-Dec-2023'",                            // date order, by day
            "Age + Age * 2 - Age / 3 == 80 && Age % 7 == 2",     // arithmetic
            "Name.startsWith(\"A\") || Name.toUpperCase() == \"ZED\""};
        // Every criterion must hold for this row. The arithmetic line traces as 30 + 30*2 - 30/3 =
        // 30 + 60 - 10 = 80, and 30 % 7 = 2. For the other row, 12 gives 12 + 24 - 4 = 32, so that
        // criterion fails there.
        HashMap<String, Object> grown = values(30, "Ann", "2.5", true, null, "2024-01-01T10:00:00Z");
        HashMap<String, Object> young = values(12, "Bob", "1.5", false, "x", "2023-06-01T10:00:00Z");
        // Pins the JVM default zone to GMT, matching the executor's zones, while the date criteria
        // run; the finally block puts the old zone back.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        try {
            for (String each : criteria) {
                // The criterion text is the assertion message, so a failure names the criterion
                // that failed.
                assertEquals(true, new CriteriaExecutor("dd-MMM-yyyy", "GMT", "GMT").evaluateCriteria(each, grown), each);
                assertEquals(false, new CriteriaExecutor("dd-MMM-yyyy", "GMT", "GMT").evaluateCriteria(each, young), each);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(DataTypes.DelugeType.BIGINT, DataTypes.getObjectDataType(5L, 750));
    }

    @Test
    void numbersCompareByValueAndArithmeticNeitherWrapsNorNeedsToEnd() throws Exception {
        HashMap<String, Object> grown = values(30, "Ann", "2.5", true, null, "2024-01-01T10:00:00Z");
        CriteriaExecutor executor = new CriteriaExecutor("dd-MMM-yyyy", "GMT", "GMT");
        // 30 against 30.0, and 2.5 against 2.50, are equal by value, so != is false despite the
        // different scale.
        assertEquals(false, executor.evaluateCriteria("Age != 30.0", grown));
        assertEquals(false, executor.evaluateCriteria("Score != 2.50", grown));
        assertEquals(true, executor.evaluateCriteria("Age != 30.5", grown));
        // 30 / 7 is about 4.29; this holds only because the division is not cut down to 4.
        assertEquals(true, executor.evaluateCriteria("Age / 7 > 4 && Age / 7 < 5", grown));
        assertEquals(new BigDecimal("0.3333333333333333"), executor.evaluateExpression("1 / 3"));
        // 3000000000 is beyond int range; the results must come back as these exact Long values.
        assertEquals(List.of(3000000001L, 2999999999L, 6000000000L), List.of(executor.evaluateExpression("3000000000 + 1"),
                executor.evaluateExpression("3000000000 - 1"), executor.evaluateExpression("3000000000 * 2")));
    }
}
