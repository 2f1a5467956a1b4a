/*
 * Answers an application download request by working out the caller's device and sending back
 * either a filled landing page or a forwarded JSP page. The request's appid is checked against the
 * deployed application folders, and its Accept header chooses HTML/XHTML or WML output. The
 * User-Agent is resolved to a device profile through ClientAPI. For a known device, a
 * platform-specific relative download link is built and placed into a device-found template. For
 * an unknown device, every platform link is placed into a device-not-found template. When no
 * template file exists, the message, URL and error travel as request attributes to one of two JSPs
 * instead.
 */
package com.solvavo.middleware.application.download;

import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.client.ClientAPI;
import com.solvavo.middleware.detection.DeviceDetectionUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This servlet will detect the device and initiate the download accordingly.
 * 
 */

public class DeviceDetectionServlet extends GenericDownloadServlet {

    /**
     * Public type value sent for BlackBerry devices whose info.platform is "41", in place of the
     * width-based jar choice.
     */
    public static final String BLACKBERRY_41_PLATFORM = "bb41";
    /**
     * Matched as a substring of Accept, so "text/vnd.wap.wml" counts as a WML request.
     */
    private static final String CONTENT_WAP_WML = "wap.wml";
    /**
     * Request attribute keys that carry text to the forwarded JSP; they are set only on paths that
     * reach the forward or write the template.
     */
    private static final String ATTRIBUTE_ERROR = "error";
    private static final String ATTRIBUTE_URL = "url";
    private static final String ATTRIBUTE_MESSAGE = "message";
    private static final String CONTENT_TYPE_APPLICATION_XHTML = "application/xhtml";
    /**
     * Leading slash matches any xhtml subtype, such as "application/xhtml+xml".
     */
    private static final String CONTENT_TYPE_XHTML = "/xhtml";
    private static final String CONTENT_TYPE_TEXT_HTML = "text/html";
    private static final String ACCEPT_HEADER = "Accept";
    final static Logger logger = Logger.getLogger(DeviceDetectionServlet.class);

    /**
     * Tokens replaced, every occurrence, in the device-found template only; a null value leaves
     * its token untouched in the output.
     */
    private static final String MODEL_NAME_ATTRIBUTE = "%model%";
    private static final String MANUFACTURER_NAME_ATTRIBUTE = "%manufacturer%";

    private static final String DOWNLOAD_URL_ATTRIBUTE = "%url%";

    /**
     * Base names of the landing-page files; ".html" or ".wml" is appended to match the chosen
     * output format.
     */
    private static final String DEVICE_FOUND_TEMPLATE = "device-found";
    private static final String DEVICE_NOT_FOUND_TEMPLATE = "device-not-found";

    /**
     * Adds nothing of its own; it only runs the parent initialisation.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

    }

    /**
     * Handle a servlet request for GET and POST.
     * 
     * @param request
     * @param response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Any error, including unchecked ones, is logged and swallowed here, so the container's
        // own error page is never triggered and the client gets only what was written before the
        // failure.
        try {
            service(request, response);
        } catch (Throwable t) {
            logger.error("Error caught:", t);
        }

    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Same handling as doGet, so GET and POST behave identically.
            service(request, response);
        } catch (Throwable t) {
            logger.error("Error caught:", t);
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String userAgent = request.getHeader("User-Agent");
        if (userAgent == null) {
            // Substituting "NA" keeps the device lookup and the log lines from ever receiving a
            // null User-Agent.
            userAgent = "NA";
        }

        // find out what kind of response we have to send with content type
        // either text/html or text/vnd.wap.wml depending on what device we are
        // serving
        if (logger.isDebugEnabled()) {
            logger.debug("APP ID: " + request.getParameter(APPID_PARAM));
        }

        String appid = request.getParameter(APPID_PARAM);
        // Stored even when null, so the JSP always finds the attribute key.
        request.setAttribute(APPID_PARAM, appid);
        String acceptHeader = request.getHeader(ACCEPT_HEADER);
        // A missing Accept header accepts any type, as "*/*" does.
        if (acceptHeader == null) {
            acceptHeader = "*/*";
        }
        boolean showHTML =
                acceptHeader.contains(CONTENT_TYPE_TEXT_HTML)
                        || acceptHeader.contains(CONTENT_TYPE_XHTML)
                        || !acceptHeader.contains(CONTENT_WAP_WML);

        if (appid != null) {
            String url;
            // Passes only when a folder of exactly this name exists in the rich-client deploy
            // directory.
            boolean isvalid = DownloadUtils.isValidAppID(appid);
            String templateContent = null;
            if (isvalid) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Device User Agent : " + userAgent);
                }
                ClientAPI client = new ClientAPI();
                int deviceID = client.getDeviceIdByUserAgent(userAgent);
                if (logger.isDebugEnabled()) {
                    logger.debug("Device ID for the User Agent : " + deviceID);
                }
                Device device = client.getDevice(deviceID);
                if (logger.isDebugEnabled()) {
                    logger.debug("Device for the device ID : " + device);
                }
                // Unknown devices get the device-not-found template, which offers every platform
                // link instead of a single one.
                if (device == null) { // Unknown device: offer the links so that
                                      // the user can pick the device type.
                    request.setAttribute(
                            ATTRIBUTE_MESSAGE,
                            "Currently we are not supporting your device. If you still want to try it please click on the appropriate link below.");
                    // Returns null when the application has no landing page or template file; the
                    // code then falls through to the JSP forward with the message set above.
                    templateContent = fillResponseTemplate(appid, showHTML, false, null, null, null);
                    logger.warn("DEVICE_NOT_IDENTIFED_EVENT_APPID_ID=" + appid + " UA:" + userAgent);

                } else if (DeviceDetectionUtility.isWindowsMobileDevice(device, userAgent)) {
                    // Windows Mobile devices are treated as unsupported; the
                    // user can still pick a link manually
                    request.setAttribute(
                            ATTRIBUTE_MESSAGE,
                            "Currently we are not supporting your device. If you still want to try it please click on the appropriate link below.");
                    // Windows Mobile takes the same path as an unknown device, even though the URL
                    // builder below also has a Windows branch.
                    templateContent = fillResponseTemplate(appid, showHTML, false, null, null, null);
                    logger.warn("DEVICE_NOT_IDENTIFED_EVENT_APPID_ID=" + appid + " UA:" + userAgent);

                } else { // Known device and valid application, build the
                         // download url
                    url = getApplicationDownloadURL(device, appid, userAgent);
                    // Model and manufacturer come straight from the profile's capability map;
                    // either may be null, and that leaves its token in the page.
                    templateContent =
                            fillResponseTemplate(appid, showHTML, true,
                                    device.capabilityMap.get("info.model"),
                                    device.capabilityMap.get("info.manufacturer"), url);

                    // Set even when a template is written below; the attributes are only read if
                    // the request falls through to the forward.
                    request.setAttribute(ATTRIBUTE_MESSAGE,
                            "Click here to download the rich client. Device ID (" + deviceID + ")");
                    request.setAttribute(ATTRIBUTE_URL, url);
                }

                // A filled template is written directly and the method returns; only a null
                // template reaches the JSP forward further down.
                if (templateContent != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Since a template is defined for this application returning the same");
                    }

                    if (showHTML) {
                        // The HTML template is labelled ISO-8859-1, while the WML type carries no
                        // charset.
                        response.setContentType("text/html;charset=ISO-8859-1");
                    }

                    else {
                        response.setContentType("text/vnd.wap.wml");
                    }
                    // The length is the template's character count.
                    response.setContentLength(templateContent.length());
                    response.getWriter().write(templateContent);
                    response.getWriter().flush();
                    response.getWriter().close();
                    // Returning here keeps the code from forwarding after the writer has already
                    // been closed.
                    return;
                }

            } else {
                // The appid failed validation and is echoed into the page, so it is escaped first;
                // a value like a<b is shown as a&lt;b.
                request.setAttribute(
                        ATTRIBUTE_ERROR,
                        "Application with ID "
                                + escapeMarkup(appid)
                                + " does not exist. Please make sure it is published before you try to download");
            }
        } else {
            // A missing appid skips validation and device lookup entirely and goes straight to the
            // JSP with this error.
            request.setAttribute(ATTRIBUTE_ERROR, "No application id (appid) specified in the request.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Accept Header: " + acceptHeader);
        }

        // use text/html when the client accepts it, otherwise
        // application/xhtml
        if (showHTML) {

            if (acceptHeader.contains(CONTENT_TYPE_TEXT_HTML)) {
                response.setContentType(CONTENT_TYPE_TEXT_HTML);
            }

            else {
                response.setContentType(CONTENT_TYPE_APPLICATION_XHTML);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Forwarding the request to xhtml jsp");
            }

            // Both HTML and XHTML clients get the same JSP; only the content type set above
            // differs.
            RequestDispatcher rd = getServletContext().getRequestDispatcher("/appdownloadxhtml.jsp");
            rd.forward(request, response);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Forwarding the request to wml jsp");
            }

            // Reached only when showHTML is false, meaning the Accept header named WML and neither
            // HTML type.
            RequestDispatcher rd = getServletContext().getRequestDispatcher("/appdownloadwml.jsp");
            rd.forward(request, response);
        }
    }

    /**
     * Replaces the five markup-significant characters with entities one at a time, so an existing
     * "&amp;" becomes "&amp;amp;". Example: x"&' gives x&quot;&amp;&#39;.
     */
    private static String escapeMarkup(String text) {
        // Starts at the input length and grows as entities are added. Called only with a non-null
        // appid.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Checks device families in a fixed order: BlackBerry, Windows Mobile, Nokia Series 40,
     * Android, then generic J2ME. The first match decides the link. Each link is relative and
     * carries the appid, a type value and the profile's rcidentifier as the device id.
     */
    private String getApplicationDownloadURL(Device profile, String appid, String userAgent) {

        // The rcidentifier, not the numeric id from ClientAPI, is what the download link carries.
        String deviceID = profile.rcidentifier;

        if (DeviceDetectionUtility.isBlackBerryDevice(profile, userAgent)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Device has been identified as BlackBerry");
            }

            String platform = profile.capabilityMap.get("info.platform");
            if (logger.isDebugEnabled()) {
                logger.debug("Device has been identified as Blackberry with platform : " + platform);
            }
            String type = "bb";
            // Platform "41", in any letter case, takes priority over the screen-width choice.
            if (platform != null && platform.equalsIgnoreCase("41")) {
                type = BLACKBERRY_41_PLATFORM;
            } else {
                // if not 4.1, pick the large, small or storm jar depending on
                // the device width, otherwise the default bb jar
                String devicewidth = profile.capabilityMap.get("info.devicewidth");
                if (devicewidth != null && !BLACKBERRY_41_PLATFORM.equals(type)) {
                    // Maps width to jar: "480" gives bblarge, "240" gives bbsmall, "360" gives
                    // bbstorm, and any other value gives bb. A missing width also keeps bb.
                    if (devicewidth.equals("480")) {
                        type = "bblarge";
                    } else {
                        if (devicewidth.equals("240")) {
                            type = "bbsmall";
                        } else if (devicewidth.equals("360")) {
                            type = "bbstorm";
                        } else {
                            type = "bb";
                        }
                    }
                }
            }

            // For appid "demo", width "240" and rcidentifier "r1", this yields
            // bb?<APPID_PARAM>=demo&type=bbsmall&<DEVICEID_PARAM>=r1.
            return "bb" + "?" + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                    + "type" + "=" + type + "&"
                    + GenericDownloadServlet.DEVICEID_PARAM + "=" + deviceID;
        }

        else if (DeviceDetectionUtility.isWindowsMobileDevice(profile, userAgent)) {

            // decide professional or standard for Windows devices
            String platform = profile.capabilityMap.get("info.platform");
            if (logger.isDebugEnabled()) {
                logger.debug("Device has been identified as Windows with platform : " + platform);
            }

            boolean isProfessional = true;
            // The helper's result alone decides the edition; the platform string is then replaced
            // by "prof" or "standard" for the p parameter.
            isProfessional =
                    DeviceDetectionUtility.isWindowsMobileProfessionalDevice(platform, userAgent);

            if (logger.isDebugEnabled()) {
                logger.debug("Is it professional device:  " + isProfessional);
            }

            platform = (isProfessional ? "prof" : "standard");

            if (logger.isDebugEnabled()) {
                logger.debug("Derived platform for the device : " + platform);
            }

            // Windows links point at the cab file with type=win, then the device id, then p, for
            // example konyapp.cab?...&type=win&...&p=standard.
            return "konyapp.cab" + "?" + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                    + "type" + "=win"
                    + "&" + GenericDownloadServlet.DEVICEID_PARAM + "=" + deviceID + "&" + "p"
                    + "=" + platform;

        } else if (DeviceDetectionUtility.isNokiaSeries40Device(profile)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Device has been identified as J2ME Nokia");
            }
            // Series 40 devices get the jad with the Nokia type and no midp parameter.
            return "k.jad" + "?"
                    + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                    + "type" + "=" + GenericDownloadServlet.JAVA_NOKIA_TYPE
                    + "&" + GenericDownloadServlet.DEVICEID_PARAM + "=" + deviceID;
        } else if (DeviceDetectionUtility.isAndroidDevice(profile, userAgent)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Device has been identified as Android");
            }
            // Android links use the apk path with the Android type constant.
            return "droid.apk" + "?"
                    + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                    + "type" + "="
                    + GenericDownloadServlet.ANDROID_TYPE + "&"
                    + GenericDownloadServlet.DEVICEID_PARAM + "=" + deviceID;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Device has been identified as J2ME");
            }
            // Any device not matched above gets the generic J2ME jad with the midp parameter fixed
            // to "midp2".
            return "k.jad" + "?"
                    + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                    + "type" + "="
                    + GenericDownloadServlet.J2ME_TYPE_PARAM + "&"
                    + GenericDownloadServlet.JAVA_MIDP_TYPE + "=midp2&"
                    + GenericDownloadServlet.DEVICEID_PARAM + "=" + deviceID;
        }

    }

    /**
     * Reads <app location>/landingpage/device-found or device-not-found, with .html or .wml
     * appended; device found with HTML gives ".../landingpage/device-found.html". Returns null if
     * the folder or the file is missing, or if reading fails, which sends the caller down the JSP
     * path.
     */
    private String fillResponseTemplate(String appid, boolean showHtml, boolean deviceFound,
            String modelName, String manuFacturerName, String url) {

        String template = null;
        String landingPagePath = getApplocation(appid) + "/landingpage/";

        if (logger.isDebugEnabled()) {
            logger.debug("Looking up for landing page dir at :" + landingPagePath);
        }

        File file = new File(landingPagePath);
        // Without a landingpage folder the application has no template, and null comes back.
        if (file.exists()) {
            String templateFile = null;
            if (deviceFound) {
                templateFile = landingPagePath + DEVICE_FOUND_TEMPLATE;
            } else {
                templateFile = landingPagePath + DEVICE_NOT_FOUND_TEMPLATE;
            }

            if (showHtml) {
                templateFile = templateFile + ".html";
            } else {
                templateFile = templateFile + ".wml";
            }

            file = new File(templateFile);
            if (logger.isDebugEnabled()) {
                logger.debug("Looking up for landing page at :" + templateFile);
            }

            if (file.exists()) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Populating the template");
                }

                BufferedReader freader = null;
                StringBuffer templateContent = new StringBuffer();
                String line = null;
                try {
                    // FileReader uses the platform default charset. readLine drops line breaks, so
                    // the lines are joined with nothing between them: "a" and "b" become "ab".
                    freader = new BufferedReader(new FileReader(templateFile));
                    while ((line = freader.readLine()) != null) {
                        templateContent.append(line);
                    }

                    // Assigned only after the whole file is read, so a read error leaves template
                    // null.
                    template = templateContent.toString();

                    if (logger.isDebugEnabled()) {
                        logger.debug("Replacing the tokens in the template");
                    }

                    // String.replace swaps every literal occurrence, so a token used twice in the
                    // page is filled twice.
                    if (deviceFound) {
                        if (modelName != null) {
                            template = template.replace(MODEL_NAME_ATTRIBUTE, modelName);
                        }

                        if (manuFacturerName != null) {
                            template = template.replace(MANUFACTURER_NAME_ATTRIBUTE,
                                    manuFacturerName);
                        }

                        if (url != null) {
                            template = template.replace(DOWNLOAD_URL_ATTRIBUTE, url);
                        }

                    } else {

                        if (logger.isDebugEnabled()) {
                            logger.debug("Device has not been identifed hence putting the tokens in place");
                        }
                        // Each token is enclosed in percent signs, and none of them appears inside
                        // another, so the order of these replacements does not change the result.
                        // None of the generic links carries a device id.
                        template = template.replace(
                                "%gj2me%",
                                "k.jad" + "?"
                                        + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                        + "type" + "="
                                        + GenericDownloadServlet.J2ME_TYPE_PARAM + "&"
                                        + GenericDownloadServlet.JAVA_MIDP_TYPE + "="
                                        + GenericDownloadServlet.JAVA_MIDP2_TYPE);

                        // The "u" tokens point to the unsigned variant of each build.
                        template = template.replace(
                                "%ugj2me%",
                                "k.jad" + "?"
                                        + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                        + "type" + "="
                                        + GenericDownloadServlet.J2ME_TYPE_PARAM + "&"
                                        + GenericDownloadServlet.JAVA_MIDP_TYPE + "="
                                        + GenericDownloadServlet.UNSIGNED_JAVA_MIDP2_TYPE);

                        // Unlike the other J2ME tokens, this link points at k.jar instead of the
                        // jad descriptor.
                        template = template.replace(
                                "%gjj2me%",
                                "k.jar" + "?"
                                        + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                        + "type" + "="
                                        + GenericDownloadServlet.J2ME_TYPE_PARAM + "&"
                                        + GenericDownloadServlet.JAVA_MIDP_TYPE + "="
                                        + GenericDownloadServlet.JAVA_MIDP2_TYPE);

                        template = template.replace("%nokia%",
                                "k.jad" + "?"
                                        + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                        + "type" + "="
                                        + GenericDownloadServlet.JAVA_NOKIA_TYPE);

                        // Unsigned Nokia counterpart of the %nokia% link.
                        template = template.replace("%unokia%",
                                "k.jad" + "?"
                                        + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                        + "type" + "="
                                        + GenericDownloadServlet.UNSIGNED_JAVA_NOKIA_TYPE);
                        // Stylus variants of the MIDP2 build, signed here and unsigned in the next
                        // token.
                        template = template.replace("%sj2me%",
                                "k.jad" + "?"
                                        + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                        + "type" + "="
                                        + GenericDownloadServlet.J2ME_TYPE_PARAM + "&"
                                        + GenericDownloadServlet.JAVA_MIDP_TYPE + "="
                                        + GenericDownloadServlet.JAVA_MIDP2__STYLUS_TYPE);

                        template = template.replace("%usj2me%",
                                "k.jad" + "?"
                                        + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                        + "type" + "="
                                        + GenericDownloadServlet.J2ME_TYPE_PARAM + "&"
                                        + GenericDownloadServlet.JAVA_MIDP_TYPE + "="
                                        + GenericDownloadServlet.UNSIGNED_JAVA_MIDP2__STYLUS_TYPE);
                        // These BlackBerry links name the jar type directly, matching the type
                        // values chosen by width in getApplicationDownloadURL.
                        template = template.replace("%bblarge%", "bb" + "?"
                                + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                + "type" + "=bblarge");
                        template = template.replace("%bbstorm%", "bb" + "?"
                                + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                + "type" + "=bbstorm");

                        template = template.replace(
                                "%bb%",
                                "bb" + "?" + GenericDownloadServlet.APPID_PARAM + "=" + appid
                                        + "&" + "type" + "=bb");

                        // Same as %bb% but with the BLACKBERRY_TW_JAD_PARAM flag set to true.
                        template = template.replace("%bbw%", "bb" + "?"
                                + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                + "type" + "=bb" + "&"
                                + GenericDownloadServlet.BLACKBERRY_TW_JAD_PARAM + "=true");

                        template = template.replace("%bb41%", "bb" + "?"
                                + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                + "type" + "=bb41");

                        // The Windows tokens give the p values prof, standard and windows7;
                        // windows7 is never produced for a detected device.
                        template = template.replace("%windowsp%", "konyapp.cab" + "?"
                                + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                + "type" + "=win&p=prof");

                        template = template.replace("%windowss%", "konyapp.cab" + "?"
                                + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                + "type" + "=win&p=standard");
                        template = template.replace("%windows7%", "konyapp.cab" + "?"
                                + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                + "type" + "=win&p=windows7");
                        template = template.replace("%android%", "droid.apk" + "?"
                                + GenericDownloadServlet.APPID_PARAM + "=" + appid + "&"
                                + "type" + "="
                                + GenericDownloadServlet.ANDROID_TYPE);

                    }
                } catch (IOException ioE) {
                    // Logged, not rethrown. A failure during reading returns null, so the caller
                    // falls back to the JSP.
                    logger.error("Error reading the template", ioE);
                } finally {
                    // Runs whether the read succeeded or not, so the file handle is always
                    // released; a failure on close is only logged.
                    try {
                        if (freader != null) {
                            freader.close();
                        }
                    } catch (IOException e) {
                        logger.warn("Error closing the input stream.");
                    }
                }
            }
        }

        // Null unless the template file was found and read completely.
        return template;

    }
}
