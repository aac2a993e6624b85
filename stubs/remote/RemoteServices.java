// Stand-in for the remote services the integrations call (Xero, QuickBooks Online, Zoho Books, Invoice
// and CRM, Salesforce, Zoom): one HTTPS server on 127.0.0.1:443 that answers by Host header and path.
// It issues codes, tokens and ids itself, serves its lists from a JSON seed file, keeps the invoices and
// contacts it is sent and renders a small PDF of an invoice.
package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteServices {

	private static Logger logger = Logger.getLogger(RemoteServices.class.getName());
	private static boolean started = false;
	private static JSONObject seed = null;
	// code -> {service, client_id}; access and refresh token -> service
	private static Map<String, String[]> codes = new HashMap<String, String[]>();
	private static Map<String, String> tokens = new HashMap<String, String>();
	private static Map<String, String> refreshTokens = new HashMap<String, String>();
	private static JSONArray xeroInvoices = new JSONArray();
	private static JSONArray zohoInvoices = new JSONArray();
	private static long nextZohoId = 460000000090001L;
	private static SecureRandom random = new SecureRandom();

	public static void main(String[] args) {
		start(args.length > 0 ? args[0] : "stubs/remote-seed.json");
	}

	/**
	 * Starts the server once per JVM; later calls only reload the seed, so that its lists (which
	 * the contacts sent add to) start afresh. The keystore is the system property
	 * "remote.keystore", else stubs/remote-keystore.p12 (PKCS12, password changeit).
	 */
	public static synchronized void start(String seedPath) {
		try {
			seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
			if (started) {
				return;
			}
			char[] pass = "changeit".toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("remote.keystore", "stubs/remote-keystore.p12"))) {
				keyStore.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", RemoteServices::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			started = true;
			logger.info("Remote services stand-in listening on https://127.0.0.1:443");
		} catch (Exception e) {
			throw new IllegalStateException("Remote services stand-in did not start", e);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> params = form(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				params.putAll(form(new String(body, StandardCharsets.UTF_8)));
			}
			logger.fine(ex.getRequestMethod() + " https://" + host + path);
			synchronized (RemoteServices.class) {
				route(ex, host, path, ex.getRequestMethod(), params, new String(body, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Remote services stand-in failed", e);
			json(ex, 500, new JSONObject().put("error", e.toString()));
		} finally {
			ex.close();
		}
	}

	private static void route(HttpExchange ex, String host, String path, String method, Map<String, String> p, String body) throws Exception {
		String service = host.endsWith("xero.com") ? "xero" : host.endsWith("intuit.com") ? "quickbooks" : host.matches("(.+\\.zoho|www\\.zohoapis)\\..+") ? "zoho" : host.endsWith("salesforce.com") ? "salesforce" : host.equals("zoom.us") ? "zoom" : "";
		boolean get = method.equals("GET"), post = method.equals("POST");
		if (get && (host.equals("login.xero.com") && path.equals("/identity/connect/authorize") || host.equals("appcenter.intuit.com") && path.equals("/connect/oauth2")
				|| host.startsWith("accounts.zoho.") && path.equals("/oauth/v2/auth") || host.equals("zoom.us") && path.equals("/oauth/authorize"))) {
			authorize(ex, service, p);
			return;
		}
		if (post && (host.equals("identity.xero.com") && path.equals("/connect/token") || host.equals("oauth.platform.intuit.com") && path.equals("/oauth2/v1/tokens/bearer")
				|| host.startsWith("accounts.zoho.") && path.equals("/oauth/v2/token") || host.equals("login.salesforce.com") && path.equals("/services/oauth2/token") || host.equals("zoom.us") && path.equals("/oauth/token"))) {
			token(ex, service, host, p);
			return;
		}
		Matcher m;
		boolean books = host.matches("(books|invoice)\\.zoho\\..+");
		// The invoice PDF download sends only the product's "parameters" params, no token.
		boolean zohoPdf = books && get && path.matches("/api/v3/invoices/\\d+") && "pdf".equals(p.get("accept"));
		if (!authorized(service, ex.getRequestHeaders().getFirst("Authorization")) && !zohoPdf) {
			json(ex, 401, new JSONObject().put("error", "invalid_token"));
			return;
		}
		JSONObject xero = seed.getJSONObject("xero"), qb = seed.getJSONObject("quickbooks"), zoho = seed.getJSONObject("zoho");
		if (host.equals("api.xero.com")) {
			if (get && path.equals("/connections")) {
				json(ex, 200, xero.getJSONArray("connections"));
			} else if (get && (m = match("/api.xro/2.0/(Organisations|Contacts|Items|Invoices)", path)) != null) {
				JSONArray list = m.group(1).equals("Invoices") ? xeroInvoices : xero.getJSONArray(m.group(1));
				json(ex, 200, page(m.group(1), list, p, 100, null));
			} else if ((post || method.equals("PUT")) && path.equals("/api.xro/2.0/Invoices")) {
				JSONObject in = new JSONObject(body);
				JSONArray created = new JSONArray();
				for (Object invoice : in.has("Invoices") ? in.getJSONArray("Invoices") : new JSONArray().put(in)) {
					JSONObject inv = (JSONObject) invoice;
					JSONObject contact = find(xero.getJSONArray("Contacts"), "ContactID", inv.optJSONObject("Contact") == null ? null : inv.getJSONObject("Contact").optString("ContactID"));
					if (contact == null) {
						json(ex, 400, new JSONObject().put("Type", "ValidationException").put("Message", "A validation exception occurred").put("Elements", new JSONArray().put(new JSONObject().put("ValidationErrors", new JSONArray().put(new JSONObject().put("Message", "The Contact could not be found."))))));
						return;
					}
					double total = lineTotals(inv.optJSONArray("LineItems"), "Quantity", "UnitAmount", "LineAmount");
					// Status is always DRAFT and Date is always today, whatever the request sent,
					// and no tax is added, so Total equals SubTotal; Xero keeps a Status and Date
					// given in the request and adds TotalTax to the total.
					inv.put("InvoiceID", UUID.randomUUID().toString()).put("InvoiceNumber", String.format("INV-%04d", xeroInvoices.length() + 1)).put("Status", "DRAFT").put("Date", LocalDate.now().toString());
					inv.put("Contact", new JSONObject().put("ContactID", contact.getString("ContactID")).put("Name", contact.getString("Name"))).put("SubTotal", total).put("Total", total);
					xeroInvoices.put(inv);
					created.put(inv);
				}
				json(ex, 200, new JSONObject().put("Status", "OK").put("Invoices", created));
			} else if (get && (m = match("/api.xro/2.0/Invoices/([\\w-]+)", path)) != null && String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("pdf")) {
				JSONObject inv = find(xeroInvoices, "InvoiceID", m.group(1));
				pdf(ex, inv, inv == null ? null : new String[] {"Invoice " + inv.getString("InvoiceNumber"), "To: " + inv.getJSONObject("Contact").getString("Name"), "Total: " + String.format("%.2f", inv.getDouble("Total"))});
			} else {
				json(ex, 404, new JSONObject().put("error", "not found"));
			}
		} else if (host.endsWith("quickbooks.api.intuit.com") && get && (m = match("/v3/company/(\\w+)/(companyinfo/\\1|invoice/(\\w+)/pdf)", path)) != null) {
			if (!m.group(1).equals(qb.getString("realmId"))) {
				json(ex, 403, new JSONObject().put("Fault", new JSONObject().put("Error", new JSONArray().put(new JSONObject().put("Message", "ApplicationAuthorizationFailed")))));
			} else if (m.group(3) == null) {
				json(ex, 200, new JSONObject().put("CompanyInfo", qb.getJSONObject("CompanyInfo")).put("time", java.time.OffsetDateTime.now().toString()));
			} else {
				JSONObject inv = find(qb.getJSONArray("Invoices"), "Id", m.group(3));
				pdf(ex, inv, inv == null ? null : new String[] {"Invoice " + inv.getString("DocNumber"), "To: " + inv.getJSONObject("CustomerRef").getString("name"), "Total: " + String.format("%.2f", inv.getDouble("TotalAmt"))});
			}
		} else if (books) {
			JSONObject answer = null;
			if (get && path.equals("/api/v3/organizations")) {
				answer = new JSONObject().put("organizations", zoho.getJSONArray("organizations"));
			} else if (get && path.equals("/api/v3/contacts")) {
				answer = page("contacts", zoho.getJSONArray("contacts"), p, 200, "page_context");
			} else if (get && path.equals("/api/v3/contacts/contactpersons")) {
				JSONArray all = new JSONArray();
				JSONObject persons = zoho.getJSONObject("contactpersons");
				for (String contactId : persons.keySet()) {
					for (Object person : persons.getJSONArray(contactId)) {
						all.put(new JSONObject(((JSONObject) person).toMap()).put("contact_id", contactId));
					}
				}
				answer = page("contact_persons", all, p, 200, "page_context");
			} else if (get && (m = match("/api/v3/contacts/(\\d+)/contactpersons", path)) != null && find(zoho.getJSONArray("contacts"), "contact_id", m.group(1)) != null) {
				answer = new JSONObject().put("contact_persons", zoho.getJSONObject("contactpersons").optJSONArray(m.group(1)) == null ? new JSONArray() : zoho.getJSONObject("contactpersons").getJSONArray(m.group(1)));
			} else if (post && path.equals("/api/v3/contacts")) {
				JSONObject contact = new JSONObject(body);
				if (contact.optString("contact_name").isEmpty()) {
					json(ex, 400, new JSONObject().put("code", 4).put("message", "The contact name is missing."));
					return;
				}
				zoho.getJSONArray("contacts").put(contact.put("contact_id", String.valueOf(nextZohoId++)));
				json(ex, 201, new JSONObject().put("code", 0).put("message", "The contact has been added.").put("contact", contact));
				return;
			} else if (get && path.equals("/api/v3/invoices")) {
				answer = page("invoices", zohoInvoices, p, 200, "page_context");
			} else if (post && path.equals("/api/v3/invoices")) {
				JSONObject inv = new JSONObject(body.trim().startsWith("{") ? body : p.get("JSONString"));
				JSONObject contact = find(zoho.getJSONArray("contacts"), "contact_id", inv.optString("customer_id"));
				if (contact == null) {
					json(ex, 400, new JSONObject().put("code", 1002).put("message", "Contact does not exist."));
					return;
				}
				double total = lineTotals(inv.optJSONArray("line_items"), "quantity", "rate", "item_total");
				inv.put("invoice_id", String.valueOf(nextZohoId++)).put("invoice_number", String.format("INV-%06d", zohoInvoices.length() + 1)).put("customer_name", contact.getString("contact_name"));
				// The status is always draft and the date is always today, whatever the request
				// sent, and tax is not applied; Zoho Books keeps a given date and taxes lines that
				// carry a tax.
				inv.put("status", "draft").put("date", LocalDate.now().toString()).put("sub_total", total).put("total", total);
				zohoInvoices.put(inv);
				json(ex, 201, new JSONObject().put("code", 0).put("message", "The invoice has been created.").put("invoice", inv));
				return;
			} else if (zohoPdf) {
				JSONObject inv = find(zohoInvoices, "invoice_id", path.substring(path.lastIndexOf('/') + 1));
				pdf(ex, inv, inv == null ? null : new String[] {"Invoice " + inv.getString("invoice_number"), "To: " + inv.getString("customer_name"), "Total: " + String.format("%.2f", inv.getDouble("total"))});
				return;
			}
			json(ex, answer == null ? 404 : 200, answer == null ? new JSONObject().put("code", 5).put("message", "Invalid URL Passed") : answer.put("code", 0).put("message", "success"));
		} else if (service.equals("zoho") && get && (m = match("/crm/v2/(Accounts|Contacts)", path)) != null) {
			json(ex, 200, page("data", zoho.getJSONObject("crm").getJSONArray(m.group(1)), p, 200, "info"));
		} else if (service.equals("zoho") && get && (m = match("/crm/private/json/(Accounts|Contacts)/getRecords", path)) != null) {
			// The old CRM API: each record a row {no, FL: [{val: field, content: value}]}; lastModifiedTime is not applied.
			JSONArray rows = new JSONArray();
			for (Object record : zoho.getJSONObject("crm").getJSONArray(m.group(1))) {
				JSONArray fields = new JSONArray();
				for (String key : ((JSONObject) record).keySet()) {
					fields.put(new JSONObject().put("val", key).put("content", ((JSONObject) record).get(key).toString()));
				}
				rows.put(new JSONObject().put("no", String.valueOf(rows.length() + 1)).put("FL", fields));
			}
			json(ex, 200, new JSONObject().put("response", new JSONObject().put("uri", path).put("result", new JSONObject().put(m.group(1), new JSONObject().put("row", rows)))));
		} else if (host.endsWith(".my.salesforce.com") && get && (m = match("/services/data/(v[\\d.]+)/query", path)) != null) {
			query(ex, m.group(1), String.valueOf(p.get("q")));
		} else {
			json(ex, 404, new JSONObject().put("error", "not found"));
		}
	}

	/**
	 * A bearer token must be one issued for the same service. QuickBooks also takes an OAuth 1.0
	 * header (signpost-signed requests carry oauth_token and oauth_signature).
	 */
	private static boolean authorized(String service, String auth) {
		if (auth == null) {
			return false;
		}
		if (auth.startsWith("OAuth ")) {
			// Only the presence of oauth_token and oauth_signature is checked, and the signature
			// itself is never verified; QuickBooks Online rejects an OAuth 1.0 request whose
			// signature does not match.
			return service.equals("quickbooks") && auth.contains("oauth_token=") && auth.contains("oauth_signature=");
		}
		return service.equals(tokens.get(auth.substring(auth.indexOf(' ') + 1).trim()));
	}

	/**
	 * The authorize page: issues a code and sends the browser back to redirect_uri with code and
	 * state (and QuickBooks' realmId).
	 */
	private static void authorize(HttpExchange ex, String service, Map<String, String> p) throws IOException {
		String redirect = p.get("redirect_uri");
		if (redirect == null || !"code".equals(p.get("response_type"))) {
			json(ex, 400, new JSONObject().put("error", "invalid_request"));
			return;
		}
		// No login or consent page is shown, and neither client_id nor redirect_uri is checked
		// against a registered app as the real authorization servers do, so any request with
		// response_type code gets a code at once.
		String code = newSecret();
		codes.put(code, new String[] {service, p.get("client_id")});
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
		if (p.get("state") != null) {
			location += "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8);
		}
		if (service.equals("quickbooks")) {
			location += "&realmId=" + seed.getJSONObject("quickbooks").getString("realmId");
		}
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	/**
	 * The token grants: authorization_code (a code this server issued to the same client),
	 * refresh_token (one it issued for the service) and, for Salesforce, password (the seed's user;
	 * a security token may follow the password).
	 */
	private static void token(HttpExchange ex, String service, String host, Map<String, String> p) throws IOException {
		String client = p.get("client_id");
		String basic = ex.getRequestHeaders().getFirst("Authorization");
		if (basic != null && basic.startsWith("Basic ")) {
			// Only the client id is read, from the Basic header or the form; the client secret is
			// never checked, whereas these services' token endpoints authenticate the client.
			client = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
		}
		String grant = String.valueOf(p.get("grant_type"));
		String refresh = null;
		if (grant.equals("authorization_code")) {
			String[] issued = codes.remove(String.valueOf(p.get("code")));
			// The redirect_uri sent with the code is not compared with the one given at authorize,
			// although the OAuth 2.0 authorization code grant requires that match.
			if (issued == null || !issued[0].equals(service) || issued[1] != null && !issued[1].equals(client)) {
				json(ex, 400, new JSONObject().put("error", "invalid_grant"));
				return;
			}
			refresh = newSecret();
			refreshTokens.put(refresh, service);
		} else if (grant.equals("refresh_token")) {
			// The refresh token is answered back unchanged and stays valid, whereas Xero issues a
			// new refresh token on each refresh.
			refresh = p.get("refresh_token");
			if (!service.equals(refreshTokens.get(refresh))) {
				json(ex, 400, new JSONObject().put("error", "invalid_grant"));
				return;
			}
		} else if (grant.equals("password") && service.equals("salesforce")) {
			JSONObject user = seed.getJSONObject("salesforce");
			// The password only has to start with the seed's password, so any security token, or
			// none, passes, and client_id and client_secret are not checked; Salesforce needs the
			// exact password plus security token where one applies, and a valid connected app.
			if (!user.getString("username").equals(p.get("username")) || !String.valueOf(p.get("password")).startsWith(user.getString("password"))) {
				json(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "authentication failure"));
				return;
			}
		} else {
			json(ex, 400, new JSONObject().put("error", "unsupported_grant_type"));
			return;
		}
		String access = newSecret();
		// Nothing here ever expires or revokes an access token, so it stays valid for the life of
		// the process although the answer reports expires_in 3600; each real service rejects a
		// token once it has expired.
		tokens.put(access, service);
		JSONObject answer = new JSONObject().put("access_token", access).put("token_type", "Bearer");
		if (service.equals("salesforce")) {
			answer.put("instance_url", "https://stub.my.salesforce.com").put("id", "https://login.salesforce.com/id/" + seed.getJSONObject("salesforce").getJSONArray("Organization").getJSONObject(0).getString("Id")).put("issued_at", String.valueOf(System.currentTimeMillis()));
		} else {
			answer.put("refresh_token", refresh).put("expires_in", 3600);
		}
		if (service.equals("quickbooks")) {
			answer.put("x_refresh_token_expires_in", 8726400);
		} else if (service.equals("zoho")) {
			answer.put("api_domain", "https://www.zohoapis." + host.substring("accounts.zoho.".length())).put("expires_in_sec", 3600);
		}
		json(ex, 200, answer);
	}

	/**
	 * Salesforce's query: the object after FROM and the selected fields (a.b reads a nested
	 * object) of every seed record of that object; the rest of the SOQL is not applied.
	 */
	private static void query(HttpExchange ex, String version, String soql) throws IOException {
		Matcher m = Pattern.compile("(?is)select\\s+(.+?)\\s+from\\s+(\\w+)").matcher(soql);
		// An unknown object gives MALFORMED_QUERY here, where Salesforce answers INVALID_TYPE.
		JSONArray rows = m.find() ? seed.getJSONObject("salesforce").optJSONArray(m.group(2)) : null;
		if (rows == null) {
			json(ex, 400, new JSONArray().put(new JSONObject().put("errorCode", "MALFORMED_QUERY").put("message", soql)));
			return;
		}
		JSONArray records = new JSONArray();
		for (Object row : rows) {
			JSONObject record = new JSONObject().put("attributes", new JSONObject().put("type", m.group(2)).put("url", "/services/data/" + version + "/sobjects/" + m.group(2) + "/" + ((JSONObject) row).optString("Id")));
			for (String field : m.group(1).split(",")) {
				pick((JSONObject) row, record, field.trim());
			}
			records.put(record);
		}
		// Every record comes back in one answer with done true, whereas Salesforce returns at most
		// 2000 records per batch with a nextRecordsUrl for the rest.
		json(ex, 200, new JSONObject().put("totalSize", records.length()).put("done", true).put("records", records));
	}

	private static void pick(JSONObject from, JSONObject to, String field) {
		int dot = field.indexOf('.');
		if (dot < 0) {
			to.put(field, from.has(field) ? from.get(field) : JSONObject.NULL);
			return;
		}
		String head = field.substring(0, dot);
		if (from.optJSONObject(head) == null) {
			to.put(head, JSONObject.NULL);
			return;
		}
		if (to.optJSONObject(head) == null) {
			to.put(head, new JSONObject());
		}
		pick(from.getJSONObject(head), to.getJSONObject(head), field.substring(dot + 1));
	}

	/**
	 * One page of a list (page from 1, per_page), with Zoho's page_context or the CRM's info when
	 * infoKey names one.
	 */
	private static JSONObject page(String key, JSONArray list, Map<String, String> p, int size, String infoKey) {
		int page = Integer.parseInt(p.getOrDefault("page", "1"));
		size = Integer.parseInt(p.getOrDefault("per_page", String.valueOf(size)));
		JSONArray out = new JSONArray();
		for (int i = Math.max(0, (page - 1) * size); i < Math.min(list.length(), page * size); i++) {
			out.put(list.get(i));
		}
		JSONObject answer = new JSONObject().put(key, out);
		if (infoKey != null) {
			answer.put(infoKey, new JSONObject().put("page", page).put("per_page", size).put("count", out.length()).put(infoKey.equals("info") ? "more_records" : "has_more_page", page * size < list.length()));
		}
		return answer;
	}

	/**
	 * Sets each line's amount to quantity times rate and returns their sum.
	 */
	private static double lineTotals(JSONArray lines, String quantity, String rate, String amount) {
		double total = 0;
		for (int i = 0; lines != null && i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			double lineAmount = line.optDouble(quantity, 1) * line.optDouble(rate, 0);
			line.put(amount, lineAmount);
			total += lineAmount;
		}
		return total;
	}

	private static JSONObject find(JSONArray list, String key, String value) {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static Map<String, String> form(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String newSecret() {
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static void json(HttpExchange ex, int status, Object json) throws IOException {
		send(ex, status, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A one-page PDF (Helvetica, one text line each) of the invoice, or 404 when there is none.
	 */
	private static void pdf(HttpExchange ex, JSONObject invoice, String[] lines) throws IOException {
		if (invoice == null) {
			json(ex, 404, new JSONObject().put("error", "invoice not found"));
			return;
		}
		StringBuilder text = new StringBuilder("BT /F1 14 Tf 72 760 Td 20 TL");
		for (String line : lines) {
			text.append(" (").append(line.replaceAll("([\\\\()])", "\\\\$1")).append(") '");
		}
		text.append(" ET");
		String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		// One byte per character, so the lengths and offsets above are byte counts.
		send(ex, 200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}
}
