/*
 * Imports a disc image chosen through a document URI on one background thread, then passes it to
 * DiscInstaller.install with a catalog read from the bundled references.tsv asset. start first
 * copies the URI's content into a temporary ".incoming" folder under root, enforcing a 2 GiB cap
 * and a free-space margin; that folder is deleted when the task ends, whether it succeeds or
 * fails. Progress and outcome are written to the volatile status field, and notifyUi posts a
 * main-thread callback to whichever Listener is attached at that moment. cancel sets a shared flag
 * that both the copy loop and the install progress callback check, turning it into an IOException
 * whose message becomes status.
 */
package com.jalnerex.re4decomp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.jalnerex.re4decomp.disc.DiscInstaller;
import com.jalnerex.re4decomp.disc.ReferenceCatalog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The UI-facing façade over {@link DiscInstaller}. It owns a single-worker
 * executor, converts the scoped URI to a temporary file, copies it with periodic
 * cancellation checks, recovers interrupted work, and posts progress onto the
 * main thread.
 */
public final class ImportManager {
    /**
     * Initial status text, kept until an import or an error replaces it.
     */
    public static final String PROMPT =
            "Select ISO/GCM files of the November 25, 2004 debug build.";

    public interface Listener { void changed(); }

    private final Context context;
    public final File root;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so imports never run concurrently.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Reset by each start and read on the worker thread, so cancel can be called from any thread.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private Listener listener;
    /**
     * Set on the caller's thread and cleared on the worker in the finally block; start ignores
     * calls while it is true.
     */
    public volatile boolean busy;
    public volatile String status = PROMPT;

    public ImportManager(Context context) {
        this.context = context.getApplicationContext();
        // getExternalFilesDir returns null when external storage is unavailable; root then stays
        // null and start does nothing.
        File external = context.getExternalFilesDir(null);
        root = external == null ? null : new File(external, "game");
        if (root == null) {
            status = "App data storage is unavailable. Please check the storage device.";
            return;
        }
        try {
            // Runs before any import, and a failure is shown through status instead of being
            // thrown from the constructor.
            DiscInstaller.recover(root);
        } catch (IOException error) {
            status = error.getMessage();
        }
    }

    /**
     * Calls changed at once so a newly attached listener shows the current status.
     */
    public void attach(Listener value) { listener = value; value.changed(); }
    public void detach(Listener value) { if (listener == value) listener = null; }

    private void notifyUi() {
        main.post(() -> {
            // The listener is read when the posted task runs, so one detached in the meantime is
            // not called.
            Listener current = listener;
            if (current != null) current.changed();
        });
    }

    public void cancel() { cancelled.set(true); }

    private void check() throws IOException {
        if (cancelled.get())
            throw new IOException("Import canceled; existing data has been preserved.");
    }

    /** Imports the disc with the given number from the selected document URI. */
    public void start(Uri uri, int discNumber) {
        if (busy || root == null) return;
        busy = true;
        cancelled.set(false);
        status = "Disc " + discNumber + ": Reading …";
        notifyUi();
        worker.execute(() -> {
            File temporary = new File(root, ".incoming");
            try {
                // Clears leftovers from an earlier run first, because mkdirs returns false when
                // the directory already exists.
                DiscInstaller.delete(temporary);
                if (!temporary.mkdirs()) throw new IOException("Could not create temporary directory");
                File source = new File(temporary, "source.gcm");
                try (ParcelFileDescriptor descriptor =
                                context.getContentResolver().openFileDescriptor(uri, "r")) {
                    if (descriptor == null) throw new IOException("Could not open disc file");
                    long maximumDiscLength = 2L * 1024L * 1024L * 1024L;
                    // getStatSize can be negative when the size is unknown; the free-space check
                    // is then skipped and only the byte count in the loop enforces the cap.
                    long reported = descriptor.getStatSize();
                    if (reported > maximumDiscLength)
                        throw new IOException("File is not a supported raw GameCube disc");
                    // Requires 64 MiB of headroom, so a 1,400 MiB file needs at least 1,464 MiB
                    // usable.
                    if (reported > 0 && root.getUsableSpace() < reported + 64L * 1024L * 1024L)
                        throw new IOException("Not enough storage to read the disc");
                    try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                            FileOutputStream output = new FileOutputStream(source)) {
                        byte[] buffer = new byte[1024 * 1024];
                        long copied = 0L;
                        long lastReport = 0L;
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            // Checked after every read, so a cancel takes effect within one 1 MiB
                            // buffer.
                            check();
                            if (read == 0) continue;
                            copied += read;
                            if (copied > maximumDiscLength)
                                throw new IOException("Disc file is too large");
                            output.write(buffer, 0, read);
                            long now = System.nanoTime();
                            // Reports at most every 0.2 s (200,000,000 ns); for example, 5,500,000
                            // bytes copied shows as 5 MiB.
                            if (now - lastReport > 200_000_000L) {
                                lastReport = now;
                                status = "Reading disc: " + (copied / (1024 * 1024)) + " MiB";
                                notifyUi();
                            }
                        }
                        // Forces the copied bytes to storage before install reads the file.
                        output.getFD().sync();
                    }
                }
                ReferenceCatalog catalog = new ReferenceCatalog(context.getAssets().open("references.tsv"));
                // Single-element array so the lambda can update the timestamp.
                long[] lastReport = {0L};
                DiscInstaller.install(source, root, discNumber, catalog, (stage, completed, total) -> {
                    check();
                    long now = System.nanoTime();
                    // Throttled like the copy loop, but completed == total always reports, so the
                    // final 100 % is shown.
                    if (now - lastReport[0] <= 200_000_000L && completed != total) return;
                    lastReport[0] = now;
                    // For example, completed 3 of total 8 gives 37 %; a total of 0 shows 0 %.
                    status = stage + ": " + (total > 0 ? completed * 100 / total : 0) + " %";
                    notifyUi();
                });
                status = "Disc " + discNumber + " verified and imported successfully.";
            } catch (IOException | RuntimeException error) {
                status = error.getMessage() == null ? "Import failed" : error.getMessage();
            } finally {
                // A deletion failure is ignored so that busy is still cleared and the UI is
                // notified.
                try { DiscInstaller.delete(temporary); } catch (IOException ignored) { }
                busy = false;
                notifyUi();
            }
        });
    }
}
