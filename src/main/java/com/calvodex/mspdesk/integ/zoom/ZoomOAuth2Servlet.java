/*
 * Completes the Zoom OAuth authorization-code flow: it takes the "code" request parameter,
 * exchanges it at Zoom's token endpoint, and stores the returned tokens and expiry time. Settings
 * are read from the ZoomIntegration table, which is keyed by PARAMETER name. Client id, client
 * secret, sign-in email and both tokens are held there only as PasswordInfo ids, so their real
 * values are looked up in PasswordInfo. The redirect URI and expiry time are stored directly in
 * ZoomIntegration. The outcome is always written back as one styled HTML message.
 */
package com.calvodex.mspdesk.integ.zoom;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mspdesk.integ.IntegrationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

/**
 * Has no instance fields, so all request state lives in local variables of doGet.
 */
public class ZoomOAuth2Servlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ZoomOAuth2Servlet.class.getName());

    /**
     * Receives the auth code from the Zoom market place in the "code" parameter
     * and exchanges it for an access token and a refresh token.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.log(Level.INFO, "Processing code from Zoom market place");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html");
        // The writer starts as null so that the finally block writes a response only once a writer
        // was obtained.
        PrintWriter out = null;
        String respValue = null;
        SDResourceBundle bnd = null;

        try {
            bnd = new SDResourceBundle(request);
            out = response.getWriter();
            String code = request.getParameter("code");

            // A missing or empty code produces the failure message without reading storage or
            // calling Zoom.
            if (code == null || "".equals(code)) {

                respValue = "<div style=\"margin-top: 20%;/* opacity: 1; */color: #a94442;background-color: #f2dede;border-color: #ebccd1;margin-left: 30%;border: 1px solid transparent;border-radius: 4px;padding: 15px;width: 30%;\">" +
                            "<strong>" + bnd.getString("sdp.discovery.sccm.failure") + "! </strong><br> " + bnd.getString("sdp.more.zoom.authenticate.failed") + "</div>";
            } else {

                // Loads every ZoomIntegration row once; each getRow below then picks one row from
                // this object by its PARAMETER name.
                DataObject dObject = DataAccessUtil.getInstance().get("ZoomIntegration", (Criteria) null);
                Row access_token_row = dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "access_token", 2));
                // For the secret parameters, PARAMVALUE is the text form of a PasswordInfo id,
                // parsed with Long.parseLong below; a non-numeric value throws and ends in the
                // catch block.
                String access_token_param_value = (String) access_token_row.get("PARAMVALUE");

                Row refresh_token_row = dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "refresh_token", 2));
                String refresh_token_param_value = (String) refresh_token_row.get("PARAMVALUE");

                Row client_id_row = dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "client_id", 2));
                String client_id_param_value = (String) client_id_row.get("PARAMVALUE");

                Row client_secret_row = dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "client_secret", 2));
                String client_secret_param_value = (String) client_secret_row.get("PARAMVALUE");

                Row signin_email_row = dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "signin_email", 2));
                String signin_email_param_value = (String) signin_email_row.get("PARAMVALUE");

                Row expires_at_row = dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "expires_at", 2));

                Row redirect_uri_row = dObject.getRow("ZoomIntegration", new Criteria(Column.getColumn("ZoomIntegration", "PARAMETER"), "redirect_uri", 2));

                // The old object holds all existing PasswordInfo rows to be modified in place; the
                // new object starts empty and is handed to updateDomainPassword, and whether it is
                // still empty later decides which object gets persisted.
                DataObject oldPwdDObject = DataAccessUtil.getInstance().get("PasswordInfo", (Criteria) null);
                DataObject newPwdDObject = ResourcesUtil.getInstance().constructDataObject();

                Row pwd_client_id_row = null;
                Row pwd_client_secret_row = null;
                Row pwd_access_token_row = null;
                Row pwd_refresh_token_row = null;
                Row pwd_signin_mailID_row = null;

                // A blank reference leaves the matching PasswordInfo row null.
                if (access_token_param_value != null && !access_token_param_value.isEmpty()) {
                    pwd_access_token_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(access_token_param_value), 0));
                }
                if (refresh_token_param_value != null && !refresh_token_param_value.isEmpty()) {
                    pwd_refresh_token_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(refresh_token_param_value), 0));
                }
                if (client_id_param_value != null && !client_id_param_value.isEmpty()) {
                    pwd_client_id_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(client_id_param_value), 0));
                }
                if (client_secret_param_value != null && !client_secret_param_value.isEmpty()) {
                    pwd_client_secret_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(client_secret_param_value), 0));
                }
                if (signin_email_param_value != null && !signin_email_param_value.isEmpty()) {
                    pwd_signin_mailID_row = oldPwdDObject.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(signin_email_param_value), 0));
                }

                LOGGER.log(Level.INFO, "Going to create a access token.");
                // This is the OAuth authorization-code grant: grant_type, redirect_uri and code go
                // in the form body, and the client credentials go in the header.
                PostMethod post = new PostMethod("https://zoom.us/oauth/token");

                post.setParameter("grant_type", "authorization_code");
                // The OAuth standard requires redirect_uri to equal the one sent in the original
                // authorization request, so the stored value is reused unchanged.
                post.setParameter("redirect_uri", (String) redirect_uri_row.get("PARAMVALUE"));
                post.setParameter("code", code);
                
                // The client id and secret are joined with a colon for HTTP Basic authentication.
                // For example, "abc:xyz" encodes to "YWJjOnh5eg==". getBytes uses the platform
                // default charset.
                String token =  pwd_client_id_row.get("DOMAINPASSWORD") + ":" +  pwd_client_secret_row.get("DOMAINPASSWORD");
                post.setRequestHeader(new Header("Authorization", "Basic " +  Base64.getEncoder().encodeToString(token.getBytes())));

                HttpClient httpclient = new HttpClient();
                // The HTTP status is not checked; the outcome is judged only from the JSON body.
                httpclient.executeMethod(post);
                String resp = post.getResponseBodyAsString();
                // The connection is released after the body has been read into a string and before
                // it is parsed.
                post.releaseConnection();
                // A body that is not JSON throws here and goes to the catch block.
                JSONObject responseJSON = new JSONObject(resp);
                
                // An error from Zoom is signalled by an "error" key in the JSON body.
                if (responseJSON.has("error")) {
                    
                    LOGGER.log(Level.INFO, "Access token creation is failed.");
                    LOGGER.log(Level.INFO, responseJSON.getString("error"));
                    // On failure both tokens are blanked and expires_at is set to the current
                    // time, which marks the stored tokens as already expired.
                    access_token_row.set("PARAMVALUE", "");
                    refresh_token_row.set("PARAMVALUE", "");
                    expires_at_row.set("PARAMVALUE", System.currentTimeMillis());
                    dObject.updateRow(access_token_row);
                    dObject.updateRow(refresh_token_row);
                    dObject.updateRow(expires_at_row);
                    ResourcesUtil.getInstance().update(dObject);
                    // The error text comes from the remote response, so it is escaped before being
                    // placed in the HTML.
                    respValue = "<div style=\"margin-top: 20%;/* opacity: 1; */color: #a94442;background-color: #f2dede;border-color: #ebccd1;margin-left: 30%;border: 1px solid transparent;border-radius: 4px;padding: 15px;width: 30%;\">" +
                                "<strong>" + bnd.getString("sdp.discovery.sccm.failure") + "! </strong><br> " + escapeHtml(responseJSON.getString("error")) + "</div>";
                } else {

                    LOGGER.log(Level.INFO, "Access token is created successfully. Going to Going to save access token.");
                    String access_token = responseJSON.getString("access_token");
                    String refresh_token = responseJSON.getString("refresh_token");
                    // expires_in is in seconds; multiplying by 1000L gives long arithmetic in
                    // milliseconds. For example, 3600 gives now + 3,600,000 ms.
                    Long expires_at = responseJSON.getInt("expires_in") * 1000L + System.currentTimeMillis();

                    // updateDomainPassword receives the token, the ZoomIntegration row and both
                    // PasswordInfo objects, and returns the PasswordInfo row that holds the token;
                    // any lookups made earlier for these two rows are replaced here.
                    pwd_access_token_row = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE", access_token, oldPwdDObject, newPwdDObject, access_token_row, dObject);
                    
                    pwd_refresh_token_row = IntegrationUtil.getInstance().updateDomainPassword("PARAMVALUE", refresh_token, oldPwdDObject, newPwdDObject, refresh_token_row, dObject);
                    
                    expires_at_row.set("PARAMVALUE", expires_at);
                    // The returned rows are marked as updated in the old object before the
                    // persistence choice below.
                    oldPwdDObject.updateRow(pwd_access_token_row);
                    oldPwdDObject.updateRow(pwd_refresh_token_row);
                    dObject.updateRow(expires_at_row);

                    // Only one PasswordInfo object is persisted: the new rows are added if any
                    // were collected, otherwise the old object is updated.
                    if (newPwdDObject != null && !newPwdDObject.isEmpty()) {
                        ResourcesUtil.getInstance().add(newPwdDObject);
                    } else {
                        ResourcesUtil.getInstance().update(oldPwdDObject);
                    }
                    // ZoomIntegration is saved after PasswordInfo, so it can refer to any password
                    // rows just added.
                    ResourcesUtil.getInstance().update(dObject);

                    respValue = "<div style=\"margin-top: 20%;/* opacity: 1; */color: #3c763d;background-color: #dff0d8;border-color: #d6e9c6;margin-left: 30%;border: 1px solid transparent;border-radius: 4px;padding: 15px;width: 30%;\">" +
                                "<strong>" + bnd.getString("sdp.common.success") + "! </strong><br> " + bnd.getString("sdp.more.zoom.authenticate.success", new String[]{SDDataManager.getInstance().getProductName(request)}) + "</div>";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failure message is still written by the finally block even though the exception
            // is rethrown, and the exception message is escaped because it may contain markup
            // characters.
            respValue = "<div style=\"margin-top: 20%;/* opacity: 1; */color: #a94442;background-color: #f2dede;border-color: #ebccd1;margin-left: 30%;border: 1px solid transparent;border-radius: 4px;padding: 15px;width: 30%;\">" +
                        "<strong>" + bnd.getString("sdp.discovery.sccm.failure") + "! </strong><br> " + escapeHtml(e.getMessage()) + "</div>";
            throw new ServletException(e);
        } finally {
            // The finally block prints whichever message was set on every path that obtained a
            // writer, then closes the writer to finish the response.
            if (out != null) {
                out.print(respValue);
                out.close();
            }
        }
    }

    /**
     * Returns null for null input; otherwise it replaces &, <, >, double quote and single quote
     * with entities. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. All other
     * characters, including non-ASCII ones, are copied unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
