// Stands in for the chunked download manager library: its entry point, shared by the download service and screens.
package com.downloader.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.downloader.core.db.DownloadDatabase;
import com.downloader.core.model.DownloadTask;
import com.downloader.core.model.listener.DownloadCallback;
import com.downloader.core.model.listener.DownloadObserver;

import i.gh.mt.am.extractor.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class DownloadManager {
    /** Connect and read timeout of every request, in milliseconds. */
    public static int timeout = 20000;
    private static DownloadManager instance;

    public boolean initialized, bound;
    public DownloadDatabase database;
    public DownloadRepository repository;
    private File folder;
    private final List<DownloadObserver> observers = new CopyOnWriteArrayList<>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) instance = new DownloadManager();
        return instance;
    }

    /** folder: the default download folder, a path or a name under external storage. */
    public synchronized void init(Context context, String folder) {
        File file = new File(folder);
        this.folder = file.isAbsolute() ? file : new File(Environment.getExternalStorageDirectory(), folder);
        database = new DownloadDatabase(context);
        repository = new DownloadRepository(this, database);
        initialized = bound = true;
    }

    public void addObserver(DownloadObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(DownloadObserver observer) {
        observers.remove(observer);
    }

    public void addListener(DownloadCallback callback) {
        addObserver(callback);
    }

    public void removeListener(DownloadCallback callback) {
        removeObserver(callback);
    }

    /** Events reach the observers on the main thread, in the order they happened. */
    void fire(final Consumer<DownloadObserver> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DownloadObserver observer : observers) event.accept(observer);
        });
    }

    /** Returns the task id, -1 when it can't be queued. */
    public int addDownload(String url, String name) {
        return add(url, name, null, folder);
    }

    /** Returns the task id, -1 when it can't be queued, -2 when the URL is already queued. */
    public int enqueue(DownloadInfo info, String folder) {
        if (!TextUtils.isEmpty(info.url) && !repository.taskStore.findTasks("URL=? AND STATE<>5", info.url).isEmpty()) return -2;
        return add(info.url, info.fileName, info.mimeType, folder == null ? this.folder : new File(folder));
    }

    private int add(String url, String name, String mimeType, File folder) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(name)) return -1;
        final DownloadTask task = new DownloadTask();
        task.url = url;
        task.title = name;
        task.mimeType = mimeType;
        task.filePath = new File(folder, name).getPath();
        repository.taskStore.save(task);
        fire(o -> o.onAdded(task.id, task.title));
        try {
            repository.resumeDownload(task.id);
        } catch (IOException e) {
            return -1;
        }
        return task.id;
    }

    public void pause(int id) {
        repository.pause(id);
    }

    public void remove(int id) {
        repository.remove(id, false);
    }

    public void delete(int id) {
        repository.remove(id, true);
    }
}
