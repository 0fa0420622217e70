// Stand-in for WireGuard's crypto library (not served here): a key text that is not 32 bytes in base64.
package com.wireguard.crypto;

public class KeyFormatException extends Exception {
    public KeyFormatException(String message) { super(message); }
}
