/*
 * Stand-in for the camera live-view SDK, which no registry serves: it lets the app run without
 * the camera device link and video renderer, and holds only what the app calls.
 */
package tw.com.quarotor.android.bean;

import tw.com.quarotor.module.utility.common.Constants;

/**
 * The camera that the live view is to show.
 */
public class MyDeviceInfoBean {

    private String ip;
    private String cameraIndex;
    private String webPort;
    private String commandPort;
    private String username;
    private String password;
    private Constants.DEVICE_CONNECT_TYPE connectType;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCameraIndex() {
        return cameraIndex;
    }

    public void setCameraIndex(String cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    public void setWebPort(String webPort) {
        this.webPort = webPort;
    }

    public String getCommandPort() {
        return commandPort;
    }

    public void setCommandPort(String commandPort) {
        this.commandPort = commandPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConnectType(Constants.DEVICE_CONNECT_TYPE connectType) {
        this.connectType = connectType;
    }
}
