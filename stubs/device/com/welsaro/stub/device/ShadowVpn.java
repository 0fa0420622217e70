/*
 * Stand-in, host side: the phone's VPN service side. Robolectric's VpnService shadow leaves the
 * file-descriptor and DatagramSocket forms of protect to the framework, which needs the real
 * system; here they succeed like protect(Socket). The user has granted the VPN consent unless a
 * test sets ShadowVpnService.setPrepareResult. Listed in robolectric.properties.
 */
package com.welsaro.stub.device;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpn extends ShadowVpnService {
    @Implementation
    protected static Intent prepare(Context context) {
        return ShadowVpnService.prepare(context);
    }

    @Implementation
    protected boolean protect(int socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
