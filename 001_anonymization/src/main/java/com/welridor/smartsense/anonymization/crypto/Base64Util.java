/*
 * Converts between bytes, UTF-8 text and Base64 via commons-codec: encode takes bytes or text,
 * decode(String) returns raw bytes, and decode(byte[]) returns the decoded bytes read as UTF-8
 * text.
 */
package com.welridor.smartsense.anonymization.crypto;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class Base64Util {

  public static String encode(byte[] data) {
    return StringUtils.newStringUtf8(Base64.encodeBase64(data));
  }

  public static byte[] decode(String encoded) throws IOException {
    return Base64.decodeBase64(encoded);
  }

  public static String encode(String text) {
    return Base64.encodeBase64String(StringUtils.getBytesUtf8(text));
  }

  public static String decode(byte[] encoded) {
    return StringUtils.newStringUtf8(Base64.decodeBase64(encoded));
  }
}
