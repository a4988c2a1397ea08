/*
 * Downloads a file over the shared OkHttp client on whatever thread runs the task, writes the body
 * to disk and reports back on the main thread.
 */
package app.account.avatar;

import android.util.Log;

import app.account.http.ApiCallback;
import app.account.http.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/** Downloads the avatar at {@code url} to {@code path}, then calls the callback. */
public class AvatarDownloadTask implements Runnable {
    public final String url;
    public final String path;
    public final AvatarCallback callback;

    public AvatarDownloadTask(String url, String path, AvatarCallback callback) {
        this.url = url;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public void run() {
        File file = new File(path);
        // execute() blocks, so run() must not run on the main thread; try-with-resources closes
        // the response.
        try (Response response = HttpClient.CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-success status writes nothing and deletes nothing, yet the callback is still
            // called with the path.
            if (response.isSuccessful()) {
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(response.body().bytes());
                }
            }
        } catch (Exception e) {
            Log.d("com.palm.id.log", Log.getStackTraceString(e));
            // A file left half written by a failed read or write is removed.
            file.delete();
        }
        // The callback runs whether or not the download succeeded, so receivers check the file
        // themselves.
        ApiCallback.runOnMain(() -> callback.onDownloaded(path));
    }
}
