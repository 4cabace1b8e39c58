/*
 * Hands the React context one new AlarmModule for each createNativeModules call, built on the
 * context passed in.
 */
package com.talderex.maintenance;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

// Registers AlarmModule with the React host.
public class AlarmPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The returned list is immutable, so callers can only read it.
        return Collections.singletonList(new AlarmModule(reactContext));
    }
}
