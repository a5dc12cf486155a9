/*
 * Checks that lists and maps are read from text and written back to it. One path is a script
 * calling toMap; the other is the DelugeArrayList, DelugeHashMap and DelugeCollection constructors
 * that take text. The cases cover typed values, loose separators, empty slots, and malformed text
 * refused with CollectionException.
 */
package local.scriptengine.example;

import static local.scriptengine.example.ScriptTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.CollectionException;
import com.zoho.deluge.v2.core.object.collection.DelugeArrayList;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.collection.DelugeHashMap;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.Parameter;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 7: lists and maps to and from text through DelugeTokenizer. */
class TokenizerTest {

    @Test
    void aScriptReadsAMapFromText() {
        // string secondTag(string s) { m = s.toMap(); return m.get("tags").get(1); }
        Function secondTag = function(DelugeText.class, new Parameter[] {new Parameter("s", "string")},
                set("m", call("toMap", var("s"))),
                ret(call("get", call("get", var("m"), lit("\"tags\"")), lit("1"))));
        // The keys and a are unquoted and 'b' is single-quoted. get(1) takes the second element of
        // tags, which is "b".
        assertEquals("b", run(secondTag, "{name: Ann, tags: [a, 'b']}").getTextValue());
    }

    @Test
    void listAndMapTextRoundTripsWithTypedValues() throws CollectionException {
        // The spaces around the brackets are skipped, and the unquoted x y becomes one text that
        // keeps its inner space.
        DelugeArrayList<DelugeObject> list = new DelugeArrayList<>(" [1, \"two\", true, null, -2.5, [3], {k: 'v'}, x y] ");
        assertEquals(DelugeNumber.class, list.get(0).getClass());
        assertEquals(new DelugeText("two"), list.get(1));
        assertSame(DelugeBoolean.TRUE, list.get(2));
        assertSame(DelugeObject.NULL, list.get(3));
        assertEquals("-2.5", list.get(4).getTextValue());
        assertEquals(new DelugeText("x y"), list.get(7));
        // The text is written back with no spaces, text values and the map key in double quotes,
        // and null bare. Reading this text again writes the same text.
        String text = "[1,\"two\",true,null,-2.5,[3],{\"k\":\"v\"},\"x y\"]";
        assertEquals(text, list.toString());
        assertEquals(text, new DelugeArrayList<>(text).toString());

        // Besides ':' and ',', the map accepts '=' and ';', a trailing comma and an escaped quote.
        // It keeps its keys in the order written: b, a, c.
        DelugeHashMap<DelugeObject, DelugeObject> map = new DelugeHashMap<>("{b = 2; a: \"q\\\"t\", c: [], }");
        assertEquals("{\"b\":2,\"a\":\"q\\\"t\",\"c\":[]}", map.toString());
        assertEquals(new DelugeText("q\"t"), map.get(new DelugeText("a")));
        assertEquals(map.toString(), new DelugeCollection(map.toString()).toString());
    }

    @Test
    void emptySlotsBecomeEmptyText() throws CollectionException {
        // An empty slot, whether between two commas or before ']', becomes empty text, so
        // "[a,,b,]" has four elements.
        assertEquals(List.of(new DelugeText("a"), DelugeText.EMPTY, new DelugeText("b"), DelugeText.EMPTY),
                new DelugeArrayList<>("[a,,b,]"));
        // Blank space alone between the brackets gives no element at all.
        assertEquals(0, new DelugeArrayList<>("[ ]").size());
    }

    @Test
    void malformedTextIsRefused() {
        // In order: no opening bracket, two values with no comma, an unclosed quote, and the
        // escape \q.
        for (String bad : new String[] {"1,2]", "[1 \"a\"]", "[\"open]", "[\"\\q\"]"}) {
            assertThrows(CollectionException.class, () -> new DelugeArrayList<>(bad), bad);
        }
        // In order: a key inside a list, a key and value with no colon, an unclosed map, and two
        // pairs with no comma.
        for (String bad : new String[] {"[a:1]", "{a 1}", "{a:1", "{a:1 b:2}"}) {
            assertThrows(CollectionException.class, () -> new DelugeHashMap<>(bad), bad);
        }
    }
}
