/*
 * Bridges JavaScript and the native request screens. JS calls show with a JSON payload string and
 * a type; the type picks one of three activities, and both strings travel to it as intent extras.
 * The screens later build their own AlarmModule and call sendEvent, which emits on the device
 * event emitter with the type as the event name. Because reactContext is static, each construction
 * replaces the context that sendEvent on any instance emits through.
 */
package com.talderex.maintenance;

import android.content.Intent;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

// Native module that opens the request screens from JS and sends their events back through the event emitter.
public class AlarmModule extends ReactContextBaseJavaModule {
    /**
     * Overwritten by every constructor call, so sendEvent on any instance emits through the most
     * recently supplied context.
     */
    private static ReactApplicationContext reactContext;

    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";

    AlarmModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public Map<String, Object> getConstants() {
        // JS reads these as the module's SHORT and LONG constants, holding the Toast duration
        // values.
        final Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    @Override
    public String getName() {
        // JS looks the module up under this name, not under the class name.
        return "AlarmExample";
    }

    @ReactMethod
    public void show(String data, String type) {
        Intent intent = null;
        // The match ignores case, so "MeetingRequest" opens the same screen as "meetingrequest";
        // any type outside the three leaves intent null and the call does nothing.
        if (type.equalsIgnoreCase("meetingrequest")) {
            intent = new Intent(this.getReactApplicationContext(), MeetingRequestActivity.class);
        } else if (type.equalsIgnoreCase("announcement")) {
            intent = new Intent(this.getReactApplicationContext(), AnnouncementRequestActivity.class);
        }
        else if (type.equalsIgnoreCase("gatekeeperrequest")) {
            intent = new Intent(this.getReactApplicationContext(), GatekeeperRequestActivity.class);
        }

        if (intent != null) {
            intent.putExtra("data", data);
            intent.putExtra("type", type);
            // NEW_TASK is required because the start comes from an application context rather than
            // from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getReactApplicationContext().startActivity(intent);
        }
    }


    /**
     * The screens pass their request type as eventName and the payload JSON, with an added event
     * field, as details.
     */
    public void sendEvent(String eventName, String details) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, details);
    }

}
