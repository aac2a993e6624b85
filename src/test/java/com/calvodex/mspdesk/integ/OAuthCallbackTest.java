/*
 * Tests the OAuth connect flows of Xero, QuickBooks Online and Zoom by calling each servlet
 * in-process. A test saves client keys, fetches the authorize URL with a real HTTP client, reads
 * the code and state from that page's 302 Location, and passes them to the product's callback
 * servlet. Assertions then read the saved params back from the product's integration.json, or
 * Zoom's tokens from the in-memory store. They also check the lines logged to this package's
 * IntegrationUtil logger. State and log history are reset before every test.
 */
package com.calvodex.mspdesk.integ;

import static com.calvodex.integrations.TestSupport.get;
import static com.calvodex.integrations.TestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.MemoryStore;
import com.adventnet.persistence.Row;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.IntegrationServlet;
import com.calvodex.integrations.TestSupport;
import com.calvodex.mspdesk.integ.qb.servlet.QBOAuth2Servlet;
import com.calvodex.mspdesk.integ.xero.XeroOAuth2Begin;
import com.calvodex.mspdesk.integ.xero.XeroOAuth2Servlet;
import com.calvodex.mspdesk.integ.zoom.ZoomOAuth2Servlet;

public class OAuthCallbackTest
{
	private static final String WEB = "http://localhost:8080/servlet/";
	/**
	 * The logger is the one named after this package's IntegrationUtil, not
	 * com.calvodex.integrations.IntegrationUtil. The handler added below turns each record it
	 * publishes into one text line in history, such as "Integration history: add succeeded for
	 * Xero".
	 */
	private static final Logger HISTORY = Logger.getLogger(IntegrationUtil.class.getName());
	/**
	 * Static and shared by all tests, so fresh clears it before each test. Otherwise one test's
	 * log lines would show up in another test's equality checks.
	 */
	private static final List<String> history = new ArrayList<String>();

	static {
		HISTORY.addHandler(new Handler() {
			public void publish(LogRecord r) {
				// MessageFormat fills the {0}-style placeholders of the record's message from its
				// parameters, so history holds the finished text the tests compare against.
				history.add(MessageFormat.format(r.getMessage(), r.getParameters()));
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	@BeforeEach
	void fresh() throws Exception {
		TestSupport.freshState();
		// Cleared after freshState, so any lines logged while the state is reset do not count.
		history.clear();
	}

	/** The browser at a stand-in's authorize page: the query of the redirect it answers. */
	private static Map<String, String> authorize(String url) throws Exception {
		// Spaces are encoded as %20 because URI.create rejects a literal space. A default
		// HttpClient does not follow redirects, so the 302 itself comes back and its Location can
		// be read.
		HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url.replace(" ", "%20"))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(302, page.statusCode());
		String location = page.headers().firstValue("Location").get();
		// Everything after the first '?' is split on both '&' and '=', so "code=abc&state=xy"
		// becomes code, abc, state, xy, which TestSupport.params pairs up as keys and values.
		return TestSupport.params(location.substring(location.indexOf('?') + 1).split("[&=]"));
	}

	private static JSONObject param(String product, String name) throws Exception {
		// Reads the product's integration.json from disk on every call, so the result shows what
		// the servlets last wrote. The entry whose Name matches exactly is returned, or null when
		// there is none.
		JSONArray params = new JSONObject(Files.readString(Paths.get(IntegrationHandler.getPluginDir(), product, "integration.json"))).getJSONObject("product").getJSONArray("params");
		for (int i = 0; i < params.length(); i++) {
			if (params.getJSONObject(i).getString("Name").equals(name)) {
				return params.getJSONObject(i);
			}
		}
		return null;
	}

	private static String value(String product, String name) throws Exception {
		// An absent param makes param return null, so this throws a NullPointerException instead
		// of returning null.
		return param(product, name).getString("Value");
	}

	private static void saveKeys(String product) throws Exception {
		// The values are "<product>-id" and "<product>-secret". The Xero test relies on this when
		// it expects client_id=Xero-id in the authorize URL.
		post(new IntegrationServlet(), "action", "saveParam", "product", product, "param_name", "consumer_key", "param_value", product + "-id");
		post(new IntegrationServlet(), "action", "saveParam", "product", product, "param_name", "consumer_secret", "param_value", product + "-secret");
	}

	@Test
	void xeroConnectsThroughTheAuthorizePage() throws Exception {
		saveKeys("Xero");
		String redirect = get(new XeroOAuth2Begin()).redirect;
		// The begin servlet builds the URL from the saved consumer_key and a redirect_uri under
		// WEB. The "&" at the end of the prefix shows more query params follow; the error test
		// reads state from among them.
		assertTrue(redirect.startsWith("https://login.xero.com/identity/connect/authorize?response_type=code&client_id=Xero-id&redirect_uri=" + WEB + "XeroOAuth2Servlet&"), redirect);
		assertEquals(WEB + "XeroOAuth2Servlet", value("Xero", "redirect_uri"));

		Map<String, String> back = authorize(redirect);
		// A successful exchange answers only a script that closes the window, with no redirect.
		assertEquals("<script type=\"text/javascript\">window.close();</script>", get(new XeroOAuth2Servlet(), "code", back.get("code"), "state", back.get("state")).body());
		String authorization = value("Xero", "Authorization");
		// Authorization is stored encoded, and decoding it must give "Bearer " followed by a
		// word-character token.
		assertTrue(com.calvodex.integrations.IntegrationUtil.decode(authorization).matches("Bearer \\w+"), authorization);
		assertTrue(value("Xero", "refresh_token").matches("\\w+"));
		assertEquals("6f1c2b7e-5d3a-4c8b-a9e2-7b4d1e0f3c55", value("Xero", "Xero-tenant-id"));
		// Exactly one history line, logged for the successful add.
		assertEquals(List.of("Integration history: add succeeded for Xero"), history);
		assertTrue(post(new IntegrationServlet(), "action", "getOrgName", "product", "Xero").body().contains("Harbour Tech Ltd"));
	}

	@Test
	void xeroErrorOrRefusedCodeGoesToTheErrorPage() throws Exception {
		saveKeys("Xero");
		// The state is taken as everything after "&state=", which is 7 characters long. For
		// "...&state=ab12" it is "ab12", so this relies on state being the last param.
		String begin = get(new XeroOAuth2Begin()).redirect, state = begin.substring(begin.indexOf("&state=") + 7);
		// An error from the authorize server is redirected to AuthError with the text
		// form-encoded, spaces as '+' and ':' as %3A.
		assertEquals("/jsp/AuthError.jsp?module=AuthError&ErrorMsg=Message+from+Xero+Authorization+Server+%3A+access_denied", get(new XeroOAuth2Servlet(), "error", "access_denied").redirect);
		// With the right state, an unknown code gets past the state check and fails at the token
		// exchange.
		String redirect = get(new XeroOAuth2Servlet(), "code", "unknown", "state", state).redirect;
		assertTrue(redirect.startsWith("/jsp/AuthError.jsp?module=AuthError&ErrorMsg=Failed+to+generate+Access+Token"), redirect);
		// A code that this session's connect request did not ask for is refused before it is exchanged.
		get(new XeroOAuth2Begin());
		// This URL is built by hand with no state, so the code it yields belongs to no request of
		// this session. It is also sent back with no state.
		Map<String, String> forged = authorize("https://login.xero.com/identity/connect/authorize?response_type=code&client_id=Xero-id&redirect_uri=" + WEB + "XeroOAuth2Servlet");
		redirect = get(new XeroOAuth2Servlet(), "code", forged.get("code")).redirect;
		assertTrue(redirect.startsWith("/jsp/AuthError.jsp?module=AuthError&ErrorMsg=This+authorization+was+not+requested+from+this+session"), redirect);
		// After all three refusals no token is stored and nothing is logged.
		assertEquals("", value("Xero", "Authorization"));
		assertEquals(List.of(), history);
	}

	@Test
	void quickBooksSavesTokensRealmAndCompany() throws Exception {
		saveKeys("QuickBooksOnline");
		// The test writes the authorize URL itself, with state s1. The redirect echoes that state
		// back along with code and realmId.
		Map<String, String> back = authorize("https://appcenter.intuit.com/connect/oauth2?client_id=QuickBooksOnline-id&response_type=code&scope=com.intuit.quickbooks.accounting&redirect_uri=" + WEB + "QBOAuth2Servlet&state=s1");
		assertEquals("s1", back.get("state"));
		// Taken before the callback, so the expiry checks below are lower bounds.
		long now = System.currentTimeMillis();
		assertEquals("<script type=\"text/javascript\">window.close();</script>", get(new QBOAuth2Servlet(), "code", back.get("code"), "realmId", back.get("realmId")).body());
		assertTrue(com.calvodex.integrations.IntegrationUtil.decode(value("QuickBooksOnline", "Authorization")).matches("Bearer \\w+"));
		assertEquals("headers", param("QuickBooksOnline", "Authorization").getString("Type"));
		assertTrue(value("QuickBooksOnline", "refresh_token").matches("\\w+"));
		// Expiries are epoch milliseconds. 3600_000 ms is one hour of access token; 8726400_000 ms
		// is 8,726,400 s, or 101 days, of refresh token.
		assertTrue(Long.parseLong(value("QuickBooksOnline", "expires_at")) >= now + 3600_000L);
		assertTrue(Long.parseLong(value("QuickBooksOnline", "x_refresh_token_expires_at")) >= now + 8726400_000L);
		assertEquals("9130356287441204", value("QuickBooksOnline", "realm_id"));
		assertEquals("Summit IT Services", value("QuickBooksOnline", "CompanyName"));
		assertEquals(List.of("Integration history: add succeeded for QuickBooksOnline"), history);

		// A refused QuickBooks code answers the token endpoint's error JSON as the body, where
		// Xero redirects to AuthError.
		assertEquals("{\"error\":\"invalid_grant\"}", get(new QBOAuth2Servlet(), "code", "unknown", "realmId", back.get("realmId")).body());
	}

	private static String zoom(String parameter) {
		// Returns the PARAMVALUE of the first ZoomIntegration row whose PARAMETER matches, as
		// text; a null value becomes "null". Returns null when no row matches.
		for (Row row : MemoryStore.getInstance().getRows("ZoomIntegration")) {
			if (parameter.equals(row.get("PARAMETER"))) {
				return String.valueOf(row.get("PARAMVALUE"));
			}
		}
		return null;
	}

	private static String password(String id) {
		for (Row row : MemoryStore.getInstance().getRows("PasswordInfo")) {
			// Ids are compared as text, so a Long PASSWORDID matches the String read back from
			// ZoomIntegration.
			if (id.equals(String.valueOf(row.get("PASSWORDID")))) {
				return (String) row.get("DOMAINPASSWORD");
			}
		}
		return null;
	}

	@Test
	void zoomSavesTheNewTokens() throws Exception {
		Map<String, String> back = authorize("https://zoom.us/oauth/authorize?response_type=code&client_id=zoomclientid&redirect_uri=" + WEB + "ZoomOAuth2Servlet");
		long now = System.currentTimeMillis();
		String page = get(new ZoomOAuth2Servlet(), "code", back.get("code")).body();
		assertTrue(page.contains("<strong>Success! </strong><br> Zoom is now connected to MSP Help Desk.</div>"), page);
		// Zoom's row values here are PasswordInfo ids, and the tokens themselves sit in
		// DOMAINPASSWORD.
		String access = password(zoom("access_token")), refresh = password(zoom("refresh_token"));
		assertTrue(access.matches("\\w+") && refresh.matches("\\w+"), access + " " + refresh);
		// Access and refresh tokens must be stored under different password rows, with different
		// values.
		assertNotEquals(access, refresh);
		assertTrue(Long.parseLong(zoom("expires_at")) >= now + 3600_000L);
		assertEquals("zoomclientsecret", password(zoom("client_secret")));
	}

	@Test
	void zoomWithoutCodeOrWithARefusedOneFails() throws Exception {
		// An empty code is answered as a failure without any exchange.
		assertTrue(get(new ZoomOAuth2Servlet(), "code", "").body().contains("<strong>Failure! </strong><br> Zoom did not send an authorization code, so it is not connected.</div>"));
		long before = System.currentTimeMillis();
		assertTrue(get(new ZoomOAuth2Servlet(), "code", "unknown").body().contains("<strong>Failure! </strong><br> invalid_grant</div>"));
		// After the refused exchange no access token is stored, while expires_at reads no earlier
		// than the moment taken before the attempt.
		assertEquals("", zoom("access_token"));
		assertTrue(Long.parseLong(zoom("expires_at")) >= before);
	}
}
