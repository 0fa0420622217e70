/*
 * Stand-in for the WebRTC AAR (io.github.webrtc-sdk:android), whose native libraries cannot load on
 * a Linux JVM: plain Java with the members the meeting code calls. No media: offers, answers and
 * ICE candidates are text, and the callbacks fire as the real library fires them.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Lists the cameras the platform's CameraManager reports. */
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) { manager = context.getSystemService(CameraManager.class); }

    /** Camera2 is used when every camera is better than LEGACY. */
    public static boolean isSupported(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        try {
            for (String id : manager.getCameraIdList()) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
            }
            return true;
        } catch (CameraAccessException | RuntimeException error) { return false; }
    }

    public String[] getDeviceNames() {
        try { return manager.getCameraIdList(); } catch (CameraAccessException error) { return new String[0]; }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException error) { return false; }
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler handler) {
        return new CameraCapturer(deviceName);
    }
}
