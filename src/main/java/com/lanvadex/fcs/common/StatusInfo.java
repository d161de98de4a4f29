/*
 * Holds one status event as four public fields filled by the constructor; the fields stay
 * writable, so getters return whatever was last assigned.
 */
package com.lanvadex.fcs.common;

/**
 * StatusInfo
 * 
 *  level, code, description and details of a status event
 */
public class StatusInfo {
	public String level = null;
	public String code = null;
	public String description = null;
	public Object details = null;
	
	public StatusInfo (String level, String code, String description, Object details) {
		this.level = level;
		this.code = code;
		this.description = description;
		this.details = details;
	}
	
	public String getLevel() {
		return level;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Object getDetails() {
		return details;
	}
	
	/**
	 * Leaves out details; a null field prints as "null".
	 */
	public String toString() {
		return level + ": " + code + " " + description;
	}
}
