/*
 * Parses a tab-separated catalog of room archives into one entry per room id and offers filtered
 * views and display labels for those entries. The constructor checks each row's five fields, and
 * each Entry checks its path and derives the id and stage from it. When several rows name the same
 * room, the row with the lower disc number wins. Because the entries come from a TreeMap, filter
 * returns them in room-id order.
 */
package com.jalnerex.re4decomp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Packaged catalog of game-loadable room archives. */
public final class RoomCatalog {
    public static final int CAMPAIGN = 0;
    public static final int EXTRAS = 1;
    public static final int ALL = 2;

    private final List<Entry> entries;

    /**
     * Blank lines and lines starting with "#" are skipped. Any malformed row rejects the whole
     * catalog. The size and the two 64-hex fields are format-checked but are not kept.
     */
    public RoomCatalog(Reader source) throws IOException {
        Map<String, Entry> preferred = new TreeMap<>();
        BufferedReader reader = new BufferedReader(source);
        String row;
        while ((row = reader.readLine()) != null) {
            if (row.isEmpty() || row.startsWith("#")) continue;
            String[] f = row.split("\t", -1);
            if (f.length != 5 || !f[0].matches("[12]") || !f[2].matches("[0-9]+")
                    || !f[3].matches("[a-f0-9]{64}") || !f[4].matches("[a-f0-9]{64}"))
                throw new IOException("Invalid room catalog");
            Entry e = new Entry(f);
            Entry old = preferred.get(e.id);
            // Example: a disc 2 row for r100 followed by a disc 1 row for r100 leaves the disc 1
            // entry. With equal discs, the first row read stays.
            if (old == null || e.disc < old.disc) preferred.put(e.id, e);
        }
        if (preferred.isEmpty()) throw new IOException("Room catalog is empty");
        entries = Collections.unmodifiableList(new ArrayList<>(preferred.values()));
    }

    public List<Entry> filter(int mode) {
        // CAMPAIGN keeps rooms where campaign() is true, and EXTRAS keeps the rest, including
        // unused rooms. ALL keeps everything.
        if (mode < CAMPAIGN || mode > ALL) throw new IllegalArgumentException("Room filter");
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (mode == ALL || e.campaign() == (mode == CAMPAIGN)) out.add(e);
        }
        return out;
    }

    public static final class Entry {
        public final int disc;
        public final String path, id;
        public final int stage;

        private Entry(String[] f) throws IOException {
            disc = Integer.parseInt(f[0]);
            path = f[1];
            if (!path.matches("St[1-4]/r[1-4][0-9a-f]{2}\\.das"))
                throw new IOException("Invalid room path");
            // For "St1/r10a.das" the id is "r10a" and the stage is 1, taken from the id's second
            // character.
            id = path.substring(4, 8);
            stage = Integer.parseInt(id.substring(1, 2));
            // The directory digit must equal the id's stage digit, so "St2/r10a.das" is rejected.
            if (path.charAt(2) != id.charAt(1)) throw new IOException("Invalid room mapping");
        }

        /** Room tables that are present in the data but treated as unused. */
        public boolean unused() {
            return id.equals("r313") || id.equals("r314") || id.equals("r322")
                    || id.equals("r323") || id.equals("r324");
        }

        public boolean campaign() {
            // Stage 4 rooms are never campaign rooms, and the unused stage 3 ids are excluded as
            // well.
            return stage >= 1 && stage <= 3 && !unused();
        }

        /** Whether the room may be opened for browsing; r324 stays browsable. */
        public boolean explorable() {
            return !id.equals("r313") && !id.equals("r314") && !id.equals("r322")
                    && !id.equals("r323");
        }

        /** Explorable rooms other than r30f. */
        public boolean walkable() {
            return explorable() && !id.equals("r30f");
        }

        public boolean combatTest() {
            return id.equals("r400");
        }

        public String area() {
            return stage == 1 ? "Village"
                    : stage == 2 ? "Castle"
                    : stage == 3 ? "Island"
                    : "Extra modes";
        }

        public String label() {
            String special = id.equals("r100") ? " · Forest path / First house"
                    : id.equals("r101") ? " · Village square"
                    : id.equals("r400") ? " · Mercenaries village" : "";
            // For r100 this gives "★ Campaign · Village · r100 · Forest path / First house".
            return (campaign() ? "★ Campaign · " : unused() ? "Unused room data · " : "Extra mode · ")
                    + area() + " · " + id + special;
        }
    }
}
