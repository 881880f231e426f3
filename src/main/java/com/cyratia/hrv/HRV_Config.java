/*
 * Builds and shows the settings dialog with sliders for recording interval, artefact filter and
 * stress alarm, two sound picker buttons, three check boxes and a light/dark/auto radio group,
 * each prefilled from the shared fields declared in HRV_Root. Slider, check box and radio changes
 * reach those fields only in the OK handler. That handler converts widget positions back to
 * values, stores them, passes the interval and filter to rr_vector, reruns layout_config if the
 * mode changed and persists everything with write_preferences. The reset button asks for
 * confirmation, calls reset_preferences and refills the widgets from the fields without calling
 * dismiss.
 */
package com.cyratia.hrv;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;

/**
 * Supplies edit_config for the activity chain; the fields and helpers it uses are declared in
 * HRV_Root.
 */
public abstract class HRV_Config extends HRV_Dialog {
    // show config dialog
    @Override
    void edit_config()
    {
        // The activity itself is the dialog's context, and this reference is captured by the OK
        // handler so it can close the dialog.
        MyDialog diag = new MyDialog(this);

        diag.setTitle(string_settings);
        addHelpButton(diag, "settings.html");

        // 10 dip in pixels is the base unit: the layout gets it as left padding and half of it on
        // the right and bottom, and the margins below double, triple or use a negative half of it
        // to tighten spacing.
        int padding = DipToPixels(10);

        LinearLayout layout1 = new LinearLayout(this);
        layout1.setOrientation(LinearLayout.VERTICAL);
        layout1.setPadding(padding, 0, padding/2, padding/2);

        // The sliders are final locals so the OK and reset listeners can read and set them after
        // the method returns.
        final SeekBar interval_slider = diag.addSeekBar(layout1, string_recording_interval, rec_interval, rec_interval_min, rec_interval_max, rec_interval_prec, "mm:ss", null, null);
        // The fraction is passed as a whole percent, so 0.25 becomes 25, with 4 and 50 as bounds
        // and the off label; the OK handler decodes the position.
        final SeekBar artefact_slider = diag.addSeekBar(layout1, string_artefact_filter, (int) (artefact_filter*100), 4, 50, "%", string_off, null);
        // The stress limit is edited in the range 0 to 150, and its position is stored unchanged
        // on OK.
        final SeekBar stress_alarm_slider = diag.addSeekBar(layout1, "Stress Alarm", stress_index_limit, 0, 150, "", string_off, null);
        // The picker opens on click, independent of the OK handler.
        Button but_stress_sound = new Button(this);
        if (dark_layout) but_stress_sound.setTextColor(0xffcccccc);
        but_stress_sound.setText(string_select_sound);
        but_stress_sound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                select_sound("Stress Alarm");
            }
        });
        layout1.addView(but_stress_sound);
        ((LinearLayout.LayoutParams)but_stress_sound.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
        ((LinearLayout.LayoutParams)but_stress_sound.getLayoutParams()).gravity = Gravity.CENTER;

        // bin width slider is not shown
        final SeekBar bin_width_slider = null;

        final CheckBox cb_continuous_recording = diag.newCheckBox();
        cb_continuous_recording.setTextSize(17);
        cb_continuous_recording.setText("  " + string_continuous_recording); // spaces for positioning text to the right of the check box
        // Each check box starts from its shared flag and is read back only in the OK handler.
        cb_continuous_recording.setChecked(sliding_interval);
        layout1.addView(cb_continuous_recording);
        ((LinearLayout.LayoutParams)cb_continuous_recording.getLayoutParams()).topMargin = padding*2;

        final CheckBox cb_auto_start = diag.newCheckBox();
        cb_auto_start.setTextSize(17);
        cb_auto_start.setText("  " + string_automatic_start); // spaces for positioning text to the right of the check box
        cb_auto_start.setChecked(auto_start);
        layout1.addView(cb_auto_start);
        ((LinearLayout.LayoutParams)cb_auto_start.getLayoutParams()).topMargin = -padding/2;

        final CheckBox cb_play_sound = diag.newCheckBox();
        cb_play_sound.setTextSize(17);
        cb_play_sound.setText("  " + string_play_finish_sound); // spaces for positioning text to the right of the check box
        cb_play_sound.setChecked(play_finish_sound);
        layout1.addView(cb_play_sound);
        ((LinearLayout.LayoutParams)cb_play_sound.getLayoutParams()).topMargin = -padding/2;

        // Same picker as above, opened under the "End of Recording" title; its negative top margin
        // keeps it close to the play-sound check box.
        Button but_finish_sound = new Button(this);
        if (dark_layout) but_finish_sound.setTextColor(0xffcccccc);
        but_finish_sound.setText(string_select_sound);
        but_finish_sound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                select_sound("End of Recording");
            }
        });
        layout1.addView(but_finish_sound);
        ((LinearLayout.LayoutParams)but_finish_sound.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
        ((LinearLayout.LayoutParams)but_finish_sound.getLayoutParams()).gravity = Gravity.CENTER;
        ((LinearLayout.LayoutParams)but_finish_sound.getLayoutParams()).topMargin = -padding/2;

        TextView tv_layout_mode = diag.newTextView();
        tv_layout_mode.setText(string_display_mode);
        tv_layout_mode.setTextSize(18);
        layout1.addView(tv_layout_mode);
        ((LinearLayout.LayoutParams)tv_layout_mode.getLayoutParams()).topMargin = padding*3;

        // radio button ids are 1000 + layout mode (0 = light, 1 = dark, 2 = auto)
        RadioGroup grp_dark = new RadioGroup(context);
        grp_dark.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton button;
        // Display order is auto, light, dark, but each id is 1000 plus its mode number, so the
        // mapping never depends on position.
        button = diag.newRadioButton();
        button.setText(" auto  ");
        button.setId(1002);
        grp_dark.addView(button);
        button = diag.newRadioButton();
        button.setText(" " + string_light + "    ");
        button.setId(1000);
        grp_dark.addView(button);
        button = diag.newRadioButton();
        button.setText(" " + string_dark);
        button.setId(1001);
        grp_dark.addView(button);
        // Preselects the current mode; with the default layout_mode 2 this checks id 1002, the
        // auto button.
        grp_dark.check(1000 + layout_mode);
        layout1.addView(grp_dark);

        diag.setView(layout1);

        diag.setPositiveButton(string_ok, new DialogInterface.OnClickListener(){
            public void onClick(final DialogInterface di, final int which){
                int progress;
                progress = interval_slider.getProgress();
                // Reverses the slider scaling: position 6 gives 6*10+60 = 120 seconds.
                int cur_rec_interval = progress*rec_interval_prec + rec_interval_min;
                if (cur_rec_interval != rec_interval){
                    rec_interval = cur_rec_interval;
                    // While a recording runs, only the field changes and rr_vector keeps its
                    // current interval.
                    if (!recording) rr_vector.setRecInterval(rec_interval);
                }

                progress = artefact_slider.getProgress(); // 0..
                // Position 0 means off; any other position p stands for p+4 percent, so 21 becomes
                // 25 and then 0.25.
                if (progress > 0) progress += 4;

                artefact_filter = progress / 100f;
                // An off filter shows the right RR label in the weak color, any other value in the
                // strong one.
                if (artefact_filter == 0) tv_rr_right.setTextColor(text_clr_weak); else tv_rr_right.setTextColor(text_clr_strong);

                stress_index_limit = stress_alarm_slider.getProgress(); // 0..150

                if (bin_width_slider != null) {
                    progress = bin_width_slider.getProgress();
                    int cur_rr_bin_width = progress+1;
                    if (cur_rr_bin_width != rr_bin_width){
                        rr_bin_width = cur_rr_bin_width;
                        if (!recording) rr_vector.setBinWidth(rr_bin_width);
                    }
                }

                // The check boxes are copied back unconditionally, unlike the interval and layout
                // mode, which are compared first.
                sliding_interval = cb_continuous_recording.isChecked();
                auto_start = cb_auto_start.isChecked();
                play_finish_sound = cb_play_sound.isChecked();
                // Subtracting 1000 turns the checked id back into mode 0, 1 or 2.
                int cur_layout_mode = grp_dark.getCheckedRadioButtonId() - 1000;
                if (cur_layout_mode != layout_mode){
                    layout_mode = cur_layout_mode;
                    // layout_config runs only when the mode actually changed.
                    layout_config();
                }
                // Persisting comes after every field is updated, so the stored preferences match
                // what the dialog showed.
                write_preferences();

                // Unlike the interval, the filter goes to rr_vector even during a recording.
                rr_vector.setArtefactFilter(artefact_filter);
                // Auto dismiss is turned off below, so the dialog has to be closed here.
                diag.dismiss();

            }
        }); // end OnClickListener

        // Nothing is reset unless the second, confirming dialog's OK is pressed.
        diag.setNegativeButton(string_reset, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(final DialogInterface dialog, final int which){

                // HRV_Config.this is needed because plain this would be the listener.
                MyDialog reset_dialog = new MyDialog(HRV_Config.this);
                reset_dialog.setTitle(string_reset);
                reset_dialog.setMessage(string_reset_preferences);
                reset_dialog.setLeftMargin(10);
                reset_dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int which){
                        // After the fields are reset, the widgets are refilled from them with the
                        // inverse of the OK scaling, so pressing OK afterwards stores the reset
                        // values.
                        reset_preferences();

                        int progress;
                        progress = rec_interval - rec_interval_min;
                        // Inverse of the OK formula: 120 seconds gives (120-60)/10 = 6.
                        interval_slider.setProgress(progress / rec_interval_prec);

                        // Adding 0.5 rounds to the nearest percent before truncation; 0.25 gives
                        // 25-4 = 21, and an off filter gives -4, which is clamped to position 0.
                        progress = (int) (artefact_filter * 100f + 0.5f) - 4;
                        if (progress < 0) progress = 0;
                        artefact_slider.setProgress(progress);

                        stress_alarm_slider.setProgress(stress_index_limit);
                        if (bin_width_slider != null) bin_width_slider.setProgress(rr_bin_width-1);
                        cb_continuous_recording.setChecked(sliding_interval);
                        cb_auto_start.setChecked(auto_start);
                        cb_play_sound.setChecked(play_finish_sound);
                        grp_dark.check(1000 + layout_mode);
                    }
                });

                reset_dialog.setNegativeButton(string_cancel, null);
                reset_dialog.show();
            }
        }); // end OnClickListener

        diag.setAutoDismiss(false); // to prevent automatic dismiss when overriding

        // Skips showing when the activity is already finishing, since a dialog cannot be attached
        // to a window that is going away.
        if (!isFinishing()) diag.show_fullscreen();
    }
}
