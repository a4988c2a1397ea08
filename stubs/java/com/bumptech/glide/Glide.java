// Stand-in for the Glide image loader (com.bumptech.glide): loads a URL into a view off the main thread,
// showing the placeholder meanwhile, the fallback when there is no URL and the error drawable when it fails.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Glide {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private String url;
    private RequestOptions options = new RequestOptions();

    public static Glide with(Context context) {
        return new Glide();
    }

    public Glide load(String url) {
        this.url = url;
        return this;
    }

    public Glide apply(RequestOptions options) {
        this.options = options;
        return this;
    }

    public void into(final ImageView view) {
        if (TextUtils.isEmpty(url)) {
            view.setImageResource(options.fallback);
            return;
        }
        view.setImageResource(options.placeholder);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = null;
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful()) {
                    byte[] bytes = response.body().bytes();
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (Exception ignored) {
                // shown as the error drawable
            }
            final Bitmap loaded = bitmap;
            main.post(() -> {
                if (loaded != null) {
                    view.setImageBitmap(loaded);
                } else {
                    view.setImageResource(options.error);
                }
            });
        }).start();
    }
}
