/*
 * Runs the example servlet in an embedded Tomcat on a free port and calls commands over HTTP,
 * mostly methods of TestCmd addressed as class/method under /api/cmd/. The tests check how return
 * values become JSON, text or HTML, how query parameters are converted, how sessions, roles and
 * tokens gate access, which CORS headers are sent, and how errors and overload map to status
 * codes. They also cover cookies, client details, static files, DB connections and background
 * tasks. The HttpClient keeps cookies, so the calls within one test share a session.
 */
package telnovo.web;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.servlet.annotation.WebServlet;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telnovo.db.DB;
import telnovo.example.ExampleServlet;

// The README's example servlet in embedded Tomcat, called over HTTP with the tests' own TestCmd
class RestServletTest {
	static Tomcat tomcat;
	static String base;
	/**
	 * JUnit creates a fresh instance for each test, so each test starts with its own cookie jar
	 * and no session.
	 */
	HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void start() throws Exception {
		// The default database is set before the servlet starts; systemGetDB later lists
		// connections taken from it.
		DB.setDefault(DB.MYSQL_DRIVER, "jdbc:mysql://127.0.0.1:3306/telnovo", "telnovo", "telnovo", "select 1");
		File docs = Files.createTempDirectory("docs").toFile();
		Files.writeString(new File(docs, "pagina.html").toPath(), "<p>estática</p>");
		// Port 0 lets Tomcat pick a free port, read back from the connector; docs holds one static
		// page served by the same context.
		tomcat = ExampleServlet.start(0, docs);
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/api/cmd/";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpRequest.Builder req(String path) {
		// Paths starting with "telnovo." name a class and method themselves; any other path is
		// taken as a method of TestCmd.
		return HttpRequest.newBuilder(URI.create(base + (path.startsWith("telnovo.") ? "" : "telnovo.web.TestCmd/") + path));
	}

	private HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder b = req(path);
		if (headers.length > 0)
			b.headers(headers);
		return send(b);
	}

	/**
	 * The body is passed as the failure message so a wrong status shows the server's text; the
	 * body is trimmed before comparing.
	 */
	private static void is(int status, String type, String body, HttpResponse<String> r) {
		assertEquals(status, r.statusCode(), r.body());
		assertEquals(type, r.headers().firstValue("Content-Type").orElse(null));
		assertEquals(body, r.body().trim());
	}

	static final String JSON = "application/json;charset=UTF-8", TEXT = "text/plain;charset=UTF-8";

	@Test
	void dispatchAndResults() throws Exception {
		is(200, TEXT, "OK", get("telnovo.web.Cmd/ping"));
		is(200, TEXT, "OK", get("ping"));
		// JSON results keep the shape each method builds, lists and arrays come wrapped in a
		// "list" key, and "nada" answers {}.
		is(200, JSON, "{\"a\":1}", get("json"));
		is(200, JSON, "{}", get("jsonnable"));
		is(200, JSON, "{\"w\": 1}", get("wrapper"));
		is(200, JSON, "{\"o\": 1}", get("jsonObject"));
		is(200, JSON, "[1]", get("jsonArray"));
		is(200, JSON, "{\"list\":[\"x\"]}", get("list"));
		is(200, JSON, "{\"list\":[\"y\"]}", get("array"));
		is(200, "text/html;charset=UTF-8", "<html>oi</html>", get("html"));
		is(200, JSON, "{}", get("nada"));
		// A record list also carries a meta array naming each column and its type.
		is(200, JSON, "{\"list\":[{\"n\":5,\"t\":\"x\"}],\"meta\":[{ \"name\":\"n\", \"type\":\"integer\"},{ \"name\":\"t\", \"type\":\"text\"}]}", get("recordList"));

		// An unknown class, a method without Cmd.Action, an unknown method and a class that is not
		// a Cmd each answer with a plain message, the last with status 500.
		assertEquals("Class [telnovo.web.Nada] not found.", get("telnovo.web.Nada/x").body().trim());
		assertEquals("Missing annotation telnovo.web.Cmd$Action on Method telnovo.web.TestCmd.semAction", get("semAction").body().trim());
		assertEquals("Method 'telnovo.web.TestCmd.inexistente()' not found.", get("inexistente").body().trim());
		HttpResponse<String> r = get("telnovo.util.Str/main");
		assertEquals(500, r.statusCode());
		assertEquals("Class [telnovo.util.Str] is not a telnovo.web.Cmd.", r.body().trim());
		// An OPTIONS request to boom answers 200 "OK", whereas a GET to it fails with 500 in
		// errorsAndOverload.
		is(200, TEXT, "OK", send(req("boom").method("OPTIONS", HttpRequest.BodyPublishers.noBody())));
	}

	@Test
	void paramConversion() throws Exception {
		// Traced: "1,5" reads as 1.5, "S", "sim" and "true" as true, " ação " is trimmed,
		// uppercased and stripped of accents to ACAO, low is lowercased, dd/MM/yyyy and ISO dates
		// are accepted, and def falls back to 7 when absent.
		is(200, TEXT, "1|2|1.5|true|ACAO|abc|2024-01-31 00:00:00|7", get("params?i=1&l=2&d=1,5&b=S&s=+a%C3%A7%C3%A3o+&low=ABC&dt=31/01/2024"));
		is(200, TEXT, "0|0|3.0|true|X|a|2024-01-31 00:00:00|8", get("params?i=&l=&d=R$%203&b=sim&s=x&low=a&dt=2024-01-31&def=8"));
		is(200, TEXT, "0|0|50.0|true|X|a|2024-01-31 10:20:30|7", get("params?i=&l=&d=50%25&b=true&s=x&low=a&dt=2024-01-31T10:20:30.000Z"));
		// Empty numbers become 0, an unrecognised boolean becomes false and an empty date becomes
		// empty text.
		assertTrue(get("params?i=&l=&d=&b=x&s=x&low=a&dt=").body().startsWith("0|0|0.0|false|X|a||7"));
		// A missing int parameter answers 400 naming it and its type, and a non-number answers 400
		// with a Portuguese message.
		HttpResponse<String> r = get("params?l=&d=&b=x&s=x&low=a&dt=");
		assertEquals(400, r.statusCode());
		assertEquals("Missing parameter 'i' of type int", r.body().trim());
		r = get("params?i=um&l=&d=&b=x&s=x&low=a&dt=");
		assertEquals(400, r.statusCode());
		assertTrue(r.body().startsWith("Valor inv"), r.body());
		// Parameters whose value is "undefined" or "null" are dropped from the map.
		is(200, JSON, "{\"a\":\"1\"}", get("map?a=1&b=undefined&c=null"));
		// Empty wrapper parameters come back as 0 and 0.0, not null.
		is(200, TEXT, "0|0.0", get("wrappers?l=&d="));
	}

	@Test
	void security() throws Exception {
		// Without a session admin answers 403; after a caixa login it gives 401 naming the missing
		// role; after an admin login it passes.
		HttpResponse<String> r = get("admin");
		assertEquals(403, r.statusCode());
		assertEquals("Sem sessão", r.body().trim());
		get("login?role=caixa");
		r = get("admin");
		assertEquals(401, r.statusCode());
		assertEquals("Sem Permissão [admin]", r.body().trim());
		get("login?role=admin");
		is(200, TEXT, "admin", get("admin"));

		// A new client drops the session cookie; a bad token still gives 403, while token=ok
		// restores a session as caixa, which lacks admin.
		http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertEquals(403, get("admin?token=nao").statusCode());
		assertEquals(401, get("admin?token=ok").statusCode(), "recovered as caixa, still no admin");
	}

	@Test
	void cors() throws Exception {
		// The explicit @Cors values are sent whatever the request's Origin, with credentials
		// explicitly false.
		HttpResponse<String> r = get("corsExplicito", "Origin", "http://b.example");
		assertEquals("http://a.example", r.headers().firstValue("Access-Control-Allow-Origin").get());
		assertEquals("GET", r.headers().firstValue("Access-Control-Allow-Methods").get());
		assertEquals("X-A", r.headers().firstValue("Access-Control-Allow-Headers").get());
		assertEquals("false", r.headers().firstValue("Access-Control-Allow-Credentials").get());
		// With only a Referer, the allowed origin is its scheme and host, with the default
		// methods; with neither header it is "*" with no methods, and the json command gets no
		// CORS header at all.
		r = get("corsPadrao", "Referer", "https://loja.example/pagina/x");
		assertEquals("https://loja.example", r.headers().firstValue("Access-Control-Allow-Origin").get());
		assertEquals(RestServlet.HEADER.METHODS_DEFAULT, r.headers().firstValue("Access-Control-Allow-Methods").get());
		assertTrue(r.headers().firstValue("Access-Control-Allow-Credentials").isEmpty(), "no credentials for an origin that @Cors does not name");
		r = get("corsPadrao");
		assertEquals("*", r.headers().firstValue("Access-Control-Allow-Origin").get());
		assertTrue(r.headers().firstValue("Access-Control-Allow-Methods").isEmpty());
		assertTrue(get("json").headers().firstValue("Access-Control-Allow-Origin").isEmpty());
	}

	@Test
	void errorsAndOverload() throws Exception {
		// conflito answers 409 with its message, boom's exception message comes back with 500, and
		// the duplicate-record error is turned into "Registro já existe".
		is(409, TEXT, "conflito", get("conflito"));
		HttpResponse<String> r = get("boom");
		assertEquals(500, r.statusCode());
		assertEquals("boom", r.body().trim());
		r = get("duplicado");
		assertEquals(500, r.statusCode());
		assertEquals("Registro já existe", r.body().trim());

		// pesado and lento each succeed alone, but pesado right after lento is refused with 400
		// and OVERLOADED, while ping still answers afterwards.
		is(200, TEXT, "pesado", get("pesado"));
		is(200, TEXT, "lento", get("lento"));
		r = get("pesado");
		assertEquals(400, r.statusCode());
		assertTrue(r.body().startsWith("OVERLOADED"));
		is(200, TEXT, "OK", get("telnovo.web.Cmd/ping"));
	}

	@WebServlet("/outro/*")
	public static class OutroServlet extends ExampleServlet {
		private static final long serialVersionUID = 1L;
	}

	@Test
	void twoServletsEachWithItsPattern() throws Exception {
		is(200, TEXT, "OK", get("telnovo.web.Cmd/ping"));
		// OutroServlet is added to the running root context with its own pattern, and a ping under
		// /outro/ works, so each servlet resolves commands after its own prefix.
		Context ctx = (Context) tomcat.getHost().findChild("");
		Tomcat.addServlet(ctx, "outro", new OutroServlet());
		ctx.addServletMappingDecoded("/outro/*", "outro");
		is(200, TEXT, "OK", send(HttpRequest.newBuilder(URI.create(base.replace("/api/cmd/", "/outro/") + "telnovo.web.Cmd/ping"))));
	}

	@Test
	void systemGetDB() throws Exception {
		// With no connection in use getDB answers {}; about 700 ms into segura it lists one id
		// mapped to text, and once segura completes it is empty again.
		is(200, JSON, "{}", get("telnovo.web.SystemCmd/getDB"));
		CompletableFuture<HttpResponse<String>> holding = http.sendAsync(req("segura").build(), HttpResponse.BodyHandlers.ofString());
		Thread.sleep(700);
		String db = get("telnovo.web.SystemCmd/getDB").body();
		assertTrue(db.matches("\\{\"\\d+\":\"[^\"]+\"\\}"), db);
		assertEquals("ok", holding.get().body().trim());
		is(200, JSON, "{}", get("telnovo.web.SystemCmd/getDB"));
	}

	@Test
	void requestSurroundings() throws Exception {
		// Two udid cookies arrive: the response expires velho with Max-Age=0 and the request uses
		// novo, seen in the id; the forwarded-for address stands in for the client IP, the
		// User-Agent gives Windows and Chrome, and the zone is null before setTz.
		HttpResponse<String> r = get("ambiente", "Cookie", "udid=velho; udid=novo", "User-Agent", "Mozilla/5.0 (Windows NT 10.0) Chrome/120.0 Safari/537.36",
				"x-forwarded-for", "200.1.2.3");
		List<String> udid = r.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("udid")).toList();
		assertEquals(1, udid.size());
		assertTrue(udid.get(0).startsWith("udid=velho; Max-Age=0;"), udid.get(0));
		assertTrue(r.body().trim().matches("null\\|ambiente-\\d+-novo\\|200\\.1\\.2\\.3\\|Windows\\|Chrome"), r.body());
		get("setTz?tz=America/Recife");
		assertTrue(get("ambiente", "User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605 Version/17.0 Mobile Safari/604.1")
				.body().trim().matches("America/Recife\\|ambiente-\\d+\\|127\\.0\\.0\\.1\\|IPHONE\\|Safari"));

		// cookies returns the received k and sets k=novo for 60 seconds; pagina is served from
		// docs, compared untrimmed.
		r = get("cookies", "Cookie", "k=velho");
		assertEquals("velho", r.body().trim());
		assertTrue(r.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("k=novo; Max-Age=60")));
		is(200, TEXT, "3|valor", get("atributos"));
		r = get("pagina");
		assertEquals(200, r.statusCode());
		assertEquals("<p>estática</p>", r.body());
	}

	@Test
	void sessionTask() throws Exception {
		is(200, TEXT, "iniciada", get("iniciaTarefa"));
		String t = "";
		// Polls up to 50 times at 100 ms until the task's JSON holds the result 42.
		for (int i = 0; i < 50 && !t.contains("42"); i++) {
			Thread.sleep(100);
			t = get("tarefa").body();
		}
		assertEquals("{\"rodando\":\"N\",\"msg\":\"passo 20\",\"resultado\":42,\"abortada\":\"N\"}", t);

		get("iniciaTarefa?lenta");
		// The slow task is still running after 250 ms; after abortaTarefa and 300 ms it reports
		// stopped and aborted at a single-digit step, with no result.
		Thread.sleep(250);
		assertTrue(get("tarefa").body().startsWith("{\"rodando\":\"S\",\"msg\":\"passo "));
		get("abortaTarefa");
		Thread.sleep(300);
		t = get("tarefa").body();
		assertTrue(t.matches("\\{\"rodando\":\"N\",\"msg\":\"passo \\d\",\"abortada\":\"S\"\\}"), t);
	}
}
