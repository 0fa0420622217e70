/*
 * Stand-in, host side: the phone's VPN interface. The framework's VpnService.Builder hands its
 * configuration to the system, which isn't here; this one keeps what the app asks for and, while
 * the consent stands, establishes the interface as a descriptor on a file in the cache dir that
 * carries no packets. The last one established is kept in last for tests and the start. Listed in
 * robolectric.properties.
 */
package com.welsaro.stub.device;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The interface last established, or null. */
    public static volatile ShadowVpnBuilder last;
    @RealObject private VpnService.Builder real;
    public String session = "";
    public int mtu;
    public boolean bypass, blocking = true;
    /** The interface's descriptor, once established. */
    public ParcelFileDescriptor descriptor;
    public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dns = new ArrayList<>(), disallowed = new ArrayList<>();

    @Implementation protected VpnService.Builder setSession(String name) { session = name; return real; }
    @Implementation protected VpnService.Builder setMtu(int value) { mtu = value; return real; }
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { addresses.add(address + "/" + prefix); return real; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { routes.add(address + "/" + prefix); return real; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { dns.add(address); return real; }
    @Implementation protected VpnService.Builder addDisallowedApplication(String name) { disallowed.add(name); return real; }
    @Implementation protected VpnService.Builder allowBypass() { bypass = true; return real; }
    @Implementation protected VpnService.Builder setBlocking(boolean value) { blocking = value; return real; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        if (VpnService.prepare(context) != null) return null;
        if (mtu <= 0 || addresses.isEmpty()) throw new IllegalArgumentException("MTU and an address are required");
        File device = File.createTempFile("tun", "", context.getCacheDir());
        device.deleteOnExit();
        last = this;
        return descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** Whether the interface last established is still open: till then the system stays bound to its service. */
    public static boolean up() {
        ShadowVpnBuilder shown = last;
        return shown != null && shown.descriptor.getFileDescriptor().valid();
    }
}
