/*
 * Stand-in for outside code that cannot be had: the device value object of the
 * device database client.
 */
package com.solvavo.commons.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * A device of the device database. Capability values are strings: "true" or
 * "false" for flags (info.usesstylus, j2me.nokia_ui, j2me.bb_istrackwheel,
 * j2me.ota_jad_signing), numbers for sizes (info.devicewidth), a content type
 * for j2me.jar_archive_format and "Name=value&amp;Name2=value2" for
 * j2me.special_jad_attributes.
 */
public class Device {

	/** The device's user agent. */
	public String useragent;

	/** The identifier rich clients send for this device. */
	public String rcidentifier;

	/** Capability name, e.g. info.os, to its value; never null. */
	public Map<String, String> capabilityMap = new HashMap<String, String>();

	@Override
	public String toString() {
		return "Device[rcidentifier=" + rcidentifier + ", useragent=" + useragent + ", capabilities=" + capabilityMap + "]";
	}
}
