/*
 * Describes when a capture command runs, either as a five-field UNIX cron string or as separate
 * fields for period, minute, hour, day of month, day of week and week of month. update parses a
 * cron string into the fields and derives a period. getSchedule rebuilds a cron string from the
 * fields when none is set. validate checks the fields against the period, so when only a string is
 * supplied, update must run before validate. The getters for command, schedule and status fall
 * back to built-in defaults, and toString gives a readable description through the cron parser
 * library.
 */
package com.welridor.support.tools.server.state;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.validator.CronValidator;
import com.welridor.support.tools.server.ValidationException;

import java.text.ParseException;

import net.redhogs.cronparser.CronExpressionDescriptor;

import org.apache.commons.lang3.StringUtils;

public class ScheduleInfo {

  public static final String SCHEDULE_CAPTURE_COMMAND = "/usr/hdp/share/hst/bin/hst-scheduled-capture.sh";
  /**
   * Fallback cron string returned when neither a schedule nor a period is set.
   */
  static final String SCHEDULE_CAPTURE_DEFAULT = "0 2 * * 0";

  static final String SCHEDULE_ANY = "*";
  /**
   * Marks a field parsed from "*"; it lies below every valid range, so validate rejects it for
   * hour and minute.
   */
  static final int SCHEDULE_ANY_VAL = Integer.MIN_VALUE;

  /**
   * UNIX cron rules that validate uses to check custom schedules.
   */
  static final CronDefinition cronDefinition =
          CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);

  private String command;
  private String schedule;
  private String user;
  private String status;

  private Agent.SchedulePeriod period;
  private int dow;
  private int hour;
  private int minute;
  private int dom;
  private int wom;
  private boolean custom;

  public static ScheduleInfo createDefault() {
    ScheduleInfo schInfo = new ScheduleInfo();
    schInfo.setCommand(SCHEDULE_CAPTURE_COMMAND);
    schInfo.setSchedule(SCHEDULE_CAPTURE_DEFAULT);
    schInfo.setStatus(Agent.ScheduleStatus.ACTIVE.name());

    return schInfo;
  }

  /**
   * With no schedule, only the period is derived from the existing fields, and a custom flag
   * forces CUSTOM without parsing. The month field arr[3] is ignored. For example, "0 2 * * 0"
   * gives minute 0, hour 2, any day of month, day of week 0 and week 0, so WEEKLY is picked unless
   * a period was already set.
   */
  public void update() {
    if (schedule == null) {
      updateSchedulePeriod();
      return;
    }

    if (custom) {
      period = Agent.SchedulePeriod.CUSTOM;
      return;
    }

    // StringUtils.split without a separator splits on whitespace, so runs of spaces between fields
    // are accepted.
    String[] arr = StringUtils.split(schedule);
    if (arr.length < 5) {
      throw new IllegalArgumentException("Invalid schedule value.");
    }

    minute = parseScheduleValue(arr[0]);
    hour = parseScheduleValue(arr[1]);
    dom = parseScheduleValue(arr[2]);

    int[] dowParts = parseDayOfWeek(arr[4]);
    dow = dowParts[0];
    wom = dowParts[1];

    updateSchedulePeriod();
  }

  /**
   * Splits "day#week" into day of week and week of month, and week stays 0 without "#"; "1#2"
   * gives {1, 2} and "*" gives {any, 0}.
   */
  private int[] parseDayOfWeek(String str) {
    int[] result = new int[2];
    String[] arr = str.split("#");

    result[0] = SCHEDULE_ANY.equals(arr[0]) ? SCHEDULE_ANY_VAL : parseInt(arr[0], 0);
    if (arr.length > 1) {
      result[1] = parseInt(arr[1], 0);
    }
    return result;
  }

  private int parseScheduleValue(String str) {
    if (SCHEDULE_ANY.equals(str)) {
      return SCHEDULE_ANY_VAL;
    }
    return parseInt(str, 0);
  }

  /**
   * Which checks run depends on the period: CUSTOM needs a schedule accepted by the UNIX cron
   * validator, MONTHLY needs a week of 1 to 4, MONTHLY and WEEKLY need a day of week of 0 to 7,
   * and the hour and minute ranges apply to every period. Day of month is not checked.
   */
  public void validate() throws ValidationException {
    if (period == null) {
      throw new ValidationException("No value specified for 'period' property.");
    }

    if (Agent.SchedulePeriod.CUSTOM.equals(period)) {
      if (schedule == null) {
        throw new ValidationException("Custom schedule is defined with invalid schedule.");
      }

      CronValidator validator = new CronValidator(cronDefinition);
      if (!validator.isValid(schedule)) {
        throw new ValidationException("Invalid schedule '" + schedule + "'");
      }

    }

    if (Agent.SchedulePeriod.MONTHLY.equals(period)) {
      if (wom < 1 || wom > 4) {
        throw new ValidationException("Schedule week of month value should be between 1 and 4.");
      }
    }

    if (Agent.SchedulePeriod.MONTHLY.equals(period) || Agent.SchedulePeriod.WEEKLY.equals(period)) {
      if (dow < 0 || dow > 7) {
        throw new ValidationException("Schedule day of week value should be between 0 and 7.");
      }
    }

    if (hour < 0 || hour > 23) {
      throw new ValidationException("Schedule hour of the day value should be between 0 and 23.");
    }

    if (minute < 0 || minute > 59) {
      throw new ValidationException("Schedule minute value should be between 0 and 59.");
    }
  }

  public String getCommand() {
    return command == null ? SCHEDULE_CAPTURE_COMMAND : command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  /**
   * Builds the string once and caches it in schedule, so later field changes show up only if
   * schedule is reset to null. For example, MONTHLY with minute 30, hour 3, dom 0, dow 1 and wom 2
   * gives "30 3 * * 1#2".
   */
  public String getSchedule() {
    if (schedule == null && period != null) {
      schedule = String.format("%d %d %s * %s", minute, hour, constructDayOfMonth(), constructDayOfWeek());
    }
    return schedule == null ? SCHEDULE_CAPTURE_DEFAULT : schedule;
  }

  public void setSchedule(String schedule) {
    this.schedule = schedule;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getStatus() {
    return status == null ? Agent.ScheduleStatus.ACTIVE.name() : status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public Agent.SchedulePeriod getPeriod() {
    return period;
  }

  public void setPeriod(Agent.SchedulePeriod period) {
    this.period = period;
  }

  public int getDow() {
    return dow;
  }

  public void setDow(int dow) {
    this.dow = dow;
  }

  public int getWom() {
    return wom;
  }

  public void setWom(int wom) {
    this.wom = wom;
  }

  public int getHour() {
    return hour;
  }

  public void setHour(int hour) {
    this.hour = hour;
  }

  public int getMinute() {
    return minute;
  }

  public void setMinute(int minute) {
    this.minute = minute;
  }

  public int getDom() {
    return dom;
  }

  public void setDom(int dom) {
    this.dom = dom;
  }

  public boolean isCustom() {
    return custom;
  }

  public void setCustom(boolean custom) {
    this.custom = custom;
  }

  @Override
  public String toString() {
    if (schedule == null) {
      return "No schedule setup.";
    }
    // The period name is joined directly to the description, and CUSTOM gets no prefix.
    String prefix = String.valueOf(period);
    if (Agent.SchedulePeriod.CUSTOM.equals(period)) {
      prefix = "";
    }

    try {
      return prefix + CronExpressionDescriptor.getDescription(schedule);
    } catch (ParseException e) {
      return "Failed to parse schedule: " + e.getMessage();
    } catch (Exception e) {
      return "Invalid schedule: " + e.getMessage();
    }
  }

  /**
   * Only MONTHLY with a day from 1 to 31 gives a fixed day; every other case gives "*".
   */
  private String constructDayOfMonth() {
    if (Agent.SchedulePeriod.MONTHLY.equals(period) && dom != SCHEDULE_ANY_VAL && dom > 0 && dom <= 31) {
      return String.valueOf(dom);
    }
    return SCHEDULE_ANY;
  }

  // Monthly schedules use the "day#week" form for the day-of-week field
  private String constructDayOfWeek() {
    if (Agent.SchedulePeriod.DAILY.equals(period)) {
      return SCHEDULE_ANY;
    }

    // A week outside 1 to 4 falls through to a plain day-of-week value.
    if (Agent.SchedulePeriod.MONTHLY.equals(period) && wom > 0 && wom < 5) {
      return String.format("%d#%d", dow, wom);
    }

    return dow == SCHEDULE_ANY_VAL ? SCHEDULE_ANY : String.valueOf(dow);
  }

  /**
   * Keeps a period that is already set. Otherwise it infers one in order: the custom flag gives
   * CUSTOM, a positive week gives MONTHLY, a non-negative day gives WEEKLY, and anything else
   * gives DAILY, so a "*" day of week yields DAILY.
   */
  private void updateSchedulePeriod() {
    if (period != null) {
      return;
    }

    if (custom) {
      period = Agent.SchedulePeriod.CUSTOM;
      return;
    } else if (wom > 0) {
      period = Agent.SchedulePeriod.MONTHLY;
    } else if (dow >= 0) {
      period = Agent.SchedulePeriod.WEEKLY;
    } else {
      period = Agent.SchedulePeriod.DAILY;
    }
  }

  /**
   * Returns defaultValue for null or malformed text; every call site here passes 0.
   */
  private int parseInt(String str, int defaultValue) {
    try {
      return Integer.parseInt(str);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
