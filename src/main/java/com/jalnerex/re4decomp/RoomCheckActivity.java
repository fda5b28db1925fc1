/*
 * Verifies two reference room files against checksums in a bundled catalog, decodes them through
 * the native bridge, and lets the user load any catalog room and open it in ControllerActivity.
 * onCreate builds the screen in code, reads rooms.tsv into roomCatalog and wires the buttons.
 * runCheck and loadSelectedRoom each disable the controls, do their file work on the single
 * background executor, and post the result back through the main-looper handler, which re-enables
 * the controls. The destroyed flag, set in onDestroy, makes posted results skip their view updates
 * after teardown.
 */
package com.jalnerex.re4decomp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RoomCheckActivity extends Activity {
    /**
     * A single thread runs check and load tasks one after another, never at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Button start;
    private Button loadRoom;
    private Button preview, scene, scene100, openRoom;
    private Spinner roomPicker;
    private File previewFile, sceneFile, scene100File, selectedRoomFile;
    private TextView report;
    /**
     * Volatile because the worker thread reads it in cacheScene while the main thread sets it in
     * onDestroy.
     */
    private volatile boolean destroyed;
    /**
     * Each entry holds the five tab-separated fields of one non-comment catalog line: disc number,
     * path under the disc's files folder, expected decoded length, expected decoded SHA-256 and
     * expected source SHA-256. Entry order matches spinner positions.
     */
    private final List<String[]> roomCatalog = new ArrayList<>();
    private String loadedRoom;
    /**
     * Stays -1 while no load has succeeded; otherwise it is the spinner position whose decoded
     * file is selectedRoomFile.
     */
    private int loadedCatalogIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; at density 2.0 this gives 40 px of padding on every side.
        int p=(int)(20*getResources().getDisplayMetrics().density); root.setPadding(p,p,p,p);
        TextView title=new TextView(this); title.setText(R.string.room_test); title.setTextSize(24); root.addView(title);
        TextView note=new TextView(this); note.setText(R.string.room_note); root.addView(note);
        start=new Button(this); start.setText(R.string.room_start); root.addView(start);
        previewFile = new File(getCacheDir(), "room-preview-r100.tpl");
        preview = new Button(this); preview.setText(R.string.room_preview); preview.setEnabled(false); root.addView(preview);
        // Index 6 is the same index that runCheck passes to inspectArchive when it writes
        // previewFile.
        preview.setOnClickListener(v -> startActivity(new Intent(this, ControllerActivity.class).putExtra("previewTpl", previewFile.getAbsolutePath()).putExtra("previewIndex", 6)));
        sceneFile = new File(getCacheDir(), "room-preview-r300.dat");
        scene = new Button(this); scene.setText(R.string.scene_preview); scene.setEnabled(false); root.addView(scene);
        scene.setOnClickListener(v -> startActivity(new Intent(this, ControllerActivity.class).putExtra("previewScene", sceneFile.getAbsolutePath())));
        scene100File = new File(getCacheDir(), "room-preview-r100.dat");
        scene100 = new Button(this); scene100.setText(R.string.scene_preview_r100); scene100.setEnabled(false); root.addView(scene100);
        scene100.setOnClickListener(v -> startActivity(new Intent(this, ControllerActivity.class).putExtra("previewScene", scene100File.getAbsolutePath()).putExtra("sceneRoom", "r100")));
        report=new TextView(this); report.setTextIsSelectable(true); root.addView(report);

        TextView chooseLabel = new TextView(this);
        chooseLabel.setText(R.string.room_choose); root.addView(chooseLabel);
        roomPicker = new Spinner(this); root.addView(roomPicker);
        loadRoom = new Button(this); loadRoom.setText(R.string.room_load_selected); root.addView(loadRoom);
        openRoom = new Button(this); openRoom.setText(R.string.room_open_selected); openRoom.setEnabled(false); root.addView(openRoom);
        selectedRoomFile = new File(getCacheDir(), "selected-room.dat");
        List<String> roomLabels = new ArrayList<>();
        // Any line without exactly five fields ends the read with an IOException. The spinner then
        // gets no adapter, loading stays disabled and the message is shown in the report.
        try (BufferedReader r=new BufferedReader(new InputStreamReader(getAssets().open("rooms.tsv"), "UTF-8"))) {
            for (String line; (line=r.readLine()) != null; ) {
                if (line.startsWith("#")) continue; String[] fields=line.split("\t");
                if (fields.length!=5) throw new IOException("Invalid room catalog"); roomCatalog.add(fields);
                // For fields "1" and "St1/r100.das" the label reads "Disc 1 · St1/r100.das".
                roomLabels.add("Disc " + fields[0] + " · " + fields[1]);
            }
            ArrayAdapter<String> chooser = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, roomLabels);
            chooser.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); roomPicker.setAdapter(chooser);
            loadRoom.setEnabled(!roomCatalog.isEmpty());
        } catch (IOException e) { loadRoom.setEnabled(false); report.setText(e.getMessage()); }
        roomPicker.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> p, android.view.View v, int position, long id) {
                // Opening is allowed only when the spinner is on the last successfully loaded room
                // and its decoded file still exists.
                openRoom.setEnabled(position == loadedCatalogIndex && selectedRoomFile.isFile()); }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> p) { openRoom.setEnabled(false); }
        });
        loadRoom.setOnClickListener(v -> loadSelectedRoom());
        openRoom.setOnClickListener(v -> startActivity(new Intent(this, ControllerActivity.class).putExtra("previewScene", selectedRoomFile.getAbsolutePath()).putExtra("sceneRoom", loadedRoom)));

        ScrollView s=new ScrollView(this); s.addView(root); setContentView(s);
        // Pads the content by the system window insets so the views stay clear of the system bars.
        findViewById(android.R.id.content).setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        start.setOnClickListener(v -> runCheck());
    }

    /**
     * Reads the file in 64 KiB chunks and returns lowercase hex, two digits per byte. For byte
     * 0xAB, (0xAB&255)>>4 is 10, giving 'a', and 0xAB&15 is 11, giving 'b'. The &255 mask stops a
     * negative byte from sign-extending.
     */
    private static String sha256(File f) throws Exception {
        MessageDigest d=MessageDigest.getInstance("SHA-256"); byte[] b=new byte[65536];
        try (InputStream in=new FileInputStream(f)) { for(int n;(n=in.read(b))!=-1;) d.update(b,0,n); }
        StringBuilder sb=new StringBuilder(); for(byte x:d.digest()){sb.append(Character.forDigit((x&255)>>4,16));sb.append(Character.forDigit(x&15,16));} return sb.toString();
    }

    /**
     * Opens both catalogs afresh on each call. Both readers close as soon as the constructor
     * returns, so the repository can read them only while it is being built. The lambda passes the
     * source and output paths to decodeRoom.
     */
    private RoomRepository repository(File root) throws IOException {
        try (Reader rooms=new InputStreamReader(getAssets().open("rooms.tsv"), "UTF-8"); Reader blocks=new InputStreamReader(getAssets().open("blocks.tsv"), "UTF-8")) {
            return new RoomRepository(root, getCacheDir(), rooms, blocks,
                    (s,o) -> NativeBridge.decodeRoom(s.getAbsolutePath(), o.getAbsolutePath()));
        }
    }

    /**
     * Disables every control so that no second task or activity launch can start while the worker
     * runs. Keep-screen-on stays set until the posted result clears it.
     */
    private void runCheck() {
        start.setEnabled(false); loadRoom.setEnabled(false); roomPicker.setEnabled(false); openRoom.setEnabled(false); preview.setEnabled(false); scene.setEnabled(false); scene100.setEnabled(false); report.setText(R.string.room_busy);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Root is read on the main thread. A null root is reported as a separate error for each
        // reference room.
        File root = ((Re4Application) getApplication()).imports.root;
        worker.execute(() -> {
            StringBuilder out=new StringBuilder(); StringBuilder details=new StringBuilder();
            boolean ok=false, sceneOk=false, r100Ok=false;
            try (BufferedReader r=new BufferedReader(new InputStreamReader(getAssets().open("rooms.tsv"), "UTF-8"));) {
                for (String line; (line=r.readLine()) != null; ) {
                    // shutdownNow from onDestroy interrupts the worker, which ends the loop before
                    // the next line.
                    if (Thread.currentThread().isInterrupted()) break;
                    if (line.startsWith("#")) continue; String[] fields=line.split("\t");
                    if (fields.length!=5) throw new IOException("Invalid room verification catalog");
                    // Only the two reference rooms are verified against the original decoder output
                    if (!(fields[0].equals("1")&&fields[1].equals("St1/r100.das")) && !(fields[0].equals("2")&&fields[1].equals("St3/r300.das"))) continue;
                    out.append("Disc ").append(fields[0]).append(" · ").append(fields[1]).append('\n');
                    File output=null;
                    try {
                        if (root==null) throw new IOException("App storage is unavailable");
                        // For disc 1 this resolves to root/disc1/files/St1/r100.das.
                        File input=new File(root,"disc"+fields[0]+"/files/"+fields[1]);
                        if (!input.isFile()) throw new IOException("File missing. Please import this disc.");
                        // Checking the source hash first reports a wrong disc as a mismatch
                        // instead of decoding it.
                        if (!sha256(input).equals(fields[4])) throw new IOException("Source file does not match the verified disc.");
                        // The temporary output is removed in finally whether the room passes or
                        // fails.
                        output=File.createTempFile("yz2-",".dat",getCacheDir());
                        long t=SystemClock.elapsedRealtime(); String summary=NativeBridge.decodeRoom(input.getAbsolutePath(),output.getAbsolutePath()); long elapsed=SystemClock.elapsedRealtime()-t;
                        // Both the byte length (fields[2]) and the digest (fields[3]) must match
                        // for the room to pass.
                        String digest=sha256(output); if(output.length()!=Long.parseLong(fields[2])||!digest.equals(fields[3])) throw new IOException("Output differs from the original PowerPC decoder: "+digest);
                        // Only disc 1 passes previewFile to inspectArchive; disc 2 passes an empty
                        // path. Disc 2 copies the verified output into sceneFile before the
                        // temporary file is deleted. Disc 1 takes scene100File from the
                        // repository's prepare("r100") and sets both ok and r100Ok.
                        String archiveDetails=NativeBridge.inspectArchive(output.getAbsolutePath(), fields[0].equals("1")? previewFile.getAbsolutePath():"", 6); if(fields[0].equals("2")){ cacheScene(output,sceneFile); sceneOk=true; } if(fields[0].equals("1")){ scene100File=repository(root).prepare("r100"); ok=true; r100Ok=true; }
                        Log.i("RE4Archive","PASS "+fields[1]+" SHA256="+digest);
                        for(String d:archiveDetails.split("\n")) Log.i("RE4Archive",d);
                        // Only the first line of the archive details goes into the summary; the
                        // full text is collected in details.
                        out.append("PASS · ").append(summary).append('\n').append(elapsed).append(" ms including file access\nSHA-256: ").append(digest).append("\nOriginal comparison passed.\n").append(archiveDetails.split("\n",2)[0]).append("\n\n");
                        details.append("Disc ").append(fields[0]).append(" · ").append(fields[1]).append("\n").append(archiveDetails).append("\n");
                    } catch (Exception e){
                        Log.e("RE4Archive","ERROR "+fields[1],e);
                        out.append("ERROR · ").append(e.getMessage()).append("\n\n");
                    } finally { if(output!=null && !output.delete()) output.deleteOnExit(); }
                }
            } catch (Exception e) { out.append("Verification failed: ").append(e.getMessage()); }
            out.append("\nArchive details\n").append(details);
            final boolean previewReady=ok, finishedSceneOk=sceneOk, finishedR100Ok=r100Ok; final String finalReport=out.toString();
            // Each preview button comes back only if its flag is set and its file exists. The
            // loadedCatalogIndex>=0 test matters: with nothing selected the spinner reports -1,
            // which would otherwise equal an unset index of -1.
            main.post(() -> { if(destroyed) return; report.setText(finalReport); start.setEnabled(true); loadRoom.setEnabled(!roomCatalog.isEmpty()); roomPicker.setEnabled(true); preview.setEnabled(previewReady&&previewFile.isFile()); scene.setEnabled(finishedSceneOk&&sceneFile.isFile()); scene100.setEnabled(finishedR100Ok&&scene100File.isFile()); openRoom.setEnabled(loadedCatalogIndex==roomPicker.getSelectedItemPosition() && loadedCatalogIndex>=0 && selectedRoomFile.isFile()); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); });
        });
    }

    private void loadSelectedRoom() {
        int position=roomPicker.getSelectedItemPosition();
        // Returns early when nothing is selected (position -1) or the spinner is out of step with
        // the catalog.
        if(position<0||position>=roomCatalog.size()) return;
        // The clone gives the worker its own copy of the fields array.
        final String[] selected=roomCatalog.get(position).clone();
        // These states are restored afterwards, since loading a room does not change the verified
        // previews.
        final boolean activePreview=preview.isEnabled(), activeScene=scene.isEnabled(), activeScene100=scene100.isEnabled();
        start.setEnabled(false); loadRoom.setEnabled(false); roomPicker.setEnabled(false); openRoom.setEnabled(false); preview.setEnabled(false); scene.setEnabled(false); scene100.setEnabled(false);
        report.setText(R.string.room_selected_loading);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        File root=((Re4Application) getApplication()).imports.root;
        worker.execute(() -> {
            String message; File loaded=null; boolean ok=false;
            try {
                if(root==null) throw new IOException("App storage is unavailable");
                // Strips the folder and extension, so "St3/r300.das" becomes "r300".
                String name=selected[1].substring(selected[1].lastIndexOf('/')+1).replace(".das","");
                loaded=repository(root).prepare(name);
                // Stops here if shutdownNow interrupted the worker while prepare was running.
                if(Thread.currentThread().isInterrupted()) throw new IOException("Loading canceled");
                String details=NativeBridge.inspectScene(loaded.getAbsolutePath());
                message=selected[1]+"\n"+details; ok=true;
                Log.i("RE4Room","PASS "+selected[1]+" SHA256="+selected[3]+"\n"+details);
            } catch(Exception e){
                message=selected[1]+"\nRoom view not available yet: "+e.getMessage();
                Log.i("RE4Room",message);
            }
            final boolean roomOk=ok; final File finalLoaded=loaded; final String finalMessage=message;
            main.post(() -> {
                if(destroyed) return;
                // On failure the previous selectedRoomFile stays, but loadedCatalogIndex drops to
                // -1, so opening stays disabled until a load succeeds.
                if(roomOk) selectedRoomFile=finalLoaded;
                report.setText(finalMessage); loadedCatalogIndex=roomOk?position:-1;
                preview.setEnabled(activePreview); scene.setEnabled(activeScene); scene100.setEnabled(activeScene100);
                // Recomputes the same name as the worker did, for example "r300", and passes it as
                // sceneRoom when the room is opened.
                loadedRoom=roomOk?selected[1].substring(selected[1].lastIndexOf('/')+1).replace(".das",""):null;
                start.setEnabled(true); loadRoom.setEnabled(true); roomPicker.setEnabled(true); openRoom.setEnabled(roomOk&&selectedRoomFile.isFile());
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        });
    }

    /**
     * Copies into a staging file in the cache and only then renames it onto target, so target is
     * replaced only by a complete copy. Cancellation is checked after each 64 KiB chunk and again
     * before the rename. The finally block removes the staging file if the rename did not happen.
     */
    private void cacheScene(File source, File target) throws IOException {
        File tmp=File.createTempFile("scene-stage-",".dat",getCacheDir());
        try {
            try (InputStream in=new FileInputStream(source); OutputStream out=new FileOutputStream(tmp)) {
                byte[] buffer=new byte[65536];
                for(int n; (n=in.read(buffer))!=-1;) {
                    if(Thread.currentThread().isInterrupted()) throw new IOException("Verification canceled");
                    out.write(buffer,0,n);
                }
            }
            if(destroyed || Thread.currentThread().isInterrupted()) throw new IOException("Loading canceled");
            if(!tmp.renameTo(target)) throw new IOException("Could not save 3D preview");
        } finally {
            if(tmp.exists()&&!tmp.delete()) tmp.deleteOnExit();
        }
    }

    /**
     * destroyed is set first, so any result runnable already running or queued returns without
     * touching views. shutdownNow then interrupts the worker, and removeCallbacksAndMessages drops
     * pending posts.
     */
    @Override protected void onDestroy() { destroyed=true; worker.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy(); }
}
