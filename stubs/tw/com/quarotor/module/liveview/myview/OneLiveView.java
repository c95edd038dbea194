/*
 * Stand-in for the camera live-view SDK, which no registry serves: it lets the app run without
 * the camera device link and video renderer, and holds only what the app calls.
 */
package tw.com.quarotor.module.liveview.myview;

import android.content.Context;
import android.view.View;

import java.util.List;

import tw.com.quarotor.android.GeolibFisheyeObjectKey;
import tw.com.quarotor.android.bean.DeviceVideoInfoBaseBean;
import tw.com.quarotor.android.bean.MyDeviceInfoBean;
import tw.com.quarotor.module.utility.common.Constants;

/**
 * One camera's live view. It plays nothing: it keeps the device that onResume gave it until
 * onPause, so that a run can see which camera the screen would show.
 */
public class OneLiveView extends View {

    public enum LIVE_VIEW_DRAWING_TYPE {
        ORDINNARY,
        HARD_WARE_DECODE
    }

    public interface OneViewCallBackFunction {
        void showConnectResult(Constants.DEVICE_CONNECT_STATUS connectStatus);

        void reFreshDockPanelFunction();

        void getEmailStatusCommandCallback(int requestId, boolean isEnable);

        void changeCV2StatusCommandCallback(int requestId, boolean settingValue, boolean isSuccess);

        void changeStreamCommandCallback(int requestId, boolean isStream1, boolean commandResult);

        void fisheye_changeStatus(GeolibFisheyeObjectKey.GEO_FISHEYE_VIEW_MODE viewMode,
                                  GeolibFisheyeObjectKey.GEO_FISHEYE_MOUNT_TYPE mountType);

        void alarmSpeakerCommandCallback(int requestId, boolean isEnable, boolean isSuccess);

        void changeDeviceTime(long timeStamp);

        void getMonitorStatusCommandCallback(int requestId, boolean commandResult);

        void hdFailed_decodeTimeout();

        void getIoTriggerCallback();

        void changeDecoderCommandCallback(int requestId, boolean isSoftwareDecoder, boolean commandResult);

        void getCV2StatusCommandCallback(int requestId, boolean isEnable);

        void hdFailed_decodeCreateBufferError();

        void twoWayAudioCommandCallback(int requestId, boolean isON, boolean commandResult);

        void hdFailed_decodeError();

        void changeMonitorStatusCommandCallback(int requestId, boolean commandResult);

        void twoWayAudioCommandArcDegreeCallback(int arcDegreeValue);

        void linceseExpired();

        void showTextOverlapInfos(List<DeviceVideoInfoBaseBean.TextOverlapInfo> textOverlapInfos);

        void changeEmailStatusCommandCallback(int requestId, boolean settingValue, boolean isSuccess);
    }

    private MyDeviceInfoBean device;

    public OneLiveView(Context context) {
        super(context);
    }

    /**
     * The device being shown, or null while paused or before any device was given.
     */
    public MyDeviceInfoBean getDevice() {
        return device;
    }

    public void onResume(MyDeviceInfoBean device, boolean firstOption, boolean secondOption,
                         boolean isUseFfmpegWithMediacodec) {
        this.device = device;
    }

    public void onPause() {
        device = null;
    }

    public void setLoadingViewOpen() {
    }

    public void setLoadingViewClose() {
    }

    public void sendChangeAvBufferingCommand(boolean isBuffering) {
    }

    public void sendChangeDecoderCommand_YUV() {
    }

    public void sendChangeDecoderCommand_RawData() {
    }

    public void setLiveViewParameter(boolean first, boolean second, boolean third, boolean fourth,
                                     boolean fifth, boolean sixth) {
    }

    public void setLiveViewImgMotionAndFpsParameter(boolean isMotion, boolean isFps) {
    }

    public void setLiveViewImplement(LIVE_VIEW_DRAWING_TYPE drawingType) {
    }

    /**
     * No connection is made, so no callback is ever called.
     */
    public void setOneViewCallBackFunction(OneViewCallBackFunction callBackFunction) {
    }
}
