/*
 * Reads a QR code from an image stream or luminance source and returns its text only if it parses
 * as a VPN profile, or, when loginLink is set, passes QrLoginLink.id. image buffers the stream up
 * to a size cap, downsamples, converts pixels and calls decode. decode tries the normal and then
 * the inverted image, and image finally retries with the pure-barcode hint. Every decoded text
 * goes through valid.
 */
package com.welsaro.notes.nativeapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

final class VpnQr {
  /**
   * Returns the trimmed text only if it parses, is at most 2900 characters and is not L2TP.
   * Otherwise the message asks the user to copy the configuration instead.
   */
  static String payload(String text) throws Exception {
      text = text.trim(); VpnProfile.validate(text);
      if(text.length() > 2900 || VpnProfile.protocol(text).equals("l2tp")) throw new IllegalArgumentException("请复制配置导入");
      return text;
  }

  static String decode(LuminanceSource source) throws Exception { return decode(source, false); }

  /**
   * If the normal image throws ReaderException, the inverted luminance is tried, which handles
   * light-on-dark codes. A second failure propagates.
   */
  static String decode(LuminanceSource source, boolean loginLink) throws Exception {
      Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
      hints.put(DecodeHintType.TRY_HARDER, true); hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
      String text;
      try { text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText(); }
      catch(ReaderException missed) { text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source.invert())), hints).getText(); }
      return valid(text, loginLink);
  }

  private static String valid(String text, boolean loginLink) throws Exception {
      text = text.trim(); if(text.length() > VpnProfile.MAX_CONFIGURATION) throw new IllegalArgumentException("二维码配置过长");
      if(loginLink) QrLoginLink.id(text); else VpnProfile.validate(text);
      return text;
  }

  static String image(java.io.InputStream input) throws Exception { return image(input, false); }

  static String image(java.io.InputStream input, boolean loginLink) throws Exception {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
      while((read = input.read(buffer)) != -1) {
          // The 8 MiB cap is checked before each write, so the buffer never grows past it.
          if(bytes.size() + read > 8_388_608) throw new IllegalArgumentException("请选择小于8MB的二维码图片");
          bytes.write(buffer, 0, read);
      }
      byte[] image = bytes.toByteArray();
      // A bounds-only decode reads the dimensions without allocating pixels.
      BitmapFactory.Options info = new BitmapFactory.Options(); info.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(image, 0, image.length, info);
      if(info.outWidth < 1 || info.outHeight < 1) throw new IllegalArgumentException("无法读取图片");
      int sample = 1;
      info.inSampleSize = 1;
      // Halves the image until it has at most 3,000,000 pixels. For example, 4000x3000 is 12M
      // pixels, which becomes 2000x1500 = 3M at sample 2. The long cast avoids int overflow.
      while((long)(info.outWidth/info.inSampleSize) * (info.outHeight/info.inSampleSize) > 3_000_000L) { sample *= 2; info.inSampleSize = sample; }
      info.inJustDecodeBounds = false;
      Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, info);
      if(bitmap == null) throw new IllegalArgumentException("无法解码图片");
      // The bitmap is recycled in finally on every path, including failures.
      try {
          int width = bitmap.getWidth(), height = bitmap.getHeight(); int[] pixels = new int[width * height];
          bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
          RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
          // Only ReaderException triggers the pure-barcode retry. Validation errors from valid
          // propagate unchanged.
          try { return decode(source, loginLink); } catch(ReaderException retry) {
              Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
              hints.put(DecodeHintType.PURE_BARCODE, true); hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
              return valid(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText(), loginLink);
          }
      } finally { bitmap.recycle(); }
  }
}
