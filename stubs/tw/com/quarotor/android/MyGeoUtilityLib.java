/*
 * Stand-in for the camera live-view SDK, which no registry serves: it lets the app run without
 * the camera device link and video renderer, and holds only what the app calls.
 */
package tw.com.quarotor.android;

import android.util.Log;

public class MyGeoUtilityLib {

    private static final MyGeoUtilityLib instance = new MyGeoUtilityLib();

    public static MyGeoUtilityLib getInstance() {
        return instance;
    }

    public void writeDebugLogs() {
        Log.d("MyGeoUtilityLib", "live-view library stand-in, version " + BuildConfig.LIB_VERSION);
    }
}
