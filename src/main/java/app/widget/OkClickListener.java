package app.widget;

import android.app.Activity;
import android.content.DialogInterface;

/** OK on the alert closes the activity that hosts it. */
public final class OkClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public OkClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is not read, so every button wired to this listener closes the host.
        activity.finish();
    }
}
