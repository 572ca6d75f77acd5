/*
 * Subclasses pick the export or import constructor and implement run. doInBackground opens a
 * writable BrowserDao of its own, calls run and closes dbHelper whether run succeeded or not; an
 * IOException becomes false. failedMessage also tells onPostExecute which kind of task this was.
 */
package i.gh.mt.am.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.sibimobilelab.amazebrowses.R;

import amaze.view.ToastHelper;
import app.browser.DownloadUtils;
import i.gh.mt.am.db.BrowserDao;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a list into a file of the download folder, or reads one from what the file picker gave,
 * off the main thread, and toasts the outcome.
 */
abstract class FileTask extends AsyncTask<Void, Void, Boolean> {
    final Context context;
    final File file;
    /** Where an import reads from: a content or file URI. */
    final Uri source;
    private final int failedMessage;

    /** An export into the download folder. */
    FileTask(Context context, String fileName) {
        this.context = context;
        // The target name is fixed per subclass; write replaces any file already there.
        this.file = new File(DownloadUtils.getDownloadFolder(context), fileName);
        this.source = null;
        this.failedMessage = R.string.toast_export_failed;
    }

    /** An import. */
    FileTask(Context context, Uri source, int failedMessage) {
        this.context = context;
        this.file = null;
        this.source = source;
        this.failedMessage = failedMessage;
    }

    abstract void run(BrowserDao dao) throws IOException;

    @Override
    protected Boolean doInBackground(Void... params) {
        BrowserDao dao = new BrowserDao(context);
        dao.openDatabase(true);
        try {
            run(dao);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            dao.dbHelper.close();
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (!done) {
            ToastHelper.showToast(context, failedMessage);
        } else if (failedMessage == R.string.toast_export_failed) {
            ToastHelper.showToast(context, context.getString(R.string.toast_export_successful, file.getPath()));
        } else {
            ToastHelper.showToast(context, R.string.toast_import_successful);
        }
    }

    void write(String text) throws IOException {
        // FileWriter truncates an existing file and uses the platform's default charset.
        Writer writer = new FileWriter(file);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /** The source's lines, trimmed, without empty ones. */
    List<String> readLines() throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getContentResolver().openInputStream(source)));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed before being kept, so "  a.com  " becomes "a.com", and
                // whitespace-only lines are dropped.
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    static String lines(List<String> list) {
        StringBuilder text = new StringBuilder();
        // Every entry ends with a newline, the last included; an empty list gives "".
        for (String s : list) text.append(s).append('\n');
        return text.toString();
    }
}
