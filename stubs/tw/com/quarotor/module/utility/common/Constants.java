/*
 * Stand-in for the camera live-view SDK, which no registry serves: it lets the app run without
 * the camera device link and video renderer, and holds only what the app calls.
 */
package tw.com.quarotor.module.utility.common;

public class Constants {

    public enum DEVICE_CONNECT_STATUS {}

    public enum DEVICE_CONNECT_TYPE {
        DEVICE_CONNECT_TYPE_IPCAM
    }
}
