// Stands in for the chunked download manager library: runs each task as ranged HTTP chunks into part files, then merges them.
package com.downloader.core;

import com.downloader.core.db.DownloadDatabase;
import com.downloader.core.model.DownloadChunk;
import com.downloader.core.model.DownloadTask;
import com.downloader.core.model.listener.DownloadObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadRepository {
    private static final int CHUNKS = 3;

    public final DownloadDatabase.TaskStore taskStore;
    public final DownloadDatabase.ChunkStore chunkStore;
    private final DownloadManager manager;
    private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();

    DownloadRepository(DownloadManager manager, DownloadDatabase database) {
        this.manager = manager;
        taskStore = database.taskStore;
        chunkStore = database.chunkStore;
    }

    public List<DownloadTask> getTasksByState(int state) {
        return taskStore.findTasks("STATE=?", String.valueOf(state));
    }

    public synchronized void resumeDownload(int id) throws IOException {
        DownloadTask task = taskStore.findTask(id);
        if (task == null) throw new IOException("No download task " + id);
        if (task.state == 5 || jobs.containsKey(id)) return;
        File folder = new File(task.filePath).getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create " + folder);
        if (jobs.isEmpty()) manager.fire(DownloadObserver::onStart);
        Job job = new Job(task);
        jobs.put(id, job);
        new Thread(job, "download-" + id).start();
    }

    void remove(int id, boolean withFile) {
        Job job = jobs.get(id);
        if (job != null) job.stop(true);
        DownloadTask task = taskStore.findTask(id);
        if (task == null) return;
        deleteParts(task, chunkStore.findChunks(id));
        taskStore.delete(id);
        if (withFile) new File(task.filePath).delete();
    }

    void pause(int id) {
        Job job = jobs.get(id);
        if (job != null) job.stop(false);
    }

    private static File part(DownloadTask task, DownloadChunk chunk) {
        return new File(task.filePath + ".part" + chunk.id);
    }

    private static void deleteParts(DownloadTask task, List<DownloadChunk> chunks) {
        for (DownloadChunk chunk : chunks) part(task, chunk).delete();
    }

    private final class Job implements Runnable {
        final DownloadTask task;
        final List<HttpURLConnection> connections = new CopyOnWriteArrayList<>();
        volatile boolean paused, cancelled;
        volatile IOException error;
        long lastTime, lastDone;

        Job(DownloadTask task) {
            this.task = task;
        }

        void stop(boolean cancel) {
            if (cancel) cancelled = true;
            else paused = true;
            for (HttpURLConnection connection : connections) connection.disconnect();
        }

        @Override
        public void run() {
            final int id = task.id;
            final String name = task.title;
            manager.fire(o -> o.onStarted(id, name));
            List<DownloadChunk> chunks = chunkStore.findChunks(id);
            try {
                if (chunks.isEmpty()) chunks = prepare();
                task.state = 2;
                taskStore.save(task);
                final CountDownLatch latch = new CountDownLatch(chunks.size());
                for (final DownloadChunk chunk : chunks) {
                    new Thread(() -> {
                        try {
                            fetch(chunk);
                        } catch (IOException e) {
                            error = e;
                        } finally {
                            latch.countDown();
                        }
                    }).start();
                }
                lastTime = System.nanoTime();
                lastDone = total(chunks);
                boolean finished;
                do {
                    finished = latch.await(500, TimeUnit.MILLISECONDS);
                    report(chunks);
                } while (!finished);
                if (stopped(chunks)) return;
                if (error != null) throw error;
                if (task.size >= 0 && total(chunks) != task.size) throw new IOException("Length differs");
                task.state = 4;
                taskStore.save(task);
                try (OutputStream out = new FileOutputStream(task.filePath)) {
                    for (DownloadChunk chunk : chunks) Files.copy(part(task, chunk).toPath(), out);
                }
                deleteParts(task, chunks);
                task.state = 5;
                task.completedTime = System.currentTimeMillis();
                taskStore.save(task);
                manager.fire(o -> o.onCompleted(id, name));
            } catch (IOException | InterruptedException e) {
                if (stopped(chunks)) return;
                // Merging the chunks into the file failed (state 4); any other error, an HTTP error
                // too, is a lost connection and leaves the task paused, to be started again.
                boolean failed = task.state == 4;
                if (!failed) task.state = 3;
                taskStore.save(task);
                manager.fire(o -> {
                    if (failed) o.onFailed(id, name);
                    else o.onConnectionLost(id, name);
                });
            } finally {
                jobs.remove(id);
                if (jobs.isEmpty()) manager.fire(DownloadObserver::onStop);
            }
        }

        /** Ends a paused or removed task; false when it was neither. */
        private boolean stopped(List<DownloadChunk> chunks) {
            final int id = task.id;
            final String name = task.title;
            if (cancelled) {
                deleteParts(task, chunks);
                manager.fire(o -> o.onCancelled(id, name));
            } else if (paused) {
                task.state = 3;
                taskStore.save(task);
                manager.fire(o -> o.onPaused(id, name));
            }
            return cancelled || paused;
        }

        private HttpURLConnection open(String range) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setConnectTimeout(DownloadManager.timeout);
            connection.setReadTimeout(DownloadManager.timeout);
            if (range != null) connection.setRequestProperty("Range", "bytes=" + range);
            connections.add(connection);
            return connection;
        }

        /** Learns the size and range support, then splits the task into chunks (state 1). */
        private List<DownloadChunk> prepare() throws IOException {
            HttpURLConnection connection = open("0-");
            int code;
            try {
                code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) throw new IOException("HTTP " + code);
                String range = connection.getHeaderField("Content-Range");
                task.size = code == HttpURLConnection.HTTP_PARTIAL && range != null && !range.endsWith("*")
                        ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim())
                        : connection.getContentLengthLong();
                if (task.mimeType == null) task.mimeType = connection.getContentType();
            } finally {
                connection.disconnect();
            }
            int n = code == HttpURLConnection.HTTP_PARTIAL && task.size >= CHUNKS ? CHUNKS : 1;
            List<DownloadChunk> chunks = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                DownloadChunk chunk = new DownloadChunk();
                chunk.taskId = task.id;
                chunk.start = Math.max(0, task.size) * i / n;
                chunk.end = task.size <= 0 ? -1 : task.size * (i + 1) / n - 1;
                chunkStore.save(chunk);
                chunks.add(chunk);
            }
            task.state = 1;
            taskStore.save(task);
            return chunks;
        }

        private void fetch(DownloadChunk chunk) throws IOException {
            long length = chunk.end < 0 ? -1 : chunk.end - chunk.start + 1;
            if (length >= 0 && chunk.done >= length) return;
            HttpURLConnection connection = open(length < 0 && chunk.done == 0 ? null
                    : (chunk.start + chunk.done) + "-" + (chunk.end < 0 ? "" : String.valueOf(chunk.end)));
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) throw new IOException("HTTP " + code);
                if (code == HttpURLConnection.HTTP_OK && chunk.start + chunk.done > 0) {
                    if (chunk.start > 0) throw new IOException("Ranges not served");
                    chunk.done = 0;
                }
                byte[] buffer = new byte[16384];
                int read;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part(task, chunk), chunk.done > 0)) {
                    while (!paused && !cancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        chunk.done += read;
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (!paused && !cancelled && length >= 0 && chunk.done < length) throw new IOException("Connection lost");
        }

        private long total(List<DownloadChunk> chunks) {
            long done = 0;
            for (DownloadChunk chunk : chunks) done += chunk.done;
            return done;
        }

        private void report(List<DownloadChunk> chunks) {
            for (DownloadChunk chunk : chunks) chunkStore.save(chunk);
            long done = total(chunks), now = System.nanoTime();
            final double speed = now > lastTime ? (done - lastDone) * 1e9 / (now - lastTime) : 0;
            final long eta = speed > 0 && task.size > 0 ? (long) ((task.size - done) / speed) : 0;
            final double progress = task.size > 0 ? done * 100.0 / task.size : 0;
            final long doneMb = done / 1048576;
            final String size = task.size < 0 ? "?" : String.format("%.2f MB", task.size / 1048576.0);
            lastTime = now;
            lastDone = done;
            manager.fire(o -> o.onProgress(task.id, size, progress, doneMb, speed, eta));
        }
    }
}
