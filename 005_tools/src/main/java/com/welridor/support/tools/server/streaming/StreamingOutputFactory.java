/*
 * Singleton that picks the StreamingOutput for a download: an encrypting one, a plain file copy,
 * or a writer for an in-memory byte array. init must be called before an encrypted output is
 * requested, because the public key path comes from its configuration.
 */
package com.welridor.support.tools.server.streaming;

import com.welridor.support.tools.server.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingOutputFactory {

  private static final Logger logger = LoggerFactory.getLogger(StreamingOutputFactory.class);

  private Configuration config;
  
  private static final StreamingOutputFactory INSTANCE = new StreamingOutputFactory();
  
  private StreamingOutputFactory() {
    
  }
  
  /**
   * Sets the configuration on the shared instance, whichever instance it is called on.
   */
  public void init(Configuration config) {
    INSTANCE.config = config;
  }

  public static final StreamingOutputFactory getInstance() {
    return INSTANCE;
  }
  
  public StreamingOutput getStreamingOutput(File file, boolean isEncrypted) {
    if (isEncrypted) {
      // The key path is read when each output is created, so a later init affects only outputs
      // created afterwards.
      return new EncryptedStreamingOutput(file, config.getProperty("security.encryption.public.key"));
    } else {
      return new FileStreamingOutput(file);
    }
  }
  
  /**
   * Write failures are logged and rethrown as WebApplicationException; this writer does not close
   * the stream.
   */
  public StreamingOutput getStreamingOutput(final byte[] data) {
    return new StreamingOutput() {
      @Override
      public void write(OutputStream output) throws IOException, WebApplicationException {
        try {
          output.write(data);
        } catch (Exception e) {
          logger.info("Failed to write data to the stream. Reason: {}", e.getMessage());
          throw new WebApplicationException(e);
        }
      }
    };
  }
}
