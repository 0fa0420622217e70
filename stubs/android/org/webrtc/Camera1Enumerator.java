/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media: offers, answers and
 * ICE candidates are text, and the callbacks fire as the real library fires them.
 */
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/** Lists the cameras android.hardware.Camera reports, named "Camera <index>". */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {}

    public String[] getDeviceNames() {
        List<String> names = new ArrayList<>();
        for (int index = 0; index < Camera.getNumberOfCameras(); index++) names.add("Camera " + index);
        return names.toArray(new String[0]);
    }

    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName.substring("Camera ".length())), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) {
        return new CameraCapturer(deviceName);
    }
}
