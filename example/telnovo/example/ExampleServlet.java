/*
 * Wires the base REST servlet into a runnable server: the three overrides fill its hooks, start
 * builds an embedded Tomcat context by hand, and main can set the default database before starting
 * and then blocks. The per-request init hook does nothing, and freeResourcesOnException has
 * nothing to release. Only error texts are rewritten.
 */
package telnovo.example;

import java.io.File;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;

import telnovo.db.DB;
import telnovo.web.RestServlet;

/**
 * A caller's servlet: every request /api/cmd/&lt;Cmd class&gt;/&lt;method&gt; runs that Cmd's @Action.
 * main starts it in embedded Tomcat on 127.0.0.1, port -Dport (8080), with DB.setDefault from
 * -Ddb.url, -Ddb.user and -Ddb.password when they are given.
 */
@WebServlet("/api/cmd/*")
public class ExampleServlet extends RestServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void init(HttpServletRequest request) throws Exception {
	}

	@Override
	public String traduzErro(String s) {
		// Any message that begins with the duplicate-key text, such as "Duplicate entry '7' for
		// key 'PRIMARY'", becomes "Registro já existe"; every other message passes through
		// unchanged.
		return s.startsWith("Duplicate entry") ? "Registro já existe" : s;
	}

	@Override
	public void freeResourcesOnException() {
	}

	public static Tomcat start(int port, File docBase) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "tomcat." + port).getPath());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(port);
		// Binds the connector to loopback; setHostname above only names the default host.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("", docBase.getAbsolutePath());
		Tomcat.addServlet(ctx, "default", new DefaultServlet());
		ctx.addServletMappingDecoded("/", "default");
		Tomcat.addServlet(ctx, "cmd", new ExampleServlet());
		ctx.addServletMappingDecoded(ExampleServlet.class.getAnnotation(WebServlet.class).value()[0], "cmd");
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		if (System.getProperty("db.url") != null) {
			DB.setDefault(DB.MYSQL_DRIVER, System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"), "select 1");
		}
		// Integer.getInteger falls back to 8080 when the port property is absent or not a number,
		// and await blocks until the server shuts down.
		start(Integer.getInteger("port", 8080), new File(".")).getServer().await();
	}
}
