/*
 * Groups the enums for agent, request, job and schedule status, along with schedule periods,
 * commands and update response types. The entity tables store the status enums by constant name,
 * so renaming a constant changes how stored rows are read.
 */
package com.welridor.support.tools.server.state;

public class Agent {

  public enum AgentStatus {
    REGISTERED, UNREGISTERED
  }

  public enum RequestStatus {
    CREATED, REQUESTED_KEY, UPLOADED, COMPLETE, FAILED, UPLOAD_FAILED, TIMED_OUT, CANCELLED
  }

  public enum JobStatus {
    CREATED, PROCESSING, COMPLETE, ERROR
  }

  public enum ScheduleStatus {
    ACTIVE, PAUSED, REMOVED
  }

  public enum SchedulePeriod {
    DAILY, WEEKLY, MONTHLY, CUSTOM
  }

  public enum Command {
    COLLECT_DATA, LARGE_FILES, EXCLUDES, ANONYMIZE_BUNDLE, ARCHIVE_DATA, UPLOAD, CLEANUP, CANCEL_REQUEST
  }

  public enum UpdatesResponseType {
    LATEST
  }
}
