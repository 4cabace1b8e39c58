// Stand-in for React Native's ReactActivity: a plain Activity, since the native runtime can't load on a JVM.
package com.facebook.react;

import android.app.Activity;

public class ReactActivity extends Activity {
}
