/*
 * Stand-in for the camera live-view SDK, which no registry serves: it lets the app run without
 * the camera device link and video renderer, and holds only what the app calls.
 */
package tw.com.quarotor.module.utility.common;

import java.util.ArrayList;
import java.util.List;

import tw.com.quarotor.android.bean.MyDeviceInfoBean;

/**
 * The devices known to the library.
 */
public class GeoDeviceManagement {

    private static final List<MyDeviceInfoBean> deviceList = new ArrayList<>();

    public static synchronized void clearDeviceList() {
        deviceList.clear();
    }

    public static synchronized void setDeviceList(List<MyDeviceInfoBean> devices) {
        deviceList.clear();
        deviceList.addAll(devices);
    }
}
