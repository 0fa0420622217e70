/*
 * Maps identity kinds to numeric codes; AUTO_IPV4 and IPV4_ADDR share 1.
 */
package com.norvovia.vpn.l2tpipsec.core.tunnel

enum class IkeIdentityType(val value: Int) {
    AUTO_IPV4(1),
    IPV4_ADDR(1),
    FQDN(2),
    USER_FQDN(3),
    KEY_ID(11),
}
