/*
 * Device dimension over dim_device, keyed by dimdevice_id; build adds dimdevice_deviceid as both a
 * view field and a group field.
 */
package com.solvavo.middleware.admin.reporting;

public class ReportingDeviceDimension extends ReportingDimension {
	

	public ReportingDeviceDimension(){
		super("dim_device","Device");
		addKeyField("dimdevice_id","id");

		
	}
	
	public ReportingDeviceDimension build(){
		addViewField("dimdevice_deviceid","deviceid");
		addGroupField("dimdevice_deviceid","deviceid");

		return this;
	}

}
