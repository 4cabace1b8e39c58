// Stand-in for React Native's ReactContext: holds the registered native modules and the JS modules
// that the JS side hands in.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> mNativeModules = new HashMap<>();
    private final Map<Class<?>, Object> mJSModules = new HashMap<>();

    public ReactContext(Context base) {
        super(base);
    }

    public void registerNativeModule(NativeModule module) {
        mNativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String moduleName) {
        return mNativeModules.get(moduleName);
    }

    /** The JS side hands in what receives its calls of this JS module. */
    public <T> void setJSModule(Class<T> jsInterface, T module) {
        mJSModules.put(jsInterface, module);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mJSModules.get(jsInterface));
    }
}
