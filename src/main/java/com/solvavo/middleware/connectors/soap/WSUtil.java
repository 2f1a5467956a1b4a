/*
 * Static helpers for reflective web service calls. They build a class loader over the configured
 * generated-code path and derive package, class and method names from a WSDL URL and operation
 * names. They also create objects and JAX-RPC holders by class name, and read and write nested
 * values through JXPath. convertSrcToTarget turns an input string into the Java value for a
 * configured type, and convertTargetToSrc turns a returned value back into a string. Failures are
 * reported as ConnectorException with numeric codes.
 */
package com.solvavo.middleware.connectors.soap;

import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.exceptions.ConnectorInitializationException;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;

import javax.xml.rpc.holders.BooleanWrapperHolder;
import javax.xml.rpc.holders.DoubleWrapperHolder;
import javax.xml.rpc.holders.IntegerWrapperHolder;
import javax.xml.rpc.holders.StringHolder;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.log4j.Logger;

public class WSUtil {

    private static final Logger logger = Logger.getLogger(WSUtil.class);

    /**
     * Returns a new URLClassLoader on each call, whose only extra search path is the directory or
     * jar named by middleware.genpath. Its parent is obj's class loader, so standard delegation
     * asks the parent first. A missing or empty setting throws IllegalArgumentException before any
     * loader is built.
     */
    public static ClassLoader getClassLoaer(Object obj)
            throws IllegalArgumentException, MalformedURLException {
        String classpath = ConfigUtility.getProperty("middleware.genpath");
        if (classpath == null || classpath.equals("")) {
            throw new IllegalArgumentException("Value for middleware.genpath is missing."
                    + " Please configure");
        }
        URL[] urls = new URL[1];
        urls[0] = new File(classpath).toURI().toURL();

        return URLClassLoader.newInstance(urls,
                obj.getClass().getClassLoader());
    }

    /**
     * Builds the holder class name by convention: package "app1.Weather" and type "Forecast" give
     * app1.Weather.holders.ForecastHolder. The class is initialized and created through its
     * no-argument constructor. A missing class maps to 8006; access and instantiation failures map
     * to 8012.
     */
    public static Object createHolder(String type, String packageName,
            ClassLoader classLoader) throws ConnectorException {
        String holderClassName = packageName + ".holders." + type + "Holder";
        if (logger.isDebugEnabled()) {
            logger.debug("Holder Class Name :" + holderClassName);
        }
        try {
            return Class.forName(holderClassName, true, classLoader).newInstance();
        } catch (ClassNotFoundException cfe) {
            logger.error(cfe);
            throw new ConnectorException("webserviceConnector", "8006", "Holder class not found "
                    + holderClassName);
        } catch (IllegalAccessException cfe) {
            logger.error(cfe);
            throw new ConnectorException("webserviceConnector", "8012",
                    "Access problems!!!! Holder class not found " + holderClassName);
        } catch (InstantiationException cfe) {
            logger.error(cfe);
            throw new ConnectorException("webserviceConnector", "8012",
                    "Holder class instance cannot be created " + holderClassName);
        }

    }

    /**
     * Type names match case-insensitively. "int", "double" and "boolean" map to wrapper holders,
     * whose value is an object rather than a primitive. Any other name fails with 8014.
     */
    public static Object createHolder(String type) throws ConnectorException {

        if (type.equalsIgnoreCase("string")) {
            return new StringHolder();
        } else if (type.equalsIgnoreCase("int")) {
            return new IntegerWrapperHolder();
        } else if (type.equalsIgnoreCase("double")) {
            return new DoubleWrapperHolder();
        } else if (type.equalsIgnoreCase("boolean")) {
            return new BooleanWrapperHolder();
        } else {
            throw new ConnectorException("webserviceConnector", "8014", "not a valid data type in output params");
        }
    }

    /**
     * Takes the last segment of the URL path, cut at its first dot, and appends it to appId. For
     * example, appId "app1" with path /svc/Weather.wsdl gives "app1.Weather". Only the path is
     * used, so host and query do not matter. An unparsable URL fails with 8015.
     */
    public static String getPackageName(String wsdlUrl, String appId)
            throws ConnectorInitializationException {
        URL url = null;
        try {
            url = new URL(wsdlUrl);
        } catch (MalformedURLException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ConnectorInitializationException("8015",
                    "Invalid WSDL Url.");
        }
        String path = url.getPath();
        String vars[] = path.split("/");
        String WSDLFileName = vars[vars.length - 1].split("\\.")[0];

        return appId + "." + WSDLFileName;
    }

    /**
     * paramTargetType is matched exactly and case-sensitively, and paramSrcType appears only in
     * the error message. Parse failures such as "abc" for int fail with 8016. So does a null value
     * for any type except java.lang.String, which returns null.
     */
    public static Object convertSrcToTarget(String paramValue,
            String paramSrcType, String paramTargetType)
            throws ConnectorException
    {
        Object result;
        try {
            if (paramTargetType.equals("java.lang.String")) {
                result = paramValue;
            } else if (paramTargetType.equals("int")) {
                result = new Integer(Integer.parseInt(paramValue));
            } else if (paramTargetType.equals("double")) {
                result = new Double(Double.parseDouble(paramValue));
            } else if (paramTargetType.equals("boolean")) {
                // Any string other than "true" in any case, such as "yes" or "1", becomes false
                // instead of failing.
                result = paramValue.equalsIgnoreCase("true") ? true : false;
            } else if (paramTargetType.equals("java.util.Date")) {

                // Expects month-day-year with dashes. SimpleDateFormat is lenient by default, so
                // out-of-range fields roll over instead of failing.
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
                result = sdf.parse(paramValue);
            } else if (paramTargetType.equals("byte[]"))
            {

                // Encodes with the platform default charset.
                result = paramValue.getBytes();
            } else {
                // This is thrown inside the try, so the catch below replaces it and callers
                // receive 8016, not 8014.
                throw new ConnectorException("webserviceConnector", "8014", "type conversion problem (Src to"
                        + " Target) : Type: "
                        + paramTargetType + " not supported");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new ConnectorException("webserviceConnector", "8016", "type conversion problem "
                    + " (Src to Target) "
                    + "while converting "
                    + paramValue
                    + "from " + paramSrcType + " to " + paramTargetType);

        }
        return result;

    }


    /**
     * A null value returns null before any type check, so even an unsupported paramSrcType passes
     * for null. Every supported type except image with target byte[] just uses toString().
     */
    public static String convertTargetToSrc(Object paramValue,
            String paramSrcType, String paramTargetType)
            throws ConnectorException {

        if (paramValue == null) {
            return null;
        }
        String result;
        try {

            if (paramSrcType.equals("string")) {

                result = paramValue.toString();
            } else if (paramSrcType.equals("int")) {

                result = paramValue.toString();
            } else if (paramSrcType.equals("number")) {

                result = paramValue.toString();
            } else if (paramSrcType.equals("double")) {

                result = paramValue.toString();
            } else if (paramSrcType.equals("boolean")) {

                result = paramValue.toString();
            } else if (paramSrcType.equals("date")) {

                result = paramValue.toString();

            } else if (paramSrcType.equals("image")
                    && paramTargetType.equals("byte[]")) {

                // Decodes with the platform default charset. A value that is not a byte[] raises
                // ClassCastException, which becomes 8016.
                result = new String((byte[]) paramValue);
            } else if (paramSrcType.equals("image")
                    && paramTargetType.equals("java.lang.String")) {

                result = paramValue.toString();
            } else {
                // As in convertSrcToTarget, this is caught below and reported as 8016.
                throw new ConnectorException("webserviceConnector", "8014", "type conversion problem (Target to "
                        + " Src): Type: "
                        + paramSrcType + " not supported");
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new ConnectorException("webserviceConnector", "8016", "type conversion problem "
                    + " (Target to Src) "
                    + "while converting "
                    + paramValue
                    + "from " + paramTargetType + " to " + paramSrcType);

        }
        return result;

    }

    /**
     * Trims, then lower-cases only the first character, so " GetQuote " gives "getQuote". A blank
     * name returns "".
     */
    public static String makeMethodName(String operationName) {
        operationName = operationName.trim();
        if (operationName.equals("") || operationName.length() == 0) {
            return operationName;
        }
        char[] ch = operationName.toCharArray();
        ch[0] = Character.toLowerCase(ch[0]);
        return String.valueOf(ch);
    }

    /**
     * Trims, then upper-cases only the first character, so "forecast" gives "Forecast". A blank
     * name returns "".
     */
    public static String makeClassName(String className) {
        className = className.trim();
        if (className.equals("") || className.length() == 0) {
            return className;
        }
        char[] ch = className.toCharArray();
        ch[0] = Character.toUpperCase(ch[0]);
        return String.valueOf(ch);
    }

    /**
     * Unlike getValueBasedOnExpression, dots are not translated here, so the expression must
     * already use JXPath syntax. A path that cannot be bound maps to 8017.
     */
    public static void SetValueBasedOnExpression(Object rootObject, String expression, Object valueTobeSet)
            throws ConnectorException {
        try {
            JXPathContext context = JXPathContext.newContext(rootObject);
            context.setValue(expression, valueTobeSet);
        } catch (JXPathException je) {
            logger.error("JXPath Exception", je);
            throw new ConnectorException("webserviceConnector", "8017", "Can not bind to expression "
                    + expression);
        }
    }

    public static Object getValueBasedOnExpression(Object rootObject, String expression)
            throws ConnectorException {
        try {
            // Accepts dotted notation by turning every dot into a step separator, so
            // "order.item.id" becomes "order/item/id". A dot meant literally is converted too, and
            // the error message shows the converted form.
            expression = expression.replace(".", "/");
            JXPathContext context = JXPathContext.newContext(rootObject);
            return context.getValue(expression);
        } catch (JXPathException je) {
            je.printStackTrace();
            throw new ConnectorException("webserviceConnector", "8013", "Can not bind to expression "
                    + expression);
        }
    }

    /**
     * Loads, initializes and instantiates the class through classLoader with its no-argument
     * constructor. All three failure kinds share code 8006 and differ only in message.
     */
    public static Object getObject(String className, ClassLoader classLoader)
            throws ConnectorException {
        try {
            return Class.forName(className, true, classLoader).newInstance();
        } catch (ClassNotFoundException cfe) {
            cfe.printStackTrace();
            throw new ConnectorException("WebserviceConnector", "8006", "class cannot be loaded " + className);
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
            throw new ConnectorException("WebserviceConnector", "8006",
                    "Illegal Access !!!!. class  instance cannot be created  "
                    + className);
        } catch (InstantiationException iae) {
            iae.printStackTrace();
            throw new ConnectorException("WebserviceConnector", "8006",
                    "Instance can not be created !!! class instance cannot be created" + className);
        }
    }
}
