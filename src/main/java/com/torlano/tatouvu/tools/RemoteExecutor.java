package com.torlano.tatouvu.tools;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one HTTP request off the main thread. The name/value pairs are sent form-encoded in UTF-8
 * (in the body for POST, in the query string for GET). onAsyncCompletion runs on the worker thread,
 * then onCompletion on the main thread, both with success = the request went through and a body
 * was read.
 */
public class RemoteExecutor {

    /**
     * System property naming the server to use instead of the host written in each URL, for
     * example http://127.0.0.1:8642. The URL's own path and query are kept.
     */
    public static final String SERVER_PROPERTY = "tatouvu.server";

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface OnCompletionListener {
        void onAsyncCompletion(boolean success, String data);
        void onCompletion(boolean success, String data);
    }

    private String url;
    private List<Pair<String, String>> nameValuePairs;
    private String method = "POST";
    private String name;
    private OnCompletionListener onCompletionListener;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setNameValuePairs(List<Pair<String, String>> nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    /**
     * Returns at once; the request runs on a worker thread.
     */
    public void execute() {
        executor.execute(new Runnable() {
            public void run() {
                String data = null;
                try {
                    data = request();
                } catch (Exception ignore) {}
                final boolean success = data != null;
                final String body = data;
                if (onCompletionListener == null) return;
                onCompletionListener.onAsyncCompletion(success, body);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        onCompletionListener.onCompletion(success, body);
                    }
                });
            }
        });
    }

    /**
     * The URL as written, or pointed at the server setting when it is set.
     */
    public static String serverUrl(String url) throws Exception {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) return url;
        URL u = new URL(url);
        return server.replaceAll("/+$", "") + u.getFile();
    }

    private String request() throws Exception {
        String form = encode();
        String target = serverUrl(url);
        boolean get = "GET".equalsIgnoreCase(method);
        if (get && form.length() > 0) target += (target.contains("?") ? "&" : "?") + form;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setRequestMethod(get ? "GET" : "POST");
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() / 100 != 2) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private String encode() throws Exception {
        StringBuilder form = new StringBuilder();
        if (nameValuePairs == null) return "";
        for (Pair<String, String> pair : nameValuePairs) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(pair.first, "UTF-8")).append('=')
                .append(URLEncoder.encode(pair.second == null ? "" : pair.second, "UTF-8"));
        }
        return form.toString();
    }
}
