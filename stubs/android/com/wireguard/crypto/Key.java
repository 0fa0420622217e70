// Stand-in for WireGuard's crypto library (not served here): a 32-byte Curve25519 key and its
// padded base64 form (44 characters).
package com.wireguard.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    private final byte[] key;

    Key(byte[] key) { this.key = key.clone(); }

    public static Key fromBase64(String text) throws KeyFormatException {
        if (text == null || text.length() != 44 || !text.endsWith("=") || text.endsWith("=="))
            throw new KeyFormatException("Key must be 44 base64 characters");
        try { return new Key(Base64.getDecoder().decode(text)); }
        catch (IllegalArgumentException invalid) { throw new KeyFormatException("Key is not base64"); }
    }

    public byte[] getBytes() { return key.clone(); }
    public String toBase64() { return Base64.getEncoder().encodeToString(key); }

    @Override public boolean equals(Object other) { return other instanceof Key && Arrays.equals(key, ((Key) other).key); }
    @Override public int hashCode() { return Arrays.hashCode(key); }
}
