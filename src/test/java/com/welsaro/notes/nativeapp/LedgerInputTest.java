/*
 * Checks LedgerInput.amount, which trims its input and returns a BigDecimal with two decimals. The
 * second argument switches to discount rules, under which 0 through 100 are accepted. Plain
 * amounts run from 0.01 up to 999999999999.99. More decimals, signs, exponents, commas, 13 integer
 * digits, and zero are refused.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import org.junit.Test;

public class LedgerInputTest {
    @Test public void amountsAndDiscounts() {
        assertEquals(new BigDecimal("5.50"), LedgerInput.amount(" 5.5 ", false));
        assertEquals(new BigDecimal("0.01"), LedgerInput.amount("0.01", false));
        assertEquals(new BigDecimal("999999999999.99"), LedgerInput.amount("999999999999.99", false));
        assertEquals(new BigDecimal("0.00"), LedgerInput.amount("0", true));
        assertEquals(new BigDecimal("100.00"), LedgerInput.amount("100", true));
    }

    @Test public void badInputRefused() {
        for (String bad : new String[]{null, "", "1.234", "-1", "1e3", "1,5", "1234567890123", "0", "0.00"})
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> LedgerInput.amount(bad, false));
        // Under the discount rules, 100.01 is over the cap, and -0 is refused even though its
        // value is zero.
        for (String bad : new String[]{"100.01", "-0", "abc"})
            assertThrows(bad, IllegalArgumentException.class, () -> LedgerInput.amount(bad, true));
    }
}
