/*
 * JPA entity for table HST_METAINFO that stores string key-value pairs with a modification
 * timestamp. The key is the primary key, so each key holds at most one value.
 */
package com.welridor.support.tools.server.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "HST_METAINFO")
public class MetainfoEntity {
	/**
	 * Key and value map to columns metainfoKey and metainfoValue instead of the field names.
	 */
	@Id
	@Column(name = "metainfoKey")
	private String key;

	@Column(name = "metainfoValue")
	private String value;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastModifiedTime;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
