/*
 * Checks a save file's header in a fixed order, length, magic, checksum and then mode, and keeps
 * the slot's fields plus a sortable calendar value. Any failed check throws, while broken() gives
 * a header marked corrupt with zero fields, for a slot that could not be read.
 */
package com.jalnerex.re4decomp;

/**
 * The header of one save file, the 60156 bytes that {@code NativeBridge.saveGame} returns (a
 * 65536-byte file is read the same way, its checksum then covering its whole length).
 *
 * <p>Layout, big-endian like the original memory card data:
 * <pre>
 * 0x00  4  magic "GSAV"
 * 0x04  4  checksum: unsigned sum of every byte from 0x08 to the end of the file
 * 0x08  2  room number (0x120 is room r120)
 * 0x0A  1  game mode (6 is the harder campaign)
 * 0x0B  1  mode: 1, 2 or 3, which picks what the slot shows
 * 0x0C  1  chapter
 * 0x0D  1  round
 * 0x0E  2  save count
 * 0x10  4  play time in seconds
 * 0x14  2  year           (time[5] of saveGame)
 * 0x16  1  month, 0-11    (time[4])
 * 0x17  1  day, 1-31      (time[3])
 * 0x18  1  hour           (time[2])
 * 0x19  1  minute         (time[1])
 * 0x1A  1  second         (time[0])
 * 0x1B  1  weekday, 0 is Sunday (time[6])
 * 0x1C  2  day of year, from 0  (time[7])
 * 0x1E     the engine's game state
 * </pre>
 * Bytes that cannot be read as a save throw {@link IllegalArgumentException}.
 */
final class OriginalSaveHeader {
    private static final int MAGIC = 0x47534156;

    final int room, gameMode, mode, chapter, seconds, saveCount, round;
    /** Orders saves by when they were made: larger is newer. */
    final long calendarOrder;
    /** An unreadable slot. */
    final boolean corrupt;

    OriginalSaveHeader(byte[] data) {
        // FILE_SIZE is a minimum, so longer data passes on and the checksum then covers all of it.
        if (data == null || data.length < GameSaveStore.FILE_SIZE)
            throw new IllegalArgumentException("Save file is too short");
        if (int32(data, 0) != MAGIC)
            throw new IllegalArgumentException("Not a save file");
        long sum = 0;
        // Bytes are added unsigned, and a long cannot overflow at any array length; only the low
        // 32 bits are compared.
        for (int i = 8; i < data.length; i++) sum += data[i] & 0xFF;
        // int32 can give a negative int, so both sides are masked to 32 unsigned bits before
        // comparing.
        if ((sum & 0xFFFFFFFFL) != (int32(data, 4) & 0xFFFFFFFFL))
            throw new IllegalArgumentException("Save file is corrupted");
        mode = data[0x0B] & 0xFF;
        if (mode < 1 || mode > 3)
            throw new IllegalArgumentException("Unknown save mode " + mode);
        room = int16(data, 0x08);
        gameMode = data[0x0A] & 0xFF;
        chapter = data[0x0C] & 0xFF;
        round = data[0x0D] & 0xFF;
        saveCount = int16(data, 0x0E);
        seconds = int32(data, 0x10);
        // Builds a mixed-radix number from year, month, day, hour, minute and second; each field
        // is below its multiplier (month below 12, day below 32, hour below 24), so a later time
        // always gives a larger value, one second adding 1 and one minute adding 60.
        long order = int16(data, 0x14);
        order = order * 12 + (data[0x16] & 0xFF);
        order = order * 32 + (data[0x17] & 0xFF);
        order = order * 24 + (data[0x18] & 0xFF);
        order = order * 60 + (data[0x19] & 0xFF);
        calendarOrder = order * 60 + (data[0x1A] & 0xFF);
        corrupt = false;
    }

    private OriginalSaveHeader() {
        room = gameMode = mode = chapter = seconds = saveCount = round = 0;
        // -1 sorts a broken slot below every readable save, whose calendarOrder is never negative.
        calendarOrder = -1;
        corrupt = true;
    }

    static OriginalSaveHeader broken() {
        return new OriginalSaveHeader();
    }

    private static int int16(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    private static int int32(byte[] data, int offset) {
        // Joins two unsigned 16-bit halves into an int that is negative when the top bit is set;
        // callers mask with 0xFFFFFFFFL where they need the unsigned value.
        return int16(data, offset) << 16 | int16(data, offset + 2);
    }
}
