/*
 * Maps the object returned by a web service operation into a Result, using the service's
 * configured output. processOutput checks the operation's return type. It then passes the returned
 * object to fillParams and fillDatasets, first for the first typed output entry and then for the
 * service-level output params and datasets, all into the same Result. Both fill methods read each
 * configured source as a JXPath expression on the returned object and turn each value into a
 * string with WSUtil.convertTargetToSrc. fillParams can also copy values into the request's
 * session.
 */
package com.solvavo.middleware.connectors.soap;

import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.dataobject.Record;
import com.solvavo.middleware.dataobject.Result;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.registry.vo.Dataset;
import com.solvavo.middleware.registry.vo.Param;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.registry.vo.ServiceType;
import com.solvavo.middleware.session.Session;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.log4j.Logger;

public class WSOutput {

    private static final Logger logger = Logger.getLogger(WSOutput.class);

    public Result processOutput(Service service,
            DataControllerRequest request, Object serviceResult,
            ArrayList<Object> inoutParams, Method operation)
            throws ConnectorException {

        // A void operation skips all mapping and returns this Result empty, ignoring serviceResult
        // even when it is non-null.
        Result result = new Result();
        Class returnType = operation.getReturnType();
        if (Void.TYPE == returnType || Void.class == returnType) {
            if (logger.isDebugEnabled()) {
                logger.debug("return type is void ");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("return type is not void ");
            }
            // A non-void operation that returned null fails with code 8005 instead of giving an
            // empty Result.
            if (serviceResult == null) {
                throw new ConnectorException("webserviceConnector", "8005", "No Results");
            }

            ArrayList<ServiceType> tparams = service.getServiceOutput().getTypedParams();
            if (logger.isDebugEnabled()) {
                logger.debug("typed params - " + tparams.size());
            }
            if (tparams.size() > 0) // only the first typed param is used
            {
                // The typed entry is mapped first, and the plain params and datasets below are
                // then added to the same Result.
                ServiceType typedParam = tparams.get(0);
                ArrayList<Param> params = typedParam.getParams();
                this.fillParams(result, params, serviceResult, request, operation);
                ArrayList<Dataset> datasets = typedParam.getDatasets();
                if (logger.isDebugEnabled()) {
                    logger.debug(" service Result in processoutput  - " + serviceResult);
                }
                this.fillDatasets(result, datasets, serviceResult, request, operation);
            }
            // Service-level params and datasets are mapped whether or not a typed entry exists,
            // each with the returned object as root.
            ArrayList<Param> params = service.getServiceOutput().getParams();
            if (logger.isDebugEnabled()) {
                logger.debug(" params - " + params.size());
            }
            if (params.size() > 0) {
                this.fillParams(result, params, serviceResult, request, operation);
            }
            ArrayList<Dataset> datasets = service.getServiceOutput().getDatasets();
            if (logger.isDebugEnabled()) {
                logger.debug(" datasets - " + datasets.size());
            }
            if (datasets.size() > 0) {
                this.fillDatasets(result, datasets, serviceResult, request, operation);
            }
        }
        return result;

    }

    /**
     * Adds one Result param per configured param, in list order, with each source read as a JXPath
     * expression on rootObject. For example, a source "price" on a returned bean whose getPrice()
     * gives 12.5, with data type "double", yields the string "12.5". The request must be non-null
     * because its session is read before the loop.
     */
    public void fillParams(Result result, ArrayList<Param> sparams, Object rootObject,
            DataControllerRequest request, Method operation) throws ConnectorException {
        int size = sparams.size();
        Session session = request.getSession();
        JXPathContext context = JXPathContext.newContext(rootObject);
        for (int i = 0; i < size; i++) {
            Param sparam = sparams.get(i);
            String source = sparam.getSource();
            String name = sparam.getName();
            String srcDataType = sparam.getDataType();
            String target = sparam.getTarget();
            String targetDataType = sparam.getTargetDataType();
            Object retValue = null;
            try {
                // JXPath is strict by default, so a path that cannot be resolved throws and
                // becomes 8013. The loop stops at that param, and earlier params stay in the
                // Result. A path that resolves to a null property gives a null param value
                // instead.
                retValue = context.getValue(source);
            } catch (JXPathException ex) {
                ex.printStackTrace();
                throw new ConnectorException("webserviceConnector", "8013", "No value for expression "
                        + source);
            }

            // srcDataType chooses the conversion and also becomes the param's type. An unsupported
            // type aborts with a ConnectorException.
            com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(
                    name, WSUtil.convertTargetToSrc(retValue, srcDataType, targetDataType), srcDataType,
                    sparam.getFormat(), sparam.getFormatvalue());
            result.setParam(param);
            // A session target also stores the string form of the value (null for a null value)
            // under the param name, besides the Result entry. The session is required only for
            // such params.
            if (target.equalsIgnoreCase("session")) {
                if (session == null) {
                    throw new ConnectorException("webserviceConnector", "6000", "Session deosnt exist where as  source is mentioned as session  "
                            + name);
                }
                session.setAttribute(name, retValue == null ? null : retValue.toString());
            }
        }
    }

    /**
     * Builds one Result dataset per configured dataset, with one record per row found at the
     * dataset's source. Each row gets its own JXPath context, so the dataset's param sources are
     * relative to the row, not to rootObject.
     */
    public void fillDatasets(Result result, ArrayList<Dataset> sdatasets, Object rootObject,
            DataControllerRequest request, Method operation) throws ConnectorException {
        int size = sdatasets.size();
        JXPathContext context = JXPathContext.newContext(rootObject);
        for (int i = 0; i < size; i++) {
            Dataset sdataset = sdatasets.get(i);
            String dsource = sdataset.getSource();
            String id = sdataset.getId();
            Object dretValue = null;

            if (logger.isDebugEnabled()) {
                logger.debug(" dataset dource - " + dsource);
                logger.debug(" rootObject  - " + rootObject);
            }
            // A blank or whitespace-only source uses the whole returned object as the dataset
            // value, for example when the operation itself returns the array of rows.
            if (dsource.trim().equals("")) {
                dretValue = rootObject;
                if (logger.isDebugEnabled()) {
                    logger.debug(" dretValue  - " + dretValue);
                }
            } else {
                try {
                    dretValue = context.getValue(dsource);
                } catch (JXPathException ex) {
                    ex.printStackTrace();
                    throw new ConnectorException("webserviceConnector", "8013",
                            "No value for expression " + dsource);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(" dretValue  - " + dretValue);
                }

            }


            Object[] arrayOfObjects = null;

            // A source that resolves to null is an error (8005). An empty array passes and gives a
            // dataset with no records.
            if (dretValue == null) {
                throw new ConnectorException("webserviceConnector", "8005", "No Results. "
                        + "Value for expression " + dsource + " is null");
            }

            // A non-array value becomes a one-row dataset, and an array gives one row per element,
            // e.g. three elements give three records; an array of primitives gives its boxed values.
            // Anything that is not a Java array, such as a List, is treated as a single row.
            if (!dretValue.getClass().isArray()) {
                arrayOfObjects = new Object[]{dretValue};
            } else if (dretValue instanceof Object[]) {
                arrayOfObjects = (Object[]) dretValue;
            } else {
                arrayOfObjects = new Object[Array.getLength(dretValue)];
                for (int n = 0; n < arrayOfObjects.length; n++) {
                    arrayOfObjects[n] = Array.get(dretValue, n);
                }
            }


            com.solvavo.middleware.dataobject.Dataset rdataset = new com.solvavo.middleware.dataobject.Dataset(
                    id);

            int objSize = arrayOfObjects.length;
            ArrayList<Param> dparams = sdataset.getParams();
            int psize = dparams.size();
            // For example, an array of three order objects and two params with sources "id" and
            // "total" give three records, each holding two params read from its own order.
            for (int j = 0; j < objSize; j++) // Number of rows Loop
            {
                Object rObject = arrayOfObjects[j];
                JXPathContext subContext = JXPathContext.newContext(rObject);
                Record record = new Record();
                for (int k = 0; k < psize; k++) {
                    Param dparam = dparams.get(k);
                    String psource = dparam.getSource();
                    String name = dparam.getName();
                    String srcDataType = dparam.getDataType();
                    String targetDataType = dparam.getTargetDataType();
                    Object pretValue = null;
                    try {
                        pretValue = subContext.getValue(psource);
                    } catch (JXPathException ex) {
                        ex.printStackTrace();
                        throw new ConnectorException("webserviceConnector", "8013",
                                "No value for expression " + psource);
                    }
                    com.solvavo.middleware.dataobject.Param param = new com.solvavo.middleware.dataobject.Param(
                            name, WSUtil.convertTargetToSrc(pretValue, srcDataType, targetDataType),
                            srcDataType, dparam.getFormat(), dparam.getFormatvalue());
                    record.setParam(param);
                }
                rdataset.setRecord(record);
            }
            // The dataset is added only after all its rows are built. A param path failing in any
            // row (8013) therefore leaves this dataset out, while datasets finished earlier stay
            // in the Result.
            result.setDataSet(rdataset);
        }
    }
}
