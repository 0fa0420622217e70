/*
 * Stand-in, host side: Robolectric's Network.openConnection calls an Android-only libcore lookup
 * that the JVM lacks, so this shadow opens the URL with the JVM's own HTTP stack. Listed in
 * robolectric.properties.
 */
package com.welsaro.stub.device;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Network.class)
public class ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
