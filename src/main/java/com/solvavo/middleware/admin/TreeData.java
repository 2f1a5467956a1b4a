/*
 * Builds a flat JSON list of tree items for deployed applications, their services and their
 * rich-client versions, where nodes point at each other through _reference entries that hold
 * another item's key. toJSONString drives it: it loads the application map from the registry into
 * deployedApps, derives servicesPerApp from that map, and then the fragment methods write objects
 * into one shared JSONBuilder in a fixed order. The instance fields carry registry data between
 * these steps, so the loaders must run before the node writers. Further helpers emit connector,
 * processor, sequence, log-monitor and user-management items, and matching reference lists, in the
 * same key/name/type shape.
 */
package com.solvavo.middleware.admin;

import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.impl.DataControllerImpl;
import com.solvavo.middleware.registry.IKonyAppRegistryRead;
import com.solvavo.middleware.registry.vo.Application;
import com.solvavo.middleware.registry.vo.Service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import net.sf.json.JSONException;
import net.sf.json.util.JSONBuilder;
import net.sf.json.util.JSONStringer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Extends JSONStringer so toJSONString can start a fresh builder with new TreeData(). The tree
 * content still comes from the fields of the instance whose toJSONString is called.
 */
public class TreeData extends JSONStringer {
	
	/**
	 * Joined as appId + "." + this value to key an application's rich-client versions node, e.g.
	 * bank.appdeployments for application bank. getAppNodes references the same key.
	 */
	private static final String DEPLOYEDAPPS = "appdeployments";
	
	
	private static final String MANAGE_DEVICE_DB = "ManageDeviceDB";

	private static final String MANAGE_AD_SERVER = "AdServer";
		
	private static final String REPORTS = "Reports";
	
	private static final String PERF_MONITOR = "PerfMonitor";

	private static final String LOG_MONITOR = "LogMonitor";
	
	public static final String  SCANFILE = "scanfile";
	public static final String SEQUENCE = "sequence";
	public static final String NAME="name";
	public static final String CHANNELS = "CHANNELS";
	public static final String SERVICE = "service";
	public static final String APPLICATION = "application";
	public static final String ADA = "ADA";
	public static final String FCC = "FCC";
	public static final String ITC = "ITC";
	public static final String DCC = "DCC";
	public static final String WDP = "WDP";
	public static final String SDP = "SDP";
	public static final String RCH = "RCH";
	public static final String WCH = "WCH";
	public static final String SCH = "SCH";
	public static final String ACH = "ACH";
	public static final String CONNECTOR = "connector";
	public static final String PROCESSOR="processor";
	public static final String CHANNEL = "channel";
	public static final String TYPE = "type";
	public static final String KEY = "key";
	/**
	 * Key of a child entry that points at another top-level item by that item's key instead of
	 * nesting it.
	 */
	public static final String _REFERENCE = "_reference";


	private static Logger logger = Logger.getLogger(TreeData.class);

	/**
	 * Application id to display name. getAllDeployedApps replaces it with the registry result; if
	 * the read fails, it keeps its previous contents, which start empty.
	 */
	private Hashtable<String,String> deployedApps = new Hashtable<String, String>();
	
	/**
	 * Application id to a map from appId.serviceId to serviceId, filled by getServicesMap. Entries
	 * are added or overwritten here but never removed.
	 */
	private HashMap<String,HashMap<String,String>> servicesPerApp = new HashMap<String,HashMap<String,String>>();
	
	private HashMap<String, String> processors = new HashMap<String, String>();
	
	private String[] scanFiles = new String[0];
	
	private static final String APR = "APR";
	
	/**
	 * Label shown on every per-application versions node written by getRichApps.
	 */
	private static final String RICHCLIENT_APPLICATIONS = "RichClient Binaries";
	
	/**
	 * Key and type of the user-management item: getAdminMetaJSONFragment references it and
	 * getAdminDetailNodes defines it.
	 */
	public static final String MANAGE_USERS = "manageusers";

	/**
	 * Needs deployedApps loaded first. Every deployed app gets an entry, empty if its lookup
	 * failed, and getServiceMetaNodes relies on that when it reads the map back per app.
	 */
	private void getServicesMap() {

		// get a list of apps
		Set<String> appSet = deployedApps.keySet();
		Iterator<String> iterator = appSet.iterator();

		while (iterator.hasNext()) {
			String appId = iterator.next();

			// get a map of service values for the current application id
			HashMap svcs = getServicesForApp(appId);

			// store the service map into a collective Hash map object
			servicesPerApp.put(appId, svcs);
		}

	}

	/**
	 * Keys are qualified with the app id so equal service ids in two apps stay distinct items,
	 * e.g. app bank with service login gives bank.login -> login. Any exception from the registry
	 * calls is logged, and the map collected so far, often empty, is returned.
	 */
	private HashMap getServicesForApp(String appId) {

		// variable to store services for the application id passed
		HashMap<String, String> svcIdNameMap = new HashMap<String, String>();
		try {
			// call registry to get service information
			Application appObj = IKonyAppRegistryRead.InstanceManager.getInstance().getApplication(appId);
			Service[] svcs = appObj.getServices().getServiceArray();
			// iterate through to create key value pairs for them
			for (int i = 0; i < svcs.length; i++) {
				svcIdNameMap.put(appId + "." + svcs[i].getId(), svcs[i].getId());
			}
		} catch (Exception e) {
			logger.error("Unable to get service information for application "
					+ appId + "\n" + e);
		}

		return svcIdNameMap;
	}

	private Hashtable<String, String> getAllDeployedApps() {
		try {
			deployedApps = IKonyAppRegistryRead.InstanceManager.getInstance().getAllApplications();
		} catch (Exception e) {
			logger
					.error("Unable to read deployed applications from registry :"
							+ e);
		}

		return deployedApps;
	}
	
	
	
	/**
	 * This method creates the complete JSON Tree and return the string representing
	 * it.
	 */
	public String toJSONString(boolean isUserAdministrator, boolean isUserLogViewer, boolean isUserAppViewer)
			throws JSONException {
		
		// The root object declares key as the identifier field and name as the label field, and
		// every node below is written into its items array.
		JSONBuilder jsonData = new TreeData().object()
			.key("identifier").value("key")
			.key("label").value("name")
			.key("items").array();
		
		//get the connectors information
		getConnectors();
		
		// Loading has to happen before both blocks: getServicesMap reads deployedApps, and the
		// node writers read both maps.
		if(isUserAdministrator || isUserAppViewer) {		
			//get registered applications
			getAllDeployedApps();
			
			//get service information for all applications
			getServicesMap();
			
			//create Application Nodes
			jsonData.object()
			.key("key").value(ADA)
			.key("name").value("Applications")
			.key("type").value("rootNode");
			// Fills the Applications root's children with one reference per app id, each resolved
			// by an item that getAppNodes writes next.
			getApplicationJSONFragment(jsonData);
			jsonData.endObject();

		}
		
		// Fixes the order in the items array: application items, their Services nodes, the service
		// leaves, then the rich-client version nodes.
		if(isUserAdministrator || isUserAppViewer) {
			//get application details
			getAppNodes(jsonData);
			
			//get service meta JSON
			getServiceMetaNodes(jsonData);
			
			//get Service JSON Fragnments
			getServiceNodes(jsonData);
			
			//Rich client application version data
			getRichApps(jsonData);
			
		}
		

		// These closes must match the opens above, because the builder tracks nesting and cannot
		// produce the string otherwise.
		jsonData.endArray();
		jsonData.endObject();

		return jsonData.toString();

	}
	
	
	/**
	 * This method creates the list of Key and Label elements that represent the leaf 
	 * nodes of the tree data. 
	 */
	private void formConnectorNodes(JSONBuilder jsonData, Properties connnectorProps) {
		// Writes one leaf item per connector property, keyed and named by the property name and
		// carrying the property value as connectorClass. An empty set writes nothing.
		if(connnectorProps.size() > 0) {
			Set connectorNames = connnectorProps.keySet();
			Iterator itr = connectorNames.iterator();
			
			//iterate through the connector properties
			while(itr.hasNext()) {
				String connectorName = (String) itr.next();
				String connectorClass = connnectorProps.getProperty(connectorName);
				jsonData.object()
						.key(KEY)
							.value(connectorName)
						.key(NAME)
							.value(connectorName)
						.key(TYPE)
							.value("connector")
						.key("connectorClass")
							.value(connectorClass)
						.endObject();
			}
		}
		
	}
	
	/**
	 * This method creates a JSON data of the connectors elements as a reference.
	 */
	private void formConnectorNodeRef(JSONBuilder jsonData, Properties connectorProps) {
		// With no connectors, neither the children key nor an array is written, so the enclosing
		// object gets no children field. The caller must have an object open.
		if(connectorProps.size() > 0) {
			Set connectorSet = connectorProps.keySet();
			jsonData.key("children");
			jsonData.array();			
			for(Iterator iterator = connectorSet.iterator(); iterator.hasNext();) {
				String conName = (String) iterator.next();
				jsonData.object()
					.key(_REFERENCE)
						.value(conName)
					.endObject();
			}
			jsonData.endArray();
		}
		
	}
	
	
	/**
	 * This method returns the connectors configured for the service delegator,
	 * mapped from connector name to value.
	 */
	public static Properties getConnectors() {
		Properties properties = new Properties();
		
		try {
			DataHandler dh = new DataHandler();
			// XML configuration stored for the ServiceDelegator processor.
			String connectorXml = dh.getProcessorData("ServiceDelegator");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	 factory.setNamespaceAware(true);
	    	 // External entities are disabled so parsing the stored XML does not load outside
	    	 // resources.
	    	 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	 DocumentBuilder builder = factory.newDocumentBuilder();
	    	 // getBytes uses the platform default charset, so non-ASCII content depends on that
	    	 // setting.
	    	 Document doc = builder.parse( new ByteArrayInputStream( connectorXml.getBytes() ) );
	    	 XPathFactory xFactory = XPathFactory.newInstance();
	    	 XPath xpath = xFactory.newXPath();
	    	 // Selects every element at any depth whose namespace URI is
	    	 // config.middleware.solvavo.com. This match only works because the factory is
	    	 // namespace-aware.
	    	 XPathExpression expr = xpath.compile("//*[namespace-uri()='config.middleware.solvavo.com']");
			 NodeList attrNodes = (NodeList) expr.evaluate( doc, XPathConstants.NODESET );
			 for(int i=0;i<attrNodes.getLength();i++){
				 // A missing attribute evaluates to an empty string, and a repeated name
				 // overwrites the earlier value.
				 String name = xpath.evaluate( "@name", attrNodes.item(i) );
				 String value = xpath.evaluate( "@value", attrNodes.item(i) );
				 properties.setProperty(name, value);
			 }		
		} catch(Exception e) {
			// Failures are logged and the properties gathered so far are returned, so callers get
			// an empty or partial set rather than an exception.
			logger.error("Error retrieving the Connector information from ControllerDef.xml");
		}
		return properties;
	}
	
	/**
	 * Writes one versions node per deployed app, keyed appId.appdeployments, with the versions
	 * nested inline rather than referenced.
	 */
	private void getRichApps(JSONBuilder jsonData)
	{
		// get a list of apps
		Set<String> appSet = deployedApps.keySet();
		Iterator<String> iterator = appSet.iterator();

		while (iterator.hasNext()) {
			String appId = iterator.next();

			RichAppProvider rap = new RichAppProvider(appId);
			String[] appVersions = null;
			try {
				appVersions= rap.getAppVersions();
			} catch (IOException ie) {
				logger.error("Error while retrieving version information for " + appId, ie);
			}
			
			jsonData.object()
			.key("key").value(new StringBuilder().append(appId).append(".").append(DEPLOYEDAPPS).toString())
			.key("name").value(RICHCLIENT_APPLICATIONS)
			.key("children").array();
			// If reading versions fails, the node is still written with an empty children array,
			// so the reference from getAppNodes still resolves.
			if (appVersions != null) {
				for (String version : appVersions) {
					// Version keys join appId and version with no separator, e.g. bank and 2.1
					// give bank2.1.
					jsonData.object()
					.key("key").value(appId+version)
					.key("name").value(version)
					.key("type").value("appVersion")
					.endObject();
				}
			}
			jsonData.endArray();
			jsonData.endObject();
			
		}
		
	}
	
	/**
	 * Children list for a monitors node, pointing at the LogMonitor item that getScanFileNodes
	 * writes. The caller must have an object open.
	 */
	private JSONBuilder getMonitorsJSONFragment(JSONBuilder jsonData) {
		
		jsonData.key("children");
		jsonData.array();
		
		// reference to the log monitor node
		jsonData.object()
		.key(_REFERENCE)
			.value(LOG_MONITOR)
		.endObject();
		
		jsonData.endArray();
		
		return jsonData;
	}
	
	/**
	 * References each sequence name from the controller's sequence config. The targets are the
	 * items getSequenceNodes writes, and with no sequences the children key is omitted entirely.
	 */
	private JSONBuilder getProcessorSequences(JSONBuilder jsonData) {
		DataControllerImpl dc = (DataControllerImpl)DataController.InstanceManager.getInstance();
		HashMap sequenceConfigs = dc.getSequenceConfig();
		if(sequenceConfigs.size() > 0) {
			Set<String> seqSet = sequenceConfigs.keySet();
			jsonData.key("children");
			jsonData.array();
			for(Iterator<String> iterator = seqSet.iterator(); iterator.hasNext();) {
				String seqName = iterator.next();
				jsonData.object()
					.key(_REFERENCE)
						.value(seqName)
					.endObject();
			}
			jsonData.endArray();
		}
		
		return jsonData;
	}
	
	/**
	 * Opens a bare array, so the caller must already have written a key. It writes the same three
	 * references whatever channelName is.
	 */
	private JSONBuilder getProvidersForChannels(JSONBuilder jsonData, String channelName)
			throws JSONException {
		jsonData.array();

		jsonData.object()
			.key(_REFERENCE)
				.value(DCC)
			.endObject();
		jsonData.object()
			.key(_REFERENCE)
				.value(ITC)
			.endObject();
		jsonData.object()
			.key(_REFERENCE)
				.value(FCC)
			.endObject();
		jsonData.endArray();

		return jsonData;
	}
	
	/**
	 * Unlike the other reference writers, this one always writes the children key, giving an empty
	 * array when no apps are deployed.
	 */
	private JSONBuilder getApplicationJSONFragment(JSONBuilder jsonData)
			throws JSONException {
		// create Application nodes.
		jsonData.key("children");
		jsonData.array();

		if (deployedApps.size() > 0) {
			Set<String> appSet = deployedApps.keySet();
			for (Iterator<String> iterator = appSet.iterator(); iterator
					.hasNext();) {
				String appId = iterator.next();

				String appName = deployedApps.get(appId);
				
				jsonData.object()
					.key(_REFERENCE)
						.value(appId)
					.endObject();
				
			}
		}
		
		jsonData.endArray();

		return jsonData;
	}
	
	/**
	 * Same shape as getProcessorSequences, over the processor config; the references resolve to
	 * items from getProcessorNodes.
	 */
	private JSONBuilder getProcessorReferences(JSONBuilder jsonData)	throws JSONException 
	{
		DataControllerImpl dc=(DataControllerImpl) DataController.InstanceManager.getInstance();
		HashMap processors=dc.getProcessorConfig();
		if (processors.size() > 0) 
		{
			Set<String> processorSet = processors.keySet();
			jsonData.key("children");
			jsonData.array();
			for(Iterator<String> iterator = processorSet.iterator(); iterator.hasNext();) {
				String processorName=iterator.next();
				jsonData.object()
					.key(_REFERENCE)
						.value(processorName)
					.endObject();
			}
			jsonData.endArray();
		}
		return jsonData;
			
	}
	
	/**
	 * A name that is null or blank falls back to the app id, so every application item has a
	 * visible label.
	 */
	private JSONBuilder getAppNodes(JSONBuilder jsonData)throws JSONException {
		
		if (deployedApps.size() > 0) {
			Set<String> appSet = deployedApps.keySet();
			for (Iterator<String> iterator = appSet.iterator(); iterator
					.hasNext();) {
				String appId = iterator.next();
				String appName = deployedApps.get(appId);

				if ((appName == null) || "".equals(appName.trim())) {
					appName = appId;
				}
				
				jsonData.object()
					.key(KEY)
						.value(appId)
					.key(NAME)
						.value(appName)
					.key(TYPE).value("application")
					.key("children");
				
					// These child keys must match those built in getServiceMetaNodes (appId +
					// "services") and getRichApps (appId.appdeployments).
					jsonData.array();
						jsonData.object()
							.key(_REFERENCE)
								.value(appId+"services")
							.endObject();

						jsonData.object()
					      .key(_REFERENCE)
					      .value( new StringBuilder().append(appId).append(".").append(DEPLOYEDAPPS).toString())
						.endObject();					
					jsonData.endArray();
				jsonData.endObject();

			}
		}
		return jsonData;
	}

	/**
	 * Writes one Services node per app, keyed appId + "services", whose children reference that
	 * app's qualified service keys.
	 */
	private JSONBuilder getServiceMetaNodes(JSONBuilder jsonData)
			throws JSONException {
		if (deployedApps.size() > 0) {
			Set<String> appSet = deployedApps.keySet();
			for (Iterator<String> iterator = appSet.iterator(); iterator
					.hasNext();) {
				String appId = iterator.next();
				String appName = deployedApps.get(appId);
				
				jsonData.object()
				.key(KEY).value(appId+"services")
				.key(NAME).value("Services")
				.key("children");
				jsonData.array();

				// Assumes getServicesMap ran after the last getAllDeployedApps, so every app id
				// has a map here.
				HashMap<String, String> services = servicesPerApp.get(appId);

				Set<String> serviceSet = services.keySet();
				for (Iterator<String> serviceIterator = serviceSet.iterator(); serviceIterator
						.hasNext();) {
					String svcId = serviceIterator.next();
					String svcName = services.get(svcId);
					jsonData.object()
						.key(_REFERENCE)
							.value(svcId)
						.endObject();
				}
				jsonData.endArray();

				jsonData.endObject();

			}
		}
		return jsonData;
	}
	
	/**
	 * The children key is given a single action object, keyed appId.svcdefaction, as its value
	 * rather than an array. The following endObject then closes the Actions node.
	 */
	private JSONBuilder getActionMetaNodes(JSONBuilder jsonData)
	throws JSONException {
		if (deployedApps.size() > 0) {
			Set<String> appSet = deployedApps.keySet();
			for (Iterator<String> iterator = appSet.iterator(); iterator
				.hasNext();) {
				String appId = iterator.next();
				String appName = deployedApps.get(appId);
				
				jsonData.object()
					.key(KEY).value(appId+"action")
					.key(NAME).value("Actions")
					.key("children");
				jsonData.object()
					.key(KEY).value(appId+".svcdefaction")
					.key(NAME).value("EditServiceDef")
					.key(TYPE).value("action")
					.endObject();
				jsonData.endObject();
			}
		}
		return jsonData;
	}
	
	
	/**
	 * Flattens servicesPerApp into one leaf per service. It includes any apps still held from
	 * earlier calls on the same instance, because that map is never cleared.
	 */
	private JSONBuilder getServiceNodes(JSONBuilder jsonData)
			throws JSONException {

		if (servicesPerApp.size() > 0) {
			Collection<HashMap<String, String>> services = servicesPerApp.values();
			for (Iterator iterator = services.iterator(); iterator.hasNext();) {
				HashMap<String, String> hashMap = (HashMap<String, String>) iterator
						.next();
				Set<String> svcIds = hashMap.keySet();
				for (Iterator serviceIdIterator = svcIds.iterator(); serviceIdIterator
						.hasNext();) {
					String svcId = (String) serviceIdIterator.next();
					String svcName = hashMap.get(svcId);
					jsonData.object()
						.key(KEY).value(svcId)
						.key(NAME).value(svcName)
						.key(TYPE).value("service");
					jsonData.endObject();
				}
			}
		}
		return jsonData;
	}
	
	/**
	 * Writes the processor items that getProcessorReferences points to, each keyed and named by
	 * the processor name.
	 */
	private JSONBuilder getProcessorNodes(JSONBuilder jsonData)	throws JSONException 
	{
		DataControllerImpl dc = (DataControllerImpl)DataController.InstanceManager.getInstance();
		HashMap processors = dc.getProcessorConfig();
		if(processors.size() > 0) {
			Set<String> procSet = processors.keySet();
			for(Iterator iterator = procSet.iterator(); iterator.hasNext();) {
				String procName = (String) iterator.next();
				jsonData.object()
					.key(KEY).value(procName)
					.key(NAME).value(procName)
					.key(TYPE).value("processor");
				jsonData.endObject();
			}
		}
		return jsonData;
	}
	
	/**
	 * Writes the sequence items that getProcessorSequences points to, each keyed and named by the
	 * sequence name.
	 */
	private JSONBuilder getSequenceNodes(JSONBuilder jsonData)	throws JSONException 
	{
		DataControllerImpl dc = (DataControllerImpl)DataController.InstanceManager.getInstance();
		HashMap seqConfig = dc.getSequenceConfig();
		if(seqConfig.size() > 0) {
			Set<String> seqSet = seqConfig.keySet();
			for(Iterator<String> iterator = seqSet.iterator(); iterator.hasNext();) {
				String seqName = iterator.next();
				jsonData.object()
					.key(KEY).value(seqName)
					.key(NAME).value(seqName)
					.key(TYPE).value(SEQUENCE);
				jsonData.endObject();
			}
		}
		return jsonData;
	}
	
	/**
	 * Writes the single Logs item, with key and type both LogMonitor, which is the target of the
	 * reference from getMonitorsJSONFragment.
	 */
	private JSONBuilder getScanFileNodes(JSONBuilder jsonData)
		throws JSONException {
		
		jsonData.object()
			.key(KEY).value(LOG_MONITOR)
			.key(NAME).value("Logs")
			.key(TYPE).value(LOG_MONITOR);
		jsonData.endObject();
		
		return jsonData;
	}
	
	/**
	 * Children list holding a single reference to the manageusers item. The caller must have an
	 * object open.
	 */
	private JSONBuilder getAdminMetaJSONFragment(JSONBuilder jsonData) {
		
		jsonData.key("children");
		jsonData.array();
			jsonData.object()
				.key(_REFERENCE)
					.value(MANAGE_USERS)
				.endObject();
		jsonData.endArray();
		return jsonData;
	}
	
	/**
	 * Defines the manageusers item that getAdminMetaJSONFragment references.
	 */
	private JSONBuilder getAdminDetailNodes(JSONBuilder jsonData) {
		jsonData.object()
			.key(KEY).value(MANAGE_USERS)
			.key(NAME).value("Manage Users")
			.key(TYPE).value(MANAGE_USERS)
			.endObject();
		
		return jsonData;
	}
}
