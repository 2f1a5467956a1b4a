package com.solvavo.middleware.entry.smsdev;

import com.solvavo.middleware.cache.Manager;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerRequestFactory;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.session.impl.SessionImpl;
import com.solvavo.middleware.sms.SMSConstants;
import com.solvavo.middleware.sms.SMSMessage;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet Class implementation for handling SMS requests. This Class takes the input phone no and message text and invokes
 * the application specific business controller for processing the given SMS message.
 */
public class KonySMSDev extends HttpServlet implements Servlet {
	/**
	 * Variable to hold serial version uid.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Default constructor.
	 * @see HttpServlet#HttpServlet()
	 */
	public KonySMSDev() {
		super();
	}

	/**
	 * handles the get requests from client to the servlet.
	 * 
	 * @param  request - http servlet request object.
	 * @param  response - http servlet response object.
	 * @exception ServletException any application based exception thrown by the servlet.
	 * @exception IOException any IO based exception thrown by the servlet.
	 * 
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processSMSRequest(request, response);
	}

	/**
	 * handles the post requests from client to the servlet.
	 * 
	 * @param  request - http servlet request object.
	 * @param  response - http servlet response object.
	 * @exception ServletException any application based exception thrown by the servlet.
	 * @exception IOException any IO based exception thrown by the servlet.
	 * 
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processSMSRequest(request, response);
	}

	/**
	 * Process the SMS requests from client to the servlet. Extracts the 'from' and 'text' parameters, builds a
	 * SMSMessage instance, invokes the middleware controller and forwards the responses to the SMS page.
	 * 
	 * @param  request - http servlet request object.
	 * @param  response - http servlet response object.
	 * @exception ServletException any application based exception thrown by the servlet.
	 * @exception IOException any IO based exception thrown by the servlet.
	 */
	private void processSMSRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String phoneNo;
		String messageText;
		ArrayList sendResponses = new ArrayList();

		//extract the request parameters
		phoneNo = request.getParameter("from");
		if ((phoneNo != null) && (!phoneNo.trim().equals(""))) {
			messageText = "";
			if (request.getParameter("text") != null) {
				messageText = request.getParameter("text");
			}

			SMSMessage smsMessage = new SMSMessage();
			smsMessage.setFromPhoneNo(phoneNo);
			smsMessage.setMessageText(messageText);
			smsMessage.setMessageType(SMSConstants.SMSMESSAGE_TYPE_INCOMING);
			sendResponses = invokeMiddwareController(smsMessage, request);

			// forward to SMS page
			String serviceResponse = "/SMSPage.jsp";
			serviceResponse = response.encodeURL(serviceResponse);
			RequestDispatcher dispatcher = request.getRequestDispatcher(serviceResponse);
			request.setAttribute("smsg", sendResponses);
			dispatcher.forward(request, response);
		} else {
			sendResponses.add("Please provide a valid phone no");
			// forward to SMS page
			String serviceResponse = "/SMSPage.jsp";
			serviceResponse = response.encodeURL(serviceResponse);
			RequestDispatcher dispatcher = request.getRequestDispatcher(serviceResponse);
			request.setAttribute("smsg", sendResponses);
			dispatcher.forward(request, response);
		}
	}

	/**
	 * Initializes the middleware controller and invokes the controller for processing the given SMS message thru a
	 * generic SMS api interface of middleware controller. On receiving the response from controller, it extracts the
	 * response SMS messages and returns them. Controller exceptions are printed and an empty list is returned.
	 * 
	 * @param  smsMessage - SMS Message instance containing the phone no and message text which needs to be
	 *         passed to the middleware controller for processing.
	 * @param  httpRequest - http servlet request object.
	 * 
	 * @return the ArrayList instance containing the smsMessages which needs to be send back to the device.
	 */
	private ArrayList invokeMiddwareController(SMSMessage smsMessage, HttpServletRequest httpRequest) {
		String phoneNo = "";
		ArrayList responseScreens;

		responseScreens = new ArrayList();
		Session session = null;

		try {
			// prepare the config file name
			String configFileName = MiddlewareValidationListener.getMIDDLEWARE_HOME() + "/middleware/middleware-bootconfig/" + ConfigUtility.getProperty("controller.deffile");

			// get the controller instance
			DataController dc = DataController.InstanceManager.getInstance();

			// initialize the controller based on the config files
			dc.init(configFileName);

			HashMap requestContext = new HashMap();

			// build the request context based on SMS channel
			requestContext.put("channel", "sms");

			phoneNo = smsMessage.getFromPhoneNo().trim();

			DataControllerRequest request = DataControllerRequestFactory.newInstance(requestContext);

			// keep the sms message input in the datacontroller request.
			request.setAttribute("smsinput", smsMessage);
			request.setAttribute("requestID", httpRequest.getAttribute("requestID"));
			// the user session details needs to be cached , across multiple
			// sms requests from the users for maintaining the session state.
			Manager cache = Manager.getInstance();
			Object cacheObj = cache.getObject(phoneNo);
			if (cacheObj != null) {
				if (cacheObj instanceof SessionImpl) {
					session = (Session)cacheObj;

				}
			}

			// If there is no user session in cache, create one.
			if (session == null) {
				session = new SessionImpl();
				session.setAttribute("phoneno", phoneNo);
				cache.putObject(phoneNo, session);
			}

			// set the cached sms user sesssion information in the data controller request object.
			request.setSession(session);

			DataControllerResponse response = dc.processDataRequest(request);

			// retrieve the processed sms response messages to send them back to the device.
			if (response.getAttribute("smsoutput") != null) {
				responseScreens = (ArrayList) response.getAttribute("smsoutput");
			}

		} catch (ControllerException ce) {
			ce.printStackTrace();
		} catch (ControllerInitializationException cie) {
			cie.printStackTrace();
		}

		return responseScreens;
	}
}
