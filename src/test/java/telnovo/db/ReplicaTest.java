/*
 * Runs DB inside a real webapp. Embedded Tomcat with naming enabled serves two contexts: /primary
 * with only jdbc/app on the primary, and /both, which adds jdbc/appro on the replica. A servlet
 * answers with the server_id its thread connection reached. The asserts expect id 1 from the
 * primary and 2 from the replica, and follow the ReadonlyMonitor thread from its start to
 * shutdown.
 */
package telnovo.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.ResultSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// DB.setJNDI in a webapp of embedded Tomcat, with the MariaDB primary (3306) and replica (3307)
class ReplicaTest {
	static Tomcat tomcat;

	// Each request: DB.setJNDI once, then the server_id a thread gets, readonly or not
	public static class ServerId extends HttpServlet {
		/**
		 * Kept per servlet instance, and each context has its own instance, so setJNDI runs on
		 * each context's first request.
		 */
		boolean jndi;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				if (!jndi) {
					// Runs inside a request, where Tomcat binds this context's java:comp/env names
					// to the thread.
					DB.setJNDI("jdbc/app");
					jndi = true;
				}
				// Set on every request because Tomcat reuses worker threads.
				DB.setReadonly(req.getParameter("ro") != null);
				ResultSet rs = DB.getThreadConnection().createStatement().executeQuery("select @@server_id");
				rs.next();
				resp.getWriter().print(rs.getInt(1));
			} catch (Exception e) {
				throw new IOException(e);
			} finally {
				// Closed in finally so the next request on this worker thread opens its own
				// connection.
				DB.closeThreadConnection();
			}
		}
	}

	private static void context(String path, int... ports) throws IOException {
		Context ctx = tomcat.addContext(path, Files.createTempDirectory("ctx").toString());
		// The i-th port gets the i-th name, so at most two ports may be passed.
		String[] names = { "jdbc/app", "jdbc/appro" };
		for (int i = 0; i < ports.length; i++) {
			ContextResource r = new ContextResource();
			r.setName(names[i]);
			r.setType("javax.sql.DataSource");
			r.setProperty("factory", "org.apache.tomcat.jdbc.pool.DataSourceFactory");
			r.setProperty("driverClassName", DB.MYSQL_DRIVER);
			r.setProperty("url", "jdbc:mysql://127.0.0.1:" + ports[i] + "/telnovo");
			r.setProperty("username", "telnovo");
			r.setProperty("password", "telnovo");
			// No connections open at startup, only on first use.
			r.setProperty("initialSize", "0");
			ctx.getNamingResources().addResource(r);
		}
		Tomcat.addServlet(ctx, "id", new ServerId());
		ctx.addServletMappingDecoded("/id", "id");
	}

	@BeforeAll
	static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setHostname("127.0.0.1");
		// Port 0 takes any free port; get reads the real one back.
		tomcat.setPort(0);
		tomcat.getConnector();
		// Needed so the ContextResource entries are bound as JNDI names.
		tomcat.enableNaming();
		context("/primary", 3306);
		context("/both", 3306, 3307);
		tomcat.start();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static String get(String path) throws Exception {
		String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path;
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static Thread monitor() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ReadonlyMonitor")).findFirst().orElse(null);
	}

	@Test
	void readonlyThreadsGoToTheReplicaWhileItIsUpToDate() throws Exception {
		assertEquals("1", get("/primary/id?ro"), "without jdbc/appro everything goes to the primary");
		assertNull(monitor());

		assertEquals("1", get("/both/id"));
		Thread.sleep(2000); // the monitor's first pass
		assertNotNull(monitor());
		assertEquals("2", get("/both/id?ro"));
		assertEquals("1", get("/both/id"));

		// With the replica marked late, readonly requests go back to the primary.
		DB.setReplicationLate();
		assertEquals("1", get("/both/id?ro"));

		Thread m = monitor();
		DB.shutdown();
		m.join(5000);
		assertFalse(m.isAlive());
	}
}
