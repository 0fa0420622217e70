/*
 * The app's small encrypted key/value store. Each value is sealed with AES-GCM under one random
 * 256-bit key, with a fresh IV per value and the entry's name as AAD, so a value copied under
 * another name fails to open. The key lives in the app's private no-backup storage, and the
 * sealed values in a private preferences file. Every call takes one process-wide lock, because
 * the UI thread, workers and services share it; failures are thrown, never swallowed.
 */
package com.welsaro.notes.nativeapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;

final class Vault {
    private static final Object LOCK = new Object();
    private final File keyFile;
    private final SharedPreferences values;

    Vault(Context context) {
        keyFile = new File(context.getNoBackupFilesDir(), "vault.key");
        values = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when there is none. */
    String get(String key) throws Exception {
        synchronized (LOCK) {
            String sealed = values.getString(key, null);
            if (sealed == null) return "";
            byte[] data = ApiTransportClient.bytes(sealed);
            if (data.length < 28) throw new IOException("本机加密数据已损坏");
            byte[] iv = java.util.Arrays.copyOf(data, 12);
            byte[] plain = ApiTransportClient.crypt(Cipher.DECRYPT_MODE, key(), iv, key,
                    java.util.Arrays.copyOfRange(data, 12, data.length));
            return new String(plain, StandardCharsets.UTF_8);
        }
    }

    /** Stores the value sealed; null deletes the entry. */
    void put(String key, String value) throws Exception {
        synchronized (LOCK) {
            if (value == null) {
                if (!values.edit().remove(key).commit()) throw new IOException("无法保存本机数据");
                return;
            }
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = ApiTransportClient.crypt(Cipher.ENCRYPT_MODE, key(), iv, key,
                    value.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[12 + sealed.length];
            System.arraycopy(iv, 0, data, 0, 12);
            System.arraycopy(sealed, 0, data, 12, sealed.length);
            if (!values.edit().putString(key, ApiTransportClient.b64(data)).commit())
                throw new IOException("无法保存本机数据");
        }
    }

    /** Reads the key, making it on first use; a key file of the wrong size is an error. */
    private byte[] key() throws IOException {
        if (!keyFile.exists()) {
            byte[] fresh = new byte[32];
            new SecureRandom().nextBytes(fresh);
            File temporary = new File(keyFile.getPath() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(fresh);
                output.getFD().sync();
            }
            if (!temporary.renameTo(keyFile)) throw new IOException("无法保存本机密钥");
        }
        byte[] key = Files.readAllBytes(keyFile.toPath());
        if (key.length != 32) throw new IOException("本机密钥已损坏");
        return key;
    }
}
