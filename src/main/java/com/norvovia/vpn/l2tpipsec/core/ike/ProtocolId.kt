/*
 * Named values for the protocol id field of a proposal payload.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

/** Protocol identifiers. */

public object ProtocolId {
    public const val ISAKMP: Int = 1
    public const val ESP: Int = 3
    public const val AH: Int = 2
}
