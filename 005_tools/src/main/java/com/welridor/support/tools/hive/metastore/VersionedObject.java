/*
 * Gives each scanned object a version, defaulting to CURRENT_VERSION, plus the masking helper that
 * its subclasses call.
 */
package com.welridor.support.tools.hive.metastore;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;

public abstract class VersionedObject {
  public static final int CURRENT_VERSION = 1;

  private int version = CURRENT_VERSION;

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  /**
   * Returns the input unchanged when either argument is null; reset clears any state left in the
   * shared digest, and getBytes uses the platform default charset.
   */
  protected String mask(MessageDigest md, String input) {
    if (md == null || input == null) return input;
    md.reset();
    md.update(input.getBytes());
    return Base64.encodeBase64URLSafeString(md.digest());
  }

}
