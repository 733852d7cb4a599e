/*
 * Holds and serializes the header placed in front of encrypted content: a version, a public key,
 * an algorithm name and an encoded key. write and readEnvelope use the same field order and 2-byte
 * little-endian prefixes, so a header written by one is parsed by the other. After reading, the
 * stream sits at the first content byte.
 */
package com.welridor.smartsense.anonymization.crypto.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;

public class Envelope {

  public static final short ENVELOPE_VERSION = 1;
  
  private final short version;
  private final byte[] publicKey;
  private final byte[] key;
  private final String algorithm;
  private final int contentOffset;
  
  public Envelope(byte[] publicKey, String algorithm, byte[] key) {
    this(ENVELOPE_VERSION, publicKey, algorithm, key);
  }

  public Envelope(short version, byte[] publicKey, String algorithm, byte[] key) {
    this.version = version;
    // Byte arrays are copied in and out so callers cannot change the envelope's contents.
    this.publicKey = Arrays.copyOf(publicKey, publicKey.length);
    this.algorithm = algorithm;
    this.key = Arrays.copyOf(key, key.length);
    // Header size is four 2-byte fields plus the three bodies, e.g. a 100-byte public key, "AES"
    // and a 64-byte key give 8+100+3+64=175.
    contentOffset = 8 + publicKey.length + algorithm.length() + key.length;
  }
  
  public byte[] getPublicKey() {
    return Arrays.copyOf(publicKey, publicKey.length);
  }
  
  public byte[] getKey() {
    return Arrays.copyOf(key, key.length);
  }
  
  public int getContentOffset() {
    return contentOffset;
  }
  
  public String getAlgorithm() {
    return algorithm;
  }
  
  public short getVersion() {
    return version;
  }
  
  /**
   * Layout in order: version, public key length and bytes, algorithm length and bytes, key length
   * and bytes.
   */
  public void write(OutputStream output) throws IOException {
    IOUtils.write(toBytes(version), output);
    IOUtils.write(toBytes(publicKey.length), output);
    IOUtils.write(publicKey, output);
    IOUtils.write(toBytes(algorithm.length()), output);
    IOUtils.write(algorithm.getBytes(), output);
    IOUtils.write(toBytes(key.length), output);
    IOUtils.write(key, output);
  }
  
  public void savePublicKey(File publicKeyFile) throws IOException {
    if(publicKey == null) {
      throw new IOException("Invalid public key to save.");
    }
    FileOutputStream fout = new FileOutputStream(publicKeyFile);
    try {
      IOUtils.write(publicKey, fout);
    } finally {
      IOUtils.closeQuietly(fout);
    }
  }
  
  public static Envelope readEnvelope(InputStream input) throws IOException {
    // The 2-byte buffer is reused for each prefix, read in the order write produced them.
    byte[] data = new byte[2];
    IOUtils.read(input,data);
    short version = (short)toShort(data, 0, data.length);
    
    IOUtils.read(input,data);
    int length = toShort(data, 0, data.length);
    byte[] publicKey = new byte[length];
    IOUtils.read(input, publicKey);
    
    IOUtils.read(input,data);
    length = toShort(data, 0, data.length);
    byte[] algorithm = new byte[length];
    IOUtils.read(input, algorithm);
    
    IOUtils.read(input,data);
    length = toShort(data, 0, data.length);
    byte[] key = new byte[length];
    IOUtils.read(input, key);
    
    return new Envelope(version, publicKey, new String(algorithm), key);
  }
  
  /**
   * Keeps only the low 16 bits, low byte first: 300 becomes {0x2C, 0x01}.
   */
  private static byte[] toBytes(int value) {
    return new byte[] {(byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)};
  }
  
  /**
   * Reads the pair back low byte first as a signed short, so lengths round-trip only within
   * 0..32767; {0x2C, 0x01} gives 300.
   */
  private static int toShort(byte[] bytes, int offset, int length) {
    return ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.LITTLE_ENDIAN).getShort();
  }
}
