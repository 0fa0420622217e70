/*
 * Creates a TunInterface from TunParameters; callers must handle a null return and both declared
 * exceptions.
 */
package com.norvovia.vpn.l2tpipsec.core.tunnel

import android.content.pm.PackageManager
import java.io.IOException

/**
 * Builds and establishes the VPN interface from a [TunParameters].
 */
fun interface TunProvider {
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    fun establish(params: TunParameters): TunInterface?
}
