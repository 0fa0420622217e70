// Stand-in for WireGuard's crypto library (not served here): an X25519 key pair on the JDK's XDH.
// The public key is the private scalar (clamped by XDH) times the base point u = 9.
package com.wireguard.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

public final class KeyPair {
    private final Key privateKey, publicKey;

    /** A new random private key. */
    public KeyPair() {
        this(generate());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        try {
            KeyFactory factory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.getBytes())));
            agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            publicKey = new Key(agreement.generateSecret());
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    private static Key generate() {
        try {
            byte[] encoded = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPrivate().getEncoded();
            return new Key(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    public Key getPrivateKey() { return privateKey; }
    public Key getPublicKey() { return publicKey; }
}
