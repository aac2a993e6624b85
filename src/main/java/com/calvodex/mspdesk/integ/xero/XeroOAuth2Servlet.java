/*
 * Receives Xero's OAuth 2 redirect and checks it against the state stored by XeroOAuth2Begin. It
 * then has XeroIntegrationUtil exchange the code for tokens and load tenants before recording the
 * integration in history. Success closes the popup window; any error, including a state mismatch,
 * redirects to the AuthError page with the message.
 */
package com.calvodex.mspdesk.integ.xero;

import com.calvodex.integrations.XeroIntegrationUtil;
import com.calvodex.mspdesk.integ.IntegrationUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XeroOAuth2Servlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(XeroOAuth2Servlet.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Getting code for Xero");

        String error = request.getParameter("error");
        if(error != null){
            // This runs before the state check, so a provider error leaves the stored state in the
            // session.
            response.sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="+java.net.URLEncoder.encode("Message from Xero Authorization Server : "+error));
            return;
        }

        try {
            String code = request.getParameter("code");
            // Only the answer to this session's own connect request (XeroOAuth2Begin) is taken, once.
            Object state = request.getSession().getAttribute(XeroOAuth2Begin.STATE);
            // The state is removed before the comparison, so a mismatched or replayed callback
            // also clears it and needs a fresh connect.
            request.getSession().removeAttribute(XeroOAuth2Begin.STATE);
            // A missing state parameter yields null, which never equals the stored string.
            if (state == null || !state.equals(request.getParameter("state"))) {
                throw new Exception("This authorization was not requested from this session. Please connect to Xero again.");
            }

            XeroIntegrationUtil.accessTokenGeneratorXero(code);
            XeroIntegrationUtil.getTenants();
            IntegrationUtil.getInstance().addHistory("add", true, "Xero");
            logger.log(Level.INFO,"Xero integration Success");

            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.print("<script type=\"text/javascript\">window.close();</script>");
            out.close();

        }catch(Exception e) {
            logger.log(Level.INFO,"Xero integration Failed");
            // String.valueOf turns a null exception message into the text null rather than
            // throwing.
            response.sendRedirect("/jsp/AuthError.jsp?module=AuthError&ErrorMsg="+java.net.URLEncoder.encode(String.valueOf(e.getMessage())));
            logger.log(Level.INFO,e.getMessage(),e);
        }
    }
	
}
