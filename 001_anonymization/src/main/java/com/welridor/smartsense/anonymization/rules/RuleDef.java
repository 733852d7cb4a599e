/*
 * Plain bean for one entry of the rules file, filled through its setters or fields, with no logic
 * of its own. Unless the file says otherwise, operation is REPLACE, enabled is true and shared is
 * false.
 */
package com.welridor.smartsense.anonymization.rules;

import java.util.List;

/*
 * Definition of a rule as read from the rules file.
 */
public class RuleDef {

	public enum Operation {
		REPLACE, DELETE
	}

	private String name;
	private String pattern;
	/**
	 * The tests' rules pair path with property to mask one property's value in a named settings
	 * file, for example hive-site.xml with a connection password.
	 */
	private String path;
	private String property;
	private Operation operation = Operation.REPLACE;
	private String value;
	private String extract;
	private List<String> excludes;
	/**
	 * The tests set this to true and expect values encrypted with the shared key.
	 */
	private boolean shared;
	private boolean enabled = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExtract() {
		return extract;
	}

	public List<String> getExcludes() {
		return excludes;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
