// Stand-in for Glide's request options (com.bumptech.glide): the placeholder, fallback and error drawables.
package com.bumptech.glide.request;

public class RequestOptions {
    public int placeholder;
    public int fallback;
    public int error;

    public RequestOptions placeholder(int resId) {
        placeholder = resId;
        return this;
    }

    public RequestOptions fallback(int resId) {
        fallback = resId;
        return this;
    }

    public RequestOptions error(int resId) {
        error = resId;
        return this;
    }
}
