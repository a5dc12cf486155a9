/*
 * Reads CSV text through File's row iterator and checks how fields are split. Quoted fields keep
 * their commas, line breaks and doubled quotes, and a quote inside an unquoted field stays as
 * written.
 */
package com.zoho.deluge.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rows and fields read from a CSV file's content, as a for each over the file reads them. */
class CSVIteratorTest {

    /**
     * Collects every row the iterator gives; each row is a list of field strings.
     */
    private static List<Object> rows(String csv) {
        Iterator<?> rows = new File("guests.csv", csv).iterator();
        List<Object> all = new ArrayList<>();
        while (rows.hasNext()) {
            all.add(rows.next());
        }
        return all;
    }

    @Test
    void quotedFieldsKeepTheirCommasLineBreaksAndQuotes() {
        assertEquals(List.of(List.of("Name", "Note"), List.of("Ann", "tea, no milk"), List.of("Bob", "one\ntwo"), List.of("Cid", "say \"hi\"")),
                rows("Name,Note\nAnn,\"tea, no milk\"\nBob,\"one\ntwo\"\nCid,\"say \"\"hi\"\"\""));
        // The trailing comma gives an empty last field, and the final newline yields one more row
        // holding a single empty field.
        assertEquals(List.of(List.of("a", "5\" pan", ""), List.of("")), rows("a,5\" pan,\n"));
    }
}
