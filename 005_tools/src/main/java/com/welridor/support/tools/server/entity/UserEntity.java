/*
 * JPA entity for table HST_USER holding each user's id, name, password, and creation and
 * modification times. Users looks a user up by name and rewrites the password on a change.
 */
package com.welridor.support.tools.server.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "HST_USER")
public class UserEntity {
	@Id
	private String id;

	private String userName;

	/**
	 * Users.modifyPassword writes the output of PasswordEncoder.encode here and checks against it
	 * with matches, so this must hold the encoded form, not plain text.
	 */
	private String password;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
