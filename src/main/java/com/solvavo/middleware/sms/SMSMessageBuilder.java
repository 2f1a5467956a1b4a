/*
 * Turns a search result held in the "results" request attribute into SMS output. execute reads
 * that result together with the serviceID and appID parameters and passes them to
 * SMSHelper.handleResponse. It stores the returned list as "smsoutput" and the application's
 * "APP_SMS_HEADER" configuration value as "smsmessageheader". When "results" is absent, execute
 * sets nothing. initConfig only records the processor name and configuration, and execute does not
 * read them.
 */
package com.solvavo.middleware.sms;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.registry.vo.AppConfig;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.ConfigParam;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SMSMessageBuilder implements Processor {

    private static final Logger logger = Logger.getLogger(SMSMessageBuilder.class);

    private boolean initialized_ = false;
    private String processorName_ = null;
    private Configuration smsConfiguration = null;

    public void initConfig(String processorName, Configuration config) throws ProcessorInitializationException {

        if (logger.isDebugEnabled()) {
            logger.debug("Initializing SMS Message Builder Component ");
        }

        // A repeated call returns here, so the name and configuration from the first call are kept
        // for the life of the instance.
        if (initialized_) {
            return;
        }

        this.processorName_ = processorName;
        smsConfiguration = config;

        initialized_ = true;
        
        if (logger.isDebugEnabled()) {
            logger.debug("Completed Initializing SMS Message Builder Component ");
        }

    }
    

    public void execute(DataControllerRequest request, DataControllerResponse response) throws ProcessorException {
       
        if (logger.isDebugEnabled()) {
            logger.debug("Executing SMS Message Builder Component ");
        }
        
      
        // Without a results attribute the request is left as it is, so a later step finds no
        // smsoutput or header from this step.
        if(request.getAttribute("results") != null )
        {
	       	ArrayList smsResponse = null;
	       	Result result  = (Result) request.getAttribute("results");
	       	String serviceID = request.getParameter("serviceID");
	       	String appID = request.getParameter("appID");
	       	// Each call builds a new SMSHelper, so no helper state is carried from one request to
	       	// the next.
	       	smsResponse = handleResults(appID,serviceID,result);
	        request.setAttribute("smsoutput",smsResponse);
	      	request.setAttribute("smsmessageheader",getSMSHeader(appID));
        }
        
           
     }
    
    private ArrayList handleResults(String appID, String serviceID, Result result){
    	SMSHelper helper = new SMSHelper();
    	return helper.handleResponse(appID,serviceID,result);
    	
    }
 
    /**
     * Walks the application's config parameters in list order and takes the value of the first one
     * whose name equals "APP_SMS_HEADER" in any letter case, so "app_sms_header" also matches. It
     * returns the empty string when the application has no AppConfig, the parameter list is null
     * or empty, or no name matches.
     */
    private String getSMSHeader(String appID){
    	String smsMessageHeader = "";
    	SMSHelper helper = new SMSHelper();
    	Application application = helper.getApplicationDefinition(appID);
    	AppConfig appConfig = application.getAppconfig();
    	if(appConfig != null)
    	{
    		ArrayList configParams = appConfig.getConfigparam();
    		if(configParams!=null && !configParams.isEmpty())
    		{
    			for(int i=0;i<configParams.size();i++)
    			{
    				ConfigParam param = (ConfigParam)(configParams.get(i));
    				if(param.getName().equalsIgnoreCase("APP_SMS_HEADER"))
    				{
    					smsMessageHeader = param.getValue();
    					break;
    				}
    			}
    		}
    	}
    	
    	return smsMessageHeader;
    	
    }

}
