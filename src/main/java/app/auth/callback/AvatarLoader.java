/*
 * Shows the account's avatar once a download reports completion. It first tries to decode a cached
 * copy under the app's external pictures directory, named after the last path segment of
 * avatarUrl. If no bitmap results, Glide loads avatarUrl directly with the activity's avatar
 * options.
 */
package app.auth.callback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity2;
import com.transsion.xuanniao.account.comm.widget.RoundImageView;
import com.transsion.xuanniao.account.model.data.AccountRes;

import app.account.api.ApiUrls;
import app.account.avatar.AvatarCallback;

public class AvatarLoader implements AvatarCallback {
    public final PalmAuthActivity2 activity;
    public final RoundImageView avatarView;
    public final AccountRes account;

    public AvatarLoader(PalmAuthActivity2 activity, AccountRes account, RoundImageView avatarView) {
        this.activity = activity;
        this.account = account;
        this.avatarView = avatarView;
    }

    @Override
    public void onDownloaded(String path) {
        Context context = this.activity.getApplicationContext();
        Bitmap bitmap = null;
        String avatarPath = this.account.avatarUrl;
        // The cache is checked only for a non-empty URL when storage is available; otherwise
        // bitmap stays null and Glide is used.
        if (!TextUtils.isEmpty(avatarPath) && ApiUrls.isStorageAvailable(context)) {
            avatarPath = avatarPath.substring(avatarPath.lastIndexOf("/"));
            String cachePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/OriPicture/avatar/" + avatarPath;
            try {
                bitmap = BitmapFactory.decodeFile(cachePath);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (bitmap == null) {
            Glide.with(this.activity.getApplicationContext())
                    .load(this.account.avatarUrl)
                    .apply(this.activity.avatarOptions())
                    .into(avatarView);
        } else {
            this.avatarView.setImageBitmap(bitmap);
        }
    }
}
