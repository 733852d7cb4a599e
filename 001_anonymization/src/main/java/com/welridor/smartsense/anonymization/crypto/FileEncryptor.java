/*
 * Mirrors FileDecryptor for encryption: validates arguments, resolves where the encrypted file
 * goes and closes the streams it opens, leaving the cipher work to the injected FileCrypto.
 */
package com.welridor.smartsense.anonymization.crypto;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileEncryptor {
  private static final Logger logger = LoggerFactory.getLogger(FileEncryptor.class);

  @Inject
  private FileCrypto fileCrypto;
  
  /**
   * Used by Guice, which injects fileCrypto afterwards; with plain new the field stays null.
   */
  public FileEncryptor() {
    
  }
  
  public FileEncryptor(FileCrypto fileCrypto) {
    this.fileCrypto = fileCrypto;
  }
  
  public void encrypt(InputStream input, OutputStream output) {
    if((input == null) || (output == null)) {
      throw new CryptoException("Invalid input.");
    }
    OutputStream outputStream = null;
    try {
      outputStream = fileCrypto.encrypt(input, output);
    } finally {
      // Closing the stream FileCrypto returns completes its output; the caller's input stays open.
      IOUtils.closeQuietly(outputStream);
    }
  }

  public void encrypt(File inputPath, OutputStream out) {
    if((inputPath == null) || !inputPath.isFile() || !inputPath.exists()) {
      throw new CryptoException("Invalid input.");
    }
    OutputStream outputStream = null;
    FileInputStream fin = null;
    try {
      fin = new FileInputStream(inputPath);
      outputStream = fileCrypto.encrypt(fin, out);
    } catch (FileNotFoundException e) {
      logger.error("Invalid input file {}. {}", inputPath.getAbsolutePath(), e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    } finally {
      IOUtils.closeQuietly(outputStream);
      // Closes the result stream before the file stream this method opened.
      IOUtils.closeQuietly(fin);
    }
  }
  
  public File encrypt(File inputPath, String outputFileName) {
    
    if((inputPath == null) || !inputPath.isFile() || !inputPath.exists() || (outputFileName == null)) {
      throw new CryptoException("Invalid input.");
    }
    
    // The result sits beside the input: /data/a.csv with "a.enc" gives /data/a.enc.
    File outputPath = new File(inputPath.getParentFile(), outputFileName);
    encrypt(inputPath, outputPath);
    return outputPath;
  }

  public void encrypt(File inputPath, File outputPath) {
    
    if((inputPath == null) || !inputPath.isFile() || !inputPath.exists() || (outputPath == null)) {
      throw new CryptoException("Invalid input.");
    }
    
    File output = outputPath;
    if(output.exists()) {
      if(output.isDirectory()) {
        // An existing directory as target gets the input name plus ".enc", e.g. "report.csv"
        // becomes "report.csv.enc", which FileDecryptor maps back to "report.csv".
        output = new File(output, inputPath.getName() + ".enc");
      }
    } else {
      File outputFolder = outputPath.getParentFile();
      // For a target that does not exist yet, parent folders are created first so the file can be
      // opened for writing.
      if((outputFolder != null) && !outputFolder.exists()) {
        outputFolder.mkdirs();
      }
    }
    fileCrypto.encrypt(inputPath, output);
  }
}
