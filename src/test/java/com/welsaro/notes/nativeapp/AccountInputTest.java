/*
 * Checks AccountInput's pure validators with JUnit. bindingLink must accept only an https bot
 * start link, with a case-insensitive scheme and host and a start token of up to 128 characters;
 * every variant in scheme, host, user-info, port, path, extra query, fragment, length or spacing
 * must be rejected. The two password checks return an empty string when valid, or one fixed
 * message for whichever rule the input breaks.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.*;

import org.junit.Test;

public class AccountInputTest {
    @Test public void bindingLinkOnlyBotStartLinks() {
        assertTrue(AccountInput.bindingLink("https://t.me/notes_bot?start=a-B_9"));
        assertTrue(AccountInput.bindingLink("HTTPS://T.ME/notes_bot?start=" + "x".repeat(128)));
        for (String bad : new String[]{"http://t.me/notes_bot?start=a", "https://t.me.evil.example/notes_bot?start=a",
                "https://u@t.me/notes_bot?start=a", "https://t.me:443/notes_bot?start=a", "https://t.me/notes_bot/x?start=a",
                "https://t.me/notes_bot", "https://t.me/notes_bot?start=a&x=1", "https://t.me/notes_bot?start=a#f",
                "https://t.me/notes_bot?start=" + "x".repeat(129), "https://t.me/notes bot?start=a", "not a link"})
            assertFalse(bad, AccountInput.bindingLink(bad));
    }

    @Test public void passwordRules() {
        // The value stays inside the 8–64 character range, so the UTF-8 byte limit is the only
        // rule that can reject it.
        String cjk25 = "密".repeat(25); // 25 chars, 75 UTF-8 bytes
        assertEquals("", AccountInput.initialPasswordError("secret-01", "secret-01"));
        // Both entries match, so only the length rule fails here: five characters is below the
        // minimum of 8.
        assertEquals("初始密码须8–64位", AccountInput.initialPasswordError("short", "short"));
        assertEquals("初始密码须8–64位", AccountInput.initialPasswordError("x".repeat(65), "x".repeat(65)));
        assertEquals("密码UTF-8不能超过72字节", AccountInput.initialPasswordError(cjk25, cjk25));
        assertEquals("两次密码不一致", AccountInput.initialPasswordError("secret-01", "secret-02"));

        assertEquals("", AccountInput.passwordError("old-pass-1", "new-pass-1", "new-pass-1"));
        // Here the current password, not the new one, is too short, and the check still reports
        // the shared length message.
        assertEquals("当前密码与新密码须为8–64位", AccountInput.passwordError("short", "new-pass-1", "new-pass-1"));
        assertEquals("密码的UTF-8编码不能超过72字节", AccountInput.passwordError("old-pass-1", cjk25, cjk25));
        assertEquals("两次输入的新密码不一致", AccountInput.passwordError("old-pass-1", "new-pass-1", "new-pass-2"));
        // Identical old and new values pass the length, byte and match rules, so only the
        // same-as-current rule can fail.
        assertEquals("新密码不能与当前密码相同", AccountInput.passwordError("old-pass-1", "old-pass-1", "old-pass-1"));
    }
}
