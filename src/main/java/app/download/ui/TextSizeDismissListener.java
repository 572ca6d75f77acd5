/*
 * Reapplies settings to the tabs whenever the text size dialog closes, so a size saved by OK
 * reaches open pages.
 */
package app.download.ui;

import android.content.DialogInterface;

import app.browser2.TabManager;

final class TextSizeDismissListener implements DialogInterface.OnDismissListener{
    final SettingsFragment fragment;

    TextSizeDismissListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        TabManager.applySettingsToTabs();
    }
}
