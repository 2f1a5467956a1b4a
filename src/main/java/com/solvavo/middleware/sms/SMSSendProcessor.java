/*
 * Copies the SMS results gathered by earlier steps from the request onto the response. The
 * "smsoutput" list and the "smsmessageheader" value are passed through unchanged. The
 * "processedsms" message is used only for debug logging. When an earlier step did not set one of
 * these attributes, the response gets null for it.
 */
package com.solvavo.middleware.sms;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.exceptions.ProcessorInitializationException;
import com.solvavo.middleware.processor.Configuration;
import com.solvavo.middleware.processor.Processor;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class SMSSendProcessor implements Processor {

    private static final Logger logger = Logger.getLogger(SMSSendProcessor.class);

    private boolean initialized_ = false;
    private String processorName_ = null;
    private Configuration smsConfiguration = null;

    public void initConfig(String processorName, Configuration config) throws ProcessorInitializationException {

        if (logger.isDebugEnabled()) {
            logger.debug("Initializing SMS Send Processor Component ");
        }

        // Only the first call stores the name and configuration. Later calls return here.
        if (initialized_) {
            return;
        }

        this.processorName_ = processorName;
        smsConfiguration = config;

        initialized_ = true;
        
        if (logger.isDebugEnabled()) {
            logger.debug("Completed Initializing SMS Send Processor Component ");
        }

    }

    public void execute(DataControllerRequest request, DataControllerResponse response) throws ProcessorException {
        if (logger.isDebugEnabled()) {
            logger.debug("Executing SMS Send Processor Component ");
        }
		// SMSProcessor sets processedsms whenever it found smsinput. Here the message is read only
		// for debug logging, and is null when there was no smsinput.
		SMSMessage smsMessage = (SMSMessage) request.getAttribute("processedsms");
		
	   	if(logger.isDebugEnabled() && smsMessage != null){
	   		logger.debug(" From Phone No"+smsMessage.getFromPhoneNo());
	   	}
	   	
	   	if(logger.isDebugEnabled() && smsMessage != null){
	   		logger.debug(" To Phone No"+smsMessage.getToPhoneNo());
	   	}
	   	  
		// smsoutput is set by SMSProcessor when validation fails and by SMSMessageBuilder for
		// results. It can be null when neither did so, and it is copied without any check.
		ArrayList smsResponses = (ArrayList)request.getAttribute("smsoutput");
	   	response.setAttribute("smsoutput",smsResponses);
		// Only SMSMessageBuilder sets the header, so on a validation error it is usually null
		// here.
		response.setAttribute("smsmessageheader",request.getAttribute("smsmessageheader"));

    }

}
