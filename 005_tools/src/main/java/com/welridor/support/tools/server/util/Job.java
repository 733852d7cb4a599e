/*
 * Runs one external command on its own thread and tracks it as a job record through JobDAO. The
 * constructor stores the record as CREATED, so getJobId works before start. run then marks it
 * PROCESSING, runs the process and saves stdout, stderr and exit code as COMPLETE. On any
 * Throwable it saves the stack trace as stderr and marks it ERROR. In every case the temp paths
 * are deleted afterwards.
 */
package com.welridor.support.tools.server.util;

import com.welridor.support.tools.server.EntityException;
import com.welridor.support.tools.server.dao.JobDAO;
import com.welridor.support.tools.server.entity.JobEntity;
import com.welridor.support.tools.server.state.Agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Job extends Thread {
  private static Logger logger = LoggerFactory.getLogger(Job.class);

  /**
   * Initial capacity of each output buffer.
   */
  private static final int MIN_BUFFER_LENGTH = 1024;
  /**
   * Per-stream cap, in characters, on captured output.
   */
  private static final int MAX_BUFFER_LENGTH = 1024*1024;

  private JobDAO jobDAO;
  private List<String> command;
  private List<String> tmpPaths;
  private String stdout;
  private String stderr;
  private int exitCode;
  /**
   * Replaced after each status change by the copy re-read from the DAO.
   */
  private JobEntity jobEntity = null;

  public Job(JobDAO jobDAO, String requestKey, List<String> command, List<String> tmpPaths) throws EntityException {
    this.jobDAO = jobDAO;
    this.command = command;
    this.tmpPaths = tmpPaths;

    // Persisting here means a DAO failure is thrown by the constructor, before any thread exists.
    jobEntity = createJobEntity(requestKey);
  }

  public String getJobId() {
    return (jobEntity != null) ? jobEntity.getId() : null;
  }
  
  @Override
  public void run() {
    
    try {
      jobEntity = updateStatus(jobEntity, Agent.JobStatus.PROCESSING);

      process(jobEntity);
      
      jobEntity.setStdout(stdout);
      jobEntity.setStderr(stderr);
      jobEntity.setExitCode(exitCode);      
      jobEntity = updateStatus(jobEntity, Agent.JobStatus.COMPLETE);
    }
    catch (Throwable e) {
      if (jobEntity != null) {
        try {
          StringWriter errors = new StringWriter();
          e.printStackTrace(new PrintWriter(errors));
          jobEntity.setStderr(errors.toString());        
          jobEntity = updateStatus(jobEntity, Agent.JobStatus.ERROR);
        }
        catch (Exception ex) {
          // ignore
        }
      }
      logger.error("Failed to run the job. " + e.getMessage(), e);
    }
    finally {
      // Runs after success and failure alike.
      cleanup();
    }
  }
  
  private void cleanup() {
    if (tmpPaths != null) {
      for (String path : tmpPaths) {
        FileUtils.deleteQuietly(new File(path));
      }
    }
  }

  private JobEntity createJobEntity(String key) throws EntityException {
    JobEntity entity = new JobEntity();

    entity.setStatus(Agent.JobStatus.CREATED);
    entity.setKey(key);
    // Joined text is only stored; the process itself is built from the list.
    entity.setCommand(StringUtils.join(command, " "));

    jobDAO.create(entity);

    // Re-read so the caller gets the stored state, including the id create assigned.
    return jobDAO.find(entity.getId());
  }
  
  /**
   * Callers must keep the returned entity, as jobEntity is reassigned in run.
   */
  public JobEntity updateStatus(JobEntity entity, Agent.JobStatus status) throws EntityException {
    entity.setStatus(status);
    jobDAO.update(entity);
  
    return jobDAO.find(entity.getId());
  }
  
  private void process(JobEntity entity) throws Exception {
    ProcessBuilder builder = new ProcessBuilder(command);
    
    final Process process = builder.start();
    // Closing stdin gives the child an immediate end of input.
    process.getOutputStream().close();
    // Stderr is drained on a second thread while this one reads stdout, so a full pipe cannot
    // block the child.
    FutureTask<String> errorReader = new FutureTask<String>(new Callable<String>() {
      @Override
      public String call() throws IOException {
        return streamToString(process.getErrorStream());
      }
    });
    new Thread(errorReader).start();

    stdout = streamToString(process.getInputStream());
    // Blocks until stderr reaches end of stream.
    stderr = errorReader.get();
    process.waitFor();
    exitCode = process.exitValue();
  }
  
  private String streamToString(InputStream is) throws IOException {
    // Decodes with the platform default charset.
    InputStreamReader isr = new InputStreamReader(is);
    BufferedReader reader = new BufferedReader(isr);

    StringBuilder sb = new StringBuilder(MIN_BUFFER_LENGTH);
    String line = null;
    while ((line = reader.readLine()) != null) {
      // A line that would reach the cap is skipped, but reading goes on so the pipe keeps
      // draining; e.g. at 1,048,000 chars a 600-char line is dropped, yet a later 100-char line is
      // kept.
      if ((sb.length() + line.length()) < MAX_BUFFER_LENGTH) {
        sb.append(line).append("\n");
      }
    }
    reader.close();

    return sb.toString();
  }
  
}
