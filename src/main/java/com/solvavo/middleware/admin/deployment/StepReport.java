/*
 * Delivers the collected deployment report, a StringBuffer stored under "report". When the request
 * attribute "directdeployment" is "true", the report is written straight to the response.
 * Otherwise it is kept in the session as ADMINDEPLOYERSTATUS. The undo does nothing.
 */
package com.solvavo.middleware.admin.deployment;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StepReport  implements DeploymentStep {
    
    public StepReport() {
    }

    public String getName() {
        return "Report";
    }

    public void doStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String report = ((StringBuffer) deploymentContext.get("report")).toString();
        String direcDep = (String) request.getAttribute("directdeployment");
        // A request attribute, not a parameter, so only server-side code handling the request can
        // set it.
        if(direcDep!=null && direcDep.equals("true")){
            response.getWriter().write(report);
            response.getWriter().flush();   
        }else{
            request.getSession().setAttribute("ADMINDEPLOYERSTATUS", report);
        }
    }

    public void unDoStep(HashMap<String, Object> deploymentContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }
}
