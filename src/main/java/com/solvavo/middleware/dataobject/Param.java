package com.solvavo.middleware.dataobject;

/**
 * One named value of a result, with its data type and optional format.
 */
public class Param {

	private String name;
	private String value;
	private String type;
	private String format;
	private String formatValue;

	public Param(String name, String value, String type) {
		this(name, value, type, null, null);
	}

	public Param(String name, String value, String type, String format, String formatValue) {
		this.name = name;
		this.value = value;
		this.type = type;
		this.format = format;
		this.formatValue = formatValue;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
