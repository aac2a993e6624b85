/*
 * Handles the QuickBooks Online OAuth 2 redirect. It trades the authorization code for tokens,
 * reads the company name, and stores both as QuickBooksOnline product params. doPost first stops
 * on an error parameter. Otherwise it posts the code to Intuit's token endpoint with the stored
 * client id and secret, and on success calls getCompanyInfo with the new bearer token before
 * saving. The final response is a script that closes the browser window, so the flow is expected
 * to run in a popup.
 */
package com.calvodex.mspdesk.integ.qb.servlet;

import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.calvodex.integrations.IntegrationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.http.HTTPException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

import java.util.Base64;

public class QBOAuth2Servlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(QBOAuth2Servlet.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Processing code from QBOnline");

        String error = request.getParameter("error");
        if(error != null){
            // The error text goes URL-encoded into ErrorMsg, and no token call is made.
            response.sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="+java.net.URLEncoder.encode("Message from QuickBooks Authorization Server : "+error));
            return;
        }

        try {
            logger.info("Exchanging code for access_token");
            // Under OAuth 2 this must match the redirect URI used when the code was requested,
            // which is this servlet's own path.
            String redirect_uri = HdNotificationUtil.getInstance().getWebURL()+"/servlet/QBOAuth2Servlet";
            String url = "https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer";
            String code = request.getParameter("code");
            String realmId = request.getParameter("realmId");
            String grant_type = "authorization_code";

            ArrayList <String> paramList = new ArrayList <String> ();
            paramList.add("consumer_key");
            paramList.add("consumer_secret");
            paramList.add("base_url");
            HashMap <String, String> params = IntegrationUtil.getProductParams("QuickBooksOnline", paramList);
            String client_id = params.get("consumer_key");
            String client_secret = params.get("consumer_secret");
            String base_url = params.get("base_url");
            // HTTP Basic credentials: the Base64 of client_id:client_secret, which the token
            // endpoint takes in place of form fields for the client.
            String auth = "Basic "+Base64.getEncoder().encodeToString((client_id+":"+client_secret).getBytes()).replaceAll("\\s+","");

                    PostMethod post  = new PostMethod(url);
		  			post.setParameter("redirect_uri", redirect_uri);
		  			post.setParameter("code", code);
		  			post.setParameter("grant_type", grant_type);
		  			post.setRequestHeader("Authorization", auth);     
		  			HttpClient httpclient = new HttpClient();
		  			int statusCode = httpclient.executeMethod(post);
		  			String resp = post.getResponseBodyAsString();

            // A failed exchange writes Intuit's raw response body to the browser instead of
            // redirecting to the error page, and nothing is saved.
            if(statusCode != 200) {
                PrintWriter out = response.getWriter();
                out.print(resp);
                out.flush();
                out.close();
                return;
            }

            JSONObject keys = new JSONObject(resp);
            String access_token = keys.getString("access_token");
            String refresh_token = keys.getString("refresh_token");
            String x_refresh_token_expires_in = String.valueOf(keys.getLong("x_refresh_token_expires_in"));
            String expires_in = String.valueOf(keys.getInt("expires_in"));

            String authorization = "Bearer "+access_token;
            // Absolute expiry in epoch milliseconds: with expires_in 3600 and the clock at
            // 1,000,000 ms, expires_at is 1,000,000 + 3,600,000 = 4,600,000.
            String expires_at = String.valueOf(System.currentTimeMillis()+(Long.valueOf(expires_in)*1000));
            // getCompanyInfo may use a refreshed token internally, but the params saved below keep
            // this original authorization.
            String companyinfo = getCompanyInfo(base_url, authorization, realmId, expires_at, client_id, client_secret, refresh_token);
            // Throws if the response lacks CompanyInfo.CompanyName, as an error body would, so
            // nothing is saved in that case.
            String companyName = new JSONObject(companyinfo).getJSONObject("CompanyInfo").getString("CompanyName");

            logger.info("Saving auth keys and companyinfo");

            params = new HashMap <String, String> ();
            params.put("Authorization", authorization);
            params.put("refresh_token", refresh_token);
            // Uses the same millisecond arithmetic as expires_at for the refresh token's lifetime;
            // each call reads the clock separately.
            params.put("x_refresh_token_expires_at", String.valueOf(System.currentTimeMillis()+(Long.valueOf(x_refresh_token_expires_in)*1000)));
            params.put("expires_at", expires_at);
            params.put("realm_id", realmId);
            params.put("CompanyName", companyName);
            IntegrationUtil.updateProductParams("QuickBooksOnline", params);
            IntegrationUtil.updateProductParamType("QuickBooksOnline", "Authorization", "headers");
            com.calvodex.mspdesk.integ.IntegrationUtil.getInstance().addHistory("add", true, "QuickBooksOnline");
            
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.print("<script type=\"text/javascript\">window.close();</script>");
            out.close();
        }catch(Exception e) {
        	e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * expires_at is the epoch-millisecond expiry computed in doPost. A null result from
     * IntegrationUtil.refreshToken keeps the given authorization.
     */
    public static String getCompanyInfo(String base_url, String authorization, String realm_id, String expires_at, String client_id, String client_secret, String refresh_token){
        logger.info("Retreiving companyinfo");
        String companyinfo = null;
        try{
            String refreshedAuthorization = IntegrationUtil.refreshToken(expires_at, client_id, client_secret, refresh_token);
            authorization = refreshedAuthorization==null?authorization:refreshedAuthorization;
            GetMethod g = new GetMethod("https://"+base_url+"/v3/company/"+realm_id+"/companyinfo/"+realm_id);
            g.setRequestHeader("Authorization", authorization);
            g.setRequestHeader("Accept", "application/json");

            HttpClient client = new HttpClient();
            // The status is only logged. The body is returned whatever the status, so callers fail
            // later when they parse it.
            int status = client.executeMethod(g);
            logger.log(Level.INFO,"Status code {0}",new Object[]{status});
            companyinfo = g.getResponseBodyAsString();
        }catch(HTTPException | IOException e){
        	e.printStackTrace();
        	// Wrapped as an unchecked exception because the method declares no checked exceptions.
        	throw new IllegalStateException("The company info of QuickBooks company "+realm_id+" could not be read", e);
        }
        return companyinfo;
    }
}
