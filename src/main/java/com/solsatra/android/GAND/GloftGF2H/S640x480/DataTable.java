package com.solsatra.android.GAND.GloftGF2H.S640x480;

/**
 * One table of the game data: rows[subtype][column]. Tables 0 animals, 2 crops, 3 buildings,
 * 4 decorations, 11 obstacles.
 */
final class DataTable {
    static DataTable[] tables = new DataTable[16];
    int[][] rows;

    /** Reads "table subtype value..." lines; a subtype's row is as long as its line. */
    static void load(String text) {
        // A fresh array, so a second load drops the tables of the first.
        tables = new DataTable[16];
        for (String line : text.split("\n")) {
            String[] f = line.trim().split("\\s+");
            // Blank lines, lines with only a table id, and lines starting with # are skipped.
            if (f.length < 2 || f[0].startsWith("#")) continue;
            // Table ids must be 0..15; each value must be an integer, or parseInt throws.
            int t = Integer.parseInt(f[0]), sub = Integer.parseInt(f[1]);
            if (tables[t] == null) tables[t] = new DataTable();
            DataTable table = tables[t];
            // rows grows to subtype + 1. Subtypes not given in between stay null.
            if (table.rows == null || table.rows.length <= sub) {
                int[][] grown = new int[sub + 1][];
                if (table.rows != null) System.arraycopy(table.rows, 0, grown, 0, table.rows.length);
                table.rows = grown;
            }
            // A repeated subtype replaces the earlier row.
            table.rows[sub] = new int[f.length - 2];
            for (int i = 2; i < f.length; i++) table.rows[sub][i - 2] = Integer.parseInt(f[i]);
        }
    }
}
