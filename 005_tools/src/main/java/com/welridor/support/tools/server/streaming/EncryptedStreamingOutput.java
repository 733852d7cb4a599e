/*
 * Streams a file to a response body after encrypting it with an RSA public key read from a given
 * path. write builds an anonymization Configuration that holds only the key path. It then asks
 * AnonymizerFactory for a FileEncryptor and lets it copy the encrypted bytes from the file to the
 * output.
 */
package com.welridor.support.tools.server.streaming;

import com.welridor.smartsense.anonymization.AnonymizerFactory;
import com.welridor.smartsense.anonymization.Configuration;
import com.welridor.smartsense.anonymization.crypto.CryptoException;
import com.welridor.smartsense.anonymization.crypto.FileEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedStreamingOutput implements StreamingOutput {
  
  private static final Logger logger = LoggerFactory.getLogger(EncryptedStreamingOutput.class);

  private File path;
  private String publicKeyPath;
  
  public EncryptedStreamingOutput(File path, String publicKeyPath) {
    logger.debug("FileStreamingOutput initiated");
    this.path = path;
    this.publicKeyPath = publicKeyPath;
  }

  /**
   * The file is opened before the try, so a missing file throws FileNotFoundException before any
   * encryption begins. A CryptoException from the encryptor propagates unchanged. Both streams are
   * closed in finally whether encryption succeeds or not, so nothing may write to output
   * afterwards.
   */
  @Override
  public void write(OutputStream output) throws IOException, WebApplicationException, CryptoException {
    InputStream input = new FileInputStream(path);
    logger.info("Encrypting file : " +  path);
    
    try {
      logger.debug("Loading public key:"  +  publicKeyPath);
      Properties properties = new Properties();
      properties.setProperty(Configuration.RSA_PUBLIC_KEY_PATH, publicKeyPath);
      Configuration config = new Configuration(properties);
      AnonymizerFactory factory = new AnonymizerFactory(config);
      FileEncryptor encryptor = factory.getFileEncryptor();
      
      encryptor.encrypt(input, output);
      logger.info("Encryption completed");
    } finally {
      IOUtils.closeQuietly(input);
      IOUtils.closeQuietly(output);
    }
  }

}
