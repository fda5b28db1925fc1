package com.jalnerex.re4decomp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

final class CheatDialog extends Dialog
{
    interface Listener
    {
        void flags(int value);
        void weapon(int id);
    }

    interface GraphicsListener
    {
        void changed(int msaa, int anisotropic, boolean mipmap,
                     boolean roomFps, boolean dof,
                     boolean gyro);
    }

    /**
     * Parallel to NAMES: the spinner position indexes both, so they must keep the same length and
     * order.
     */
    private static final int[] IDS = {
        0x38,0x23,0x21,0x40,0x25,0x27,0x03,0x29,
        0x2A,0x37,0x2C,0x94,0x2D,0x2E,0x2F,0x30,
        0x3E,0x34,0x36,0x35,0x17,0x6D,0x52,0x01,
        0x0E,0x02,0x3F,0x42,0x43,0x44,0x45,0xAA,
        0xC5
    };
    private static final String[] NAMES = {
        "Knife","Handgun","Punisher","Wesker's handgun",
        "Red9","Blacktail","Matilda","Broken Butterfly","Killer7",
        "Handcannon","Shotgun","Riot Gun","Striker","Rifle",
        "Rifle (semi-auto)","TMP","TMP (HUNK)","Chicago Typewriter",
        "Mine Thrower","Rocket Launcher","Rocket Launcher (special)",
        "Infinite Launcher","Krauser Bow","Hand Grenade",
        "Incendiary Grenade","Flash Grenade","Silencer (Handgun)",
        "Stock (Red9)","Stock (TMP)","Scope (Rifle)",
        "Scope (semi-auto rifle)","Scope (Mine Thrower)",
        "Infrared Scope"
    };

    private final Listener listener;
    private final GraphicsListener graphicsListener;
    private final RadioGroup msaaGroup;
    private final RadioGroup afGroup;
    private final RadioGroup mipGroup;
    private final RadioGroup fpsGroup;
    private final RadioGroup dofGroup;
    private final RadioGroup gyroGroup;
    private final TextView result;
    /**
     * Set while graphicsResult() checks buttons, so those checks are not reported as user changes.
     */
    private boolean synchronizing;
    private int msaa;
    private int af;
    private boolean mipmapping;
    private boolean roomFps;
    private boolean gyro;
    private boolean dof;

    private int dp(int value)
    {
        return Math.round(value * getContext().getResources()
            .getDisplayMetrics().density);
    }

    private LinearLayout row(LinearLayout parent, String name)
    {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(getContext());
        label.setText(name);
        label.setTextSize(14);
        row.addView(label, new LinearLayout.LayoutParams(dp(196),
            ViewGroup.LayoutParams.WRAP_CONTENT));
        parent.addView(row);
        return row;
    }

    private RadioGroup options(LinearLayout parent, String[] names,
                               int[] values, int selected, int kind)
    {
        RadioGroup group = new RadioGroup(getContext());
        group.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < names.length; ++i)
        {
            RadioButton option = new RadioButton(getContext());
            option.setId(View.generateViewId());
            option.setText(names[i]);
            option.setTextSize(14);
            option.setTag(values[i]);
            group.addView(option, new RadioGroup.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // This initial check runs before the change listener is attached, so it reports
            // nothing.
            if (values[i] == selected)
                group.check(option.getId());
        }
        // Pad every row to four columns so the options line up.
        for (int i = names.length; i < 4; ++i)
            group.addView(new View(getContext()),
                new RadioGroup.LayoutParams(0, 0, 1));
        parent.addView(group, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // kind 0-4 select MSAA, AF, mipmapping, Room/FPS and gyro; any other kind is depth of
        // field. Every change reports all six values.
        group.setOnCheckedChangeListener((ignore, id) ->
        {
            if (synchronizing || id == RadioGroup.NO_ID) return;
            int value = (int)group.findViewById(id).getTag();
            if (kind == 0) msaa = value;
            else if (kind == 1) af = value;
            else if (kind == 2) mipmapping = value != 0;
            else if (kind == 3) roomFps = value != 0;
            else if (kind == 4) gyro = value != 0;
            else dof = value != 0;
            // Arguments go in the order MSAA, AF, mipmapping, Room/FPS, depth of field, gyro. The
            // graphics array instead holds gyro at 4 and depth of field at 5.
            graphicsListener.changed(msaa, af,
                mipmapping, roomFps, dof, gyro);
        });
        return group;
    }

    CheatDialog(Context context, int flags, int[] graphics,
                Listener changeListener, GraphicsListener graphicsCallback)
    {
        super(context);
        listener = changeListener;
        graphicsListener = graphicsCallback;
        // graphics holds at least six entries: MSAA, AF, mipmapping, Room/FPS, gyro, depth of
        // field.
        msaa = graphics[0];
        af = graphics[1];
        mipmapping = graphics[2] != 0;
        roomFps = graphics[3] != 0;
        gyro = graphics[4] != 0;
        dof = graphics[5] != 0;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        content.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText("Ingame Options");
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0, 0, 0, dp(12));
        content.addView(title);

        LinearLayout cheats = row(content, "Debug Cheats:");
        CheckBox health = new CheckBox(context);
        health.setText("Infinite Health");
        health.setTextSize(14);
        health.setChecked((flags & 1) != 0);
        cheats.addView(health);
        CheckBox ammo = new CheckBox(context);
        ammo.setText("Infinite Ammo");
        ammo.setTextSize(14);
        ammo.setChecked((flags & 2) != 0);
        cheats.addView(ammo);
        // Both boxes share this listener, which rebuilds the whole mask: bit 1 health, bit 2 ammo.
        CompoundButton.OnCheckedChangeListener cheatListener =
            (ignore, ignoredChecked) -> changeListener.flags(
                (health.isChecked() ? 1 : 0)
                | (ammo.isChecked() ? 2 : 0));
        health.setOnCheckedChangeListener(cheatListener);
        ammo.setOnCheckedChangeListener(cheatListener);

        LinearLayout weaponRow = row(content, "Select Weapon/Accesory:");
        Spinner weapons = new Spinner(context);
        ArrayAdapter<String> weaponAdapter = new ArrayAdapter<>(context,
            android.R.layout.simple_spinner_item, NAMES);
        weaponAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item);
        weapons.setAdapter(weaponAdapter);
        weaponRow.addView(weapons, new LinearLayout.LayoutParams(0,
            dp(48), 1));
        Button add = new Button(context);
        add.setText("ADD");
        add.setTextSize(14);
        add.setMinWidth(0);
        add.setMinimumWidth(0);
        add.setOnClickListener((ignore) ->
            changeListener.weapon(IDS[weapons.getSelectedItemPosition()]));
        weaponRow.addView(add, new LinearLayout.LayoutParams(dp(64), dp(48)));

        msaaGroup = options(row(content, "Multisample:"),
            new String[]{"No MSAA","2x MSAA","4x MSAA"},
            new int[]{0,2,4}, msaa, 0);
        afGroup = options(row(content, "Anisotropic Filtering:"),
            new String[]{"No","2x AF","4x AF","8x AF"},
            new int[]{1,2,4,8}, af, 1);
        mipGroup = options(row(content, "Mipmapping:"),
            new String[]{"ON","OFF"}, new int[]{1,0},
            mipmapping ? 1 : 0, 2);
        fpsGroup = options(row(content, "Room/FPS:"),
            new String[]{"ON","OFF"}, new int[]{1,0},
            roomFps ? 1 : 0, 3);
        dofGroup = options(row(content, "Depth of Field:"),
            new String[]{"ON","OFF"}, new int[]{1,0},
            dof ? 1 : 0, 5);
        gyroGroup = options(row(content, "Gyroscope-Aiming:"),
            new String[]{"ON","OFF"}, new int[]{1,0},
            gyro ? 1 : 0, 4);

        result = new TextView(context);
        result.setPadding(0, dp(8), 0, 0);
        result.setTextSize(12);
        result.setText((msaa != 0 ? msaa + "x MSAA" : "No MSAA")
            + " / " + af + "x AF / Mipmapping "
            + (mipmapping ? "ON" : "OFF") + " / Room/FPS "
            + (roomFps ? "ON" : "OFF") + " / Depth of Field "
            + (dof ? "ON" : "OFF") + " / Gyroscope "
            + (gyro ? "ON" : "OFF"));
        content.addView(result);

        Button close = new Button(context);
        close.setText("Return to game");
        close.setOnClickListener((ignore) -> dismiss());
        content.addView(close);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        setContentView(scroll);
        // Touches outside do not close the dialog; only the button or controller keys do.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (getWindow() != null)
        {
            int width = getContext().getResources()
                .getDisplayMetrics().widthPixels;
            // Capped at 800dp or 96% of the screen width. At 1080 px and density 2.625 this is
            // min(2100, 1037) = 1037.
            getWindow().setLayout(Math.min(dp(800), Math.round(width * 0.96f)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Shows the applied graphics state without reporting it back. */
    void graphicsResult(int[] graphics, String message)
    {
        synchronizing = true;
        msaa = graphics[0];
        af = graphics[1];
        mipmapping = graphics[2] != 0;
        roomFps = graphics[3] != 0;
        gyro = graphics[4] != 0;
        dof = graphics[5] != 0;
        RadioGroup[] groups = {
            msaaGroup, afGroup, mipGroup, fpsGroup, dofGroup, gyroGroup};
        for (int gi = 0; gi < groups.length; ++gi)
        {
            RadioGroup group = groups[gi];
            for (int i = 0; i < group.getChildCount(); ++i)
                if (group.getChildAt(i) instanceof RadioButton)
                {
                    RadioButton button = (RadioButton)group.getChildAt(i);
                    int value = (int)button.getTag();
                    // Only the on/off groups use this; MSAA and AF compare the raw value.
                    boolean enabled = value != 0;
                    if ((group == msaaGroup && value == msaa)
                        || (group == afGroup && value == af)
                        || (group == mipGroup && enabled == mipmapping)
                        || (group == fpsGroup && enabled == roomFps)
                        || (group == dofGroup && enabled == dof)
                        || (group == gyroGroup && enabled == gyro))
                        group.check(button.getId());
                }
        }
        synchronizing = false;
        result.setText(message);
    }

    void result(String message)
    {
        result.setText(message);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int code = event.getKeyCode();
        // Select, Start and B close on the first press only. Releases and repeats are still
        // consumed, so they reach nothing else.
        if (code == KeyEvent.KEYCODE_BUTTON_SELECT
            || code == KeyEvent.KEYCODE_BUTTON_START
            || code == KeyEvent.KEYCODE_BUTTON_B)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0)
                dismiss();
            return true;
        }
        // A is replayed as D-pad center with the same action, times and repeat count, so it
        // activates the focused control.
        if (code == KeyEvent.KEYCODE_BUTTON_A)
            return super.dispatchKeyEvent(new KeyEvent(
                event.getDownTime(), event.getEventTime(),
                event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER,
                event.getRepeatCount()));
        return super.dispatchKeyEvent(event);
    }
}
