/*
 * Builds the launcher screen in code: a status line, one import button per disc, a cancel button
 * and buttons that open the other screens. An import button opens the system document picker with
 * the disc number as request code, and onActivityResult passes the chosen URI and that number to
 * the application's shared ImportManager. The activity is the manager's listener only between
 * onStart and onStop, and changed copies the manager's status text and busy flag into the view.
 */
package com.jalnerex.re4decomp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app's start: shows the disc import's status, imports disc 1 or 2 from a file the system
 * picker returns, and opens the game, the room check and the core game.
 */
public final class LauncherActivity extends Activity implements ImportManager.Listener {
    private ImportManager imports;
    private TextView status;
    private Button cancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imports = ((Re4Application) getApplication()).imports;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; at density 2.0 this gives 40 px of padding on each side.
        int p = (int) (20 * getResources().getDisplayMetrics().density); root.setPadding(p, p, p, p);
        TextView title = new TextView(this); title.setText(R.string.app_label); title.setTextSize(24); root.addView(title);
        status = new TextView(this); root.addView(status);
        // The request code of the picker is the disc number handed to the import.
        for (int disc = 1; disc <= 2; disc++) {
            // A fresh copy per pass, since the lambda needs a value that does not change.
            int number = disc;
            Button pick = new Button(this);
            pick.setText(disc == 1 ? R.string.launcher_import_1 : R.string.launcher_import_2);
            pick.setOnClickListener(v -> pickDisc(number));
            root.addView(pick);
        }
        cancel = new Button(this); cancel.setText(R.string.launcher_cancel); root.addView(cancel);
        // Cancel is enabled only while the manager reports busy, as changed sets it.
        cancel.setOnClickListener(v -> imports.cancel());
        addOpen(root, R.string.launcher_game, new Intent(this, StartupActivity.class));
        addOpen(root, R.string.launcher_room_check, new Intent(this, RoomCheckActivity.class));
        addOpen(root, R.string.launcher_core, new Intent(this, CoreActivity.class));
        addOpen(root, R.string.test_title, new Intent(this, ControllerActivity.class));
        ScrollView s = new ScrollView(this); s.addView(root); setContentView(s);
        // Pads the content by the system bar insets so the buttons are not drawn under the bars;
        // the insets are returned unchanged for other listeners.
        findViewById(android.R.id.content).setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
    }

    private void addOpen(LinearLayout root, int label, Intent screen) {
        Button open = new Button(this); open.setText(label); root.addView(open);
        open.setOnClickListener(v -> startActivity(screen));
    }

    private void pickDisc(int disc) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            startActivityForResult(pick, disc);
        } catch (ActivityNotFoundException e) {
            // Devices without a document picker get a message instead of an uncaught exception.
            status.setText(R.string.launcher_no_picker);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored, and a cancelled pick or a result without a URI starts
        // nothing.
        if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK && data != null && data.getData() != null)
            imports.start(data.getData(), requestCode);
    }

    /**
     * changed can only arrive while attached, and status and cancel are made in onCreate before
     * onStart attaches, so both fields are set here.
     */
    @Override public void changed() { status.setText(imports.status); cancel.setEnabled(imports.busy); }

    /**
     * attach in onStart and detach in onStop pair up, so a stopped launcher gets no changed calls.
     */
    @Override protected void onStart() { super.onStart(); imports.attach(this); }

    @Override protected void onStop() { imports.detach(this); super.onStop(); }
}
