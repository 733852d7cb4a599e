/*
 * Composite primary key embedded in RecommendationHistoryEntity, made of an event id and a
 * recommendation id. Two keys are equal, and hash alike, only when both parts match, and null
 * parts are compared without throwing.
 */
package com.welridor.support.tools.server.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class RecommendationHistoryId implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Column(name="eventId", nullable=false, updatable=false)
	private String eventId;
	
	@Column(name="recId", nullable=false, updatable=false)
	private String recId;
	
	/**
	 * No-argument constructor that JPA uses when it builds the key from a row.
	 */
	public RecommendationHistoryId(){
		
	}
	
	public RecommendationHistoryId(String eventId, String recId){
		this.eventId = eventId;
		this.recId = recId;
	}
	
	public String getEventId() {
		return eventId;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public String getRecId() {
		return recId;
	}
	public void setRecId(String recId) {
		this.recId = recId;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null part adds 0, so a key with both parts null hashes to 31*(31*1+0)+0 = 961.
		result = prime * result + ((eventId == null) ? 0 : eventId.hashCode());
		result = prime * result + ((recId == null) ? 0 : recId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RecommendationHistoryId other = (RecommendationHistoryId) obj;
		if (eventId == null) {
			if (other.eventId != null)
				return false;
		} else if (!eventId.equals(other.eventId))
			return false;
		if (recId == null) {
			if (other.recId != null)
				return false;
		} else if (!recId.equals(other.recId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// String.valueOf turns a null eventId into "null", and the result joins the parts with a
		// dash, e.g. ("e1","r7") gives "e1-r7".
		StringBuffer buffer = new StringBuffer(String.valueOf(eventId));
		buffer.append("-");
		buffer.append(recId);
		return buffer.toString();
	}
}
