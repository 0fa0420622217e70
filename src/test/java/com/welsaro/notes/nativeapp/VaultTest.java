/*
 * Checks that a Vault value is read back by a separate instance, is not stored as plain text in
 * its preferences file, and that putting null deletes it, after which get returns an empty string.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    @Test
    public void valueSurvivesANewVaultSealedAndNullDeletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new Vault(context).put("token", "secret-token-value");
        assertEquals("secret-token-value", new Vault(context).get("token"));
        File stored = new File(context.getDataDir(), "shared_prefs/vault.xml");
        // The raw XML file must not contain the value as written.
        assertFalse(new String(Files.readAllBytes(stored.toPath())).contains("secret-token-value"));
        new Vault(context).put("token", null);
        assertEquals("", new Vault(context).get("token"));
    }
}
