/*
 * Integer codes for phase-2 transform attributes: keys 1 to 6, plus the two values the life-type
 * key can take.
 */
package com.norvovia.vpn.l2tpipsec.core.ike

/**
 * Phase-2 transform attribute constants.
 */
object Phase2Attribute {
    // Lifetime attribute keys
    const val SA_LIFE_TYPE = 1      // attribute key: type of lifetime value
    const val SA_LIFE_DURATION = 2  // attribute key: lifetime value

    // Life type constants
    const val LIFE_TYPE_SECONDS = 1
    /**
     * Values 1 and 2 also serve as keys, so context decides their meaning.
     */
    const val LIFE_TYPE_KILOBYTES = 2

    // Phase-2 attribute keys
    const val GROUP_DESCRIPTION = 3   // attribute key: DH group
    const val ENCAPSULATION_MODE = 4  // attribute key: encapsulation mode
    const val AUTHENTICATION_ALGORITHM = 5  // attribute key: authentication algorithm
    const val KEY_LENGTH = 6          // attribute key: encryption key length
}
