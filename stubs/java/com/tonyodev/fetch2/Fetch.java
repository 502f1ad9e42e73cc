// Stand-in for com.tonyodev.fetch2.Fetch (Fetch2), which no reachable registry serves: downloads each
// enqueued Request through OkHttp into its file, one at a time (HIGH priority first), and reports to the
// listeners of every open Fetch on the main thread: onAdded, onQueued, onProgress, then onCompleted or
// onError; delete() stops a download, deletes its file and reports onDeleted; pauseGroup/resumeGroup stop
// and restart the downloads of a group (Requests carry no group here: every download is in group 0). The
// list of downloads is kept in fetch2-downloads.json in the files directory, so getDownloads() still
// gives the completed ones after a restart; a download that a restart interrupted is FAILED.
package com.tonyodev.fetch2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tonyodev.fetch2core.Func;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Fetch
{
    public static class Impl
    {
        public static Fetch getInstance(FetchConfiguration configuration)
        {
            return new Fetch(Engine.get(configuration.context));
        }
    }

    private final Engine engine;
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<FetchListener>();

    private Fetch(Engine engine)
    {
        this.engine = engine;
        engine.instances.add(this);
    }

    public void getDownloads(final Func<List<Download>> func)
    {
        final List<Download> downloads = engine.snapshot();
        Engine.MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                func.call(downloads);
            }
        });
    }

    public void enqueue(final Request request, final Func<Request> func, final Func<Error> func2)
    {
        final Error error = engine.enqueue(request);
        Engine.MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (error == null)
                {
                    if (func != null) func.call(request);
                }
                else if (func2 != null) func2.call(error);
            }
        });
    }

    public void delete(int id)
    {
        engine.delete(id);
    }

    public void pauseGroup(int id)
    {
        engine.pauseGroup(id);
    }

    public void resumeGroup(int id)
    {
        engine.resumeGroup(id);
    }

    public void addListener(FetchListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(FetchListener listener)
    {
        listeners.remove(listener);
    }

    /** This instance stops reporting; downloads go on for the other instances. */
    public void close()
    {
        // Any call on an instance after close still works in this stub, unlike Fetch2, where every
        // call on a closed instance throws a FetchException.
        listeners.clear();
        engine.instances.remove(this);
    }

    private interface Report
    {
        void to(FetchListener listener, Download download);
    }

    /** The downloads of one files directory, shared by all the Fetch instances on it. */
    private static class Engine
    {
        static final Handler MAIN = new Handler(Looper.getMainLooper());
        private static final String TAG = "Fetch";
        /**
         * Progress is reported at most every 500 ms in this stub, with no way to change it;
         * Fetch2's default progress reporting interval is two seconds, and its configuration can
         * set another.
         */
        private static final long PROGRESS_INTERVAL = 500;
        private static final Map<String, Engine> engines = new HashMap<String, Engine>();

        final List<Fetch> instances = new CopyOnWriteArrayList<Fetch>();
        private final File store;
        private final Map<Integer, Download> downloads = new LinkedHashMap<Integer, Download>();
        private final Map<Integer, Request> requests = new HashMap<Integer, Request>();
        private final Map<Integer, Call> calls = new HashMap<Integer, Call>();
        private final OkHttpClient client = new OkHttpClient();
        private final ThreadPoolExecutor executor =
                new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        private long order = 0;

        static synchronized Engine get(Context context)
        {
            File store = new File(context.getFilesDir(), "fetch2-downloads.json");
            Engine engine = engines.get(store.getAbsolutePath());
            if (engine == null)
            {
                engine = new Engine(store);
                engines.put(store.getAbsolutePath(), engine);
            }
            return engine;
        }

        private Engine(File store)
        {
            this.store = store;
            executor.allowCoreThreadTimeOut(true);
            load();
        }

        synchronized List<Download> snapshot()
        {
            List<Download> list = new ArrayList<Download>();
            for (Download download : downloads.values()) list.add(download.copy());
            return list;
        }

        Error enqueue(Request request)
        {
            HttpUrl url = HttpUrl.parse(request.url);
            if (url == null) return Error.INVALID_URL;
            Download download;
            synchronized (this)
            {
                Download old = downloads.get(request.getId());
                if (old != null && (old.status == Status.ADDED || old.status == Status.QUEUED || old.status == Status.DOWNLOADING))
                {
                    return Error.REQUEST_ALREADY_EXIST;
                }
                download = new Download(request.getId(), request.url, request.file);
                downloads.put(download.id, download);
                requests.put(download.id, request);
                save();
            }
            report(download, new Report()
            {
                @Override
                public void to(FetchListener listener, Download download)
                {
                    listener.onAdded(download);
                }
            });
            queue(download);
            return null;
        }

        private void queue(Download download)
        {
            Task task;
            synchronized (this)
            {
                download.status = Status.QUEUED;
                task = new Task(download.id, requests.get(download.id).priority, order++);
            }
            report(download, new Report()
            {
                @Override
                public void to(FetchListener listener, Download download)
                {
                    listener.onQueued(download, false);
                }
            });
            executor.execute(task);
        }

        void delete(int id)
        {
            Download download;
            Call call;
            synchronized (this)
            {
                download = downloads.remove(id);
                if (download == null) return;
                requests.remove(id);
                download.status = Status.DELETED;
                call = calls.remove(id);
                save();
            }
            if (call != null) call.cancel();
            new File(download.file).delete();
            report(download, new Report()
            {
                @Override
                public void to(FetchListener listener, Download download)
                {
                    listener.onDeleted(download);
                }
            });
        }

        void pauseGroup(int group)
        {
            List<Download> paused = new ArrayList<Download>();
            synchronized (this)
            {
                for (Download download : downloads.values())
                {
                    if (download.group != group || (download.status != Status.QUEUED && download.status != Status.DOWNLOADING)) continue;
                    download.status = Status.PAUSED;
                    Call call = calls.remove(download.id);
                    if (call != null) call.cancel();
                    paused.add(download);
                }
            }
            for (Download download : paused)
            {
                report(download, new Report()
                {
                    @Override
                    public void to(FetchListener listener, Download download)
                    {
                        listener.onPaused(download);
                    }
                });
            }
        }

        void resumeGroup(int group)
        {
            List<Download> resumed = new ArrayList<Download>();
            synchronized (this)
            {
                for (Download download : downloads.values())
                {
                    if (download.group == group && download.status == Status.PAUSED && requests.containsKey(download.id)) resumed.add(download);
                }
            }
            for (Download download : resumed)
            {
                report(download, new Report()
                {
                    @Override
                    public void to(FetchListener listener, Download download)
                    {
                        listener.onResumed(download);
                    }
                });
                queue(download);
            }
        }

        /** Runs on the executor's thread. */
        private void download(int id)
        {
            final Download download;
            Request request;
            Call call;
            synchronized (this)
            {
                download = downloads.get(id);
                if (download == null || download.status != Status.QUEUED) return;
                request = requests.get(id);
                download.status = Status.DOWNLOADING;
                // Each run starts again from byte 0 and overwrites the file, so a paused download
                // that is resumed, or a failed one that is enqueued again, is fetched in full.
                // Fetch2 instead continues from the bytes it already has.
                download.downloaded = 0;
                call = client.newCall(new okhttp3.Request.Builder().url(download.url).headers(Headers.of(request.headers)).build());
                calls.put(id, call);
            }

            Error error = null;
            Throwable throwable = null;
            Response response = null;
            try
            {
                response = call.execute();
                if (!response.isSuccessful())
                {
                    error = Error.REQUEST_NOT_SUCCESSFUL;
                    throwable = new IOException("HTTP " + response.code() + " for " + download.url);
                }
                else
                {
                    ResponseBody body = response.body();
                    synchronized (this)
                    {
                        download.total = body.contentLength();
                    }
                    File file = new File(download.file);
                    if (file.getParentFile() != null) file.getParentFile().mkdirs();
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(file);
                    try
                    {
                        byte[] buffer = new byte[8192];
                        long start = System.currentTimeMillis();
                        long reported = start;
                        for (int n; (n = in.read(buffer)) != -1; )
                        {
                            out.write(buffer, 0, n);
                            long now = System.currentTimeMillis();
                            long downloaded;
                            long total;
                            synchronized (this)
                            {
                                download.downloaded += n;
                                downloaded = download.downloaded;
                                total = download.total;
                            }
                            if (now - reported >= PROGRESS_INTERVAL)
                            {
                                reported = now;
                                final long speed = downloaded * 1000 / Math.max(1, now - start);
                                final long eta = total > 0 && speed > 0 ? (total - downloaded) * 1000 / speed : -1;
                                report(download, new Report()
                                {
                                    @Override
                                    public void to(FetchListener listener, Download download)
                                    {
                                        listener.onProgress(download, eta, speed);
                                    }
                                });
                            }
                        }
                    }
                    finally
                    {
                        out.close();
                    }
                }
            }
            catch (IOException e)
            {
                error = Error.UNKNOWN_IO_ERROR;
                throwable = e;
            }
            finally
            {
                if (response != null) response.close();
            }

            synchronized (this)
            {
                if (calls.get(id) == call) calls.remove(id);
                // paused or deleted meanwhile: that was reported already
                if (download.status != Status.DOWNLOADING) return;
                download.status = error == null ? Status.COMPLETED : Status.FAILED;
                if (error == null) requests.remove(id);
                save();
            }
            if (error == null)
            {
                report(download, new Report()
                {
                    @Override
                    public void to(FetchListener listener, Download download)
                    {
                        listener.onCompleted(download);
                    }
                });
            }
            else
            {
                Log.e(TAG, "download of " + download.url + " failed: " + throwable);
                final Error failure = error;
                final Throwable cause = throwable;
                report(download, new Report()
                {
                    @Override
                    public void to(FetchListener listener, Download download)
                    {
                        listener.onError(download, failure, cause);
                    }
                });
            }
        }

        private void report(Download download, final Report report)
        {
            final Download copy;
            synchronized (this)
            {
                copy = download.copy();
            }
            MAIN.post(new Runnable()
            {
                @Override
                public void run()
                {
                    for (Fetch fetch : instances)
                    {
                        for (FetchListener listener : fetch.listeners) report.to(listener, copy);
                    }
                }
            });
        }

        /** Called holding the lock. */
        private void save()
        {
            try
            {
                JSONArray list = new JSONArray();
                for (Download download : downloads.values())
                {
                    list.put(new JSONObject()
                            .put("id", download.id).put("url", download.url).put("file", download.file)
                            .put("status", download.status.name()).put("downloaded", download.downloaded).put("total", download.total));
                }
                OutputStream out = new FileOutputStream(store);
                try
                {
                    out.write(list.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
            }
            catch (JSONException | IOException e)
            {
                Log.e(TAG, "cannot save " + store + ": " + e);
            }
        }

        private void load()
        {
            if (!store.exists()) return;
            try
            {
                InputStream in = new FileInputStream(store);
                byte[] bytes;
                try
                {
                    bytes = new byte[(int) store.length()];
                    int read = 0;
                    for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) != -1; ) read += n;
                }
                finally
                {
                    in.close();
                }
                JSONArray list = new JSONArray(new String(bytes, "UTF-8"));
                for (int i = 0; i < list.length(); i++)
                {
                    JSONObject o = list.getJSONObject(i);
                    Download download = new Download(o.getInt("id"), o.getString("url"), o.getString("file"));
                    download.status = Status.valueOf(o.getString("status"));
                    // interrupted by the end of the last run, and its headers are gone: it must be enqueued again
                    if (download.status != Status.COMPLETED) download.status = Status.FAILED;
                    download.downloaded = o.getLong("downloaded");
                    download.total = o.getLong("total");
                    downloads.put(download.id, download);
                }
            }
            catch (JSONException | IOException | IllegalArgumentException e)
            {
                Log.e(TAG, "cannot read " + store + ": " + e);
            }
        }

        private class Task implements Runnable, Comparable<Task>
        {
            private final int id;
            private final Priority priority;
            private final long order;

            Task(int id, Priority priority, long order)
            {
                this.id = id;
                this.priority = priority;
                this.order = order;
            }

            @Override
            public void run()
            {
                download(id);
            }

            @Override
            public int compareTo(Task other)
            {
                if (priority != other.priority) return other.priority.ordinal() - priority.ordinal();
                return order < other.order ? -1 : order > other.order ? 1 : 0;
            }
        }
    }
}
