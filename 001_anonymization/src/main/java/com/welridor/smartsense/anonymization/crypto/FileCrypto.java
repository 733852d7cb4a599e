package com.welridor.smartsense.anonymization.crypto;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The stream methods return a stream wrapping output; callers in this package close that returned
 * stream, not output, to finish the result.
 */
public interface FileCrypto {
  
  /**
   * Encrypts the input and writes the result in output.
   * 
   * @param input input file
   * @param output output file
   */
  public void encrypt(File input, File output);
  
  /**
   * Encrypts the input and returns a stream with the result.
   * 
   * @param input input file
   * @return outputStream
   */
  public OutputStream encrypt(InputStream input, OutputStream output);
  
  /**
   * Decrypts the input and writes the result in output.
   * 
   * @param input input file
   * @param output output file
   */
  public void decrypt(File input, File output);
  
  /**
   * Decrypts the input and returns a stream with the result.
   * 
   * @param input input file
   * @return outputStream
   */
  public OutputStream decrypt(InputStream input, OutputStream output, String publicKeyPath);
}
