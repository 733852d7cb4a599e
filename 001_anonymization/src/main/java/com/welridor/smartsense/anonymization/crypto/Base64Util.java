package com.welridor.smartsense.anonymization.crypto;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class Base64Util {

  public static String encode(byte[] decrypted) {
    return StringUtils.newStringUtf8(Base64.encodeBase64(decrypted));
  }

  public static byte[] decode(String encrypted) throws IOException {
    return Base64.decodeBase64(encrypted);
  }

  public static String encode(String decrypted) {
    return Base64.encodeBase64String(StringUtils.getBytesUtf8(decrypted));
  }

  public static String decode(byte[] encrypted) {
    return StringUtils.newStringUtf8(Base64.decodeBase64(encrypted));
  }
}
