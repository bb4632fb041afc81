/*
 * Gives the web framework one @Action per behaviour to exercise: each kind of return value, typed
 * parameter binding, role checks, thrown errors, overload aborting, CORS, cookies, session
 * attributes and a background session task. Roles live in the session attribute "roles" as a
 * String[], written by recoverSession or login and read back by _getUserRoles. The task actions
 * share the session task "calc", so tarefa and abortaTarefa depend on iniciaTarefa having run
 * earlier in the same session.
 */
package telnovo.web;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.json.JSONWrapper;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.util.Datetime;

// A caller's Cmd: roles come from the session attribute "roles"
public class TestCmd extends Cmd {

	@Override
	protected String[] _getUserRoles() {
		// The cast holds because both places in this class that write "roles" store a String[].
		return (String[]) getSessionAttribute("roles");
	}

	@Override
	public boolean recoverSession() {
		// The constant goes first so that a missing token compares as false, and only the exact
		// value "ok" recovers the session, with the single role "caixa".
		if (!"ok".equals(getParam("token")))
			return false;
		setSessionAttribute("roles", new String[] { "caixa" });
		return true;
	}

	@Action public Json json() { return new Json().set("a", 1); }
	@Action public Jsonnable jsonnable() { return RestServlet.EMPTY_JSON; }
	@Action public JSONWrapper wrapper() { return new JSONWrapper().put("w", 1); }
	@Action public JSONObject jsonObject() { return new JSONObject().put("o", 1); }
	@Action public JSONArray jsonArray() { return new JSONArray().put(1); }
	@Action public List<String> list() { return List.of("x"); }
	@Action public String[] array() { return new String[] { "y" }; }
	@Action public String html() { return "<html>oi</html>"; }
	@Action public Object nada() { return null; }
	public String semAction() { return ""; }

	@SuppressWarnings("rawtypes")
	@Action public RecordList recordList() throws SQLException {
		// The two arguments 5 and "x" fill the placeholders in order, giving one row with n = 5
		// and t = "x".
		return new Entity().retrieveList("select ? as n, ? as t", 5, "x");
	}

	@Action
	public String params(@Param(name = "i") int i, @Param(name = "l") long l, @Param(name = "d") double d, @Param(name = "b") boolean b,
			@Param(name = "s", noAccent = true, noStrange = true, toUpperCase = true) String s, @Param(name = "low", toLowerCase = true) String low,
			@Param(name = "dt") Date dt, @Param(name = "def", defaultValue = "7") int def) {
		// The eight values are joined with "|" in parameter order, so each converted or defaulted
		// parameter can be checked by its position.
		return i + "|" + l + "|" + d + "|" + b + "|" + s + "|" + low + "|" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS(dt) + "|" + def;
	}

	@Action public Json map(Map<String, String> m) { return new Json().setAll(m); }
	@Action public String wrappers(@Param(name = "l") Long l, @Param(name = "d") Double d) { return l + "|" + d; }

	@Security(roles = { "admin" })
	@Action public String admin() { return "admin"; }

	@Action public String login(@Param(name = "role") String role) {
		// This replaces whatever roles recoverSession or an earlier login stored; login with
		// role=admin is what lets admin through its role check.
		setSessionAttribute("roles", new String[] { role });
		return role;
	}

	@Action public String conflito() { throw new ToInterfaceException(HttpCode.CONFLITO_409, "conflito"); }
	@Action public String boom() { throw new RuntimeException("boom"); }
	@Action public String duplicado() { throw new RuntimeException("Duplicate entry 'x'"); }
	@Action(abortIfOverloaded = true) public String pesado() { return "pesado"; }

	@SuppressWarnings("rawtypes")
	@Action public String lento() throws SQLException {
		// The query asks the database to sleep for 3 seconds, so the action stays busy long enough
		// to be timed.
		new Entity().retrieveList("select sleep(3) as s");
		return "lento";
	}

	@Cors(origin = "http://a.example", methods = "GET", headers = "X-A", credentials = "false")
	@Action public String corsExplicito() { return "c"; }

	@Cors
	@Action public String corsPadrao() { return "c"; }

	@Action public String setTz(@Param(name = "tz") String tz) {
		setSessionAttribute("timezone", tz);
		return tz;
	}

	@Action public String ambiente() {
		TimeZone tz = Datetime.getThreadTimezone();
		// "null" stands for a thread with no timezone set.
		return (tz == null ? "null" : tz.getID()) + "|" + Thread.currentThread().getName() + "|" + getClientIP() + "|" + getClientSO() + "|" + getClientBrowser();
	}

	@Action public String cookies() {
		setCookie("k", "novo", 60);
		return getCookie("k");
	}

	@Action public String atributos() {
		setSessionAttribute(Integer.valueOf(3));
		setSessionAttribute("chave", "valor");
		return getSessionAttribute(Integer.class) + "|" + getSessionAttribute("chave");
	}

	@Action public Object pagina() throws Exception { return forward("pagina.html"); }

	@Action public String segura() throws Exception {
		// The thread's connection is taken first and then held through the 1.5 second sleep.
		DB.getThreadConnection();
		Thread.sleep(1500);
		return "ok";
	}

	@Action public String iniciaTarefa() {
		SessionTask t = new SessionTask("calc");
		// With "lenta" absent each of the 20 steps pauses 1 ms (about 20 ms in all); with it
		// present each pauses 100 ms (about 2 s).
		int pausa = getParam("lenta") == null ? 1 : 100;
		// The task is stored before it starts, so tarefa can find it while it is still running.
		setSessionTask("calc", t);
		t.start(() -> {
			for (int i = 1; i <= 20; i++) {
				// The abort flag is checked before each step, so an aborted task stops without a
				// result.
				if (t.isAbort())
					return;
				t.setMessage("passo " + i);
				try { Thread.sleep(pausa); } catch (InterruptedException e) { return; }
			}
			// This is reached only after all 20 steps have finished.
			t.setResult(42);
		});
		return "iniciada";
	}

	@Action public Json tarefa() {
		SessionTask t = getSessionTask("calc");
		return new Json().set("rodando", t.isRunning()).set("msg", t.getMessage()).set("resultado", t.getResult()).set("abortada", t.isAbort());
	}

	@Action public String abortaTarefa() {
		getSessionTask("calc").abort();
		return "abortada";
	}
}
