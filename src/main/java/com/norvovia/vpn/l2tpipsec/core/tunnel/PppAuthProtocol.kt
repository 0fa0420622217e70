package com.norvovia.vpn.l2tpipsec.core.tunnel

/** PPP authentication protocols. */
enum class PppAuthProtocol { PAP, CHAP_MD5, MSCHAP_V2 }
