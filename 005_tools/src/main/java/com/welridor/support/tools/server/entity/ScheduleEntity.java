/*
 * JPA entity for table HST_SCHEDULE: one scheduled command with its schedule string, a custom
 * flag, the owning user, a status and a modification time. The accessors are plain, and the
 * modification time can be written but not read here.
 */
package com.welridor.support.tools.server.entity;

import com.welridor.support.tools.server.state.Agent;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "HST_SCHEDULE")
public class ScheduleEntity {
	@Id
	private String id;

	/**
	 * A command is capped at 2048 characters, the same as in the job table.
	 */
	@Column(length = 2048)
	private String command;

	private String schedule;
	/**
	 * A primitive boolean, so it is false until set.
	 */
	private boolean custom;

	/**
	 * Mapped to column scheduleUser instead of the field name.
	 */
	@Column(name = "scheduleUser")
	private String user;

	/**
	 * Stored by constant name: ACTIVE, PAUSED or REMOVED.
	 */
	@Enumerated(EnumType.STRING)
	private Agent.ScheduleStatus status;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModifiedTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Agent.ScheduleStatus getStatus() {
		return status;
	}

	public void setStatus(Agent.ScheduleStatus status) {
		this.status = status;
	}

	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
