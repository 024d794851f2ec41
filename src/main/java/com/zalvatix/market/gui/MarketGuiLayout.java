/*
 * Computes slot indices for a six-row, nine-column chest, numbered row * 9 + column from 0 at the
 * top left. Constants fix the controls on the bottom row and the browse paging slots. The three
 * public methods pick a region and delegate to centeredGridSlots. That helper fills whole rows
 * left to right and centres both the block of rows and the partial last row.
 */
package com.zalvatix.market.gui;

import java.util.ArrayList;
import java.util.List;

/** Fixed slot layout of the market chest menus. */
public final class MarketGuiLayout {
    public static final int ROWS = 6;
    public static final int SIZE = 54;
    /**
     * 45 covers rows 0 to 4 and leaves the bottom row, slots 45 to 53, for the controls below.
     */
    public static final int CONTENT_SIZE = 45;

    public static final int BROWSE_PREVIOUS_PAGE = 36;
    public static final int BROWSE_NEXT_PAGE = 44;

    public static final int BACK = 45;
    public static final int PREVIOUS_PAGE = 46;
    public static final int STATUS = 49;
    public static final int NEXT_PAGE = 50;
    public static final int OWN_ORDERS = 51;
    public static final int INBOX = 52;
    public static final int REFRESH = 53;

    public static final int ALL_CATEGORY = 4;

    /** A compact, vertically centered grid within the given number of rows. */
    public static List<Integer> centeredSlots(int itemCount, int availableRows) {
        // A negative count or row number, or more items than the rows can hold, throws
        // IllegalArgumentException.
        if (availableRows < 0 || itemCount < 0 || itemCount > availableRows * ChestGui.COLUMNS) {
            throw new IllegalArgumentException("items must fit within the available rows");
        }

        return centeredGridSlots(itemCount, availableRows, ChestGui.COLUMNS, 0, 0);
    }

    /** Puts the all-products item in the top centre and centres the remaining categories in the interior. */
    public static List<Integer> categorySlots(int itemCount) {
        // The limit of 28 is the top-centre slot, the 21 slots of rows 2 to 4 in columns 1 to 7,
        // and the six extra slots of row 1.
        if (itemCount < 0 || itemCount > 28) {
            throw new IllegalArgumentException("categories must fit within the interior slots");
        }
        if (itemCount == 0) {
            return List.of();
        }

        // Example with itemCount 5: slot 4, then 4 items in rows 2 to 4 of columns 1 to 7.
        // fullRows is 0 and usedRows is 1, so the first used row is 2 + (3-1)/2 = 3 and the first
        // column is 1 + (7-4)/2 = 2, giving slots 29, 30, 31 and 32.
        int remaining = itemCount - 1;
        List<Integer> slots = new ArrayList<>(itemCount);
        slots.add(ALL_CATEGORY);
        if (remaining <= 21) {
            slots.addAll(centeredGridSlots(remaining, 3, 7, 2, 1));
            return List.copyOf(slots);
        }

        // Categories beyond 21 take row 1 slots in this order, spreading outward around slot 13;
        // the limit of 28 ensures there are at most six of them.
        int[] topRow = {12, 14, 11, 15, 10, 16};
        int topRowCount = remaining - 21;
        for (int index = 0; index < topRowCount; index++) {
            slots.add(topRow[index]);
        }
        slots.addAll(centeredGridSlots(21, 3, 7, 2, 1));
        return List.copyOf(slots);
    }

    /** Keeps small product pages compact while giving a full page nine columns and four rows. */
    public static List<Integer> productSlots(int itemCount) {
        if (itemCount < 0 || itemCount > 36) {
            throw new IllegalArgumentException("products must fit within the product area");
        }

        // Up to 27 products use rows 1 to 3. From 28 up they use rows 0 to 3. Example: 30 items
        // give 3 full rows starting at row 0 and a last row of 3 starting at column 3, which is
        // slots 30, 31 and 32.
        if (itemCount <= 27) {
            return centeredGridSlots(itemCount, 3, ChestGui.COLUMNS, 1, 0);
        }

        return centeredGridSlots(itemCount, 4, ChestGui.COLUMNS, 0, 0);
    }

    private static List<Integer> rowMajorSlots(
            int itemCount,
            int availableColumns,
            int firstAvailableRow,
            int firstAvailableColumn
    ) {
        List<Integer> slots = new ArrayList<>(itemCount);
        for (int index = 0; index < itemCount; index++) {
            int row = index / availableColumns;
            int column = index % availableColumns;
            slots.add((firstAvailableRow + row) * ChestGui.COLUMNS + firstAvailableColumn + column);
        }
        return List.copyOf(slots);
    }

    private static List<Integer> centeredGridSlots(
            int itemCount,
            int availableRows,
            int availableColumns,
            int firstAvailableRow,
            int firstAvailableColumn
    ) {
        if (itemCount == 0) {
            return List.of();
        }

        List<Integer> slots = new ArrayList<>(itemCount);
        int fullRows = itemCount / availableColumns;
        int lastRowSize = itemCount % availableColumns;
        int usedRows = fullRows + (lastRowSize == 0 ? 0 : 1);
        // Integer division places the odd spare row below the block: 1 used row out of 3 starts
        // one row down.
        int firstUsedRow = firstAvailableRow + (availableRows - usedRows) / 2;

        slots.addAll(rowMajorSlots(fullRows * availableColumns, availableColumns, firstUsedRow, firstAvailableColumn));
        if (lastRowSize == 0) {
            return List.copyOf(slots);
        }

        int lastRow = firstUsedRow + fullRows;
        // The partial row leans left when the gap is odd: 4 items in 9 columns start at column
        // (9-4)/2 = 2.
        int lastRowFirstColumn = firstAvailableColumn + (availableColumns - lastRowSize) / 2;
        for (int column = 0; column < lastRowSize; column++) {
            slots.add(lastRow * ChestGui.COLUMNS + lastRowFirstColumn + column);
        }
        return List.copyOf(slots);
    }

    private MarketGuiLayout() {
    }
}
