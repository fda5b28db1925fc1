/*
 * Builds the core's settings menu as a dialog made entirely in code. The constructor creates one
 * padded vertical column, build() fills it from top to bottom with headed sections (graphics,
 * controls, memory card, log, source), and the column is then wrapped in a ScrollView. Graphics
 * choices are written straight into the "core_graphics" preferences, reported through
 * Host.graphicsChanged, and then showGraphics rewrites the resolution readout. Most control, card
 * and log actions are only forwarded to the Host. The host may call refreshCard again later. The
 * static helpers smallCaps, times, autoScale and describe only format values and need no dialog
 * instance.
 */
package com.jalnerex.re4decomp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** The core game's settings menu: hand-built rows in one scrollable
 *  column (graphics, controls, memory card, log, source link). Select,
 *  Start or B close it; A presses the focused widget. */
final class CoreMenu extends Dialog {
    /**
     * Used three ways: as the argument substituted into the source line text, as the search key
     * for the link spans, and as the intent target. The spans only land on the URL if the resource
     * text actually contains this exact string.
     */
    static final String SOURCE_URL = "https://source.example/port/android";

    /** Everything the menu needs from its host: one callback per
     *  option or action the activity owns. */
    interface Host {
        /**
         * Called after a radio choice has already been saved to "core_graphics", so the host can
         * read the new values from there.
         */
        void graphicsChanged();
        void fpsChanged(boolean on);
        void touchModeChanged(int mode);
        void latchChanged(boolean on);
        void latchBChanged(boolean on);
        void alternateChanged(boolean on);
        void swapFaceChanged(boolean on);
        void gyroChanged(boolean on);
        /**
         * Receives 0.5 to 3.0 in 0.25 steps, and only for changes the user makes by moving the
         * bar.
         */
        void gyroSensitivityChanged(float sensitivity);
        void knifeSwipeChanged(boolean on);
        void toolsChanged(boolean on);
        void logChanged(boolean on);
        void shareReport();
        void saveReport();
        void exportAll();
        void importFiles();
    }

    private final Host host;
    /**
     * Sets only the initial checked state of the capture checkbox; the field is not updated when
     * that box is toggled.
     */
    private final boolean tools;
    /**
     * screenWidth and screenHeight are the sizes passed in by the host; showGraphics uses them for
     * the auto scale and the readout, while onStart reads the display metrics separately.
     */
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Shared by choices(), the graphics checkboxes and showGraphics; it is assigned before build()
     * runs because build reads it.
     */
    private final SharedPreferences graphics;
    private final LinearLayout body; // the single scrollable column
    private TextView graphicsLine; // rebuilt option readout
    /**
     * Kept only so onStart can move focus to this row's checked option.
     */
    private RadioGroup firstChoice; // resolution row — focused on open
    private TextView cardLine; // status line, hidden when cards exist
    private Button exportAll; // disabled when there is nothing to export

    CoreMenu(
            Context context, Host host, boolean tools, int screenWidth, int screenHeight) {
        super(context);
        this.host = host;
        this.tools = tools;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        graphics = context.getSharedPreferences("core_graphics", Context.MODE_PRIVATE);
        // Must come before setContentView, which the window rejects afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // One vertical column; rows stretch to the dialog width (set in onStart).
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        // A transparent 4 dp divider that is drawn only between children gives every pair of rows
        // the same gap without setting a margin on each row.
        GradientDrawable spacer =
                new GradientDrawable();
        spacer.setSize(1, dp(4));
        spacer.setColor(Color.TRANSPARENT);
        body.setDividerDrawable(spacer);
        body.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        int padding = dp(16);
        body.setPadding(padding, padding, padding, padding);
        // build() needs body and graphics to be assigned already; it appends every row before the
        // column goes into the ScrollView.
        build();
        ScrollView scroller = new ScrollView(context);
        scroller.addView(body);
        setContentView(scroller);
        // Tapping outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
    }

    // --- small view helpers -------------------------------------------------

    /** Version badge next to the menu title, or null when the package
     *  metadata is unavailable. A "-core" suffix is stripped. */
    private String version() {
        try {
            String name = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            if (name == null) return null;
            // "-core" is five characters long, so "1.4-core" becomes "1.4".
            if (name.endsWith("-core")) {
                name = name.substring(0, name.length() - 5);
            }
            return name;
        } catch (PackageManager.NameNotFoundException error) {
            return null;
        }
    }

    private String resourceString(int id) {
        return getContext().getString(id);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. 16 dp at density 2.75 gives 44 px.
        return Math.round(
                value * getContext().getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int spSize, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        // The size is in sp, because setTextSize with a single float uses scaled pixels.
        view.setTextSize(spSize);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /** Small caps: every letter is uppercased, and those that were
     *  lowercase are drawn smaller. */
    static CharSequence smallCaps(String value) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Characters are appended one at a time and toUpperCase(char) returns exactly one char, so
        // start is also the index of the letter just added. For "Log" the result is "LOG" with
        // "OG" drawn at 78 %.
        for (int i = 0; i < value.length(); i++) {
            char letter = value.charAt(i);
            int start = out.length();
            out.append(Character.toUpperCase(letter));
            if (Character.isLowerCase(letter)) {
                out.setSpan(
                        new RelativeSizeSpan(0.78f), start, start + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return out;
    }

    /** Thin rule in the reference text's text color. */
    private View line(TextView reference) {
        View rule = new View(getContext());
        // Keeps the red, green and blue bits and then replaces the alpha with 0x60 (about 38 %),
        // e.g. 0xFF202020 becomes 0x60202020.
        int color = reference.getCurrentTextColor() & 0x00FFFFFF;
        rule.setBackgroundColor(color | 0x60000000);
        return rule;
    }

    /** Section divider: ----- HEADLINE ----- across the full width. */
    private void heading(String title) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text("", 16, true);
        label.setText(smallCaps(title));
        label.setLetterSpacing(0.08f); // wide tracking for the small caps
        label.setPadding(dp(12), 0, dp(12), 0);
        // Rules are at least 1 px high.
        int hairline = Math.max(1, dp(1));
        // The two rules have width 0 and weight 1 each, so they split the space left after the
        // label equally and the label stays centred.
        row.addView(line(label),
                new LinearLayout.LayoutParams(0, hairline, 1));
        row.addView(label,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(line(label),
                new LinearLayout.LayoutParams(0, hairline, 1));
        LinearLayout.LayoutParams sized = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        sized.setMargins(0, dp(14), 0, dp(6));
        body.addView(row, sized);
    }

    private CheckBox checkBox(ViewGroup into, String label, boolean on, float weight,
            CheckBox.OnCheckedChangeListener changed) {
        CheckBox box = new CheckBox(getContext());
        box.setText(label);
        box.setChecked(on);
        box.setOnCheckedChangeListener(changed);
        // Width 0 plus a weight means the box takes its share of the parent's weight sum, e.g.
        // weight 2 out of a sum of 5 gives two fifths of the control area.
        into.addView(box, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return box;
    }

    private CheckBox checkBox(ViewGroup into, String label, boolean on,
            CheckBox.OnCheckedChangeListener changed) {
        // The default weight is 1.
        return checkBox(into, label, on, 1, changed);
    }

    private Button button(ViewGroup into, String label, View.OnClickListener action) {
        Button push = new Button(getContext());
        push.setText(label);
        push.setAllCaps(false);
        push.setOnClickListener(action);
        // Added without layout params, so the box is sized by the parent's defaults; in the header
        // this keeps the back button at its natural width.
        into.addView(push);
        return push;
    }

    /** Button with a fixed weight, for full-width groups. */
    private Button button(ViewGroup into, String label, float weight,
            View.OnClickListener action) {
        Button push = new Button(getContext());
        push.setText(label);
        push.setAllCaps(false);
        push.setOnClickListener(action);
        into.addView(push, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return push;
    }

    /** Full-width row: fixed-width label, then a control area with a
     *  weight sum of five. */
    private LinearLayout labelledRow(String label) {
        return labelledRow(label, 5);
    }

    /** Like labelledRow, with the control area's weight sum given. */
    private LinearLayout labelledRow(String label, int controlWeight) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView head = text(label, 14, false);
        // The fixed 170 dp label column makes the control areas of all rows start at the same x
        // position.
        row.addView(head, new LinearLayout.LayoutParams(
                dp(170), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout controls = new LinearLayout(getContext());
        controls.setGravity(Gravity.CENTER_VERTICAL);
        // The controls inside must add up to this sum to fill the area. For example, the latch row
        // uses a sum of 3 with weights 2 and 1, and the other-options row uses 5 with weights 2
        // and 3. A smaller total, such as a single weight of 2 out of 5, leaves the rest of the
        // area empty.
        controls.setWeightSum(controlWeight);
        row.addView(controls, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(row);
        return controls;
    }

    /** Radio choices stretched over the full width. The group always
     *  occupies five equal slots; unused trailing slots are spacers.
     *  maxKey ≤ 0 disables nothing; otherwise options whose key is
     *  above maxKey are shown disabled. The saved value is the tag. */
    private RadioGroup choices(String label, String key, String[] names, int[] keys,
            int fallback, int maxKey) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView head = text(label, 14, false);
        row.addView(head, new LinearLayout.LayoutParams(
                dp(170), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Choices with fewer than five options get weight-1 spacers, so each option still takes
        // one fifth of the width and its columns line up with the five-option rows.
        final int slots = 5;
        RadioGroup choices = new RadioGroup(getContext());
        choices.setOrientation(LinearLayout.HORIZONTAL);
        // If the saved value matches no key, no option is checked.
        int saved = graphics.getInt(key, fallback);
        for (int i = 0; i < names.length; i++) {
            RadioButton option = new RadioButton(getContext());
            option.setId(View.generateViewId());
            option.setText(names[i]);
            option.setTextSize(14);
            option.setTag(keys[i]);
            // Example: when samples is 2, "4× MSAA" (key 4) is disabled. If graphicsInfo returned
            // null, maxKey is 0 and every option stays enabled.
            option.setEnabled(maxKey <= 0 || keys[i] <= maxKey);
            choices.addView(option, new RadioGroup.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The check happens before the listener is attached, so showing the saved value
            // neither writes a preference nor notifies the host.
            if (keys[i] == saved) {
                choices.check(option.getId());
            }
        }
        for (int i = names.length; i < slots; i++) {
            choices.addView(new View(getContext()), new RadioGroup.LayoutParams(
                    0, 0, 1));
        }
        choices.setOnCheckedChangeListener((group, checkedId) -> {
            // NO_ID arrives when the group's check is cleared; there is nothing to save then.
            if (checkedId == View.NO_ID) return;
            RadioButton picked = group.findViewById(checkedId);
            // The stored value is the option's key from the tag, not its position, so the aspect
            // row saves 3 for its second option.
            graphics.edit().putInt(key, (int) picked.getTag()).apply();
            host.graphicsChanged();
            // Runs after the save, so the readout reflects the value just written.
            showGraphics();
        });
        row.addView(choices, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(row);
        return choices;
    }

    // --- whole dialog -------------------------------------------------------

    /** Auto / force / suppress radio choice for the touch controls. */
    private void touchModes(SharedPreferences input) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView head = text(
                resourceString(R.string.ingame_touch_controls), 14, false);
        row.addView(head, new LinearLayout.LayoutParams(
                dp(170), ViewGroup.LayoutParams.WRAP_CONTENT));
        RadioGroup modes = new RadioGroup(getContext());
        modes.setOrientation(LinearLayout.HORIZONTAL);
        int[] values = {
                TouchShowRule.AUTO, TouchShowRule.FORCE, TouchShowRule.SUPPRESS // auto, force, suppress
        };
        int[] labels = {
                R.string.ingame_touch_auto, R.string.ingame_touch_force,
                R.string.ingame_touch_suppress
        };
        // The saved mode comes from CoreActivity.touchMode; if it matches none of the three
        // values, no option is checked.
        int saved = CoreActivity.touchMode(input);
        for (int i = 0; i < values.length; i++) {
            RadioButton option = new RadioButton(getContext());
            option.setId(View.generateViewId());
            option.setText(resourceString(labels[i]));
            option.setTextSize(14);
            option.setTag(values[i]);
            modes.addView(option, new RadioGroup.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (values[i] == saved) modes.check(option.getId());
        }
        // Attached after the initial check, so opening the menu does not call the host. This row
        // writes no preference itself; the choice only goes to the host.
        modes.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == View.NO_ID) return;
            host.touchModeChanged((int) group.findViewById(
                    checkedId).getTag());
        });
        row.addView(modes, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(row);
    }

    private void build() {
        // The order of the body.addView calls in build() is the on-screen order from top to
        // bottom.
        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleColumn = new LinearLayout(getContext());
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleRow = new LinearLayout(getContext());
        titleRow.addView(text(
                resourceString(R.string.ingame_title), 22, true));
        String badge = version();
        if (badge != null) {
            TextView badgeView = text("(v" + badge + ")", 15, false);
            badgeView.setPaddingRelative(dp(8), 0, 0, 0);
            titleRow.addView(badgeView);
        }
        titleColumn.addView(titleRow);
        titleColumn.addView(
                text(resourceString(R.string.ingame_hint), 13, false));
        header.addView(titleColumn, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button(header, resourceString(R.string.ingame_back), v -> dismiss());
        body.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        heading(resourceString(R.string.ingame_graphics));
        // Element 0 is the sample limit and element 1 is the anisotropy limit. A null array leaves
        // both at 0, which choices() treats as "disable nothing".
        int[] capabilities = CoreBridge.graphicsInfo();
        int samples = capabilities != null ? capabilities[0] : 0;
        int anisotropy = capabilities != null ? capabilities[1] : 0;
        // The fallback 0 selects the auto choice, which showGraphics resolves with autoScale.
        firstChoice = choices(resourceString(R.string.ingame_resolution), "scale",
                new String[] { resourceString(R.string.ingame_auto), "1×", "2×", "3×", "4×" },
                new int[] { 0, 1, 2, 3, 4 }, 0, 0); // steps never disable
        // The fallback 1 means antialiasing is off; the same holds for the texture filter below.
        choices(resourceString(R.string.ingame_antialiasing), "samples",
                new String[] { resourceString(R.string.ingame_off), "2× MSAA", "4× MSAA" },
                new int[] { 1, 2, 4 }, 1, samples); // above support: disabled
        choices(resourceString(R.string.ingame_texture_filter), "anisotropy",
                new String[] { resourceString(R.string.ingame_off), "2×", "4×", "8×", "16×" },
                new int[] { 1, 2, 4, 8, 16 }, 1, anisotropy); // above support: disabled
        choices(resourceString(R.string.ingame_picture), "aspect",
                new String[] { resourceString(R.string.ingame_original_43),
                        resourceString(R.string.ingame_43_no_bars), "16:9",
                        resourceString(R.string.ingame_stretched) },
                new int[] { 1, 3, 0, 2 }, 0, 0); // aspect keys: 1 original 4:3, 3 4:3 without bars, 0 16:9, 2 stretched
        // Other options: DOF, FPS readout and 60 FPS smoothing toggles.
        LinearLayout others = labelledRow(resourceString(R.string.ingame_other_options));
        // DOF on by default.
        checkBox(others, resourceString(R.string.ingame_dof), graphics.getBoolean("dof", true), 2,
                (b, on) -> {
                    graphics.edit().putBoolean("dof", on).apply();
                    // Applied directly through CoreBridge without graphicsChanged, so the
                    // resolution readout is not refreshed; the same applies to smoothing below.
                    CoreBridge.setDof(on);
                });
        // FPS readout is shown by the host.
        checkBox(others, resourceString(R.string.ingame_fps_display), graphics.getBoolean("fps", false), 3,
                (b, on) -> {
                    graphics.edit().putBoolean("fps", on).apply();
                    host.fpsChanged(on);
                });
        // 60 FPS smoothing.
        checkBox(labelledRow(""), resourceString(R.string.ingame_smooth60), graphics.getBoolean("smooth60", false), 5,
                (b, on) -> {
                    graphics.edit().putBoolean("smooth60", on).apply();
                    CoreBridge.setSmooth(on);
                });
        // Must be assigned before showGraphics is called here, and before any choice listener can
        // fire.
        graphicsLine = text("", 12, false);
        body.addView(graphicsLine);
        showGraphics();

        heading(resourceString(R.string.ingame_controls));
        // Only read for the initial states: none of the checkbox listeners in this section writes
        // to it, they only call the host.
        SharedPreferences input = getContext().getSharedPreferences(
                "core_input", Context.MODE_PRIVATE);
        // Touch modes: three even choices over the full row width.
        touchModes(input);
        // L1/R1 latch and B latch share one row.
        LinearLayout latches = labelledRow("", 3);
        checkBox(latches, resourceString(R.string.ingame_latch), input.getBoolean("touchLatchLR", false), 2,
                (b, on) -> host.latchChanged(on));
        checkBox(latches, resourceString(R.string.ingame_latch_b), input.getBoolean("touchLatchB", false),
                (b, on) -> host.latchBChanged(on));
        body.addView(text(resourceString(R.string.ingame_touch_help), 12, false));
        // Alternate controls and gyroscope aiming.
        LinearLayout schemes = labelledRow(resourceString(R.string.ingame_comfort));
        checkBox(schemes, resourceString(R.string.ingame_alternate), input.getBoolean("alternateControls", false), 2,
                (b, on) -> host.alternateChanged(on));
        checkBox(labelledRow(""), resourceString(R.string.ingame_swap_face), input.getBoolean("swapFace", false), 2,
                (b, on) -> host.swapFaceChanged(on));
        // Gyroscope aiming is only offered when the device has a gyro;
        // its sensitivity bar sits in the same row.
        boolean gyroAvailable = GyroAim.available(getContext());
        LinearLayout gyroRow = new LinearLayout(getContext());
        gyroRow.setGravity(Gravity.CENTER_VERTICAL);
        // The bar and its readout are created before the checkbox because the checkbox listener
        // enables and disables them.
        SeekBar sensitivity = new SeekBar(getContext());
        TextView factor = text("", 14, false);
        CheckBox gyroToggle = checkBox(schemes, gyroAvailable ? resourceString(R.string.ingame_gyro) : resourceString(R.string.ingame_gyro_none),
                gyroAvailable && input.getBoolean("gyroAiming", false),
                (b, on) -> {
                    host.gyroChanged(on);
                    sensitivity.setEnabled(on);
                    factor.setEnabled(on);
                });
        gyroToggle.setEnabled(gyroAvailable);
        // 0.5× … 3.0× in 0.25 steps; the bar position maps onto those multipliers.
        int steps = 10;
        // Example: 1.0 gives progress (1.0 - 0.5) / 0.25 = 2, and the maximum of 10 gives 0.5 + 10
        // × 0.25 = 3.0. A value off the 0.25 grid snaps to the nearest step, e.g. 1.1 gives 2.4,
        // which rounds to 2.
        float saved = GyroAim.clampSensitivity(
                input.getFloat("gyroSensitivity", 1.0f));
        sensitivity.setMax(steps);
        sensitivity.setProgress(Math.round(
                (saved - 0.5f) / 0.25f));
        sensitivity.setContentDescription(
                resourceString(R.string.ingame_gyro_sensitivity));
        // Set here because the change listener is attached only after setProgress, so it does not
        // fill the readout at first.
        factor.setText(times(saved));
        // Room for the widest multiplier readout.
        factor.setMinWidth(dp(44));
        sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                float value = 0.5f
                        + progress * 0.25f;
                factor.setText(times(value));
                // Only user changes are forwarded to the host.
                if (user) host.gyroSensitivityChanged(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The toggle listener only fires when the box changes, so the initial enabled state has to
        // be copied from it here.
        sensitivity.setEnabled(gyroToggle.isChecked());
        factor.setEnabled(gyroToggle.isChecked());
        gyroRow.addView(sensitivity, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        gyroRow.addView(factor, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The alternate box (2), the gyro box (1) and this row (2) make up the control area's sum
        // of 5.
        schemes.addView(gyroRow, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        // Knife swipe, on by default.
        checkBox(labelledRow(""), resourceString(R.string.ingame_knife_swipe),
                input.getBoolean("knifeSwipe", true), 2,
                (b, on) -> host.knifeSwipeChanged(on));
        body.addView(text(
                resourceString(R.string.ingame_alternate_help), 12, false));
        body.addView(text(
                resourceString(R.string.ingame_knife_swipe_help), 12, false));

        heading(resourceString(R.string.ingame_card));
        // Explanation first, then the status line.
        body.addView(text(resourceString(R.string.ingame_card_help), 12, false));
        cardLine = text("", 12, false);
        body.addView(cardLine);
        // Export all + import, each half of the full width.
        LinearLayout cardRow = new LinearLayout(getContext());
        // Kept in a field so refreshCard can enable or disable it later.
        exportAll = button(cardRow, resourceString(R.string.ingame_export), 1,
                v -> host.exportAll());
        button(cardRow, resourceString(R.string.ingame_import), 1,
                v -> host.importFiles());
        body.addView(cardRow);
        // Must come after both cardLine and exportAll are assigned, because refreshCard uses both.
        refreshCard();

        heading(resourceString(R.string.ingame_log));
        body.addView(text(resourceString(R.string.ingame_log_help), 12, false));
        // One row: record, capture, send, save.
        LinearLayout logRow = new LinearLayout(getContext());
        logRow.setGravity(Gravity.CENTER_VERTICAL);
        checkBox(logRow, resourceString(R.string.ingame_log_record), CoreLog.enabled(getContext()),
                (b, on) -> host.logChanged(on));
        // Starts from the tools flag passed to the constructor.
        checkBox(logRow, resourceString(R.string.ingame_log_capture), tools,
                (b, on) -> host.toolsChanged(on));
        button(logRow, resourceString(R.string.ingame_report_send), 1,
                v -> host.shareReport());
        button(logRow, resourceString(R.string.ingame_report_save), 1,
                v -> host.saveReport());
        body.addView(logRow);

        heading(resourceString(R.string.ingame_source));
        // Source line with the URL styled as a tappable link.
        TextView source = text("", 12, false);
        // The URL is substituted into the localized line as its format argument.
        SpannableStringBuilder linked = new SpannableStringBuilder(
                getContext().getString(R.string.ingame_source_line,
                        SOURCE_URL));
        int urlIndex = linked.toString().indexOf(SOURCE_URL);
        // indexOf may return -1: clamp both bounds so setSpan never
        // gets a negative or out-of-range position.
        int urlStart = Math.max(0, urlIndex);
        int urlEnd = Math.min(linked.length(), urlStart + SOURCE_URL.length());
        linked.setSpan(new UnderlineSpan(), urlStart, urlEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Uses the theme's link colour, so the URL looks like a link even though no link span
        // makes it clickable.
        linked.setSpan(new ForegroundColorSpan(source.getLinkTextColors()
                        .getDefaultColor()), urlStart, urlEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        source.setText(linked);
        source.setGravity(Gravity.CENTER_HORIZONTAL);
        // Focusable and clickable, padded, with the theme's selectable background.
        source.setFocusable(true);
        source.setClickable(true);
        // The selectable background shows a focus and press state, which lets a controller user
        // see and activate the line.
        TypedValue theme = new TypedValue();
        getContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, theme, true);
        source.setBackgroundResource(theme.resourceId);
        source.setPadding(dp(8), dp(6), dp(8), dp(6));
        source.setOnClickListener(v -> openSource());
        body.addView(source, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** "2.25×": two decimals, trailing zeros trimmed ("2×").
     *  Locale.ROOT — comma locales would print "2,25×". */
    static String times(float value) {
        // Examples: 2.25 gives "2.25×", 2.5 is formatted as "2.50" and becomes "2.5×", and 3.0 is
        // formatted as "3.00" and becomes "3×".
        String text = String.format(
                Locale.ROOT, "%.2f", value);
        // The check ensures zeros are trimmed only after a decimal point, so the zeros in a whole
        // number are never removed.
        if (text.contains(".")) {
            while (text.endsWith("0")) {
                text = text.substring(0, text.length() - 1);
            }
            if (text.endsWith(".")) {
                text = text.substring(0, text.length() - 1);
            }
        }
        return text + "×";
    }

    /** Opens the source URL in a browser. */
    private void openSource() {
        try {
            getContext().startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(SOURCE_URL)));
        } catch (ActivityNotFoundException missing) {
            // No browser installed: plain toast.
            Toast.makeText(getContext(),
                    R.string.ingame_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /** Scale factor used when none is set explicitly, from the usable
     *  16:9 height of the screen; at least 1, at most 2. */
    static int autoScale(int width, int height) {
        // The usable height is the screen height limited to the height of a 16:9 area of that
        // width. Example: 1920×1080 gives min(1080, 1080) = 1080.
        int availableHeight = Math.min(height, width * 9 / 16);
        // Adding 168, half of 336, makes the division round to the nearest multiple of 336. For
        // 1080 this gives 1248 / 336 = 3, capped at 3; for 720 it gives 888 / 336 = 2.
        int fit = Math.min(3, (availableHeight + 168) / 336);
        // One step below the fit, and never under 1: 1080 px yields 2 and 720 px yields 1. Because
        // fit is capped at 3, the result never exceeds 2.
        return Math.max(1, fit - 1);
    }

    /** Rebuild the resolution readout from the saved state. */
    private void showGraphics() {
        int mode = graphics.getInt("scale", 0);
        // The value 0, or any value outside 1 to 4, falls back to autoScale for the size passed to
        // the constructor.
        int factor = (mode >= 1 && mode <= 4) ? mode : autoScale(screenWidth, screenHeight);
        int aspect = graphics.getInt("aspect", 0);
        // Example: at factor 2, the 4:3 modes report 1280×896 and the others report 1280×672.
        boolean fourByThree = aspect == 1 || aspect == 3; // 4:3 modes use 448 px per factor
        // The resource format receives five values in this order: render width, render height,
        // factor, screen width, screen height.
        graphicsLine.setText(String.format(Locale.ROOT,
                resourceString(mode == 0
                        ? R.string.ingame_resolution_line_auto : R.string.ingame_resolution_line),
                factor * 640, factor * (fourByThree ? 448 : 336), factor,
                screenWidth, screenHeight));
    }

    /** Update the card status line and export button from the core's card list. */
    void refreshCard() {
        String[] cards = CoreBridge.cardList();
        // A null list is treated as "no card". The note "busy" only chooses which message explains
        // this.
        if (cards == null) {
            boolean working = "busy".equals(CoreBridge.cardNote());
            cardLine.setText(resourceString(working
                    ? R.string.ingame_card_busy : R.string.ingame_card_none));
            cardLine.setVisibility(View.VISIBLE);
            exportAll.setEnabled(false);
            return;
        }
        // Nothing to explain while a card list exists.
        cardLine.setVisibility(View.GONE);
        exportAll.setEnabled(cards.length > 0);
    }

    /** One line describing a card directory entry: the system file,
     *  a game save (number, revision, play time, save date), or any
     *  other file with its block count. */
    static String describe(String[] dir) {
        // Fields used here: 1 is the name, 2 the block count, 3 marks a game save with "1", 4
        // marks a good header with "1", 5 the revision, 8 the play seconds, and 9 to 13 the year,
        // month, day, hour and minute.
        String name = dir[1];
        boolean headerOk = "1".equals(dir[4]);
        if ("bh4_system".equals(name)) {
            return "System file (options)" + (headerOk ? "" : " – damaged");
        }
        if ("1".equals(dir[3])) {
            int number = 0;
            try {
                // Takes the characters after the first eight as a zero-based number and shows it
                // one-based. A short or non-numeric name throws, and is caught here, leaving the
                // number at 0.
                number = Integer.parseInt(name.substring(8)) + 1;
            } catch (RuntimeException ignored) {}
            // Unlike the file number, these parses are not caught; describe expects all of these
            // fields to be decimal integers.
            int rev = Integer.parseInt(dir[5]);
            int seconds = Integer.parseInt(dir[8]);
            String saved = String.format(Locale.ROOT,
                    "%04d-%02d-%02d %02d:%02d",
                    Integer.parseInt(dir[9]), Integer.parseInt(dir[10]), Integer.parseInt(dir[11]),
                    Integer.parseInt(dir[12]), Integer.parseInt(dir[13]));
            // Example: 3725 seconds prints as 1:02:05, and revision 26 prints as "01a" because of
            // the three-digit hexadecimal format.
            return String.format(Locale.ROOT,
                    "File %02d · r%03x · play time %d:%02d:%02d · %s%s", number, rev,
                    seconds / 3600, seconds / 60 % 60, seconds % 60, saved,
                    headerOk ? "" : " – damaged");
        }
        return name + " (" + dir[2] + " blocks)";
    }

    @Override
    protected void onStart() {
        // Focusing the checked resolution option gives D-pad navigation a starting point at the
        // top of the options.
        super.onStart();
        // Resting focus on the checked resolution choice.
        if (firstChoice != null) {
            View first = firstChoice.findViewById(firstChoice.getCheckedRadioButtonId());
            if (first != null) first.requestFocus();
        }
        // Width: 96 % of the screen, at most 860 dp.
        if (getWindow() != null) {
            // This local value shadows the field; it is the current display width. Example: 1080
            // px at density 2.75 gives min(2365, 1037) = 1037.
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            getWindow().setLayout(Math.min(dp(860), Math.round(screenWidth * 0.96f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Select, Start or B close the menu on the first press; all their
        // events are consumed.
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BUTTON_SELECT || code == KeyEvent.KEYCODE_BUTTON_START
                || code == KeyEvent.KEYCODE_BUTTON_B) {
            // Only the first down event closes the dialog, so holding a button does not call
            // dismiss again. The up and repeat events are still consumed, so none of them reaches
            // the window underneath.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                dismiss();
            }
            return true;
        }
        // A is passed on as DPAD_CENTER, which presses the focused widget.
        if (code == KeyEvent.KEYCODE_BUTTON_A) {
            // A new event copies the timing, the action and the repeat count, so the pressed, held
            // and released states of A map one-to-one onto DPAD_CENTER.
            return super.dispatchKeyEvent(new KeyEvent(
                    event.getDownTime(), event.getEventTime(), event.getAction(),
                    KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount()));
        }
        return super.dispatchKeyEvent(event);
    }
}
