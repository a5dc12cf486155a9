/*
 * Runs the engine's built-in functions inside small functions built as trees, and checks the exact
 * text each result logs or returns and the exception type each bad call raises. Most cases go
 * through infoOf, which wraps each expression in an info statement inside a one-parameter
 * function, runs it with the given s and reads back the logged lines in order. The other cases
 * build a whole function with the tree helpers and either run it or only validate it. Some bad
 * calls are refused when a function is validated, others only when it runs, and each is checked at
 * its own step.
 */
package local.scriptengine.example;

import static local.scriptengine.example.ScriptTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.TokenRange;
import com.zoho.deluge.v2.core.exception.BuiltInFunctionException;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.FunctionExpression;
import com.zoho.deluge.v2.core.expression.KeyValuePairExpression;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.statement.DebuggerStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.FunctionCallStatement;
import com.zoho.deluge.v2.core.statement.IfStatement;
import com.zoho.deluge.v2.core.statement.Parameter;
import com.zoho.deluge.v2.core.statement.WhileStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Job 6: the built-in functions of each family, called from a function. */
class BuiltinFunctionsTest {

    /**
     * The single text parameter s that every function here takes; infoOf and run pass their text
     * argument as s.
     */
    private static final Parameter[] S = {new Parameter("s", "string")};

    /** name(args...) */
    private static FunctionExpression fn(String name, DelugeExpression... arguments) {
        // Builds a call by name alone, as used for if, ifNull, base64Encode and the crypto
        // functions; call(...) instead treats its first argument as the value the function is
        // called on, as in s.toUpperCase().
        return new FunctionExpression(false, null, name, arguments, new TokenRange(0, 0), at());
    }

    /** Runs a function that logs each expression with info and returns s; gives the info lines. */
    private static List<String> infoOf(String s, DelugeExpression... expressions) {
        // Each expression becomes its own info statement, so the returned list holds one line per
        // expression, in the order given.
        List<DelugeStatement> body = new ArrayList<>();
        for (DelugeExpression expression : expressions) {
            body.add(new DebuggerStatement(expression, at()));
        }
        // The function's return type is text, so the body ends by returning s.
        body.add(ret(var("s")));
        ExecutionDetails details = new ExecutionDetails();
        run(function(DelugeText.class, S, body.toArray(new DelugeStatement[0])), details, s);
        // Each logger holds one info line as the engine prints the value, so numbers, dates and
        // lists are compared as text; for example, round(2.567, 2) reads "2.57".
        return details.getLoggers().stream().map(ExecutionLogger::getTextValue).collect(Collectors.toList());
    }

    @Test
    void oneFunctionOfEachFamily() {
        // The expected lines pair with the expressions in order. For example, "o" occurs twice in
        // "hello world", and addBusinessDay moves Friday 15-Mar-2024 one business day to Monday
        // 18-Mar-2024. The toList of "3,1,2" has 3 items, and if(1 > 2, "a", "b") picks "b".
        // ifNull(null, "x") gives "x", toNumber("12") + 1 is 13, and getJSON reads 1 under key a.
        assertEquals(List.of(
                "HELLO WORLD", "2",                           // text
                "2.57", "forty-two",                         // number, spell-out
                "15", "18-Mar-2024",                          // date-time
                "3", "true",                                  // collection, text
                "aGVsbG8gd29ybGQ=",                           // crypto
                "b", "x",                                     // conditional
                "true", "13",                                 // common
                "1"),                                         // XML / JSON
                infoOf("hello world",
                        call("toUpperCase", var("s")), call("getOccurenceCount", var("s"), lit("\"o\"")),
                        call("round", lit("2.567"), lit("2")), call("toWords", lit("42"), lit("\"en\"")),
                        call("day", lit("'15-Mar-2024'")), call("addBusinessDay", lit("'15-Mar-2024'"), lit("1")),
                        call("size", call("toList", lit("\"3,1,2\""))), call("contains", var("s"), lit("\"world\"")),
                        fn("base64Encode", var("s")),
                        fn("if", op(">", lit("1"), lit("2")), lit("\"a\""), lit("\"b\"")), fn("ifNull", lit("null"), lit("\"x\"")),
                        call("isNumber", lit("12")), op("+", call("toNumber", lit("\"12\"")), lit("1")),
                        call("getJSON", lit("\"{\\\"a\\\":1}\""), lit("\"a\""))));
    }

    @Test
    void cryptoAndXmlFunctionsRoundTrip() {
        // Decoding what was just encoded, by base64 or by AES with the same key, must give back
        // "hello world". toXMLList of a JSON text gives a one-item list holding the XML, and its
        // slashes are escaped because the list prints as JSON.
        assertEquals(List.of("hello world", "hello world",
                "b94d27b9934d3e08a52e52d7da7dabfac484efe37a5380ee9088f7ace2efcde9",
                "[\"<root><a>1<\\/a><\\/root>\"]"),
                infoOf("hello world",
                        fn("base64Decode", fn("base64Encode", var("s"))),
                        fn("aesDecode", lit("\"key\""), fn("aesEncode", lit("\"key\""), var("s"))),
                        fn("sha256", var("s")),
                        call("toXMLList", lit("\"{\\\"a\\\":1}\""))));
    }

    @Test
    void textNumberDateAndListFunctionsGiveTheExactResult() {
        // In order: replacing the whole text leaves it empty, and the case changes cover non-ASCII
        // letters. subDay of 15-Mar-2024 by 1 equals 14-Mar-2024, and the keys of a two-item list
        // are its indices 0 and 1. largest returns 3000000000, which is above the int maximum of
        // 2147483647, so the list's numbers are not cut to int.
        assertEquals(List.of("", "\u00e4\u00f6", "\u00c4\u00d6", "true", "[0,1]", "3000000000"),
                infoOf("abc", call("replaceAll", var("s"), lit("\"abc\""), lit("\"\"")),
                        call("toLowercase", lit("\"\u00c4\u00d6\"")), call("toUpperCase", lit("\"\u00e4\u00f6\"")),
                        op("==", call("subDay", lit("'15-Mar-2024'"), lit("1")), lit("'14-Mar-2024'")),
                        call("keys", call("toList", lit("\"a,b\""))),
                        call("largest", lit("\"[3000000000,1]\""))));
        // A decimal text beyond the long range is a conversion error, not a wrapped number.
        assertEquals(BuiltInFunctionException.Type.CONVERSION_ERROR, assertThrows(BuiltInFunctionException.class,
                () -> infoOf("", call("toNumber", lit("\"12345678901234567890\"")))).t);
    }

    @Test
    void randomNumberStaysWithinAFractionalUpperBound() {
        // i = 0; while (i < 300) { i = i + 1; if (0.randomNumber(2.5) > 2.5) { return "over"; } } return "within";
        Function draws = function(DelugeText.class, S, set("i", lit("0")),
                new WhileStatement(op("<", var("i"), lit("300")), block(set("i", op("+", var("i"), lit("1"))),
                        new IfStatement(op(">", call("randomNumber", lit("0"), lit("2.5")), lit("2.5")), block(ret(lit("\"over\""))), null, at())), at()),
                ret(lit("\"within\"")));
        // All 300 draws must stay at or below 2.5 for the loop to fall through to "within"; a
        // single draw above the bound returns "over" at once.
        assertEquals("within", run(draws, "").getTextValue());
    }

    @Test
    void rawXmlIsWrappedInCdataOnlyWhereItsTextNeedsIt() {
        // Text with a bare & or < is wrapped in CDATA where it appears, whether inside an element
        // or loose in the root. CDATA sections already in the input are kept as they are. Text
        // whose & already begins an entity, such as &amp; or &#38;, is left unwrapped. Each result
        // prints as a one-item JSON list, hence the escaped slashes and quotes.
        assertEquals(List.of("[\"<r><b x='1'><![CDATA[p & q]]><\\/b><![CDATA[x & y]]><\\/r>\"]",
                "[\"<r><![CDATA[<b>]]><![CDATA[<c>]]><\\/r>\"]",
                "[\"<r><b>Tom &amp; Jerry<\\/b>\\\"A\\\" &#38; B<\\/r>\"]"),
                infoOf("", call("toXMLList", lit("\"<r><b x='1'>p & q</b>x & y</r>\"")),
                        call("toXMLList", lit("\"<r><![CDATA[<b>]]><![CDATA[<c>]]></r>\"")),
                        call("toXMLList", lit("\"<r><b>Tom &amp; Jerry</b>\\\"A\\\" &#38; B</r>\""))));
    }

    @Test
    void aTimePlusADateIsTheDateAtThatTime() {
        // Adding a time and a date gives the same date-time in either order.
        assertEquals(List.of("15-Mar-2024 10:30:00", "15-Mar-2024 10:30:00"),
                infoOf("", op("+", lit("'10:30:00'"), lit("'15-Mar-2024'")), op("+", lit("'15-Mar-2024'"), lit("'10:30:00'"))));
    }

    @Test
    void callsAreCheckedAtValidationAndAtRunTime() {
        Function unknown = function(DelugeText.class, S, ret(call("noSuchFunction", var("s"))));
        // A name that no function has is refused at validation, before anything runs.
        assertEquals(new FunctionException(FunctionException.Type.FUNCTION_NOT_FOUND),
                assertThrows(FunctionException.class, () -> validate(unknown)));
        Function count = function(DelugeText.class, S, ret(call("toUpperCase", var("s"), var("s"))));
        // toUpperCase takes only the value it is called on, so a second argument is an argument
        // count mismatch.
        assertEquals(new FunctionException(FunctionException.Type.ARGUMENT_COUNT_MISMATCHES),
                assertThrows(FunctionException.class, () -> validate(count)));
        Function type = function(DelugeText.class, S, ret(call("day", lit("true"))));
        // A boolean literal passed to day is a type error that is already known at validation.
        assertEquals(new FunctionException(FunctionException.Type.ARGUMENTS_DATATYPE_ERROR),
                assertThrows(FunctionException.class, () -> validate(type)));

        // Text passes validation for a number slot; text that is no number fails the call.
        Function notANumber = function(DelugeText.class, S, ret(call("round", var("s"), lit("2"))));
        assertEquals(new FunctionException(FunctionException.Type.ARGUMENTS_DATATYPE_ERROR),
                assertThrows(FunctionException.class, () -> run(notANumber, "abc")));
        Function nullArgument = function(DelugeText.class, S, ret(call("toUpperCase", lit("null"))));
        // A null literal passes validation, but the call refuses it when it runs.
        assertEquals(new FunctionException(FunctionException.Type.NULL_ARGUMENT_NOT_ALLOWED),
                assertThrows(FunctionException.class, () -> run(nullArgument, "")));
    }

    @Test
    void spellOutRejectsTooLargeNumbersAndBadLanguageTags() {
        Function words = function(DelugeText.class, new Parameter[] {new Parameter("n", "int"), new Parameter("s", "string")},
                ret(call("toWords", var("n"), var("s"))));
        // With n = 1234 and the tag "en", toWords spells the number out in English.
        assertEquals("one thousand two hundred thirty-four", run(words, 1234L, "en").getTextValue());
        // One billion is past the range toWords accepts.
        assertEquals(BuiltInFunctionException.Type.VALUE_TOO_LARGE_FOR_FUNCTION,
                assertThrows(BuiltInFunctionException.class, () -> run(words, 1_000_000_000L, "en")).t);
        // A language tag takes a hyphen, as in en-US, so the underscore form en_US is refused as
        // an invalid tag.
        assertEquals(BuiltInFunctionException.Type.INVALID_LANGUAGE_TAG,
                assertThrows(BuiltInFunctionException.class, () -> run(words, 1L, "en_US")).t);
    }

    @Test
    void dateToStringTakesAFormatArgument() {
        // The second argument is a date-time pattern: yyyy/MM/dd formats the date, and HH:mm keeps
        // only the hours and minutes of a date-time, dropping the seconds.
        assertEquals(List.of("2024/03/15", "15:20"), infoOf("", call("toString", lit("'15-Mar-2024'"), lit("\"yyyy/MM/dd\"")),
                call("toString", lit("'15-Mar-2024 15:20:30'"), lit("\"HH:mm\""))));
        // A pattern that does not form a valid date-time pattern is refused with
        // DATE_TIME_FORMAT_NOT_ALLOWED.
        assertEquals(BuiltInFunctionException.Type.DATE_TIME_FORMAT_NOT_ALLOWED, assertThrows(BuiltInFunctionException.class,
                () -> infoOf("", call("toString", lit("'15-Mar-2024'"), lit("\"yyyy-{{bad\"")))).t);
    }

    @Test
    void jsonListHoldsTextsAndGetJsonTakesANumberKey() {
        DelugeExpression list = call("toJSONList", lit("\"[{\\\"a\\\":1},2]\""));
        // Items of a JSON list come back as text: the object at index 0 prints as its JSON and the
        // number at index 1 as 2. getJSON given the number 1 finds the key "1".
        assertEquals(List.of("{\"a\":1}", "2", "x"), infoOf("", call("get", list, lit("0")), call("get", list, lit("1")),
                call("getJSON", lit("\"{\\\"1\\\":\\\"x\\\"}\""), lit("1"))));
    }

    @Test
    void maxAndMinGiveTheWholeNumber() {
        // max and min of two whole numbers print as whole numbers, 5 and 3.
        assertEquals(List.of("5", "3"), infoOf("", call("max", lit("5"), lit("3")), call("min", lit("5"), lit("3"))));
    }

    // Collections

    @Test
    void aKeyValuePairPassesValidationAsAnArgument() {
        // m = {"a": 1}; m.add("c": 3); return m;
        Function add = function(DelugeText.class, S, set("m", HostTree.map(lit("\"a\""), lit("1"))),
                new FunctionCallStatement(call("add", var("m"), new KeyValuePairExpression(lit("\"c\""), lit("3"), at())), at()),
                ret(var("m")));
        // add with a key-value argument puts c beside a in the map, and the map is returned as
        // JSON text with a first and c second.
        assertEquals("{\"a\":1,\"c\":3}", run(add, "").getTextValue());
    }

    @Test
    void aMissingKeyGivesNull() {
        // Reading a key the map lacks gives null rather than an error, so the comparison logs
        // true.
        assertEquals(List.of("true"), infoOf("", op("==", call("get", HostTree.map(lit("\"a\""), lit("1")), lit("\"b\"")), lit("null"))));
    }

    @Test
    void textConvertsToACollection() {
        // size on a text written as a list counts its items, 3 here.
        assertEquals(List.of("3"), infoOf("", call("size", lit("\"[1,2,3]\""))));
    }

    @Test
    void orderLeavesTheSourceListAsItWas() {
        // lst = "3,1,2".toList(); x = lst.order(); return lst;
        Function order = function(DelugeText.class, S, set("lst", call("toList", lit("\"3,1,2\""))),
                set("x", call("order", var("lst"))), ret(var("lst")));
        // order gives its sorted list to x, while lst keeps its items as inserted.
        assertEquals("[3,1,2]", run(order, "").getTextValue());
    }
}
