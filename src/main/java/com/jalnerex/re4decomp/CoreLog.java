/*
 * Keeps the "record log" choice in shared preferences, tells the native core through CoreBridge
 * where its crash file and log go, and packs those files and status text into a report zip. start
 * must run before a toggle reaches the core: it stores the application context in started, which
 * record and stop depend on, so a toggle while stopped only saves the preference. Both files live
 * in a logs folder under the app's files directory, so writeReport can find them with any context,
 * even after stop.
 */
package com.jalnerex.re4decomp;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The core's log and crash files in the app's storage, the "record log" choice, and the report zip
 * made from them.
 */
final class CoreLog {
    /**
     * enabled and setEnabled must read and write this same preference file and key, or the choice
     * would not survive a restart.
     */
    private static final String PREFS = "core_log";
    private static final String RECORD = "record";

    /** The log file while recording, or null. */
    private static File logFile;
    /** The app's storage the core was last started with, or null while stopped. */
    private static Context started;

    private CoreLog() {}

    private static File folder(Context context) {
        File folder = new File(context.getFilesDir(), "logs");
        // The mkdirs result is ignored because it is false whenever the folder already exists,
        // which is the usual case.
        folder.mkdirs();
        return folder;
    }

    private static File log(Context context) { return new File(folder(context), "core.log"); }

    private static File crash(Context context) { return new File(folder(context), "crash.txt"); }

    /** Whether the core's log is recorded; off until chosen. */
    static boolean enabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(RECORD, false);
    }

    /** Keeps the choice; while the core runs it starts or stops writing its log at once. */
    static synchronized void setEnabled(Context context, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(RECORD, on).apply();
        // Only while started is set does the core hear the change; otherwise the saved choice
        // applies at the next start.
        if (started != null) record(on);
    }

    /** Gives the core its crash file and, when recording is on, its log file. */
    static synchronized void start(Activity activity, String settings) {
        // Holding the application context rather than the activity in this static field lets the
        // activity be collected after it closes.
        started = activity.getApplicationContext();
        CoreBridge.setCrashFile(crash(started).getAbsolutePath());
        record(enabled(started));
    }

    private static void record(boolean on) {
        // logFile is only non-null while the core was last told to write a log, which is what stop
        // checks.
        logFile = on ? log(started) : null;
        CoreBridge.setLogFile(on ? logFile.getAbsolutePath() : "");
    }

    /** The core stops writing its log. */
    static synchronized void stop() {
        if (started == null) return;
        // The core is told only when a log was being written; the crash file path stays set.
        if (logFile != null) CoreBridge.setLogFile("");
        logFile = null;
        started = null;
    }

    /**
     * Writes the report zip: the log, the crash file if any, the core's status and process, the
     * launch settings, and each extra {name, text} as its own entry.
     * The stream is finished but left open.
     */
    static void writeReport(Context context, OutputStream out, String settings, String[][] extras)
            throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        File log = log(context);
        // A missing log becomes a placeholder entry, so the zip always holds core.log; a log left
        // from an earlier recording is still included after recording was turned off.
        entry(zip, "core.log", log.isFile() ? read(log)
                : "(no log: recording is off)\n".getBytes(StandardCharsets.UTF_8));
        File crash = crash(context);
        // An empty crash file counts as no crash and is left out.
        if (crash.isFile() && crash.length() > 0) entry(zip, "crash.txt", read(crash));
        text(zip, "status.txt", CoreBridge.status());
        text(zip, "process.txt", CoreBridge.coreProcess());
        text(zip, "settings.txt", settings);
        if (extras != null) {
            // Each extra needs at least a name and a text; a null text becomes an empty entry
            // through text.
            for (String[] extra : extras) text(zip, extra[0], extra[1]);
        }
        // finish writes the zip's closing directory without closing out, so the caller still owns
        // the stream and must close it.
        zip.finish();
        zip.flush();
    }

    private static void text(ZipOutputStream zip, String name, String text) throws IOException {
        entry(zip, name, (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    /** Every byte left in a stream. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        // Reads up to 64 KiB per call until read returns -1, appending only the n bytes actually
        // read.
        for (int n; (n = in.read(buffer)) != -1; ) all.write(buffer, 0, n);
        return all.toByteArray();
    }
}
