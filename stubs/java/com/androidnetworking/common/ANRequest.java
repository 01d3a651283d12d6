/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which is not
 * served: only the members the app calls. Requests run on OkHttp; progress and results reach the
 * listeners on the main thread, as in the library.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Runs one download or multipart upload on a shared OkHttp client. start enqueues the call and
 * lists the request as running, so cancel can find it by tag. Every outcome, cancellation
 * included, goes through deliver, which hands only the first result to the listener on the main
 * thread.
 */
public class ANRequest {

    // The library's words for the kinds of failure (its ANConstants).
    private static final String CONNECTION_ERROR = "connectionError";
    private static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    private static final String PARSE_ERROR = "parseError";
    private static final String REQUEST_CANCELLED_ERROR = "requestCancelledError";

    private static OkHttpClient client;
    private static final List<ANRequest> RUNNING = new ArrayList<ANRequest>();

    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public static void cancel(Object tag) {
        List<ANRequest> hits = new ArrayList<ANRequest>();
        synchronized (RUNNING) {
            for (ANRequest r : RUNNING) {
                if (tag != null && tag.equals(r.tag)) {
                    hits.add(r);
                }
            }
        }
        for (ANRequest r : hits) {
            r.cancelled = true;
            Call c = r.call;
            if (c != null) {
                c.cancel();
            }
            r.deliver(null);
        }
    }

    // Priority is accepted but OkHttp's dispatcher runs requests in the order they start.
    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, tag, new File(dirPath, fileName), null);
        }
    }

    public static class MultiPartBuilder {
        private final String url;
        private final MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        private Object tag;

        public MultiPartBuilder(String url) {
            this.url = url;
        }

        public MultiPartBuilder addMultipartFile(String key, File file, String contentType) {
            form.addFormDataPart(key, file.getName(), RequestBody.create(file, MediaType.parse(contentType)));
            return this;
        }

        public MultiPartBuilder addMultipartParameter(Map<String, String> params) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) {
                    form.addFormDataPart(e.getKey(), e.getValue());
                }
            }
            return this;
        }

        public MultiPartBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public MultiPartBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, tag, null, form.build());
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final Object tag;
    private final File downloadFile;
    private final MultipartBody uploadBody;
    private DownloadProgressListener downloadProgressListener;
    private UploadProgressListener uploadProgressListener;
    private DownloadListener downloadListener;
    private JSONObjectRequestListener jsonListener;
    private volatile Call call;
    private volatile boolean cancelled;
    private volatile boolean fileStarted;
    // Read and written on the main thread only: a result has been handed to the listener.
    private boolean done;

    private ANRequest(String url, Object tag, File downloadFile, MultipartBody uploadBody) {
        this.url = url;
        this.tag = tag;
        this.downloadFile = downloadFile;
        this.uploadBody = uploadBody;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    /** Writes the body of a 2xx answer to the file (creating its folder) with progress. */
    public void startDownload(DownloadListener listener) {
        downloadListener = listener;
        start(null, new Answer() {
            @Override
            void read(ResponseBody body) throws IOException {
                long total = body.contentLength();
                downloadFile.getParentFile().mkdirs();
                fileStarted = true;
                try (InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(downloadFile)) {
                    byte[] buf = new byte[16384];
                    long got = 0;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        progress(got, got + n, total);
                        got += n;
                    }
                }
                deliver(null);
            }
        });
    }

    /** Sends the form with upload progress and parses a 2xx answer as a JSON object. */
    public void getAsJSONObject(JSONObjectRequestListener listener) {
        jsonListener = listener;
        final long total;
        try {
            total = uploadBody.contentLength();
        } catch (IOException e) {
            deliver(new ANError(CONNECTION_ERROR, e));
            return;
        }
        RequestBody counted = new RequestBody() {
            @Override
            public MediaType contentType() {
                return uploadBody.contentType();
            }

            @Override
            public long contentLength() {
                return total;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long sent;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        progress(sent, sent + byteCount, total);
                        sent += byteCount;
                    }
                });
                uploadBody.writeTo(counting);
                counting.flush();
            }
        };
        start(counted, new Answer() {
            @Override
            void read(ResponseBody body) throws IOException {
                try {
                    deliver(new JSONObject(body.string()));
                } catch (JSONException e) {
                    deliver(new ANError(PARSE_ERROR, e));
                }
            }
        });
    }

    /**
     * A connection failure is a connection error and a non-2xx answer an error from the server;
     * the body of a 2xx answer goes to read.
     */
    private abstract class Answer implements Callback {
        abstract void read(ResponseBody body) throws IOException;

        @Override
        public void onFailure(Call c, IOException e) {
            deliver(new ANError(CONNECTION_ERROR, e));
        }

        @Override
        public void onResponse(Call c, Response response) {
            try (ResponseBody body = response.body()) {
                if (!response.isSuccessful()) {
                    // Unlike the library, which fills in the HTTP status code and error body, this
                    // error carries only the detail.
                    deliver(new ANError(RESPONSE_FROM_SERVER_ERROR, null));
                    return;
                }
                read(body);
            } catch (IOException e) {
                deliver(new ANError(CONNECTION_ERROR, e));
            }
        }
    }

    private void start(RequestBody postBody, Callback callback) {
        Request request;
        try {
            Request.Builder b = new Request.Builder().url(url);
            request = (postBody == null ? b : b.post(postBody)).build();
        } catch (IllegalArgumentException e) {
            synchronized (RUNNING) {
                RUNNING.add(this);
            }
            deliver(new ANError(CONNECTION_ERROR, e));
            return;
        }
        call = client().newCall(request);
        synchronized (RUNNING) {
            RUNNING.add(this);
        }
        call.enqueue(callback);
    }

    /** Posts progress when the whole percentage changes, and for the last bytes. */
    private void progress(long before, final long now, final long total) {
        if (total > 0 && now < total && before * 100 / total == now * 100 / total) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (done || cancelled) {
                    return;
                }
                if (downloadProgressListener != null) {
                    downloadProgressListener.onProgress(now, total);
                } else if (uploadProgressListener != null) {
                    uploadProgressListener.onProgress(now, total);
                }
            }
        });
    }

    /**
     * Hands a result (null for a finished download, a JSONObject, or an ANError) to the main
     * thread. The first result to run there is the only one delivered, and once the request is
     * cancelled the result is the cancellation error whatever came back. A failed download leaves
     * no file behind.
     */
    private void deliver(final Object result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (done) {
                    return;
                }
                done = true;
                synchronized (RUNNING) {
                    RUNNING.remove(ANRequest.this);
                }
                Object r = cancelled ? new ANError(REQUEST_CANCELLED_ERROR, null) : result;
                if (r instanceof ANError) {
                    if (downloadFile != null && fileStarted) {
                        downloadFile.delete();
                    }
                    if (downloadListener != null) {
                        downloadListener.onError((ANError) r);
                    } else if (jsonListener != null) {
                        jsonListener.onError((ANError) r);
                    }
                } else if (downloadListener != null) {
                    downloadListener.onDownloadComplete();
                } else if (jsonListener != null) {
                    jsonListener.onResponse((JSONObject) r);
                }
            }
        });
    }
}
