package com.norvovia.vpn.l2tpipsec.core.crypto

/** ESP ciphers: IPsec transform id (RFC 2407 / IANA), key size, and block size (also the IV length). */
enum class EspEncryption(val transformId: Int, val keyBits: Int, val blockBytes: Int) {
    ESP_3DES_CBC(3, 192, 8),
    ESP_AES_CBC_128(12, 128, 16),
    ESP_AES_CBC_256(12, 256, 16),
}
