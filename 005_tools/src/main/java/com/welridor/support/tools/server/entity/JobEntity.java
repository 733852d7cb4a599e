/*
 * JPA entity for table HST_JOB, one row per job with its command, status, captured standard output
 * and error, exit code, and creation and modification times. Every accessor is a plain field read
 * or write.
 */
package com.welridor.support.tools.server.entity;

import com.welridor.support.tools.server.state.Agent;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "HST_JOB")
public class JobEntity {
	@Id
	private String id;

	/**
	 * Mapped to column jobKey rather than the field name. The field has a setter but no getter in
	 * this class.
	 */
	@Column(name = "jobKey")
	private String key;

	/**
	 * A command longer than 2048 characters does not fit this column.
	 */
	@Column(length = 2048)
	private String command;

	/**
	 * Stored by constant name, for example PROCESSING.
	 */
	@Enumerated(EnumType.STRING)
	private Agent.JobStatus status;

	/**
	 * Output of any length goes into CLOB columns, unlike command, whose length is capped.
	 */
	@Lob
	@Column(columnDefinition = "CLOB")
	private String stdout;

	@Lob
	@Column(columnDefinition = "CLOB")
	private String stderr;

	/**
	 * A primitive int, so a newly built job holds 0 until it is set, which looks the same as a
	 * real exit code of 0.
	 */
	private int exitCode;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdTime;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModifiedTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Agent.JobStatus getStatus() {
		return status;
	}

	public void setStatus(Agent.JobStatus status) {
		this.status = status;
	}

	public String getStdout() {
		return stdout;
	}

	public void setStdout(String stdout) {
		this.stdout = stdout;
	}

	public String getStderr() {
		return stderr;
	}

	public void setStderr(String stderr) {
		this.stderr = stderr;
	}

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public Date getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
