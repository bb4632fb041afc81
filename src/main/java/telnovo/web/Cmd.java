/*
 * Turns a request path of the form <servlet-pattern>/<classname>/<method> into an instance of a
 * Cmd subclass bound to the request, response and context. The named @Action method is looked up
 * on that class and its superclasses. A caller then uses verifyAccess to check @Security roles on
 * the class and the method against _getUserRoles, and getParams to build the method's arguments
 * from request parameters as directed by @Param or a Map parameter. The other members are helpers
 * over the same request state: session attributes and tasks, cookies, client address, user-agent
 * sniffing, URLs and JSP forwarding.
 */
package telnovo.web;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import telnovo.util.Datetime;
import telnovo.util.Logger;
import telnovo.util.Str;

public class Cmd {

	private static final Logger LOGGER = Logger.getLogger();

	/**
	 * Action method resolved by setMethod; only the string-based getInstance sets it, and
	 * verifyAccess, getParams and getMethod read it, while toString tolerates null.
	 */
	private Method method;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected ServletContext context;
	protected String servletPattern;

	public static Cmd getInstance(HttpServletRequest request, HttpServletResponse response, ServletContext context, String servletPattern) {

		if (servletPattern.contains("*")) {
			servletPattern = servletPattern.replaceAll("\\*", "");
		}

		String uri = request.getRequestURI();

		int index = uri.indexOf(servletPattern);

		// The pattern and a slash after the class name are both required; otherwise a usage error
		// quoting the URI is thrown.
		if (index == -1) {
			throw new RuntimeException("usage: <servlet-pattern>/<classname>/<method> [" + uri + "]");
		}

		String classname = uri.substring(index + servletPattern.length());

		index = classname.indexOf('/');

		if (index == -1) {
			throw new RuntimeException("usage: <servlet-pattern>/<classname>/<method> [" + uri + "]");
		}

		String methodname = classname.substring(index + 1);

		classname = classname.substring(0, index);

		index = methodname.indexOf('/');

		if (index != -1) {
			methodname = methodname.substring(0, index);
		}

		try {

			// The class name must be fully qualified. It is loaded without being initialised, and
			// only Cmd subclasses get as far as newInstance, which needs a public no-argument
			// constructor.
			Class cls = Class.forName(classname, false, Cmd.class.getClassLoader());

			if (!Cmd.class.isAssignableFrom(cls)) {
				throw new RuntimeException("Class [" + classname + "] is not a " + Cmd.class.getName() + ".");
			}

			Cmd instance = (Cmd) cls.newInstance();

			// setMethod throws if the action is missing or not annotated, so an unknown method
			// never yields an instance.
			instance.set(request).set(response).set(context).setMethod(methodname).setServletPattern(servletPattern);

			return instance;

		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Class [" + classname + "] not found.");
		} catch (InstantiationException e) {
			throw new RuntimeException("Could not instantiate [" + classname + "] - be sure to implement a public default constructor and that the class is not Abstract.", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Could not instantiate [" + classname + "] - be sure to implement a public default constructor.", e);
		}
	}

	/**
	 * Builds a command straight from its class without parsing the URI; method and servletPattern
	 * stay null here, and verifyAccess, getParams and getAppUrl dereference them.
	 */
	public static Cmd getInstance(HttpServletRequest request, HttpServletResponse response, ServletContext context, Class<? extends Cmd> cmdClass) {
		try {

			Cmd instance = cmdClass.newInstance();

			instance.set(request).set(response).set(context);

			return instance;
		} catch (InstantiationException e) {
			throw new RuntimeException("Could not instantiate [" + cmdClass.getName() + "] - be sure to implement a public default constructor.");
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Could not instantiate [" + cmdClass.getName() + "] - be sure to implement a public default constructor.");
		}
	}

	private Cmd setServletPattern(String servletPattern) {
		this.servletPattern = servletPattern;
		return this;
	}

	private Cmd setMethod(String methodname) {

		RuntimeException exc = null;

		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) // actions of the superclasses too, such as ping
		for (Method m : c.getDeclaredMethods()) {

			if (m.getName().equals(methodname)) {

				if (m.isAnnotationPresent(Action.class)) {
					this.method = m;
					return this;
				} else {
					// A same-named method without @Action only records this error and the search
					// goes on, so an annotated one further up still wins; this message is thrown
					// only when none is found.
					exc = new RuntimeException("Missing annotation " + Action.class.getName() + " on Method " + getClass().getName() + "." + methodname);
				}
			}
		}

		if (exc != null) {
			throw exc;
		} else {
			throw new RuntimeException("Method '" + getClass().getName() + "." + methodname + "()' not found.");
		}

	}

	@Override
	public String toString() {
		String result = getClass().getName();
		if (method != null) {
			result += "." + method.getName();
		}
		return result;
	}

	private Cmd set(HttpServletRequest request) {
		this.request = request;
		return this;
	}

	private Cmd set(HttpServletResponse response) {
		this.response = response;
		return this;
	}

	private Cmd set(ServletContext context) {
		this.context = context;
		return this;
	}

	public void verifyAccess() {
		Security security = this.getClass().getAnnotation(Security.class);
		if (security != null) {
			verifyAccess(security.roles());
		}
		Security methodSecurity = method.getAnnotation(Security.class);
		if (methodSecurity != null) {
			verifyAccess(methodSecurity.roles());
		}
	}

	/**
	 * An absent or empty role list means no restriction. Otherwise at least one user role must
	 * equal a listed role: a null role array throws SEM_SESSAO, and no match throws SEM_PERMISSAO
	 * naming only the first required role.
	 */
	protected void verifyAccess(String... methodOrClassRoles) {

		if (methodOrClassRoles == null || methodOrClassRoles.length == 0) {

			return;

		}

		String[] userRoles = _getUserRoles();

		if (userRoles == null) {

			throw new ToInterfaceException(HttpCode.SEM_SESSAO);

		}
		for (String userRole : userRoles) {

			for (String methodRole : methodOrClassRoles) {

				if (userRole.equals(methodRole)) {

					return;

				}
			}
		}

		LOGGER.debug(methodOrClassRoles[0]);

		throw new ToInterfaceException(HttpCode.SEM_PERMISSAO, "Sem Permissão [" + methodOrClassRoles[0] + "]");
	}

	/**
	 * Same matching as verifyAccess, but returns false instead of throwing, both when there is no
	 * session and when no role matches.
	 */
	protected boolean hasAccess(String... methodOrClassRoles) {

		if (methodOrClassRoles == null || methodOrClassRoles.length == 0) {

			return true;

		}

		String[] userRoles = _getUserRoles();

		if (userRoles == null) {

			return false;

		}
		for (String userRole : userRoles) {

			for (String methodRole : methodOrClassRoles) {

				if (userRole.equals(methodRole)) {

					return true;

				}
			}
		}

		return false;
	}

	/**
	 * Subclasses override this. Null is read as not logged in by verifyAccess and hasAccess, while
	 * an empty array means logged in with no roles and so always fails a restricted check.
	 */
	protected String[] _getUserRoles() {
		System.out.println("REIMPLEMENT THIS. Must return NULL only if user is not logged.");
		return null;
	}

	/**
	 * Conversion of the raw value, which may be null, is left to Str.strToInt.
	 */
	public int getIntParam(String p) {
		return Str.strToInt(getParam(p));
	}

	public String getParam(String p) {
		return request.getParameter(p);
	}

	public Object[] getParams() {

		Class[] parTypes = method.getParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();

		int len = parTypes.length;

		Object[] result = new Object[len];

		for (int i = 0; i < len; i++) {
			Class<?> parType = parTypes[i];

			// Each Map-typed parameter receives every request parameter by name, taking the first
			// value of each and skipping values equal to undefined or null in any letter case.
			if (Map.class.isAssignableFrom(parType)) {

				Map<String, String> pp = new HashMap<>();

				Enumeration<String> keys = request.getParameterNames();

				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					String value = request.getParameter(key);
					if ("undefined".equalsIgnoreCase(value) || "null".equalsIgnoreCase(value)) {
						continue;
					}
					pp.put(key, value);
				}

				result[i] = pp;

			} else {

				// Only the first @Param on a parameter is used, because of the break after it is
				// handled.
				for (Annotation parAnnotation : annotations[i]) {

					if (parAnnotation instanceof Param) {

						Param p = (Param) parAnnotation;

						String parName = p.name();

						String text = request.getParameter(parName);

						// autofill replaces the request value even when one was sent. Otherwise a
						// missing value falls back to defaultValue, and the sentinel default makes
						// the parameter required.
						if (p.autofill()) {
							text = getParamAutoFill(parName);
						} else if (text == null) {
							String def = p.defaultValue();
							if (def.equals(Param.SEM_DEFAULT)) {
								throw new ToInterfaceException("Missing parameter '" + parName + "' of type " + parType);
							} else {
								text = def;
							}
						}

						// Transformations run in a fixed order: accents, odd characters, trim (on
						// by default), then case, where toLowerCase takes precedence over
						// toUpperCase.
						if (p.noAccent()) {
							text = Str.noAccent(text);
						}

						if (p.noStrange()) {
							text = Str.noStrangeChars(text);
						}

						if (p.trim()) {
							text = Str.trimTudo(text);
						}

						if (p.toLowerCase()) {
							text = text.toLowerCase();
						} else if (p.toUpperCase()) {
							text = text.toUpperCase();
						}

						result[i] = fromString(parName, parType, text);

						break;
					}
				}
			}
		}
		return result;
	}

	protected String getParamAutoFill(String parName) {
		return "";
	}

	/**
	 * Converts text to the parameter type. Null and the literals undefined and null are first
	 * treated as empty, which yields 0, 0L, 0.0, false, an empty string or a null Date. Failures
	 * are reported as an invalid value naming the parameter and type, and other types reach the
	 * final not-implemented error.
	 */
	private Object fromString(String parName, Class<?> parType, String text) {
		if (text == null || "undefined".equals(text) || "null".equals(text)) {
			text = "";
		}
		try {
			if (parType.getName().equals(Integer.class.getName()) || parType.getName().equals("int")) {
				if (text.isEmpty()) {
					return 0;
				} else {
					return Integer.parseInt(text);
				}
			} else if (parType.getName().equals(Long.class.getName()) || parType.getName().equals("long")) {
				if (text.isEmpty()) {
					return 0L;
				} else {
					return Long.parseLong(text);
				}
			} else if (parType.getName().equals(Double.class.getName()) || parType.getName().equals("double")) {
				// Accepts a decimal comma, a currency prefix and a trailing percent sign: R$12,5
				// becomes 12.5, and 15% becomes 15.0, not 0.15.
				if (text.indexOf(',') != -1) {
					text = text.replace(',', '.');
				}

				if (text.contains("$")) {
					text = text.substring(text.indexOf('$') + 1);
				}

				if (text.endsWith("%")) {
					text = text.substring(0, text.length() - 1);
				}
				if (text.isEmpty()) {
					return 0.0;
				} else {
					return Double.parseDouble(text);
				}
			} else if (parType.getName().equals(Boolean.class.getName()) || parType.getName().equals("boolean")) {

				if (text.isEmpty()) {
					return false;
				} else if ("true".equalsIgnoreCase(text.toLowerCase())) {
					return true;
				} else if ("sim".equalsIgnoreCase(text.toLowerCase())) {
					return true;
				} else if ("STst1Vv".indexOf(text) != -1) {
					return true;
				} else {
					return false;
				}
			} else if (parType.equals(String.class)) {
				if ("undefined".equals(text) || "null".equals(text)) {
					return "";
				}
				return text;
			} else if (parType.equals(Date.class)) {
				try {
					if (text.isEmpty() || "undefined".equals(text) || "null".equals(text)) {
						return null;
					} else if (text.length() <= 10) {
						if (text.matches("\\d\\d\\D.*")) { // dd/mm/yyyy
							return Datetime.toDate_DD_MM_YYYY(text);
						} else { // yyyy-mm-dd
							return Datetime.toDate_YYYY_MM_DD(text);
						}
					} else if (text.contains("T00:00:00")) {
						text = text.substring(0, "yyyy-mm-dd".length());
						return Datetime.toDate_YYYY_MM_DD(text);
					} else {
						// Other ISO timestamps get a space in place of the T and are cut to the
						// length of yyyy-mm-dd hh:mm:ss, which drops fractions and zone suffixes,
						// before reaching toDate_YYYY_MM_DD_HH_MM_SS_SSS.
						if (text.contains("T")) {
							text = text.replace('T', ' ');

							if (text.length() > "yyyy-mm-dd hh:mm:ss".length()) {
								text = text.substring(0, "yyyy-mm-dd hh:mm:ss".length());
							}
						}
						return Datetime.toDate_YYYY_MM_DD_HH_MM_SS_SSS(text);
					}
				} catch (Exception e) {
					throw new ToInterfaceException("Data inválida '" + text + "' no parametro " + parName);
				}
			}

		} catch (Exception e) {
			throw new ToInterfaceException("Valor inválido '" + text + "' no parametro " + parName + ":" + parType.getName());
		}
		throw new RuntimeException("Not implemented converting '" + text + "' to " + parType.getName() + "  on parameter " + parName);
	}

	protected HttpServletRequest getRequest() {
		return request;
	}

	protected HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * Prefers the Referer header and falls back to Origin when Referer is absent or empty; the
	 * result can still be null.
	 */
	public String getReferer() {
		String result = request.getHeader("referer");

		if (result == null || result.isEmpty()) {
			result = request.getHeader("origin");
		}

		return result;
	}

	/**
	 * Attributes addressed by a Class use its fully qualified name as the key, matching
	 * setSessionAttribute(Class, Object).
	 */
	protected Object getSessionAttribute(Class<?> type) {
		HttpSession session = request.getSession();
		if (session == null) {
			return null;
		}
		return session.getAttribute(type.getName());
	}

	/**
	 * Session tasks are stored under task_ followed by the key; get, set and remove all use the
	 * same prefix.
	 */
	protected SessionTask getSessionTask(String key) {
		HttpSession session = request.getSession();
		if (session == null) {
			return null;
		}
		return (SessionTask) session.getAttribute("task_" + key);
	}

	protected void removeSessionTask(String key) {
		HttpSession session = request.getSession();
		if (session != null) {
			session.removeAttribute("task_" + key);
		}
	}

	protected void setSessionTask(String key, SessionTask task) {
		HttpSession session = request.getSession();
		if (session != null) {
			session.setAttribute("task_" + key, task);
		}
	}

	protected Object getSessionAttribute(String key) {
		HttpSession session = request.getSession();
		if (session == null) {
			return null;
		}
		return session.getAttribute(key);
	}

	protected void setCookie(String key, String value, int maxSeconds) {
		Cookie cookie = new Cookie(key, value);
		cookie.setMaxAge(maxSeconds);
		response.addCookie(cookie);
	}

	protected String getCookie(String key) {
		return getCookie(request, key);
	}

	/**
	 * Returns the value of the first cookie whose name matches, or null when there are no cookies
	 * or none matches.
	 */
	public static String getCookie(HttpServletRequest request, String key) {
		Cookie[] cc = request.getCookies();
		if (cc != null) {
			for (Cookie c : cc) {
				if (key.equals(c.getName())) {
					return c.getValue();
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * A null value removes the attribute instead of storing it, and the session is created if
	 * needed.
	 */
	protected void setSessionAttribute(Class<?> type, Object o) {
		HttpSession session = request.getSession(true);
		if (o != null) {
			session.setAttribute(type.getName(), o);
		} else {
			session.removeAttribute(type.getName());
		}
	}

	protected void setSessionAttribute(String key, Object o) {
		HttpSession session = request.getSession(true);
		if (o != null) {
			session.setAttribute(key, o);
		} else {
			session.removeAttribute(key);
		}
	}

	/**
	 * Keys by the runtime class, so the object is found again only through getSessionAttribute of
	 * that exact class, not a supertype or interface.
	 */
	protected void setSessionAttribute(Object o) {
		if (o != null) {
			setSessionAttribute(o.getClass(), o);
		}
	}

	protected String getClientIP() {

		return getClientIP(request);

	}

	protected static String getClientIP(HttpServletRequest request) {
		if (request == null) {
			return "";
		}
		String result = request.getRemoteAddr();
		String forwardFor = request.getHeader("x-forwarded-for");
		// Behind a local proxy the real client address comes in x-forwarded-for
		if (forwardFor != null && result.equals("127.0.0.1")) {
			return forwardFor;
		}
		return result;
	}

	/**
	 * A missing query string or URI becomes empty, so callers can concatenate without null checks.
	 */
	public static String getQueryString(HttpServletRequest request) {

		String queryString = request.getQueryString();
		if (queryString == null) {
			queryString = "";
		}
		return queryString;
	}

	public static String getURI(HttpServletRequest request) {

		String uri = request.getRequestURI();
		if (uri == null) {
			uri = "";
		}
		return uri;
	}

	protected String getClientSO() {
		return getClientSO(request);
	}

	/**
	 * Tokens are tested in order, so an agent naming both IPHONE and MAC OS reports IPHONE, and
	 * one naming ANDROID and LINUX reports Android. A missing header gives null, and an
	 * unrecognised agent is logged and returned upper-cased.
	 */
	public static String getClientSO(HttpServletRequest request) {
		String agent = request.getHeader("user-agent");
		if (agent == null) {
			return null;
		}
		agent = agent.toUpperCase();
		if (agent.contains("WINDOWS")) {
			return "Windows";
		} else if (agent.contains("IPHONE")) {
			return "IPHONE";
		} else if (agent.contains("IOS")) {
			return "iOS";
		} else if (agent.contains("MAC OS")) {
			return "MacOS";
		} else if (agent.contains("ANDROID")) {
			return "Android";
		} else if (agent.contains("LINUX")) {
			return "Linux";
		} else {
			LOGGER.warn("SO Desconhecido: " + agent);
			return agent;
		}
	}

	protected String getClientBrowser() {
		return getClientBrowser(request);
	}

	/**
	 * Specific browsers are tested before CHROME/, so an agent carrying EDG/ as well as CHROME/ is
	 * reported as Edge; unrecognised agents are logged and returned upper-cased.
	 */
	public static String getClientBrowser(HttpServletRequest request) {
		String agent = request.getHeader("user-agent");
		if (agent == null) {
			return null;
		}
		agent = agent.toUpperCase();
		if (agent.contains("SAMSUNGBROWSER/")) {
			return "Samsung";
		} else if (agent.contains("OPR/") || agent.contains("OPERA/")) {
			return "Opera";
		} else if (agent.contains("EDG/") || agent.contains("EDGE/")) {
			return "Edge";
		} else if (agent.contains("CHROME/")) {
			return "Chrome";
		} else if (agent.contains("FIREFOX/")) {
			return "Firefox";
		} else if (agent.contains("TRIDENT/")) {
			LOGGER.warn("IE?\n\n" + agent + "\n\n");
			return "IE?";
		} else if (agent.contains("WEBKIT") && agent.contains("SAFARI")) {
			return "Safari";
		} else if (agent.contains("APPLEWEBKIT") && agent.contains(";FB")) {
			return "Facebook";
		} else {
			LOGGER.warn("Browser Desconhecido:\n\n" + agent + "\n\n");
			return agent;
		}
	}

	public Method getMethod() {
		return method;
	}

	/**
	 * The JSP path is prefixed with three parent steps, which the dispatcher resolves against the
	 * current request path; the same response is returned to the caller.
	 */
	public HttpServletResponse forward(String jsp) throws ServletException, IOException {

		RequestDispatcher dispatcher = request.getRequestDispatcher("../../../" + jsp);

		dispatcher.forward(request, response);

		return response;
	}

	/**
	 * Null removes the request attribute rather than storing null.
	 */
	public void setAttribute(String key, Object o) {
		if (o != null) {
			request.setAttribute(key, o);
		} else {
			request.removeAttribute(key);
		}
	}

	/**
	 * Cuts the request URL before the first occurrence of servletPattern: a URL ending in
	 * /app/cmd/Foo/bar with pattern /cmd/ yields everything up to /app. Without a request a
	 * placeholder is returned.
	 */
	public String getAppUrl() {

		if (request == null) {
			return "???.???";
		}

		String result = request.getRequestURL().toString();

		result = result.substring(0, result.indexOf(servletPattern));

		return result;
	}

	/**
	 * Rebuilds the full URL, adding the query string after a question mark when there is one.
	 */
	public String getCompleteUrl() {

		if (request == null) {
			return "???";
		}

		StringBuffer url = request.getRequestURL();
		String queryString = request.getQueryString();

		return (queryString == null) ? url.toString() : url.append('?').append(queryString).toString();
	}

	public String getContextPath() {
		return request.getContextPath();
	}

	@Cors
	@Action
	public String ping() throws Exception {
		return "OK";
	}

	/**
	 * Logs the class, the method name, the strings listed in the LogIt params and the result at
	 * debug level.
	 */
	public void log(Object result, String methodName, LogIt logIt) {
		String[] s = logIt.params();

		LOGGER.debug(getClass() + "." + methodName + "(" + (s.length == 0 ? "" : Arrays.toString(s)) + ") -> " + result);
	}

	public boolean recoverSession() {
		return false;
	}

	/**
	 * One-letter form of getClientSO: '*' for no agent and '?' for an unknown one, with ANDROID
	 * tested right after WINDOWS.
	 */
	protected char getSO() {
		String agent = request.getHeader("user-agent");
		if (agent == null) {
			return '*';
		}
		agent = agent.toUpperCase();
		if (agent.contains("WINDOWS")) {
			return 'W';
		} else if (agent.contains("ANDROID")) {
			return 'A';
		} else if (agent.contains("IPHONE")) {
			return 'I';
		} else if (agent.contains("IOS")) {
			return 'i';
		} else if (agent.contains("MAC OS")) {
			return 'M';
		} else if (agent.contains("LINUX")) {
			return 'L';
		} else {
			return '?';
		}
	}

	/**
	 * One-letter form of the browser, but CHROME/ is tested first here, so agents that also carry
	 * EDG/, OPR/ or SAMSUNGBROWSER/ map to 'C'; '*' means there is no agent.
	 */
	public char getBrowser() {
		String agent = request.getHeader("user-agent");
		if (agent == null) {
			return '*';
		}
		agent = agent.toUpperCase();
		if (agent.contains("CHROME/")) {
			return 'C';
		} else if (agent.contains("WEBKIT") && agent.contains("SAFARI")) {
			return 'A';
		} else if (agent.contains("APPLEWEBKIT") && agent.contains(";FB")) {
			return 'B';
		} else if (agent.contains("SAMSUNGBROWSER/")) {
			return 'S';
		} else if (agent.contains("OPR/") || agent.contains("OPERA/")) {
			return 'O';
		} else if (agent.contains("EDG/") || agent.contains("EDGE/")) {
			return 'E';
		} else if (agent.contains("FIREFOX/")) {
			return 'F';
		} else if (agent.contains("TRIDENT/")) {
			return 'I';
		} else {
			LOGGER.warn("Browser Desconhecido:\n\n" + agent + "\n\n");
			return '?';
		}
	}

	/**
	 * Needs runtime retention because verifyAccess reads it by reflection; an empty roles list
	 * means no restriction.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Security {
		String[] roles() default {};
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD, ElementType.TYPE })
	public @interface Cors {
		// Sentinel meaning the attribute was left unset.
		public static final String NULL = "-";

		public String headers() default NULL;

		public String origin() default NULL;

		public String credentials() default NULL;

		public String methods() default NULL;
	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Action {
		boolean abortIfOverloaded() default false;
	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Readonly {

	}

	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface LogIt {
		String[] params() default {};
	}

	/**
	 * Read by getParams; name is the request parameter to bind.
	 */
	@Target(ElementType.PARAMETER)
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Param {

		// Marks a parameter that has no default value and is therefore required
		static final String SEM_DEFAULT = "*&^%";

		String name();

		String defaultValue() default SEM_DEFAULT;

		boolean noAccent() default false;

		boolean noStrange() default false;

		boolean trim() default true;

		boolean autofill() default false;

		boolean toLowerCase() default false;

		boolean toUpperCase() default false;
	}
}
