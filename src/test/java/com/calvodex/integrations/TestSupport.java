/*
 * Resets the program to its starting state and calls servlets without a container. freshState
 * replaces the plugin directory with a copy of the shipped plugin/ tree, resets MemoryStore,
 * clears the session map and starts RemoteServices from its seed file. call builds a Mockito
 * request, session and response around one servlet and records what the servlet answers.
 * awaitSyncs blocks until a marker task queued on IntegrationScheduler has run. The session map is
 * shared by every call until the next freshState.
 */
package com.calvodex.integrations;

import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.adventnet.persistence.MemoryStore;

import remote.RemoteServices;

/**
 * Puts the program in the state the help desk starts it in: a fresh copy of plugin/ at plugin.dir,
 * the seed data of the help desk, and the remote services' stand-in; and calls servlets as a
 * browser or the admin pages do.
 */
public class TestSupport
{
	/** The browser's session attributes, kept from call to call until freshState. */
	private static final Map<String, Object> session = new HashMap<String, Object>();

	public static void freshState() throws Exception {
		Path pluginDir = Paths.get(IntegrationHandler.getPluginDir());
		if (Files.exists(pluginDir)) {
			try (Stream<Path> paths = Files.walk(pluginDir)) {
				// Reverse order puts children before their directories, so each directory is empty
				// when it is deleted; File.delete returns false on failure, and that result is
				// ignored.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Path shipped = Paths.get("plugin");
		try (Stream<Path> paths = Files.walk(shipped)) {
			// Files.walk lists a directory before its contents, so each directory is created
			// before files are copied into it; the root "plugin" relativizes to "", which resolves
			// to pluginDir itself.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, pluginDir.resolve(shipped.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		MemoryStore.getInstance().reset();
		session.clear();
		RemoteServices.start("stubs/remote-seed.json");
	}

	/**
	 * Waits until the background sync runs started so far have ended.
	 */
	public static void awaitSyncs() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// runNow queues a task that counts the latch down. await gives up after 120 seconds and
		// its false result is ignored, so a run that never ends makes this return quietly rather
		// than fail.
		IntegrationScheduler.runNow(done::countDown);
		done.await(120, TimeUnit.SECONDS);
	}

	public static Map<String, String> params(String... namesAndValues) {
		Map<String, String> params = new HashMap<String, String>();
		// A later duplicate name replaces the earlier value, and an odd count throws on the
		// missing value.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return params;
	}

	/**
	 * What a servlet answered: the text written, the bytes streamed, or the redirect.
	 */
	public static class Answer
	{
		public final StringWriter text = new StringWriter();
		public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		public String redirect = null;

		public String body() {
			return text.toString();
		}
	}

	public static Answer post(HttpServlet servlet, String... namesAndValues) throws Exception {
		return call(servlet, "POST", params(namesAndValues));
	}

	public static Answer get(HttpServlet servlet, String... namesAndValues) throws Exception {
		return call(servlet, "GET", params(namesAndValues));
	}

	public static Answer call(HttpServlet servlet, String method, Map<String, String> params) throws Exception {
		// init runs on every call, so a servlet reused across calls is initialised again each
		// time.
		servlet.init(mock(ServletConfig.class));
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn(method);
		// Parameters absent from the map answer null, and request methods that are not stubbed
		// return Mockito defaults.
		when(request.getParameter(org.mockito.ArgumentMatchers.anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
		HttpSession httpSession = mock(HttpSession.class);
		// Session reads and writes go to the static map, so an attribute one call sets is read by
		// the next call, even on another servlet.
		when(httpSession.getAttribute(org.mockito.ArgumentMatchers.anyString())).thenAnswer(i -> session.get(i.getArgument(0)));
		doAnswer(i -> session.put(i.getArgument(0), i.getArgument(1))).when(httpSession).setAttribute(org.mockito.ArgumentMatchers.anyString(), org.mockito.ArgumentMatchers.any());
		doAnswer(i -> session.remove(i.getArgument(0))).when(httpSession).removeAttribute(org.mockito.ArgumentMatchers.anyString());
		when(request.getSession()).thenReturn(httpSession);
		HttpServletResponse response = mock(HttpServletResponse.class);
		Answer answer = new Answer();
		// The PrintWriter writes straight into text, so body() sees the reply without a flush or
		// close.
		when(response.getWriter()).thenReturn(new PrintWriter(answer.text, true));
		// Bytes go into bytes; isReady is always true and any write listener is ignored, so only
		// blocking writes are served.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				answer.bytes.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		});
		// A redirect records its location instead of sending anything.
		doAnswer(i -> answer.redirect = i.getArgument(0)).when(response).sendRedirect(org.mockito.ArgumentMatchers.anyString());
		// HttpServlet.service dispatches on getMethod to doGet or doPost, and exceptions from the
		// servlet propagate to the caller, as the PDF test's assertThrows relies on.
		servlet.service(request, response);
		return answer;
	}
}
