package app.widget.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.List;

/**
 * Stands in for the phone's broadcast delivery; no part of the app. Robolectric hands an intent
 * that names a component to every receiver whose filter matches its action too (so one provider's
 * APPWIDGET_UPDATE reaches all widget providers); the phone delivers it to that component only.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowExplicitBroadcast extends ShadowContextImpl {
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        if (intent.getComponent() == null) {
            super.sendBroadcast(intent);
            return;
        }
        // Receivers are matched while sending, so the other receivers' filters are blanked meanwhile.
        List<ShadowApplication.Wrapper> wrappers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
        IntentFilter[] filters = new IntentFilter[wrappers.size()];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = wrappers.get(i).intentFilter;
            // Only the receiver's class name is compared, whereas the phone matches the
            // component's package and class.
            if (!wrappers.get(i).broadcastReceiver.getClass().getName().equals(intent.getComponent().getClassName()))
                wrappers.get(i).intentFilter = new IntentFilter();
        }
        try {
            super.sendBroadcast(intent);
        } finally {
            for (int i = 0; i < filters.length; i++)
                wrappers.get(i).intentFilter = filters[i];
        }
    }
}
