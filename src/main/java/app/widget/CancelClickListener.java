package app.widget;

import android.app.Activity;
import android.content.DialogInterface;

/** Cancelling the alert closes the activity that hosts it. */
public final class CancelClickListener implements DialogInterface.OnCancelListener {
    public final Activity activity;

    public CancelClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling by back or by a tap outside closes the host, just as OK does in
        // OkClickListener.
        activity.finish();
    }
}
