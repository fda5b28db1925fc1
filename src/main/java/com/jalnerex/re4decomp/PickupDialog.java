/*
 * Shows one pickup offer over the game screen and, once a row is chosen, reports the engine choice
 * to the listener and closes; the order-case row instead runs orderCase and stays open until
 * setFits refreshes it. The visible rows are rebuilt from fits and the choices bits on each call
 * to rows, so confirm, direction and drawing all index the same list with selected. Navigation
 * wraps around the rows and plays a menu sound, and back acts only when Leave is offered.
 */
package com.jalnerex.re4decomp;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Item pickup screen: the engine's pickup message with the item and its count, the choices the
 * engine offers and, while the item does not fit the case, the offer to order the case first.
 * choices is a bit set of choice ids: bit 0 take, bit 1 take and equip, bit 2 leave.
 */
final class PickupDialog extends GameScreenDialog {
    interface Listener { void chosen(int choice); }
    /**
     * These ids serve as bit positions in choices and as indexes into LABELS.
     */
    static final int TAKE = 0, EQUIP = 1, LEAVE = 2;
    /** Stands in the row list for the order-case entry, which is no engine choice. */
    private static final int ORDER = -1;
    private static final String[] LABELS = {"Take", "Take and equip", "Leave"};
    private final int item, message, choices;
    private final long count;
    private final Listener listener;
    private final Runnable orderCase;
    private final GameMenuArt art = new GameMenuArt(this::refreshScreen);
    private boolean fits;
    private int selected;

    PickupDialog(Activity owner, int item, long count, boolean fits, int message, int choices,
            Listener listener, Runnable orderCase) {
        super(owner);
        this.item = item; this.count = count; this.fits = fits; this.message = message;
        this.choices = choices; this.listener = listener; this.orderCase = orderCase;
    }

    /** After the case was ordered the engine says again whether the item fits. */
    void setFits(boolean value) { fits = value; selected = 0; refreshScreen(); }

    /** Closes without reporting a choice. */
    void abandon() { art.close(); super.dismiss(); }

    /**
     * Taking needs room in the case, so while the item does not fit the take choices give way to
     * the order-case entry.
     */
    private ArrayList<Integer> rows() {
        ArrayList<Integer> rows = new ArrayList<>();
        // Example: choices 0b101 gives rows Take, Leave while fits is true, and Order, Leave while
        // it is false.
        if (!fits) rows.add(ORDER);
        for (int id = TAKE; id <= LEAVE; id++)
            if ((choices & 1 << id) != 0 && (fits || id == LEAVE)) rows.add(id);
        return rows;
    }

    private void choose(int row) {
        // The dialog stays open after ordering so a choice can be made once the engine calls
        // setFits.
        if (row == ORDER) { orderCase.run(); return; }
        listener.chosen(row);
        // Every path that ends the dialog closes art before dismissing, as abandon does too.
        art.close();
        super.dismiss();
    }

    @Override void confirm() {
        ArrayList<Integer> rows = rows();
        // selected is clamped because the row list can shrink after setFits changes fits.
        if (!rows.isEmpty()) choose(rows.get(Math.min(selected, rows.size() - 1)));
    }

    /** Back leaves the item when the engine offers that. */
    @Override void back() { if ((choices & 1 << LEAVE) != 0) choose(LEAVE); }

    @Override void direction(int x, int y) {
        int size = rows().size();
        if (size == 0 || x == 0 && y == 0) return;
        // Vertical input wins over horizontal, and adding size keeps the sum from going negative:
        // with 3 rows, moving -1 from row 0 gives row 2.
        selected = (selected + (y != 0 ? y : x) + size) % size;
        NativeBridge.menuSound(10);
        refreshScreen();
    }

    @Override void drawScreen(Canvas c) {
        art.viewport(layout);
        ArrayList<Integer> rows = rows();
        // Clamped before drawing too, so an empty row list leaves selected at 0.
        selected = Math.min(selected, Math.max(0, rows.size() - 1));
        // The message row follows fitting, the column the highlighted entry.
        art.pickupMessage(c, paint, message, item, fits ? 0 : 1, selected);
        RectF box = centeredBounds(256, 120, 384, 216);
        panel(c, box, false);
        art.item(c, paint, item, box, 0);
        // Falls back to a plain "Item <id>" label when the art cannot draw the item's name.
        if (!art.itemName(c, paint, item, centeredBounds(120, 226, 520, 252), true))
            centered(c, "Item " + item, layout.centerX(), 246 + layout.extraY * .5f, 20, PAPER);
        // A count of 1 shows no multiplier.
        if (count > 1) centered(c, "× " + count, layout.centerX(), 276 + layout.extraY * .5f, 18, GOLD);
        if (!fits) centered(c, "There is no room in the case.", layout.centerX(),
                300 + layout.extraY * .5f, 15, MUTED);
        for (int i = 0; i < rows.size(); i++) {
            int row = rows.get(i), index = i;
            // Rows start at 316 and step by 42 with 36-unit-tall buttons, leaving 6 between them;
            // the third row spans 400 to 436.
            float top = 316 + i * 42;
            // Tapping a row first moves the highlight to it, then acts as confirm would.
            button(c, row == ORDER ? "Order the case" : LABELS[row],
                    centeredBounds(200, top, 440, top + 36), i == selected, true,
                    () -> { selected = index; choose(row); });
        }
    }
}
