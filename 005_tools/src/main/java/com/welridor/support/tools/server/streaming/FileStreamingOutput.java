/*
 * Copies a file unchanged to a response body through a buffered stream and closes both streams
 * when done.
 */
package com.welridor.support.tools.server.streaming;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStreamingOutput implements StreamingOutput {

  private static final Logger logger = LoggerFactory.getLogger(FileStreamingOutput.class);

  private File path;

  public FileStreamingOutput(File path) {
    this.path = path;
  }

  /**
   * Failures during the copy are rethrown wrapped in IOException, while a missing file surfaces as
   * FileNotFoundException because it is opened before the try.
   */
  @Override
  public void write(OutputStream output) throws IOException,
          WebApplicationException {
    BufferedInputStream input = new BufferedInputStream(new FileInputStream(
            path));
    logger.info("Streaming file : " + path);

    try {
      IOUtils.copy(input, output);
      logger.info("Streaming completed");
    } catch (Exception e) {
      throw new IOException(e);
    } finally {
      IOUtils.closeQuietly(input);
      IOUtils.closeQuietly(output);
    }
  }

}
