/*
 * Starts the Xero OAuth 2 connect flow by redirecting the browser to Xero's authorize page. A
 * random UUID state is kept in the session so XeroOAuth2Servlet accepts only the reply to this
 * request, and the redirect URI is saved as a Xero param before the redirect.
 */
package com.calvodex.mspdesk.integ.xero;

import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.calvodex.integrations.IntegrationUtil;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XeroOAuth2Begin extends HttpServlet {

	private static Logger logger = Logger.getLogger(XeroOAuth2Begin.class.getName());

	/** Session attribute holding the state of the connect request that XeroOAuth2Servlet accepts. */
	static final String STATE = "xeroOAuthState";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Requesting access code for xero itegration");

        try {
            // Each request makes a new state that overwrites any earlier one, so only the latest
            // connect attempt in a session can complete.
            String state = UUID.randomUUID().toString();
            request.getSession().setAttribute(STATE, state);
            // offline_access asks for a refresh token; the other scopes cover contacts, settings
            // and transactions.
            String connectURL = "https://login.xero.com/identity/connect/authorize?response_type=code&client_id="+IntegrationUtil.getParam("Xero", "consumer_key")+"&redirect_uri="+HdNotificationUtil.getInstance().getWebURL()+"/servlet/XeroOAuth2Servlet&scope=offline_access accounting.contacts accounting.settings accounting.transactions&state="+state;
            IntegrationUtil.saveParam("Xero","redirect_uri",HdNotificationUtil.getInstance().getWebURL()+"/servlet/XeroOAuth2Servlet");
            logger.info(connectURL);
            response.sendRedirect(connectURL);

        }catch(Exception e) {
        	e.printStackTrace();
            throw new ServletException(e);
        }
    }
}
