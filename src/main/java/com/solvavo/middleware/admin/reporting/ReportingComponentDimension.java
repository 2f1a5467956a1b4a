/*
 * Describes the component dimension over dim_components, keyed by dimcomponent_id. build adds the
 * filter fields type_def and app_id every time, and service_id only when a non-empty service ID is
 * given. build returns this, so it chains after the constructor.
 */
package com.solvavo.middleware.admin.reporting;

public class ReportingComponentDimension extends ReportingDimension {

	public static final String 	TYPE="type";
	public static final String 	APP_ID="appID";
	
	private static final String 	COL_APP_ID="app_id";

	public static final String 	COL_TYPE_DEF="type_def";
	
	public static final String 	SERVICE_ID="serviceID";

	public static final String 	COL_DIMCOMPONENT_ID="dimcomponent_id";
	
	public static final String 	TABLE_DIM_COMPONENTS="dim_components";
	
	public static final String 	COL_SERVICE_ID="service_id";
	
	static final String DIM_COMPONENT="component";
	
	public ReportingComponentDimension(){	
		super(ReportingComponentDimension.TABLE_DIM_COMPONENTS,DIM_COMPONENT);		
		addKeyField(COL_DIMCOMPONENT_ID,COL_DIMCOMPONENT_ID);
	}
	
	ReportingComponentDimension build(String serviceID, String appID,String type){
		
		if((serviceID != null) && (serviceID.length() > 0)){
			addProvideField(COL_SERVICE_ID,SERVICE_ID);
		}
		addProvideField(COL_TYPE_DEF,TYPE);
		addProvideField(COL_APP_ID,APP_ID);
		
		return this;
	}

}
