/*
 * Pairs a schedule with a message for a response; the one-argument constructor uses the schedule's
 * readable description and needs a non-null schedule.
 */
package com.welridor.support.tools.server.state;

public class ScheduleInfoWrapper {
  private final ScheduleInfo schedule;
  private final String message;

  public ScheduleInfoWrapper(ScheduleInfo sch) {
    this(sch, sch.toString());
  }

  public ScheduleInfoWrapper(ScheduleInfo sch, String message) {
    this.schedule = sch;
    this.message = message;
  }

  public ScheduleInfo getSchedule() {
    return schedule;
  }

  public String getMessage() {
    return message;
  }
}
