package app.account.avatar;

public interface AvatarCallback {
    /** Called on the main thread once the download ended; the file at {@code path} holds the avatar if it succeeded. */
    void onDownloaded(String path);
}
