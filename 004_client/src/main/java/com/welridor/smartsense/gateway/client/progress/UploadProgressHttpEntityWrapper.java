/*
 * Reports upload progress as whole percentages. The entity wrapper counts bytes as the wrapped
 * entity writes them to the output stream. ProgressTracker turns the running byte count into a
 * percentage and calls back only when that value changes.
 */
package com.welridor.smartsense.gateway.client.progress;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class UploadProgressHttpEntityWrapper extends HttpEntityWrapper {

  private final long totalLength;
  private final ProgressCallback progressCallback;

  public UploadProgressHttpEntityWrapper(HttpEntity entity, long totalLength, ProgressCallback progressCallback) {
    super(entity);
    this.totalLength = totalLength;
    this.progressCallback = progressCallback;
  }

  @Override
  public void writeTo(OutputStream outStream) throws IOException {
    // A new tracker is made for each writeTo, so a repeated write of the same entity starts again
    // from 0.
    final ProgressTracker tracker = new ProgressTracker(totalLength, progressCallback);
    this.wrappedEntity.writeTo(new FilterOutputStream(outStream) {
      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        tracker.transferred(len);
      }

      @Override
      public void write(int b) throws IOException {
        out.write(b);
        tracker.transferred(1);
      }
    });
  }

  public interface ProgressCallback {
    void progress(int progress);
  }

  public static class ProgressTracker {
    private final long totalLength;
    private final ProgressCallback progressCallback;
    private long transferred = 0;
    private int lastProgress = -1;

    public ProgressTracker(long totalLength, ProgressCallback progressCallback) {
      this.totalLength = totalLength;
      this.progressCallback = progressCallback;
    }

    public void transferred(long bytes) {
      transferred += bytes;
      // The result is capped at 100, and is 0 when the length is zero or negative. For example,
      // 716800 bytes total after 358400 gives 358400*100/716800 = 50. Multiplying before dividing
      // keeps integer division from flooring to 0.
      int progress = totalLength > 0 ? (int) Math.min(100, transferred * 100 / totalLength) : 0;
      if (progress != lastProgress) {
        lastProgress = progress;
        if (progressCallback != null) {
          progressCallback.progress(progress);
        }
      }
    }
  }
}
