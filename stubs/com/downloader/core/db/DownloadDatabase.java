// Stands in for the chunked download manager library: its SQLite store of tasks and their chunks.
package com.downloader.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.downloader.core.model.DownloadChunk;
import com.downloader.core.model.DownloadItem;
import com.downloader.core.model.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps download tasks and their byte-range chunks in two SQLite tables. TaskStore and ChunkStore
 * read rows by column position. They save a row by inserting it when its id is 0, keeping the new
 * row id, and by updating it by id otherwise. getItems and toList turn task rows into DownloadItem
 * entries, each with its chunks. Deleting a task removes its chunks before the task row. read and
 * findChunks close the cursor they walk.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
    public final TaskStore taskStore = new TaskStore();
    public final ChunkStore chunkStore = new ChunkStore();

    public DownloadDatabase(Context context) {
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TASKS (ID INTEGER PRIMARY KEY AUTOINCREMENT, URL TEXT, TITLE TEXT, PATH TEXT, "
                + "MIME TEXT, SIZE INTEGER, STATE INTEGER, COMPLETED INTEGER)");
        db.execSQL("CREATE TABLE CHUNKS (ID INTEGER PRIMARY KEY AUTOINCREMENT, TASK INTEGER, START INTEGER, "
                + "END INTEGER, DONE INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<DownloadItem> getItems(int state) {
        return toList(taskStore.query("STATE=?", String.valueOf(state)));
    }

    public List<DownloadItem> toList(Cursor cursor) {
        List<DownloadItem> items = new ArrayList<>();
        for (DownloadTask task : taskStore.read(cursor)) {
            DownloadItem item = new DownloadItem();
            item.loadFrom(task, chunkStore.findChunks(task.id));
            items.add(item);
        }
        return items;
    }

    private void save(String table, int id, ContentValues values) {
        getWritableDatabase().update(table, values, "ID=?", new String[]{String.valueOf(id)});
    }

    public final class TaskStore {
        public Cursor query() {
            return query(null);
        }

        Cursor query(String selection, String... args) {
            return getReadableDatabase().query("TASKS", null, selection, args, null, null, "ID");
        }

        public DownloadTask findTask(int id) {
            List<DownloadTask> tasks = findTasks("ID=?", String.valueOf(id));
            return tasks.isEmpty() ? null : tasks.get(0);
        }

        public List<DownloadTask> findTasks(String selection, String... args) {
            return read(query(selection, args));
        }

        List<DownloadTask> read(Cursor c) {
            List<DownloadTask> tasks = new ArrayList<>();
            while (c.moveToNext()) {
                DownloadTask t = new DownloadTask();
                t.id = c.getInt(0);
                t.url = c.getString(1);
                t.title = c.getString(2);
                t.filePath = c.getString(3);
                t.mimeType = c.getString(4);
                t.size = c.getLong(5);
                t.state = c.getInt(6);
                t.completedTime = c.getLong(7);
                tasks.add(t);
            }
            c.close();
            return tasks;
        }

        public synchronized void save(DownloadTask t) {
            ContentValues v = new ContentValues();
            v.put("URL", t.url);
            v.put("TITLE", t.title);
            v.put("PATH", t.filePath);
            v.put("MIME", t.mimeType);
            v.put("SIZE", t.size);
            v.put("STATE", t.state);
            v.put("COMPLETED", t.completedTime);
            if (t.id == 0) t.id = (int) getWritableDatabase().insert("TASKS", null, v);
            else DownloadDatabase.this.save("TASKS", t.id, v);
        }

        public void delete(int id) {
            String[] args = {String.valueOf(id)};
            getWritableDatabase().delete("CHUNKS", "TASK=?", args);
            getWritableDatabase().delete("TASKS", "ID=?", args);
        }
    }

    public final class ChunkStore {
        public List<DownloadChunk> findChunks(int taskId) {
            Cursor c = getReadableDatabase().query("CHUNKS", null, "TASK=?", new String[]{String.valueOf(taskId)},
                    null, null, "ID");
            List<DownloadChunk> list = new ArrayList<>();
            while (c.moveToNext()) {
                DownloadChunk chunk = new DownloadChunk();
                chunk.id = c.getInt(0);
                chunk.taskId = c.getInt(1);
                chunk.start = c.getLong(2);
                chunk.end = c.getLong(3);
                chunk.done = c.getLong(4);
                list.add(chunk);
            }
            c.close();
            return list;
        }

        public synchronized void save(DownloadChunk chunk) {
            ContentValues v = new ContentValues();
            v.put("TASK", chunk.taskId);
            v.put("START", chunk.start);
            v.put("END", chunk.end);
            v.put("DONE", chunk.done);
            if (chunk.id == 0) chunk.id = (int) getWritableDatabase().insert("CHUNKS", null, v);
            else DownloadDatabase.this.save("CHUNKS", chunk.id, v);
        }
    }
}
