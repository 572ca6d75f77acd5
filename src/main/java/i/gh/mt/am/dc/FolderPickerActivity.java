/*
 * Builds its screen in code: a path label, a list of subfolder names and optional create and
 * select buttons. show is the only place the current folder changes; it sets folder, relabels the
 * path and refills names, the list the adapter displays. Clicking a name enters that child, or the
 * parent for "..", the create button makes config.newFolderName inside the current folder and
 * enters it, and select returns the current folder's absolute path.
 */
package i.gh.mt.am.dc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

import app.prefs.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Walks the folders from the start path; "select" returns result code 1 with "selected_dir".
 */
public class FolderPickerActivity extends AppCompatActivity {
    private FolderPickerIntent config;
    private File folder;
    private TextView pathView;
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies to the window.
        setTheme(AppSettings.getDirectoryChooserActivityTheme());
        super.onCreate(savedInstanceState);
        config = (FolderPickerIntent) getIntent().getSerializableExtra("config");
        // Without the extra every option is off: no create or select button, and the start is
        // external storage.
        if (config == null) config = new FolderPickerIntent();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        root.addView(pathView);
        ListView list = new ListView(this);
        // The adapter is backed by names itself, so show edits that list in place and only
        // notifies.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                // ".." is listed only when a parent exists, so getParentFile is not null here.
                show("..".equals(name) ? folder.getParentFile() : new File(folder, name));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Both the flag and a non-empty name are needed; the name is also the button's label.
        if (config.allowCreate && !TextUtils.isEmpty(config.newFolderName)) {
            Button create = new Button(this);
            create.setText(config.newFolderName);
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File created = new File(folder, config.newFolderName);
                    // An existing folder of that name is simply entered; if mkdir fails, for
                    // example because a file has that name, nothing happens.
                    if (created.isDirectory() || created.mkdir()) show(created);
                }
            });
            root.addView(create);
        }
        if (config.selectFolders) {
            Button select = new Button(this);
            select.setText(R.string.dialog_button_select);
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Result code 1, not RESULT_OK (-1), so callers must test for 1.
                    setResult(1, new Intent().putExtra("selected_dir", folder.getAbsolutePath()));
                    finish();
                }
            });
            root.addView(select);
        }
        setContentView(root);

        File start = TextUtils.isEmpty(config.startPath) ? null : new File(config.startPath);
        // An empty, missing or non-directory start path falls back to external storage.
        show(start != null && start.isDirectory() ? start : Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        folder = dir;
        pathView.setText(dir.getAbsolutePath());
        names.clear();
        // listFiles gives null for an unreadable folder, which then shows only "..".
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) names.add(f.getName());
            }
        }
        // Plain String order, so "Zeta" sorts before "alpha".
        Collections.sort(names);
        // Added after sorting so it stays on top; at the root "/" there is no parent and no "..".
        if (dir.getParentFile() != null) names.add(0, "..");
        adapter.notifyDataSetChanged();
    }
}
