/*
 * Exercises RoomCatalog, which reads tab-separated rows of disc, path, size and two 64-character
 * hex hashes. It sorts the rooms by id, filters them into all, campaign and extras groups, and
 * gives each entry a label and flags. Comment and blank lines are skipped. A single malformed row,
 * or a catalog with no rows, fails the whole read with IOException.
 */
package com.jalnerex.re4decomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RoomCatalogTest {
    /**
     * Two fixed 64-character lowercase hex strings that fill the two hash columns of every row.
     */
    private static final String A = "a".repeat(64), B = "b".repeat(64);

    private static String row(int disc, String path) {
        return disc + "\t" + path + "\t1234\t" + A + "\t" + B + "\n";
    }

    private static RoomCatalog catalog(String text) throws IOException {
        return new RoomCatalog(new StringReader(text));
    }

    private static List<String> ids(List<RoomCatalog.Entry> entries) {
        List<String> out = new ArrayList<>();
        for (RoomCatalog.Entry e : entries) out.add(e.id);
        return out;
    }

    @Test public void readsRowsFiltersAndLabels() throws IOException {
        RoomCatalog catalog = catalog("# disc\tpath\tsize\tdecoded\tsource\n\n"
                + row(1, "St4/r400.das") + row(2, "St3/r313.das") + row(1, "St1/r101.das")
                + row(2, "St3/r324.das") + row(1, "St1/r100.das") + row(2, "St3/r30f.das")
                + row(1, "St2/r200.das"));

        // The result is sorted by id, not by input order. r30f lands between r200 and r313 because
        // '0' sorts before '1' in text order.
        assertEquals(List.of("r100", "r101", "r200", "r30f", "r313", "r324", "r400"),
                ids(catalog.filter(RoomCatalog.ALL)));
        // The two groups split the seven rooms with nothing left over: r100 through r30f are
        // campaign, and r313 onward are extras.
        assertEquals(List.of("r100", "r101", "r200", "r30f"), ids(catalog.filter(RoomCatalog.CAMPAIGN)));
        assertEquals(List.of("r313", "r324", "r400"), ids(catalog.filter(RoomCatalog.EXTRAS)));
        // Each call hands out its own list.
        catalog.filter(RoomCatalog.ALL).clear();
        assertEquals(7, catalog.filter(RoomCatalog.ALL).size());
        // Only the known filter constants are accepted, and 3 is not one of them.
        assertThrows(IllegalArgumentException.class, () -> catalog.filter(3));

        List<RoomCatalog.Entry> all = catalog.filter(RoomCatalog.ALL);
        // Labels join category, area and id with · separators, plus a description where one
        // exists. The ★ appears only on campaign entries.
        assertEquals("★ Campaign · Village · r100 · Forest path / First house", all.get(0).label());
        assertEquals("★ Campaign · Castle · r200", all.get(2).label());
        assertEquals("Unused room data · Island · r313", all.get(4).label());
        assertEquals("Extra mode · Extra modes · r400 · Mercenaries village", all.get(6).label());
        assertEquals(1, all.get(0).stage);
        assertEquals("St3/r30f.das", all.get(3).path);
        // r30f is explorable but not walkable; r324 is unused yet browsable, r313 is not.
        assertTrue(all.get(3).explorable() && !all.get(3).walkable());
        assertTrue(all.get(5).explorable() && !all.get(4).explorable());
        assertTrue(all.get(6).combatTest() && !all.get(0).combatTest());
    }

    @Test public void roomOnBothDiscsComesFromDiscOne() throws IOException {
        RoomCatalog catalog = catalog(row(2, "St3/r300.das") + row(1, "St3/r300.das")
                + row(2, "St3/r301.das"));
        List<RoomCatalog.Entry> all = catalog.filter(RoomCatalog.ALL);
        assertEquals(List.of("r300", "r301"), ids(all));
        // r300 is listed once, and its entry keeps disc 1 even though the disc 2 row came first.
        assertEquals(1, all.get(0).disc);
        assertEquals(2, all.get(1).disc);
    }

    @Test public void oneMalformedRowRejectsTheCatalog() {
        String good = row(1, "St1/r100.das");
        String[] bad = {
            "1\tSt1/r101.das\t1234\t" + A + "\n",                 // four fields
            row(3, "St1/r101.das"),                               // no such disc
            "1\tSt1/r101.das\t12k\t" + A + "\t" + B + "\n",       // size not a number
            "1\tSt1/r101.das\t1234\t" + A.toUpperCase() + "\t" + B + "\n", // uppercase hash
            row(1, "St1/r101.dat"),                               // not a room archive
            row(1, "St2/r101.das"),                               // folder and stage differ
            row(1, "../r101.das"),
        };
        for (String row : bad) {
            // Each bad row is appended to a good one, so a single failure rejects the whole
            // catalog. The row text doubles as the assertion message.
            assertThrows(row, IOException.class, () -> catalog(good + row));
        }
        // Comments and blank lines alone count as an empty catalog and are refused.
        assertThrows(IOException.class, () -> catalog("# only a comment\n\n"));
    }
}
