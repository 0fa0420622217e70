/*
 * Builds a plain-text ClipData whose description carries Android's IS_SENSITIVE extra, so the
 * system can hide its content in clipboard previews.
 */
package com.welsaro.notes.nativeapp;

import android.content.ClipData;
import android.os.PersistableBundle;

final class NativeClipboard {
    static ClipData secret(String label, String text) {
        ClipData clip = ClipData.newPlainText(label, text);
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
        clip.getDescription().setExtras(extras);
        return clip;
    }
}
