package com.norvovia.vpn.l2tpipsec.core.util

import java.io.IOException

/** A message that breaks the wire format: truncated, mis-sized or of an unexpected type. */
public class ProtocolException(message: String, cause: Throwable? = null) : IOException(message, cause)
