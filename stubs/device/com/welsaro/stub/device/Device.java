/*
 * Stand-in, host side: the phone Robolectric plays. Its networks get internet and are not VPNs,
 * as on a device with Wi-Fi, so Api finds a direct network. The user granted the app's VPN consent
 * earlier, so VpnService.prepare answers null. With media, it has a front camera and its user allows
 * the microphone and the camera.
 */
package com.welsaro.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

public final class Device {
    private Device() {
    }

    public static void online(Context context) {
        ConnectivityManager networks = context.getSystemService(ConnectivityManager.class);
        for (Network network : networks.getAllNetworks()) {
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            shadowOf(networks).setNetworkCapabilities(network, capabilities);
        }
        ShadowVpnService.setPrepareResult(null);
    }

    public static void media(Application application) {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(application.getSystemService(CameraManager.class)).addCamera("1", front);
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }
}
