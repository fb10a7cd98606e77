package com.solsatra.android.GAND.GloftGF2H.S480x320;

import java.io.DataInputStream;
import java.io.IOException;

/** The game's data tables (0 animals, 2 crops, 3 buildings, 4 decorations, 11 obstacles): rows[subtype][column]. */
final class DataTable {
    static DataTable[] tables;
    int[][] rows;

    /** Reads a table count, then per table its row and column counts and the values (big-endian ints). */
    static void load(DataInputStream in) throws IOException {
        tables = new DataTable[in.readInt()];
        for (int t = 0; t < tables.length; t++) {
            tables[t] = new DataTable();
            tables[t].rows = new int[in.readInt()][in.readInt()];
            for (int[] row : tables[t].rows) {
                for (int c = 0; c < row.length; c++) row[c] = in.readInt();
            }
        }
    }
}
