package com.jalnerex.re4decomp;

/**
 * Save/Load file-browser presentation state: slot cursor, prompts,
 * running operation and animation timers.
 */
final class CardFlow
{
    enum Phase { SELECT, CONFIRM, EXIT_CONFIRM, DELETE_CONFIRM, BUSY, DONE, ERROR, LEAVE, CLOSED }
    enum Operation { NONE, SAVE, LOAD, DELETE }

    final boolean saving;
    Phase phase = Phase.SELECT;
    Operation operation = Operation.NONE;
    /** Message id shown by the browser; 0 shows none. */
    int message;
    /** 0 is YES, 1 is NO. */
    int choice = 1;
    /** Selected slot, 0-19. */
    int cursor;
    /** Frame counters for message and operation animation. */
    int presentationFrame;
    int exitFrame;
    int operationFrame;
    /** Direction and progress of the row scroll. */
    int scrollDirection;
    int scrollFrame;
    int scrollDuration;
    /** Progress of the entry animation. */
    int entryFrame;
    int entryDuration;

    private OriginalSaveHeader[] headers = new OriginalSaveHeader[GameSaveStore.SLOTS];

    CardFlow(boolean saving)
    {
        this.saving = saving;
    }

    void open(OriginalSaveHeader[] newHeaders, int newCursor,
              int navigatorEntryDuration, int rowScrollDuration)
    {
        refresh(newHeaders);
        // floorMod wraps negatives into the ring: -1 selects slot 19.
        cursor = Math.floorMod(newCursor, GameSaveStore.SLOTS);
        entryDuration = Math.max(0, navigatorEntryDuration);
        scrollDuration = Math.max(0, rowScrollDuration);
        phase = Phase.SELECT;
        message = 0;
        choice = 1;
        operation = Operation.NONE;
        // Every timer restarts, and any scroll in progress is dropped.
        presentationFrame = exitFrame = operationFrame = scrollDirection = scrollFrame = entryFrame = 0;
    }

    void refresh(OriginalSaveHeader[] newHeaders)
    {
        if (newHeaders == null || newHeaders.length != GameSaveStore.SLOTS)
            throw new IllegalArgumentException("Twenty original files required");
        // Keep a private copy of the caller's headers.
        headers = newHeaders.clone();
    }

    boolean busy() { return phase == Phase.BUSY; }

    boolean selecting()
    {
        return phase == Phase.SELECT;
    }

    boolean choices()
    {
        return phase == Phase.CONFIRM || phase == Phase.EXIT_CONFIRM
            || phase == Phase.DELETE_CONFIRM;
    }

    boolean unitVisible(int commonUnit, int actor)
    {
        /* Actors 0 and 1 of unit 2009 are hidden while no message is shown. */
        return commonUnit != 2009 || message != 0 || (actor != 0 && actor != 1);
    }

    /**
     * Entry or row scroll still running; while true, cursor moves, confirm and the exit prompt are
     * refused.
     */
    boolean animating()
    {
        return entryFrame < entryDuration || scrollDirection != 0;
    }
    /** Frame to present for an actor of units 2005 and 2008; other units keep the given frame. */
    float animationFrame(int commonUnit, int actor, float frame)
    {
        if (commonUnit != 2005 && commonUnit != 2008)
            return frame;
        // Actor 5 always follows the message timer, whatever the phase.
        if (actor == 5) return presentationFrame;
        if (commonUnit == 2005 && actor == 1
            && (busy() || phase == Phase.DONE)) return operationFrame;
        if (scrollDirection > 0 && (actor == 3
            || actor == (commonUnit == 2005 ? 4 : 1))) return scrollFrame;
        if (actor == 1 || actor == 3 || actor == 4) return 0f;
        return frame;
    }
    /** Advances all animation timers by one frame. */
    void tick()
    {
        ++presentationFrame;
        if (entryFrame < entryDuration) ++entryFrame;
        // The scroll ends when its frame reaches the duration; direction and frame both go back to
        // 0.
        if (scrollDirection != 0 && ++scrollFrame >= scrollDuration)
            scrollDirection = scrollFrame = 0;
        if (busy() || phase == Phase.DONE) ++operationFrame;
        /* Leaving closes the browser after ten frames. */
        if (phase == Phase.LEAVE && ++exitFrame >= 10) phase = Phase.CLOSED;
    }

    private void leave()
    {
        phase = Phase.LEAVE;
        message = 0;
        exitFrame = 0;
    }

    /**
     * Moves the choice in prompts, otherwise the slot cursor around the
     * ring of twenty slots.
     */
    boolean move(int delta)
    {
        // Only the sign of delta matters: any non-zero delta moves one step.
        if (delta == 0 || busy() || phase == Phase.LEAVE || phase == Phase.CLOSED
            || phase == Phase.DONE || phase == Phase.ERROR) return false;
        if (choices())
        {
            // In prompts, negative deltas pick YES and positive ones NO.
            int next = delta < 0 ? 0 : 1;
            if (next == choice) return false;
            choice = next;
            return true;
        }
        if (animating()) return false;
        cursor = Math.floorMod(cursor + Integer.signum(delta), GameSaveStore.SLOTS);
        scrollDirection = Integer.signum(delta);
        scrollFrame = 0;
        /* Without a scroll duration the move is immediate. */
        if (scrollDuration == 0) scrollDirection = 0;
        return true;
    }

    /**
     * Returns the operation to start only when a prompt is answered YES; every other path returns
     * NONE.
     */
    Operation confirm()
    {
        if (busy() || phase == Phase.LEAVE || phase == Phase.CLOSED || animating())
            return Operation.NONE;
        if (phase == Phase.DONE)
        {
            // DONE is reached only after save or delete, because a successful load leaves at once;
            // delete stays in the browser.
            if (operation == Operation.DELETE)
                phase = Phase.SELECT;
            else
                leave();
            message = 0;
            operation = Operation.NONE;
            return Operation.NONE;
        }
        if (phase == Phase.ERROR)
        {
            phase = Phase.SELECT;
            message = 0;
            return Operation.NONE;
        }
        if (phase == Phase.SELECT)
        {
            OriginalSaveHeader header = headers[cursor];
            if (header != null && header.corrupt)
            {
                // A corrupt file can only be deleted; the prompt starts on NO.
                phase = Phase.DELETE_CONFIRM;
                message = 22;
                choice = 1;
                return Operation.NONE;
            }
            // Loading an empty slot is ignored.
            if (!saving && header == null) return Operation.NONE;
            phase = Phase.CONFIRM;
            // When saving, the message depends on whether the slot is empty.
            message = saving ? (header == null ? 16 : 19) : 18;
            choice = 1;
            return Operation.NONE;
        }
        // Anything but YES cancels the prompt, the exit prompt included.
        if (choice != 0)
        {
            phase = Phase.SELECT;
            message = 0;
            return Operation.NONE;
        }
        if (phase == Phase.EXIT_CONFIRM)
        {
            leave();
            return Operation.NONE;
        }
        operation = phase == Phase.DELETE_CONFIRM ? Operation.DELETE
            : (saving ? Operation.SAVE : Operation.LOAD);
        phase = Phase.BUSY;
        operationFrame = 0;
        // Message ids: 30 for delete, 11 for save, 13 for load.
        message = operation == Operation.DELETE ? 30 : (saving ? 11 : 13);
        return operation;
    }

    /**
     * Back ignores busy and leaving states, answers DONE like confirm, and drops prompts and
     * errors; otherwise it opens the exit prompt.
     */
    void back()
    {
        if (busy() || phase == Phase.LEAVE || phase == Phase.CLOSED) return;
        if (phase == Phase.DONE)
        {
            confirm();
        }
        else if (phase == Phase.ERROR || choices())
        {
            phase = Phase.SELECT;
            message = 0;
        }
        else if (!animating())
        {
            phase = Phase.EXIT_CONFIRM;
            message = saving ? 15 : 17;
            // Unlike the other prompts, the exit prompt starts on YES.
            choice = 0;
        }
    }

    /**
     * Ignored unless an operation is running. A failed save shows 1; every other failure shows 20.
     */
    void completed(boolean ok)
    {
        if (!busy()) return;
        phase = ok ? Phase.DONE : Phase.ERROR;
        message = ok ? (operation == Operation.DELETE ? 31 : (saving ? 12 : 14))
            : (saving && operation != Operation.DELETE ? 1 : 20);
        // leave() clears the message, so a successful load shows no success message.
        if (ok && operation == Operation.LOAD) leave();
    }

    /** Ends the running operation with an error message. */
    void unsupported()
    {
        if (!busy()) return;
        phase = Phase.ERROR;
        message = 20;
        // Unlike a failed completion, this also clears the operation.
        operation = Operation.NONE;
    }
}
