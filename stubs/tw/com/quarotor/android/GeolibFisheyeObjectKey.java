/*
 * Stand-in for the camera live-view SDK, which no registry serves: it lets the app run without
 * the camera device link and video renderer, and holds only what the app calls.
 */
package tw.com.quarotor.android;

public class GeolibFisheyeObjectKey {

    public enum GEO_FISHEYE_VIEW_MODE {}

    public enum GEO_FISHEYE_MOUNT_TYPE {}
}
