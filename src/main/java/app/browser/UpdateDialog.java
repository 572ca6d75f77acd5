/*
 * Shows a dialog listing what changed in the current version. Its title embeds the app_version
 * string, and each entry of the update_contents array becomes one row. It reuses the dialog_list
 * layout and binds rows through a SimpleAdapter.
 */
package app.browser;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.sibimobilelab.amazebrowses.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UpdateDialog {

    public static void showUpdateDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(context.getString(R.string.dialog_update_instroduction_title, context.getString(R.string.app_version)));
        // A null listener means the OK button only closes the dialog.
        builder.setPositiveButton(R.string.btn_ok, null);
        final View customView = LayoutInflater.from(context).inflate(R.layout.dialog_list, null, false);
        builder.setView(customView);
        final List<Map<String, String>> items = new ArrayList<>();
        final String[] texts = context.getResources().getStringArray(R.array.update_contents);

        for (int i = 0; i < texts.length; i++) {
            // SimpleAdapter needs one map per row; the single key ties the text to the item's
            // content view.
            final Map<String, String> item = new HashMap<>();
            item.put("UPDATE_CONTENT", texts[i]);
            items.add(item);
        }

        final SimpleAdapter adapter = new SimpleAdapter(context,
                items,
                R.layout.dialog_update_item,
                new String[] {
                        "UPDATE_CONTENT",
                },
                new int[] {
                        R.id.dialog_update_item_content
                });
        final ListView list = customView.findViewById(R.id.dialog_list);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        builder.create().show();
    }
}
