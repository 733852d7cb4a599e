/*
 * Wraps a FileCrypto with argument checks, output-path resolution and stream cleanup for
 * decryption. The stream overloads hand the input to FileCrypto.decrypt and close the stream it
 * returns. The file overloads resolve a target file, creating parent folders when needed, and
 * delegate to FileCrypto.decrypt(File, File).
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

public class FileDecryptor {
  private static final Logger logger = LoggerFactory.getLogger(FileDecryptor.class);

  @Inject
  private FileCrypto fileCrypto;
  
  /**
   * Leaves fileCrypto unset; this constructor is for Guice, which fills the field afterwards, and
   * with plain new every decrypt call would reach a null field.
   */
  public FileDecryptor() {
    
  }
  
  public FileDecryptor(FileCrypto fileCrypto) {
    this.fileCrypto = fileCrypto;
  }
  
  public void decrypt(InputStream input, OutputStream output, String publicKeyPath) {
    if((input == null) || (output == null)) {
      throw new CryptoException("Invalid input.");
    }
    OutputStream outputStream = null;
    try {
      outputStream = fileCrypto.decrypt(input, output, publicKeyPath);
    } finally {
      // Closing the returned stream lets it complete its output; the caller's input stream is left
      // open.
      IOUtils.closeQuietly(outputStream);
    }
  }

  public void decrypt(File inputPath, OutputStream output, String publicKeyPath) {
    if((inputPath == null) || !inputPath.isFile() || !inputPath.exists() || (output == null)) {
      throw new CryptoException("Invalid input.");
    }
    OutputStream outputStream = null;
    FileInputStream fin = null;
    try {
      fin = new FileInputStream(inputPath);
      outputStream = fileCrypto.decrypt(fin, output, publicKeyPath);
    } catch (FileNotFoundException e) {
      logger.error("Invalid input file {}. {}", inputPath.getAbsolutePath(), e.getMessage());
      throw new CryptoException(e.getMessage(), e);
    } finally {
      IOUtils.closeQuietly(outputStream);
      // The file stream is opened by this method and so is closed here, after the result stream.
      IOUtils.closeQuietly(fin);
    }
  }
  
  public File decrypt(File inputPath, String outputFileName) {
    
    if((inputPath == null) || !inputPath.isFile() || !inputPath.exists() || (outputFileName == null)) {
      throw new CryptoException("Invalid input.");
    }
    
    // The output file is placed in the same folder as the input, e.g. /data/a.enc with "a.csv"
    // gives /data/a.csv.
    File outputPath = new File(inputPath.getParentFile(), outputFileName);
    decrypt(inputPath, outputPath);
    return outputPath;
  }

  public void decrypt(File inputPath, File outputPath) {
    
    if((inputPath == null) || !inputPath.isFile() || !inputPath.exists() || (outputPath == null)) {
      throw new CryptoException("Invalid input.");
    }
    
    File output = outputPath;
    if(output.exists()) {
      if(output.isDirectory()) {
        String inputFilename = inputPath.getName();
        // Existing directory as target: "logs.zip.enc" becomes "logs.zip", while "logs.zip"
        // becomes "logs.zip.dec", so the name differs from the input's.
        String outputFilename = inputFilename.endsWith(".enc") ? inputFilename.substring(0, inputFilename.length() - 4) : inputFilename + ".dec";
        output = new File(output, outputFilename);
      }
    } else {
      File outputFolder = outputPath.getParentFile();
      // A missing target gets its parent folders created first; an existing plain file is passed
      // on unchanged as the target.
      if((outputFolder != null) && !outputFolder.exists()) {
        outputFolder.mkdirs();
      }
    }
    fileCrypto.decrypt(inputPath, output);
  }
}
