package com.solvavo.middleware.sms;

import com.solvavo.middleware.dataobject.Dataset;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.KonyApplicationRegistry;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceInput;
import com.solvavo.middleware.registry.vo.ServiceOutput;
import com.solvavo.middleware.registry.vo.ServiceType;
import com.solvavo.middleware.registry.vo.Services;
import com.solvavo.middleware.registry.vo.TemplateParam;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/** 
 * <p>This class provides the required methods for the SMSProcessor to invoke the 
 * corresponding service in another app.
 * 
 */
public class SMSHelper {
	
	/**
	 * Sent as the single screen when the message text is null or blank, or when no sms-enabled
	 * service matches the sms code.
	 */
	private static final String INVALID_REQUEST = "Invalid Request";
	

	/**
	 * Sent when the first two words are missing or the first word names no application in the
	 * registry.
	 */
	private static final String INVALID_APP_ID = "Invalid Application Request";
	private static final String INVALID_SERVICE_ID = "Invalid Application/Service Request";

	private static final Logger logger = Logger.getLogger(SMSHelper.class);

	/**
	 * This method validates the incoming SMS message to check if it is a valid
	 * request.
	 * 
	 * @param smsMessage
	 * @return A List of error messages that need to be sent to the user in SMS format.
	 */
	public ArrayList validateMessage(SMSMessage smsMessage) {
		ArrayList returnScreens = new ArrayList();
		// The blank check must run first, because checkForInvalidAppID splits the text and would
		// fail on null.
		returnScreens = checkForBlankMessage(smsMessage);
		if (returnScreens != null && !returnScreens.isEmpty()) {
			return returnScreens;
		}
		
		returnScreens = checkForInvalidAppID(smsMessage);
		if (returnScreens != null && !returnScreens.isEmpty()) {
			return returnScreens;
		}
		// An empty list means the message passed both checks.
		return returnScreens;
	}

	/**
	 * This method checks the incoming sms message validity.
	 * 
	 * @param smsMessage the incoming sms message
	 * @return error response string
	 */
	private ArrayList checkForBlankMessage(SMSMessage smsMessage) {
		ArrayList responseScreens = new ArrayList();
		String msgText = smsMessage.getMessageText();
		if (msgText == null || msgText.trim().equals("")) {
			responseScreens.add(INVALID_REQUEST);
		}
		return responseScreens;
	}

	/**
	 * This method checks the incoming sms message for valid application id.
	 * 
	 * @param smsMessage the incoming sms message
	 * @return error response string
	 */
	private ArrayList checkForInvalidAppID(SMSMessage smsMessage) {
		ArrayList responseScreens = new ArrayList();
		String msgText = smsMessage.getMessageText();
		// split drops trailing empty strings, so "APP " gives one word and a null service code. A
		// leading space gives an empty app id.
		String[] requestArray = msgText.split(" ");
		String appID = requestArray[0];
		String smsServiceCode = requestArray.length > 1 ? requestArray[1] : null;
		if (appID == null || appID.trim().equals("") || smsServiceCode == null || smsServiceCode.equals("") ) {
			responseScreens.add(INVALID_APP_ID);
		} else {
			// verify if the app name could map to a valid app id
			Application application = getApplicationDefinition(appID);
			// A registry read failure also returns null here, so it is reported as an unknown
			// application.
			if (application == null) {
				responseScreens.add(INVALID_APP_ID);
			}
		}
		return responseScreens;
	}

	/**
	 * This method takes a Service to list all the request input parameters
	 * as a group of SMS messages.
	 * 
	 * @param appId
	 * @param service
	 * @return
	 */
	private ArrayList generateServiceErrorResponse(String appId, Service service) {
		ArrayList screens = new ArrayList();
		StringBuffer smsMessageBuffer = new StringBuffer();
		// The literal "<SPACE>" in the help text marks where the user types a space.
		String screenData = "Type " + appId + "<SPACE>" + service.getSmsCode();
		smsMessageBuffer.append(screenData);
		ServiceInput serviceInput = service.getServiceInput();
		ArrayList<Param> inputParams = serviceInput.getParams();
		for (int i = 0; i < inputParams.size(); i++) {
			Param inputParam = inputParams.get(i);
			if (inputParam.getSource().equalsIgnoreCase("request")) {
				screenData = "<SPACE>" + inputParam.getSmsName();
				String screen = smsMessageBuffer.toString();
				// A screen holds at most 140 characters. When the next word would push it past
				// that, the current screen is closed and the word starts a new one. For example,
				// 135 characters plus "<SPACE>amount" (13) makes 148, so it moves on.
				if ((screen + screenData).length() > SMSConstants.SMS_MESSAGE_SIZE) {
					screens.add(screen);
					smsMessageBuffer = new StringBuffer();
					smsMessageBuffer.append(screenData);
				} else {
					smsMessageBuffer.append(screenData);
				}
			}
		}
		
		// Template params, typed params and headers are request inputs only for this service type.
		// The type name is compared without regard to case.
		if (service.getServiceType().equalsIgnoreCase("soapserviceConnector")) {
			ArrayList<TemplateParam> templateParams = serviceInput.getTemplateParams();
			if (templateParams != null) {
				for (int i = 0; i < templateParams.size(); i++) {
					TemplateParam templateParam = templateParams.get(i);
					if (templateParam != null) {
						inputParams = templateParam.getParam();
						if (inputParams != null) {
							for (int paramItr = 0; paramItr < inputParams.size(); paramItr++) {
								Param param = inputParams.get(paramItr);
								if (param.getSource().equalsIgnoreCase("request")) {
									screenData = "<SPACE>" + param.getSmsName();
									String screen = smsMessageBuffer.toString();
									if((screen + screenData).length() > SMSConstants.SMS_MESSAGE_SIZE) {
										screens.add(screen);
										smsMessageBuffer = new StringBuffer();
										smsMessageBuffer.append(screenData);
									} else {
										smsMessageBuffer.append(screenData);
									}
								}
							}
						}
					}
				}	
			}
			ArrayList<ServiceType> typedParams = serviceInput.getTypedParams();
			if (typedParams != null) {
				for (int i = 0; i < typedParams.size(); i++) {
					ServiceType serviceType = typedParams.get(i);
					if (serviceType != null) {
						inputParams = serviceType.getParams();
						if (inputParams != null) {
							for (int paramItr = 0; paramItr < inputParams.size(); paramItr++) {
								Param param = inputParams.get(paramItr);
								if (param.getSource().equalsIgnoreCase("request")) {
									screenData = "<SPACE>" + param.getSmsName();
									String screen = smsMessageBuffer.toString();
									if((screen + screenData).length() > SMSConstants.SMS_MESSAGE_SIZE) {
										screens.add(screen);
										smsMessageBuffer = new StringBuffer();
										smsMessageBuffer.append(screenData);
									} else {
										smsMessageBuffer.append(screenData);
									}
								}
							}
						}
					}
				}	
			}
			ArrayList<Header> headers = serviceInput.getHeaders();
			if (headers!= null) {
				for (int i = 0; i < headers.size(); i++) {
					Header header = headers.get(i);
					if (header != null) {
						inputParams = header.getParam();
						if (inputParams != null) {
							for (int paramItr = 0; paramItr < inputParams.size(); paramItr++) {
								Param param = inputParams.get(paramItr);
								if (param.getSource().equalsIgnoreCase("request")) {
									screenData = "<SPACE>" + param.getSmsName();
									String screen = smsMessageBuffer.toString();
									if((screen + screenData).length() > SMSConstants.SMS_MESSAGE_SIZE) {
										screens.add(screen);
										smsMessageBuffer = new StringBuffer();
										smsMessageBuffer.append(screenData);
									} else {
										smsMessageBuffer.append(screenData);
									}
								}
							}
						}
					}
				}	
			}
			
		}
		// The last screen is always added, so the result has at least the "Type ..." line even
		// when there are no request parameters.
		screens.add(smsMessageBuffer.toString());
		return screens;
	}

	/**
	 * This method looks up the application and service named in the request
	 * message and, if the number of supplied values matches the service's
	 * request parameters, returns the request context for invoking the
	 * service. Otherwise a map holding the "smserror" screens is returned.
	 */
	public HashMap processSMSRequest(SMSMessage smsMessage) {
		HashMap returnMap = new HashMap();
		ArrayList screens = new ArrayList();
		String msgText = smsMessage.getMessageText();
		// Split on single spaces, so "APP  CODE" with two spaces yields an empty second word and
		// the code fails to match.
		String[] requestArray = msgText.split(" ");
		String appID = requestArray[0];
		// Requires a text that passed validateMessage, which ensures at least two words. A shorter
		// text makes this index throw.
		String smsServiceCode = requestArray[1];
		Application application = getApplicationDefinition(appID);
		Service service = getServiceBySMSID(appID, smsServiceCode,
				application);

		// Also reached when the application is unknown, because getServiceBySMSID returns null for
		// a null application.
		if (service == null) {
			screens.add(INVALID_REQUEST);
			returnMap.put("smserror", screens);
			return returnMap;
		}
		
		int inputParamCount = 0;
		ServiceInput serviceInput = service.getServiceInput();
		ArrayList<Param> inputParams = serviceInput.getParams();
		if(inputParams != null) {
			for (int paramItr = 0; paramItr < inputParams.size(); paramItr++) {
				Param param = inputParams.get(paramItr);
				if (param.getSource().equalsIgnoreCase("request")) {
					inputParamCount++;
				}
			}
		}
		
		if (service.getServiceType().equalsIgnoreCase("soapserviceConnector")) {
			ArrayList<TemplateParam> templateParams = serviceInput.getTemplateParams();
			if(templateParams != null) {
				for (int i = 0; i < templateParams.size(); i++) {
					TemplateParam templateParam = templateParams.get(i);
					if (templateParam != null) {
						inputParams = templateParam.getParam();
						if (inputParams != null) {
							for (int paramItr = 0; paramItr < inputParams.size(); paramItr++) {
								Param param = inputParams.get(paramItr);
								if (param.getSource().equalsIgnoreCase("request")) {
									inputParamCount++;
								}
							}
						}
					}
				}
			}	
			ArrayList<ServiceType> typedParams = serviceInput.getTypedParams();
			if (typedParams != null) {
				for (int i = 0; i < typedParams.size(); i++) {
					ServiceType serviceType = typedParams.get(i);
					if (serviceType != null) {
						inputParams = serviceType.getParams();
						if (inputParams != null) {
							for (int paramItr = 0; paramItr < inputParams.size(); paramItr++) {
								Param param = inputParams.get(paramItr);
								if (param.getSource().equalsIgnoreCase("request")) {
									inputParamCount++;
								}
							}
						}
					}
				}	
			}
			ArrayList<Header> headers = serviceInput.getHeaders();
			if (headers!= null) {
				for (int i = 0; i < headers.size(); i++) {
					Header header = headers.get(i);
					if (header != null) {
						inputParams = header.getParam();
						if (inputParams != null) {
							for (int paramItr = 0; paramItr < inputParams.size(); paramItr++) {
								Param param = inputParams.get(paramItr);
								if (param.getSource().equalsIgnoreCase("request")) {
									inputParamCount++;
								}
							}
						}
					}
				}	
			}
		}
		
		// Keep any extra words in the last parameter value.
		if((requestArray.length - 2) > inputParamCount) {
			// Re-splitting with a limit of count + 2 keeps the surplus words, spaces included, in
			// the last value. For example, "BANK PAY 100 rent for May" with two request parameters
			// gives six words, so it is split again into "BANK", "PAY", "100" and "rent for May".
			requestArray = msgText.split(" ", inputParamCount + 2);
		}
		
		// Fewer words than request parameters (an empty word from a double space still counts as
		// one) leads to the help screens listing the expected words.
		if ((requestArray.length - 2) == inputParamCount) {
			HashMap requestContext = new HashMap();
			requestContext.put("useragent", "sms");

			/**
			 * Mark the request as coming from the sms channel.
			 */
			requestContext.put("channel", "sms");
			requestContext.put("appID", application.getId());
			requestContext.put("serviceID", service.getId());

			// The result is either this request context or a map whose only key is "smserror".
			// With no request parameters, the context holds only the four fixed entries.
			if (inputParamCount != 0) {
				requestContext = frameServiceRequestContext(service, requestArray, requestContext);
				return requestContext;
			} else if (inputParamCount == 0) {
				return requestContext;
			}
			
		} else {
			screens = generateServiceErrorResponse(appID, service);
			returnMap.put("smserror", screens);
		}
		return returnMap;
	}

	/**
	 * This method frames the request object out of the sms input request.
	 * 
	 * @param service
	 * @param requestArray
	 * @param requestContext
	 * @return
	 */
	private HashMap frameServiceRequestContext(Service service,
			String[] requestArray, HashMap requestContext){
		ServiceInput serviceInput = service.getServiceInput();
		ArrayList<Param> inputParams = serviceInput.getParams();

		// Words 0 and 1 are the app id and sms code, so values start at index 2. They are assigned
		// by position, so this walk must keep the same order as the count in processSMSRequest and
		// the help text: plain params, then template params, typed params, headers.
		int requestCounter = 2;
		for (int i = 0; i < inputParams.size(); i++) {
			Param param = inputParams.get(i);
			if (param.getSource().equalsIgnoreCase("request")) {
				// Keyed by parameter name, so a later request parameter with the same name
				// replaces the earlier value.
				requestContext.put(param.getName(), requestArray[requestCounter]);
				requestCounter++;
			}
		}
		
		if (service.getServiceType().equalsIgnoreCase("soapserviceConnector")) {
			ArrayList<TemplateParam> templateParams = serviceInput.getTemplateParams();
			if(templateParams != null) {
				for (int i = 0; i < templateParams.size(); i++) {
					TemplateParam templateParam = templateParams.get(i);
					if (templateParam != null) {
						inputParams = templateParam.getParam();
						if (inputParams != null) {
							for (int paramItr = 0; paramItr < inputParams.size(); paramItr++) {
								Param param = inputParams.get(paramItr);
								if (param.getSource().equalsIgnoreCase("request")) {
									requestContext.put(param.getName(), requestArray[requestCounter]);
									requestCounter++;
								}
							}
						}
					}
				}
			}
			ArrayList<ServiceType> typedParams = serviceInput.getTypedParams();
			if (typedParams != null) {
				for (int i = 0; i < typedParams.size(); i++) {
					ServiceType serviceType = typedParams.get(i);
					if (serviceType != null) {
						inputParams = serviceType.getParams();
						if (inputParams != null) {
							for (int paramItr = 0; paramItr < inputParams.size(); paramItr++) {
								Param param = inputParams.get(paramItr);
								if (param.getSource().equalsIgnoreCase("request")) {
									requestContext.put(param.getName(), requestArray[requestCounter]);
									requestCounter++;
								}
							}
						}
					}
				}
			}
			ArrayList<Header> headers = serviceInput.getHeaders();
			if (headers != null) {
				for (int i = 0; i < headers.size(); i++) {
					Header header = headers.get(i);
					if (header != null) {
						inputParams = header.getParam();
						if (inputParams != null) {
							for (int paramItr = 0; paramItr < inputParams.size(); paramItr++) {
								Param param = inputParams.get(paramItr);
								if (param.getSource().equalsIgnoreCase("request")) {
									requestContext.put(param.getName(), requestArray[requestCounter]);
									requestCounter++;
								}
							}
						}
					}
				}
			}
			
		}
		return requestContext;
	}

	/**
	 * This method turns the result of the service invocation into SMS
	 * screens, using the sms names of the service's output parameters.
	 * Return the results as an ArrayList.
	 * 
	 * @param appID
	 * @param serviceID
	 * @param result
	 * @return
	 */
	public ArrayList handleResponse(String appID, String serviceID, Result result) {
		StringBuffer serviceResultBuffer = new StringBuffer();
		ArrayList returnScreens = new ArrayList();
		ArrayList screens = new ArrayList();
		Application application = getApplicationDefinition(appID);
		Service service = getServiceByID(appID, serviceID, application);
		HashMap<String, Param> paramMap = getServiceOutputParamMap(service);

		// Top-level result params come first, then each dataset's screens in dataset order. A
		// dataset's screens never share a screen with the preceding ones.
		ArrayList<com.solvavo.middleware.dataobject.Param> resultItems = result.getParamList();
		if (resultItems != null) {
			screens = frameSMSMessage(resultItems, paramMap);
			returnScreens.addAll(screens);
		}
		ArrayList<Dataset> resultDatasets = result.getDataSets();
		if (resultDatasets != null) {
			for (int i = 0; i < resultDatasets.size(); i++) {
				Dataset resultDataset = resultDatasets.get(i);
				// Dataset iterator.
				ArrayList<Record> records = resultDataset.getRecords();
				screens = frameSMSRecordMessages(records, paramMap);
				returnScreens.addAll(screens);
			}
		}
		return returnScreens;
	}

	/**
	 * This method checks if the parameter is an image or not.
	 * If the data type is an image, then do not return the information.
	 * 
	 * @param resultItem
	 * @param paramMap
	 * @return
	 */
	private boolean isImage(com.solvavo.middleware.dataobject.Param resultItem, HashMap<String, Param> paramMap){
		boolean isimage = false;
		Param outputParam = paramMap.get(resultItem.getName());
		// Check if the data type of the output parameter is an image.
		if (outputParam != null) {
			// The data type must be exactly "image", case included. Parameters with no output
			// definition are never treated as images.
			if (outputParam.getDataType().equals("image")) {
				isimage = true;
			}
		}
		return isimage;
	}

	/**
	 * This method iterates over the result of the service
	 * execution and return a array list of String messages that can be sent to
	 * the user.
	 * 
	 * @param resultItems
	 * @param paramMap
	 * @return
	 */
	private ArrayList frameSMSMessage(ArrayList<com.solvavo.middleware.dataobject.Param> resultItems,
			HashMap<String, Param> paramMap) {
		ArrayList screens = new ArrayList();
		StringBuffer smsMessageBuffer = new StringBuffer();
		String screenData = "";

		for (int i = 0; i < resultItems.size(); i++) {
			com.solvavo.middleware.dataobject.Param resultItem = resultItems.get(i);
			// Check if the data type of the output parameter is an image.
			if (!isImage(resultItem, paramMap)) {
				Param outputParam = paramMap.get(resultItem.getName());
				if (outputParam != null) {
					// Result items that are missing from the output definition, or whose sms name
					// is blank, are left out of the SMS.
					if (!outputParam.getSmsName().trim().equals("")) {
						String smsName = outputParam.getSmsName();
						// Each item becomes a "smsName::value" line, and the length check counts
						// its newline.
						screenData = smsName + "::" + resultItem.getValue();
						String screen = smsMessageBuffer.toString();
						if (screen.length() > 0 && (screen + screenData + "\n").length() > SMSConstants.SMS_MESSAGE_SIZE) {
							screens.add(screen);
							smsMessageBuffer = new StringBuffer();
						}
						smsMessageBuffer.append(screenData + "\n");
					}
				}
			}
		}
		// An empty list is returned when nothing could be shown, unlike the help responses, which
		// always add their last screen.
		if (!smsMessageBuffer.toString().trim().equals("")) {
			screens.add(smsMessageBuffer.toString());
		}
		return screens;
	}

	/**
	 * This method iterates over the records of the service
	 * execution and return a array list of String messages, one line per
	 * record, each item starting with its sms name.
	 * 
	 * @param records
	 * @param paramMap
	 * @return
	 */
	private ArrayList frameSMSRecordMessages(ArrayList<Record> records,
			HashMap<String, Param> paramMap) {
		ArrayList screens = new ArrayList();
		StringBuffer smsMessageBuffer = new StringBuffer();
		String screenData = "";
		String smsName = "";
		/**
		 * Start a new screen when a record does not fit into 140 characters.
		 */
		for (int r = 0; r < records.size(); r++) {
			Record record = records.get(r);
			ArrayList<com.solvavo.middleware.dataobject.Param> resultItems = record.getParams();
			StringBuffer recordBuffer = new StringBuffer();
			for (int i = 0; i < resultItems.size(); i++) {
				com.solvavo.middleware.dataobject.Param resultItem = resultItems.get(i);
				// Check if the data type of the output parameter is an image.
				if (isImage(resultItem, paramMap)) {
				}else{
					Param outputParam = paramMap.get(resultItem
							.getName());
					if (outputParam != null) {
						if (!outputParam.getSmsName().trim().equals("")) {
							smsName = outputParam.getSmsName();
							screenData = smsName + "::"
									+ resultItem.getValue();
							recordBuffer.append(screenData);
						}
					}
				}
			}
			// Compute to see if the recordBuffer fits into the smsMessageBuffer
			String screen = smsMessageBuffer.toString();
			// A record is never split between screens. When adding it would pass 140 characters,
			// the screens built so far are closed first.
			if (screen.length() > 0 && (screen + recordBuffer.toString() + "\n").length() > SMSConstants.SMS_MESSAGE_SIZE) {
				screens.add(screen);
				smsMessageBuffer = new StringBuffer();
			}
			smsMessageBuffer.append(recordBuffer.toString() + "\n");
		}

		if (!smsMessageBuffer.toString().trim().equals("")) {
			screens.add(smsMessageBuffer.toString());
		}
		return screens;
	}

	/**
	 * For SMS message, there should be a list of output parameters that need to
	 * be passed. This parameter list will be created here.
	 * 
	 * @param service
	 * @return
	 */
	private HashMap<String, Param> getServiceOutputParamMap(Service service) {
		HashMap<String, Param> paramMap = new HashMap<String, Param>();
		Param param = null;

		ServiceOutput serviceOutput = service.getServiceOutput();
		
		ArrayList<Param> outputParams = serviceOutput.getParams();
		if (outputParams != null) {
			for (int i = 0; i < outputParams.size(); i++) {
				param = outputParams.get(i);
				// Keyed by name across top-level params, datasets and typed params, so a later
				// definition with the same name replaces an earlier one.
				paramMap.put(param.getName(), param);
			}
		}
		ArrayList<com.solvavo.middleware.registry.vo.Dataset> outputDatasets = serviceOutput.getDatasets();
		if (outputDatasets != null) {
			for (int i = 0; i < outputDatasets.size(); i++) {
				com.solvavo.middleware.registry.vo.Dataset dataset = outputDatasets.get(i);
				outputParams = dataset.getParams();
				if (outputParams != null) {
					for (int j = 0; j < outputParams.size(); j++) {
						param = outputParams.get(j);
						paramMap.put(param.getName(), param);

					}
				}
			}
		}
		ArrayList<ServiceType> typedParams = serviceOutput.getTypedParams();
		if (typedParams != null) {
			for (int i = 0; i < typedParams.size(); i++) {
				ServiceType serviceType = typedParams.get(i);
				outputParams = serviceType.getParams();
				if (outputParams != null) {
					for (int l = 0; l < outputParams.size(); l++) {
						param = outputParams.get(l);
						paramMap.put(param.getName(), param);
					}
				}
				outputDatasets = serviceType.getDatasets();
				if (outputDatasets != null) {
					for (int k = 0; k < outputDatasets.size(); k++) {
						com.solvavo.middleware.registry.vo.Dataset dataset = outputDatasets.get(k);
						outputParams = dataset.getParams();
						if (outputParams != null) {
							for (int j = 0; j < outputParams.size(); j++) {
								param = outputParams.get(j);
								paramMap.put(param.getName(), param);

							}
						}
					}
				}
			}
		}
		return paramMap;
	}

	/**
	 * This method generates the help string for the mentioned application ID.
	 * 
	 * @param appId
	 * @return
	 */
	public ArrayList generateAppErrorResponse(String appId) {
		StringBuffer smsMessageBuffer = new StringBuffer();
		ArrayList screens = new ArrayList();
		Application application = getApplicationDefinition(appId);
		Service bizService = null;
		Services appServices = application.getServices();
		ArrayList<Service> services = appServices.getService();
		for (int i = 0; i < services.size(); i++) {
			bizService = services.get(i);
			// Only sms-enabled services are listed, one "APP<SPACE>CODE::serviceId" line each,
			// using the same 140-character screen split.
			if (bizService.isSmsEnabled()) {
				String screenData = appId + "<SPACE>"
						+ bizService.getSmsCode()
						+ "::" + bizService.getId();
				String screen = smsMessageBuffer.toString();
				if (screen.length() > 0 && (screen + screenData + "\n").length() > SMSConstants.SMS_MESSAGE_SIZE) {
					screens.add(screen);
					smsMessageBuffer = new StringBuffer();
				}
				smsMessageBuffer.append(screenData + "\n");
			}
		}
		// Always added, so an application with no sms-enabled service still yields one empty
		// screen.
		screens.add(smsMessageBuffer.toString());
		return screens;
	}

	/**
	 * This method takes a application id and fetches the corresponding
	 * application for the app id from the application registry.
	 * 
	 * @param appId
	 *            Application ID
	 * @return The corresponding application with the specified app id, or
	 *         null if the registry could not be read
	 * 
	 */
	public Application getApplicationDefinition(String appId) {
		Application app = null;
		try {
			KonyApplicationRegistry registry = KonyApplicationRegistry.getInstance();
			app = registry.getApplication(appId);
		} catch (AppRegistryException ex) {
			// Registry errors are logged and turned into a null result, which callers treat like
			// an unknown app id.
			logger.error("Error communicating with the app registry,", ex);
		}
		return app;

	}

	/**
	 * This method takes a application id and sms service code and returns the
	 * corresponding service.
	 * 
	 * @param appId
	 *            Application ID
	 * @param smsServiceCode
	 * @return Service The corresponding service for the sms service code.
	 * 
	 */
	private Service getServiceBySMSID(String appId, String smsServiceCode,
			Application application) {
		Service returnService = null;
		if (application == null) {
			return null;
		}
		Services appServices = application.getServices();
		ArrayList<Service> services = appServices.getService();
		Service service = null;
		for (int i = 0; i < services.size(); i++) {
			service = services.get(i);
			// Only sms-enabled services are matched. The code is matched without regard to case, and
			// the first matching service wins.
			if (service.isSmsEnabled() && service.getSmsCode().equalsIgnoreCase(smsServiceCode)) {
				returnService = service;
				break;
			}
		}
		return returnService;
	}

	/**
	 * This method takes a application id and service id and returns the
	 * corresponding service.
	 * 
	 * @param appID
	 *            Application ID
	 * @param serviceID
	 * @return Service The corresponding service for the service id.
	 * 
	 */
	private Service getServiceByID(String appID, String serviceID,
			Application application) {
		Service returnService = null;
		if (application == null) {
			return null;
		}
		Services appServices = application.getServices();
		ArrayList<Service> services = appServices.getService();
		Service service = null;
		for (int i = 0; i < services.size(); i++) {
			service = services.get(i);
			// The id is matched without regard to case, and the first match wins.
			if (service.getId().equalsIgnoreCase(serviceID)) {
				returnService = service;
				break;
			}
		}
		return returnService;
	}
}
