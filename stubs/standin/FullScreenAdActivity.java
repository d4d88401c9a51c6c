// Not a vendor's class: what the stand-ins for the ad SDKs' full-screen activities (MoPub's MoPubActivity, Smaato's InterstitialActivity and VASTAdActivity) share: the ad is an empty full-screen view that reports being shown, clicked and closed.
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public abstract class FullScreenAdActivity extends Activity {

    // What the shown ad reports to its SDK.
    public interface Events {
        void onShown();

        void onClicked();

        void onClosed();
    }

    private static final Map<Class<?>, Events> pendingEvents = new HashMap<>();
    private Events events;

    // Starts the activity class for an ad; without events the activity finishes at once.
    public static void start(Context context, Class<? extends FullScreenAdActivity> activityClass, Events events) {
        pendingEvents.put(activityClass, events);
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        events = pendingEvents.remove(getClass());
        if (events == null) {
            finish();
            return;
        }
        FrameLayout content = new FrameLayout(this);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                events.onClicked();
            }
        });
        setContentView(content);
        events.onShown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (events != null) {
            events.onClosed();
        }
    }
}
