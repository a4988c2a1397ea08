/*
 * Adapts Android's CountDownTimer to a small callback interface. The duration in milliseconds is
 * set on the field before start().
 */
package app.account.timer;

import android.os.CountDownTimer;

/** Ticks once a second with the time left until {@code duration} has passed, then finishes. */
public class CountdownTimer {
    public interface CountdownCallback {
        void onTick(long time);

        void onFinish();
    }

    public final CountdownCallback callback;
    /**
     * Read only when start() runs, so set it first.
     */
    public long duration;
    public CountDownTimer timer;

    public CountdownTimer(CountdownCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // Calling start() again replaces timer, after which cancel() reaches only the newest one.
        timer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // millisUntilFinished is passed on unchanged as time.
                callback.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        }.start();
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
