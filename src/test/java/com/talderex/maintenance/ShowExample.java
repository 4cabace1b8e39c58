package com.talderex.maintenance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: does the JS side's part and no more. Starts the React context, listens for events, finds
 * "AlarmExample", calls show with -Dtype and -Ddata, opens the started screen and taps the view named by -Dtap.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowExample {

    @Test
    public void run() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        AlarmModule module = startJs(app, (name, data) -> System.out.println("JS received " + name + ": " + data));
        System.out.println("constants: " + module.getConstants());
        module.show(System.getProperty("data", "{}"), System.getProperty("type", "announcement"));

        Activity screen = openStarted(app);
        if (screen == null) {
            System.out.println("no screen opened");
            return;
        }
        System.out.println("opened " + screen.getClass().getSimpleName());
        print(screen.findViewById(android.R.id.content));
        String tap = System.getProperty("tap");
        if (tap != null) {
            System.out.println("tap " + tap);
            screen.findViewById(screen.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
            System.out.println(screen.isFinishing() ? "screen closed" : "screen still open");
        }
    }

    /** What JS does first on this device: starts the React context, hands in its event listener, finds the module. */
    static AlarmModule startJs(MainApplication app, DeviceEventManagerModule.RCTDeviceEventEmitter listener) {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.talderex.maintenance.com.squareup.picasso");
        // The device's default alarm sound, at an audible alarm volume.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);

        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        ReactContext context = manager.getCurrentReactContext();
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, listener);
        return (AlarmModule) context.getNativeModule("AlarmExample");
    }

    /** Opens the screen that show started, or returns null when it started none. */
    static Activity openStarted(MainApplication app) throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
