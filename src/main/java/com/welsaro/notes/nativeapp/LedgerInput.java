/*
 * Parses a typed money amount or discount percentage into a two-decimal BigDecimal.
 */
package com.welsaro.notes.nativeapp;

import java.math.BigDecimal;

final class LedgerInput {
  /**
   * Allows up to 12 integer and 2 fractional digits; discounts span 0 to 100, amounts 0.01 upward.
   * setScale(2) only pads, so 5.5 becomes 5.50.
   */
  static BigDecimal amount(String text, boolean discount) {
    if(text==null||!text.trim().matches("[0-9]{1,12}(\\.[0-9]{1,2})?"))throw new IllegalArgumentException("请输入最多两位小数的金额或比例");
    BigDecimal value=new BigDecimal(text.trim());
    if((discount?value.compareTo(BigDecimal.ZERO):value.compareTo(new BigDecimal("0.01")))<0||(discount?value.compareTo(new BigDecimal("100")):value.compareTo(new BigDecimal("999999999999.99")))>0)throw new IllegalArgumentException(discount?"比例范围为0–100%":"金额范围为0.01–999999999999.99");
    return value.setScale(2);
  }
}
