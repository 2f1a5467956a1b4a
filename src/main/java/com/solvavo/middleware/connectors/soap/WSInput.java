/*
 * Builds the argument list, SOAP headers and stub properties for a reflective call to a generated
 * web-service proxy operation. Each input value is read from a request parameter or a session
 * attribute, optionally run through a Velocity template, and converted by WSUtil from its source
 * data type to its target data type. It is then either stored at its declared order in the
 * argument list or written into a generated object at a target path. Typed params create an object
 * of a generated class through the supplied class loader, fill it from nested params and occupy
 * one argument slot. Operation parameters of array type receive single-element arrays.
 */
package com.solvavo.middleware.connectors.soap;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Property;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceType;
import com.solvavo.middleware.registry.vo.TemplateParam;
import com.solvavo.middleware.session.Session;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.axis.client.Stub;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class WSInput
{

	private static final Logger logger = Logger.getLogger(WSInput.class);

	/**
	 * Loader for the generated proxy classes; WSUtil uses it to instantiate typed params and
	 * holders.
	 */
	private ClassLoader classLoader_ = null;
	
	public WSInput(ClassLoader cl){
		classLoader_ = cl;
	}

	
	/**
	 * For each typed param, instantiates packageName.name through classLoader_ and fills it from
	 * its nested template params, then from its general params, so a general param overwrites a
	 * template param with the same target. It then stores the object at its order index. reqParams
	 * must already hold at least order+1 slots. A non-numeric order throws NumberFormatException,
	 * and an order past the operation's parameter count throws ArrayIndexOutOfBoundsException.
	 */
	public void processTypedParams (ArrayList<ServiceType> typedParams,ArrayList<Object> reqParams,DataControllerRequest request,String packageName,Method operation )		
	throws ConnectorException, WSSessionException
	{
		int tsize=typedParams.size();	
		Class [] opParams = operation.getParameterTypes();
		for (int i=0;i<tsize;i++)
		{	
			ServiceType typedParam=typedParams.get(i);
			String name=typedParam.getName();
			String orderStr=typedParam.getOrder();
			int order=Integer.parseInt(orderStr);
			String className=packageName+"."+name;
			Object rootObject=WSUtil.getObject(className,classLoader_);
			ArrayList<TemplateParam> tparams=typedParam.getTemplateParams();
			ArrayList <Param> params=typedParam.getParams();
			processTemplateParams(tparams, rootObject,request);
			processGeneralParams(params, rootObject,request);
			
			// check whether the typed param is an array
			Object value = rootObject;
			// An operation expecting an array gets a one-element array whose component type is the
			// object's runtime class, e.g. a Foo for a Foo[] parameter becomes a Foo[1].
			if (opParams[order].isArray() && !value.getClass().isArray()) {
				// prepare the array
				Object array =  Array.newInstance(rootObject.getClass(), 1);
				Array.set(array, 0, rootObject);
				value = array;
			}
			reqParams.set(order,value);
			
		}
		
		
	}
	
	
	/**
	 * The list is sized to the combined count of typed, template and general params and pre-filled
	 * with placeholders, so set(order) works for any order below that total. A slot that no param
	 * targets keeps a bare Object. The groups are processed as typed, then template, then general,
	 * so a later group overwrites an earlier one at the same order.
	 */
	public ArrayList<Object> prepareRequestParams(Service service, DataControllerRequest request, String packageName, Method operation)
	throws ConnectorException, WSSessionException
	{
		ArrayList<ServiceType> typedParams= service.getServiceInput().getTypedParams();
		ArrayList<TemplateParam> tempParams=service.getServiceInput().getTemplateParams();
		ArrayList<Param> generalParams=service.getServiceInput().getParams();
		
		int size=typedParams.size()+tempParams.size()+generalParams.size();
		ArrayList<Object> reqParams=new ArrayList<Object>(size);
		//initialize the array list
		for (int i=0;i<size;i++)
		{
			reqParams.add(new Object());
		}
		
		// The helper instance shares this instance's class loader, which is its only state.
		WSInput wsinput = new WSInput(this.classLoader_);
		wsinput.processTypedParams(typedParams, reqParams, request, packageName,operation);
		wsinput.processTemplateParams(tempParams,reqParams,request, operation);
		wsinput.processGeneralParams(generalParams,reqParams, request, operation);		
		return reqParams;
	}

	
	/**
	 * Every header goes into the same namespace, read from the locator's serviceName property
	 * through JXPath. Each header is an instance of packageName.datatype whose fields are set
	 * through JXPath paths. It is then attached to the stub under the header's name.
	 */
	public void processHeaders(Service service, Stub stub,Object serviceLocator, DataControllerRequest request,String packageName)
	throws ConnectorException, WSSessionException
	{		
		ArrayList<Header> headers=service.getServiceInput().getHeaders();
		Session session=request.getSession();
		int hsize=headers.size();
		JXPathContext ctx = JXPathContext.newContext(serviceLocator);
		String uri=(String) ctx.getValue("serviceName/namespaceURI");
		
		for (int i=0;i<hsize;i++)
		{	
			Header header=headers.get(i);
			String name=header.getName();
			String type=header.getDatatype();			
			String className=packageName+"."+type;
			Object rootObject=WSUtil.getObject(className,classLoader_);			
			ArrayList<Param> params=header.getParam();
			
			JXPathContext context = JXPathContext.newContext(rootObject);
			
			int psize=params.size();
			
            //Fill in the object parameters
			
			
            for (int j=0;j<psize;j++)
            {
            	Param param=params.get(j);
            	String pname=param.getName();
            	String target=param.getTarget();
            	
            	// change xpath notation adopted in the design to a simpler form to evaluate in code
            	String expression=target.replace(".","/");
            	
            	String source=param.getSource();
				// Unlike the param methods, this match ignores case, and any other source falls
				// through to the request branch.
				if (source.equalsIgnoreCase("session"))
				{
					if (session==null)
						throw new ConnectorException(service.getServiceType(),"6000","Session deosnt exist where as  source is mentioned as session  "+pname);
					Object arg=session.getAttribute(pname);
						
					if (arg==null)
					{
						//Throw an exception if session doesnt contain the value for the key
						throw new WSSessionException();
					}
					
                    context.setValue(expression,arg);
				}
				else
				{
					// A request value is written even when it is null; only the session branch
					// rejects a missing value.
					String arg=request.getParameter(pname);
                   context.setValue(expression,arg);
				}					
			}
            
            stub.setHeader(uri,name,rootObject);
			
		}		
	}


	
	/**
	 * Each property value comes from the session (matched ignoring case) or from the request, must
	 * be non-null, and is set on the stub as a string under the property's target key.
	 */
	public void processProperties(Service service,Stub stub, Object serviceLocator,DataControllerRequest request,String packageName)
	throws ConnectorException, WSSessionException
	{
		ArrayList<Property> properties=service.getServiceInput().getProperties();
		Session session=request.getSession();
		int psize=properties.size();
		
		for (int i=0;i<psize;i++)
		{	
			Property prop=properties.get(i);
			String name=prop.getName();
			String source=prop.getSource();
			String target=prop.getTarget();
			Object arg=null;
			if (source.equalsIgnoreCase("session"))
			{
				if (session==null)
					throw new ConnectorException(service.getServiceType(),"6000","Session deosnt exist where as  source is mentioned as session  "+name);
			     arg=session.getAttribute(name);
				if (arg==null)
				{
					//Throw an exception if session doesnt contain the value for the key
					throw new WSSessionException();
				}				
			}
			else
			{
				arg=request.getParameter(name);
			}
			// Reached with null only for the request source, because a missing session value has
			// already raised WSSessionException.
			if (arg==null)
			{
				throw new ConnectorException("webserviceConnector","8009","No value for property "+name);
			}
			
			stub._setProperty(target, arg.toString());
			
		}
		
	}
	
	

	/**
	 * For each template param, collects its param values into a Velocity context keyed by param
	 * name, renders the template text, converts the result and stores it at the template's order
	 * in reqParams.
	 */
	public void processTemplateParams(ArrayList<TemplateParam> tempParams,ArrayList<Object> reqParams,DataControllerRequest request, Method operation)
	throws ConnectorException, WSSessionException
	{
		Session session=request.getSession();
		int tsize=tempParams.size();	
		Class [] opParams = operation.getParameterTypes();
		for (int i=0;i<tsize;i++)
		{	
			TemplateParam tparam=tempParams.get(i);
			String orderStr=tparam.getOrder();
			int order=Integer.parseInt(orderStr);
            ArrayList<Param> params=tparam.getParam();
            int psize=params.size();
            //Evaluate template , populate value 
            VelocityContext evalContext=new VelocityContext();
			
            String tname=tparam.getName();
            String tvalue=tparam.getValue();
            String srctype=tparam.getDataType();
            String targettype=tparam.getTargetDataType();
            
            for (int j=0;j<psize;j++)
            {
            	Param param=params.get(j);
            	String source=param.getSource();
            	String paramName=param.getName();
            	String paramValue=null;
            	// The source is matched exactly. A missing request value gives 8010, a missing
            	// session value raises WSSessionException, and any other source gives 8001.
            	if (source.equals("request"))
            	{
            		paramValue=request.getParameter(paramName);
					if (paramValue==null)
					{
						//  throw an exception if the value is not there
						throw new ConnectorException("webserviceConnector","8010","Request doesnt contain value for  "+paramName);
					}
            	}
            	else if (source.equals("session"))
            	{
            		if (session==null)
            			throw new ConnectorException("webServiceConnector","6000","Session deosnt exist where as  source is mentioned as session  "+paramName);
            		// The session attribute is cast to String outside the try below, so a
            		// non-String value surfaces as a ClassCastException.
            		paramValue=(String)session.getAttribute(paramName);
            		if (paramValue==null)
            		{
            			//Throw an exception if session doesnt contain the value for the key
            			throw new WSSessionException();
            		}
            	}
            	else
            	{
        			logger.debug("Invalid source type "+source+" while preparing request for scraping service");
        			throw new ConnectorException("webserviceConnector","8001","Invalid source to the param for  "+paramName);
            	}
				
				evalContext.put(paramName,paramValue);
            }
			
			try
			{
				// Velocity.init runs before every template, and the template text is evaluated
				// against the collected values, e.g. "$id-$code" with id=7 and code=x renders
				// "7-x".
				Velocity.init();
				StringWriter writer =new StringWriter();
				StringReader reader=new StringReader(tvalue);
						    	
				Velocity.evaluate( evalContext, writer,"templateParam",reader);
				String tvaluer=writer.getBuffer().toString();
				if (logger.isDebugEnabled())
				{
					logger.debug("Template Param: "+tname+" Value  "+tvaluer);
				}
				// The rendered text is converted from the template's data type to its target data
				// type before placement.
				Object value=WSUtil.convertSrcToTarget(tvaluer, srctype, targettype);
				
				// check whether the operation parameter is an array
				if (opParams[order].isArray() && !value.getClass().isArray()) {
					// prepare the array
					Object array =  Array.newInstance(value.getClass(), 1);
					Array.set(array, 0, value);
					value = array;
				}
			
				reqParams.set(order,value);
				
			}catch (Exception e)
			{
				// Any failure inside the try is reported as code 8011 naming the template. This
				// includes rendering, conversion, array wrapping and an order outside the
				// operation's parameters.
				logger.error(e.getMessage(),e);
				e.printStackTrace();
				logger.error("unable to fill the template in template param "+tname);
				throw new ConnectorException("webserviceConnector","8011","unable to fill the template in template param "+tname);
			}
		}
		
		
	}

	/**
	 * Same value gathering and rendering as the argument-list overload, but each converted result
	 * is written into rootObject at the template's target path instead of an argument slot.
	 */
	public void processTemplateParams(ArrayList<TemplateParam> tempParams, Object rootObject,DataControllerRequest request)
	throws ConnectorException, WSSessionException
	{
		Session session=request.getSession();

		int tsize=tempParams.size();		
		for (int i=0;i<tsize;i++)
		{	
			TemplateParam tparam=tempParams.get(i);
			String orderStr=tparam.getOrder();
			// The order is parsed only as a check; a non-numeric value throws
			// NumberFormatException outside the try.
			Integer.parseInt(orderStr);
            ArrayList<Param> params=tparam.getParam();
            int psize=params.size();
            //Evaluate template , populate value 
            VelocityContext evalContext=new VelocityContext();
			
            String tname=tparam.getName();
            String tvalue=tparam.getValue();
            String srctype=tparam.getDataType();
            String targettype=tparam.getTargetDataType();
            
            for (int j=0;j<psize;j++)
            {
            	Param param=params.get(j);
            	String source=param.getSource();
            	String paramName=param.getName();
            	String paramValue=null;
            	if (source.equals("request"))
            	{
            		paramValue=request.getParameter(paramName);
					if (paramValue==null)
					{
						//  throw an exception if the value is not there
						throw new ConnectorException("webserviceConnector","8010","Request doesnt contain value for  "+paramName);
					}
            	}
            	else if (source.equals("session"))
            	{
            		if (session==null)
            			throw new ConnectorException("webServiceConnector","6001","Session deosnt exist where as  source is mentioned as session  "+paramName);
            		paramValue=(String)session.getAttribute(paramName);
            		if (paramValue==null)
            		{
            			//Throw an exception if session doesnt contain the value for the key
            			throw new WSSessionException();
            		}
            	}
            	else
            	{
        			logger.debug("Invalid source type "+source+" while preparing request for scraping service");
        			throw new ConnectorException("webserviceConnector","8001","Invalid source to the param for  "+paramName);
            	}
				
				evalContext.put(paramName,paramValue);
            }
			
			try
			{
				Velocity.init();
				StringWriter writer =new StringWriter();
				StringReader reader=new StringReader(tvalue);
						    	
				Velocity.evaluate( evalContext, writer,"templateParam",reader);
				String tvaluer=writer.getBuffer().toString();
				if (logger.isDebugEnabled())
				{
					logger.debug("Template Param: "+tname+" Value  "+tvaluer);
				}
				Object inParam=WSUtil.convertSrcToTarget(tvaluer, srctype, targettype);

				String targetExpression=tparam.getTarget();
				// Writing into the target path is also inside the try, so a bad path is reported
				// as 8011 too.
				WSUtil.SetValueBasedOnExpression(rootObject,targetExpression,inParam);
			
			}catch (Exception e)
			{
				logger.error(e.getMessage(),e);
				e.printStackTrace();
				logger.error("unable to fill the template in template param "+tname);
				throw new ConnectorException("webserviceConnector","8011","unable to fill the template in template param "+tname);
			}
		}
		
		
	}

	/**
	 * Each general param is read and checked like the template sources, converted to its target
	 * type and written into rootObject at its target path. Conversion or path errors are not
	 * wrapped here.
	 */
	public void processGeneralParams(ArrayList<Param> params, Object rootObject,DataControllerRequest request)
	throws ConnectorException, WSSessionException
	{
		//Session eqauls to null in case there is no session exists
		Session session=request.getSession();
		
		int psize=params.size();
			
		for (int j=0;j<psize;j++)
		{
			Param param=params.get(j);
			String srctype=param.getDataType();
			String targettype=param.getTargetDataType();
			String source=param.getSource();
			String paramName=param.getName();
			String paramValue=null;
			// The source is matched exactly, so any value other than "request" or "session" ends
			// in 8001.
			if (source.equals("request"))
			{
				paramValue=request.getParameter(paramName);
				if (paramValue==null)
				{
					//  throw an exception if the value is not there
					throw new ConnectorException("webserviceConnector","8010","Request doesnt contain value for  "+paramName);
				}
			}
			else if (source.equals("session"))
			{
				if (session==null)
					throw new ConnectorException("webServiceConnector","6000","Session deosnt exist where as  source is mentioned as session  "+paramName);
				paramValue=(String)session.getAttribute(paramName);
				if (paramValue==null)
				{
					//Throw an exception if session doesnt contain the value for the key
					throw new WSSessionException();
				}
			}
			else
			{
				logger.debug("Invalid source type "+source+" while preparing request for scraping service");
				throw new ConnectorException("webserviceConnector","8001","Invalid source to the param for  "+paramName);
			}
			String targetExpression=param.getTarget();		
			Object inParam=WSUtil.convertSrcToTarget(paramValue, srctype, targettype);
			WSUtil.SetValueBasedOnExpression(rootObject,targetExpression,inParam);
			
		}
		
	}
	
	/**
	 * Each general param is read, converted and placed at its numeric order in reqParams. An
	 * array-typed operation parameter gets a one-element array wrapping the value.
	 */
	public void processGeneralParams(ArrayList<Param> params, ArrayList<Object> reqParams, DataControllerRequest request, Method operation)
	throws ConnectorException, WSSessionException
	{
		//Session eqauls to null in case there is no session exists
		Session session=request.getSession();
		
		int psize=params.size();
		Class [] opParams = operation.getParameterTypes();	
		for (int j=0;j<psize;j++)
		{
			Param param=params.get(j);
			String orderStr=param.getOrder();
			int order=Integer.parseInt(orderStr);
			String source=param.getSource();
			String paramName=param.getName();
			String srctype=param.getDataType();
			String targettype=param.getTargetDataType();
			String paramValue=null;
			if (source.equals("request"))
			{
				paramValue=request.getParameter(paramName);
				if (paramValue==null)
				{
					//  throw an exception if the value is not there
					throw new ConnectorException("webserviceConnector","8010","Request doesnt contain value for  "+paramName);
				}
			}
			else if (source.equals("session"))
			{
				if (session==null)
					throw new ConnectorException("webServiceConnector","6000","Session deosnt exist where as  source is mentioned as session  "+paramName);
				paramValue=(String)session.getAttribute(paramName);
				if (paramValue==null)
				{
					//Throw an exception if session doesnt contain the value for the key
					throw new WSSessionException();
				}
			}
			else
			{
				logger.debug("Invalid source type "+source+" while preparing request for scraping service");
				throw new ConnectorException("webserviceConnector","8001","Invalid source to the param for  "+paramName);
			}			
			
			// The value is converted before the array check, so the wrapper's component type is
			// the converted value's class.
			Object value=WSUtil.convertSrcToTarget(paramValue, srctype, targettype);
			
			// check whether the operation parameter is an array
			if (opParams[order].isArray() && !value.getClass().isArray()) {
				// prepare the array
				Object array =  Array.newInstance(value.getClass(), 1);
				Array.set(array, 0, value);
				value = array;
			}
			reqParams.set(order,value);
			
		}
		
	}
	
	
	
	
	
	
	// does work only for simple inout params , hasnt taken datasets into consideration
	// assumes all holder classes belong to the same namespace as the operation
	public ArrayList<Object> prepareINOUTParams(Service service,Method method, String packageName)
	throws ConnectorException
	{
		// Holders are built only when the operation returns void or Void; any other return type
		// yields an empty list. Holders for output params come first, from their data types.
		// Holders for typed outputs follow, built by class name within the package through
		// classLoader_.
		Class returnType=method.getReturnType();
		ArrayList<Object> inoutParams=new ArrayList<Object>();
		// Void.TYPE matches a primitive void return and Void.class matches a declared Void return.
		if (Void.TYPE == returnType || Void.class == returnType)
		{
			ArrayList<ServiceType> typedParams=service.getServiceOutput().getTypedParams();
			ArrayList<Param> params=service.getServiceOutput().getParams();
			ArrayList<Dataset> datasets=service.getServiceOutput().getDatasets();
			int tsize=typedParams.size();
			int psize=params.size();
			int dsize=datasets.size();
			for (int i=0;i<psize;i++)
			{
				Param param=params.get(i);
				String type=param.getDataType();
				Object holder=WSUtil.createHolder(type);
				inoutParams.add(holder);
				
			}
			for (int j=0;j<dsize;j++)
			{
				Dataset dset=datasets.get(j);
				dset.getSource();
				
			}
			for (int i=0;i<tsize;i++)
			{
				ServiceType typedParam=typedParams.get(i);
				String name=typedParam.getName();
				Object holder=WSUtil.createHolder(name, packageName,this.classLoader_);
				
				inoutParams.add(holder);
			}
		}
		return inoutParams;
	}
	
}
