/*
 * Lists the two Phase 1 exchange styles a tunnel can choose.
 */
package com.norvovia.vpn.l2tpipsec.core.tunnel

/** IKE Phase 1 exchange mode. */
enum class IkeExchangeMode {
    MAIN,

    AGGRESSIVE,
}
