/*
 * Saves the text size chosen in the dialog when OK is pressed, reversing the seek bar: progress 3
 * is saved as 5 minus 3, which is 2.
 */
package app.download.ui;

import android.content.DialogInterface;
import android.widget.SeekBar;

import app.prefs.AppSettings;

/**
 * 提交设置的文字大小
 */

final class TextSizeConfirmListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;
    final SeekBar seekBar;

    TextSizeConfirmListener(SettingsFragment fragment, SeekBar seekBar) {
        this.fragment = fragment;
        this.seekBar = seekBar;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppSettings.setTextSize(5 - seekBar.getProgress());
    }
}
