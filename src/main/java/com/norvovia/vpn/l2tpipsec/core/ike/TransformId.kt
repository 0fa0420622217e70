/*
 * Named values for the transform id field of a transform payload.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

/** ISAKMP transform identifiers. */

public object TransformId {
    public const val KEY_IKE: Int = 1
}
