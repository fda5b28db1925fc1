/*
 * Parses a tab-separated catalog stream into entries once, in the constructor, and then hands out
 * the rows for one disc at a time. Each row is checked in full with regular expressions before any
 * number is parsed, so parseInt and parseLong only ever see digits. A repeated disc and path pair
 * fails the load. The constructor either fills the list or throws IOException, so every instance
 * holds at least one entry.
 */
package com.jalnerex.re4decomp.disc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The packaged list of disc files whose size and SHA-256 an import must match. Rows are
 * tab-separated: disc number, path on the disc, size in bytes, 64-digit lowercase hex SHA-256.
 * Blank and "#" lines are skipped; a single malformed row rejects the whole catalog.
 */
public final class ReferenceCatalog {
    private final List<Entry> entries = new ArrayList<>();

    /** Reads the whole stream and closes it. */
    public ReferenceCatalog(InputStream source) throws IOException {
        // Keys are the disc and path joined by "/", e.g. "1/St1/r100.das", so the same path on
        // discs 1 and 2 stays apart.
        Set<String> seen = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(source, StandardCharsets.UTF_8))) {
            String row;
            while ((row = reader.readLine()) != null) {
                if (row.isEmpty() || row.startsWith("#")) continue;
                // The -1 limit keeps trailing empty fields, so a row ending in a tab splits into
                // five fields and fails the length check.
                String[] f = row.split("\t", -1);
                // Paths are relative, use "/" and hold no "." or ".." part, e.g. "St1/r100.das".
                if (f.length != 4 || !f[0].matches("[12]")
                        || !f[1].matches("[A-Za-z0-9_.\\-]+(/[A-Za-z0-9_.\\-]+)*")
                        || f[1].matches("(.*/)?\\.{1,2}(/.*)?")
                        || !f[2].matches("[0-9]{1,12}") || !f[3].matches("[0-9a-f]{64}"))
                    throw new IOException("Invalid reference catalog");
                // The same file listed twice for one disc would leave it unclear which row holds.
                if (!seen.add(f[0] + "/" + f[1])) throw new IOException("Invalid reference catalog");
                // The size has at most 12 digits, so it always fits a long; the disc is 1 or 2.
                entries.add(new Entry(Integer.parseInt(f[0]), f[1], Long.parseLong(f[2]), f[3]));
            }
        }
        // A stream holding only blank or "#" lines reaches this point with no entries.
        if (entries.isEmpty()) throw new IOException("Reference catalog is empty");
    }

    /** The rows for one disc, in catalog order. */
    public List<Entry> files(int disc) {
        List<Entry> out = new ArrayList<>();
        // A disc other than 1 or 2 matches no row and yields an empty list.
        for (Entry e : entries) if (e.disc == disc) out.add(e);
        return Collections.unmodifiableList(out);
    }

    public static final class Entry {
        public final int disc;
        public final String path, sha256;
        public final long size;

        Entry(int disc, String path, long size, String sha256) {
            this.disc = disc;
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }
}
