/*
 * Validates the incoming "smsinput" message and turns it into a service request for the rest of
 * the pipeline. SMSHelper.validateMessage returns a list that, when non-empty, holds the errors.
 * For a valid message, SMSHelper.processSMSRequest builds the service request map, and a
 * "smserror" entry in that map carries its error list. On either kind of error the original
 * request gets smserror="error" and channel="sms", and the error list goes to "smsoutput". When
 * "smsinput" is present, every branch clears it and stores the message as "processedsms", which
 * SMSSendProcessor reads later.
 */
package com.solvavo.middleware.sms;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SMSProcessor implements Processor {

    private static final Logger logger = Logger.getLogger(SMSProcessor.class);

    private boolean initialized_ = false;
    private String processorName_ = null;
    private Configuration smsConfiguration = null;

    public void initConfig(String processorName, Configuration config) throws ProcessorInitializationException {

        if (logger.isDebugEnabled()) {
            logger.debug("Initializing SMS Processor Component ");
        }

        // Only the first call stores the name and configuration. Later calls return here.
        if (initialized_) {
            return;
        }

        this.processorName_ = processorName;
        smsConfiguration = config;

        initialized_ = true;
        
        if (logger.isDebugEnabled()) {
            logger.debug("Completed Initializing SMS Processor  Component ");
        }

    }

    public void execute(DataControllerRequest request, DataControllerResponse response) throws ProcessorException {
        if (logger.isDebugEnabled()) {
            logger.debug("Executing SMS Processor Component ");
        }
        if(request.getAttribute("smsinput")!=null)
        {
		   	SMSMessage smsMessage = (SMSMessage) request.getAttribute("smsinput");
		   	ArrayList smsResponse= validateMessage(smsMessage);
		    // A null or empty list from validation means the message passed, and control moves to
		    // building the service request.
		    if(smsResponse!= null && !smsResponse.isEmpty())
		    {
		    	HashMap serviceRequest = new HashMap();
		    	serviceRequest.put("smserror", "error");
		    	serviceRequest.put("channel", "sms");
		    	request.updateOriginalRequest(serviceRequest);
		    	request.setAttribute("smsoutput",smsResponse);
		    	// Clearing smsinput means a second run of execute on the same request skips all
		    	// processing, because the null check at the top then fails.
		    	request.setAttribute("smsinput",null);
		    	request.setAttribute("processedsms",smsMessage);
		    	if(logger.isDebugEnabled()){
    				logger.debug(" Invalid SMS Request");
    		    }
 		    	
		    }
		    else
		    {
		    	//If the message is successfully validated , then the service Request is constructed
		    	HashMap serviceRequest = createSMSServiceRequest(smsMessage);
		    	if(serviceRequest.get("smserror")!=null)
		    	{
		    		// In the map from processSMSRequest, "smserror" holds the error list. It is
		    		// taken out before being overwritten with the plain "error" marker, so both
		    		// error branches leave the same flag on the request.
		    		smsResponse = (ArrayList)serviceRequest.get("smserror");
		    		serviceRequest.put("channel", "sms");
		    		serviceRequest.put("smserror","error");
			    	request.updateOriginalRequest(serviceRequest);
			    	request.setAttribute("smsoutput",smsResponse);
			    	request.setAttribute("smsinput",null);
			    	request.setAttribute("processedsms",smsMessage);
			    	if(logger.isDebugEnabled()){
	    				logger.debug(" Invalid SMS Request");
	    		    }
			    }
		    	else
		    	{
		    		if(logger.isDebugEnabled()){
    				logger.debug(" Valid SMS Request");
		    		}
		    		serviceRequest.put("channel", "sms");
		    		// The sender's number is trimmed and stored under both userId and user_id, so
		    		// "  12345 " becomes "12345" under each key.
		    		String phoneNo = smsMessage.getFromPhoneNo().trim();
		    		serviceRequest.put("userId",phoneNo );
		    		serviceRequest.put("user_id",phoneNo );
		    		request.updateOriginalRequest(serviceRequest);
		    		request.setAttribute("smsinput",null);
		    		request.setAttribute("processedsms",smsMessage);
		    	}
		    	
		   
		    }
        }
        
        
     }
    
   /**
    * Logs the message text at debug level, then delegates to a new SMSHelper, so this processor
    * itself keeps no state between messages.
    */
   private  ArrayList validateMessage(SMSMessage smsMessage){
	   String msgText = smsMessage.getMessageText();
	   if(logger.isDebugEnabled()){
			logger.debug(" Mssg Text "+msgText);
	   }	   
	   
       SMSHelper helper = new SMSHelper();
       return helper.validateMessage(smsMessage);
    
   }

 
   private HashMap createSMSServiceRequest(SMSMessage smsMessage)
   {
	  SMSHelper helper = new SMSHelper();
      return helper.processSMSRequest(smsMessage);
   }

}
