/*
 * Runs each HTTP request as a call on a Cmd method and writes what the method returns as JSON,
 * HTML or plain text. service names the thread, applies the session time zone and the udid cookie,
 * and runs the subclass init. It then builds the Cmd and hands it to go, which sets read-only
 * mode, checks overload, access and CORS, invokes the method by reflection and closes the thread's
 * DB connection on every exit. Any exception becomes a plain-text reply: a ToInterfaceException
 * keeps its own status and anything else gets 500.
 */
package telnovo.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.JSONWrapper;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.util.Logger;
import telnovo.util.Str;

public abstract class RestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static class HEADER {
		public static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
		public static final String ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
		public static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
		public static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
		public static final String METHODS_DEFAULT = "GET, HEAD, OPTIONS, POST, DELETE, PUT";
		public static final String CREDENTIALS_DEFAULT = "true";
		public static final String HEADERS_DEFAULT = "Access-Control-Allow-Headers, Access-Control-Request-Method, Origin,Accept, X-Requested-With, Content-Type, Pragma, Cache-Control";
	}

	public static class ENCODING {
		public static final String UTF_8 = "UTF-8";
	}

	public static class CONTENT_TYPE {
		public static final String TEXT_PLAIN = "text/plain";
		public static final String APPLICATION_JSON = "application/json";
		public static final String TEXT_CSV = "text/csv";
		public static final String TEXT_HTML = "text/html";
		public static final String IMAGE_PNG = "image/png";
		public static final String IMAGE_JPG = "image/jpg";
		public static final String APPLICATION_JAVASCRIPT = "application/javascript";
		public static final String APPLICATION_PDF = "application/pdf";
	} 

	/**
	 * Built through ToInterfaceException(String), so an overload refusal reaches the client with
	 * status 400.
	 */
	public static class OverloadedException extends ToInterfaceException {
		
		public OverloadedException(String msg) {
			super(msg);
		}
		
	}
	
	
	//====================================================================================================================

	private final static Logger LOGGER = Logger.getLogger();

	public final static Jsonnable EMPTY_JSON = new Jsonnable() {		
		@Override
		public String toJson() {
			return "{}";
		}

		@Override
		public void printJson(PrintWriter writer) {
			writer.print(toJson());
		}
	};


	//====================================================================================================================	
	public static int threadName = 10;
	/**
	 * Counts requests currently inside service. It goes up in the start log and down in the
	 * finally block, so it returns to its earlier value even when the command fails.
	 */
	private static int marcaDagua = 0;	

	//====================================================================================================================	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Object result;
		Date t0 = new Date();
		// Built before the try so the error handler, alert and the timing log can all use it; a
		// request without a query string shows as ?null.
		String url = request.getMethod()+" "+request.getRequestURL()+"?"+request.getQueryString();
		try {
			setThreadName(request);
			setTimezone(request);
			cookieUDID(request,response);
			LOGGER.inicio(marcaDaguaMais()+"/"+DB.getThreadCount()+"/"+DB.count,Cmd.getClientIP(request),url);
			init(request);
			Cmd c = Cmd.getInstance(request,response,getServletContext(),getServletPattern());
			result = go(c,request,response);
			if (result==null) result = EMPTY_JSON;
			// The first matching branch wins, so this order decides how a result that fits several
			// types is written; the org.json branches indent by 2 spaces.
			if (result instanceof JSONWrapper) {
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.getWriter().append(((JSONWrapper)result).toString(2));
			} else if (result instanceof JSONObject) {
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.getWriter().append(((JSONObject)result).toString(2));
			} else if (result instanceof JSONArray) {
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.getWriter().append(((JSONArray)result).toString(2));
			} else if (result instanceof Jsonnable) {
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				((Jsonnable)result).printJson(response.getWriter());
			} else if (result instanceof RecordList) {
				Json j = ((RecordList)result).getJson();
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				j.printJson(response.getWriter());				
			} else if (result instanceof List) {
				Json j = new Json();
				j.set("list",result);
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				j.printJson(response.getWriter());				
			} else if (result instanceof Object[]) {
				Json j = new Json();
				j.set("list",result);
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				j.printJson(response.getWriter());				
			} else if (result instanceof String) {
				// Only a string containing the exact lowercase tag <html> is sent as text/html;
				// <HTML> or <html lang=...> go out as text/plain.
				if (((String) result).contains("<html>"))
					response.setContentType(CONTENT_TYPE.TEXT_HTML);
				else
					response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.getWriter().println(result);
			} else if (result!=response) {
				throw new RuntimeException("unknown type returned:"+result.getClass().getName());
			}
		} catch (ToInterfaceException e) {
			if (request.getRequestURL().toString().contains("localhost")) {
				System.err.println("*** O stacktrace abaixo aparece somente quando http://localhost/");
				e.printStackTrace();
			}			
			LOGGER.error(e);
			response.setStatus(e.getHttpErrorCode());
			response.setCharacterEncoding(ENCODING.UTF_8);
			response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
			response.getWriter().println(e.getMessage());
		} catch (Exception e) {
			LOGGER.error(e,"Erro no CMD");
			String msg=Exceptions.getMessage(e);
			response.setStatus(HttpCode.ERRO_INTERNO_500.getCode());
			response.setCharacterEncoding(ENCODING.UTF_8);
			response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
			response.getWriter().println(msg);
			alert(e,url);
		} finally {
			// Clears the zone set by setTimezone so that a later request on the same thread does
			// not inherit it.
			Datetime.setThreadTimezone(null);
			long ms = Datetime.dateDiffInMiliSeconds(new Date(), t0);
			trataMS(ms,url);
			LOGGER.fim(t0,marcaDaguaMenos()+" / "+DB.getThreadCount()+"/"+DB.count,url);
		}
	}


	//====================================================================================================================	
	// expires every earlier "udid" cookie, keeps the last one and appends its value to the thread name
	private void cookieUDID(HttpServletRequest request, HttpServletResponse response) {
		String id="";
		Cookie cc[] = request.getCookies();
		if (cc!=null) {
			Cookie cAnterior = null;
			for (Cookie c:cc) {
				if (c.getName().equals("udid")) {
					if (cAnterior!=null) {
						LOGGER.debug("*** removendo",cAnterior.getName());
						cAnterior.setMaxAge(0);
						response.addCookie(cAnterior);
					}
					// Each udid cookie overwrites id, so the last one in the request wins. With no
					// udid cookie, id stays empty and the thread name is left as setThreadName
					// made it.
					id = c.getValue();
					cAnterior = c;
				}
			}
		}
		if (!id.isEmpty()) {
			Thread.currentThread().setName(Thread.currentThread().getName()+"-"+id);
		}
	}

	//====================================================================================================================
	public void trataMS(long ms,String url) {
	}
	
	/**
	 * trataMS and alert are empty hooks that subclasses override: one receives each request's
	 * elapsed milliseconds, the other each unexpected exception with its URL.
	 */
	public void alert(Exception e,String url) {
	}

	//====================================================================================================================	
	//====================================================================================================================	
	public static int getMarcaDagua () {
		return marcaDagua;
	}
	
	//====================================================================================================================	
	synchronized public static int marcaDaguaMais() {
		return ++marcaDagua;
	}

	//====================================================================================================================	
	synchronized public static int marcaDaguaMenos() {
		return --marcaDagua;
	}

	//====================================================================================================================	
	public static int getThreadCounter () {
		return threadName;
	}

	//====================================================================================================================	
	synchronized public static int threadCounterMais () {
		// Keeps values from 10 to 995: from 995 the increment gives 996, which exceeds the limit
		// and resets to 10.
		if (++threadName>995) threadName = 10;
		return threadName;
	}
	
	//====================================================================================================================	
	private String SERVLET_PATTERN=null; 
	
	//====================================================================================================================
	public String getServletPattern() {
		// Read once from the subclass's @WebServlet annotation and cached. A subclass without the
		// annotation, or with no values, fails here.
		if (SERVLET_PATTERN==null) {
			WebServlet a = getClass().getAnnotation(WebServlet.class);
			String v[] = a.value();
			SERVLET_PATTERN = v[0];
		}
		return SERVLET_PATTERN;
	}
	
	//====================================================================================================================	
	protected abstract void init(HttpServletRequest request) throws Exception;

	//====================================================================================================================	
	public void setTimezone(HttpServletRequest request) {
		String attribute = timeZoneSessionAttribute();
		setTimezone(request,attribute);
	}

	//====================================================================================================================	
	public static void setTimezone(HttpServletRequest request, String attribute) {
		// getSession() creates a session when there is none. A missing or empty attribute leaves
		// the thread zone as it is, and an unknown zone ID gives GMT through TimeZone.getTimeZone.
		HttpSession session = request.getSession();
		if (session!=null) {
			String timezone = (String) session.getAttribute(attribute);
			if (timezone!=null && !timezone.isEmpty()) Datetime.setThreadTimezone(TimeZone.getTimeZone(timezone));
		}
	}

	//====================================================================================================================	
	protected String timeZoneSessionAttribute() {
		return "timezone";
	}
	
	//====================================================================================================================	
	public static void setThreadName (String url) {
		// The counter is inserted before the first dash: with counter 12, abc-xyz becomes
		// abc-12-xyz and abc becomes abc-12.
		int i = url.indexOf('-');
		if (i!=-1) {
			url = url.substring(0,i)+"-"+threadCounterMais()+url.substring(i);
		} else {
			url = url+"-"+threadCounterMais();
		}
		Thread.currentThread().setName(url);
	}
	
	//====================================================================================================================	
	public static void setThreadName (String url,String query) {
		int emp = 0;
		// emp is read from the raw query up to the next &, so emp=7&x=1 gives 7; the -e suffix is
		// added only when the value is above 0.
		if (query!=null && query.contains("emp=")) {
			String s = query.substring(query.indexOf("emp=")+"emp=".length());
			if (s.indexOf('&')!=-1) s = s.substring(0,s.indexOf('&'));
			emp = Str.strToInt(s);
		}
		// A URL ending Cmd/Foo/list, with counter 40 and emp 7, gives the name Foo-40-e7; a URL
		// with neither Cmd/ nor Facade/ keeps the whole URL.
		if (url.contains("Cmd/")) {
			String action = url.substring(url.indexOf("Cmd/")+"Cmd/".length());
			if (action.contains("/")) action = action.substring(0,action.indexOf('/')); 
			url=action+"-";
		} else if (url.contains("Facade/")) {
			String action = url.substring(url.indexOf("Facade/")+"Facade/".length());
			if (action.contains("/")) action = action.substring(0,action.indexOf('/')); 
			url=action+"-";
		} else {
			url = url+"-";
		}
		Thread.currentThread().setName(url+threadCounterMais()+(emp>0?"-e"+emp:""));
	}

	//====================================================================================================================	
	public static void setThreadName(HttpServletRequest request) {
		// delim stays empty until the first part is added, so the name never starts with a dash.
		// The parts are the action, then U_ and the user name, then E_ and the company name or
		// else e_ and the emp query value, then the counter.
		String name ="";
		String delim="";
		String url = request.getRequestURL().toString();
		if (url.contains("Cmd/")) {
			String action = url.substring(url.indexOf("Cmd/")+"Cmd/".length());
			if (action.contains("/")) action = action.substring(0,action.indexOf('/')); 
			name+=delim+action;
			delim="-";
		} else if (url.contains("Facade/")) {
			String action = url.substring(url.indexOf("Facade/")+"Facade/".length());
			if (action.contains("/")) action = action.substring(0,action.indexOf('/')); 
			name+=delim+action;
			delim="-";
		}
		String query = request.getQueryString();
		HttpSession session = request.getSession();
		if (session!=null) {
			String u = (String) session.getAttribute("usr_nome");
			if (u!=null) {
				name+=delim+"U_"+Str.left(u,6).trim().replace(' ','_');
				delim="-";
			}
			String e = (String) session.getAttribute("emp_nome");
			if (e!=null) {
				name+=delim+"E_"+Str.left(e,5).trim().replace(' ','_');
				delim="-";
			} else if (query!=null && query.contains("emp=")) {
				String s = query.substring(query.indexOf("emp=")+"emp=".length());
				if (s.indexOf('&')!=-1) s = s.substring(0,s.indexOf('&'));
				int emp = Str.strToInt(s);
				name+=delim+"e_"+emp;
				delim="-";
			}
		}
		name+=delim+threadCounterMais();
		Thread.currentThread().setName(name);
	}
	
	//====================================================================================================================	
	private Object go(Cmd c,HttpServletRequest request, HttpServletResponse response) {
		// The outer finally closes the thread's DB connection whether the command returned, was
		// refused or threw.
		try {
			Object result;
			Method method = c.getMethod();
			// Set on every call, and false when @Readonly is absent, so a value left by an earlier
			// call is replaced.
			DB.setReadonly(method.isAnnotationPresent( Cmd.Readonly.class ));
			if (method.isAnnotationPresent( Cmd.Action.class )) {
				// Only @Action methods with abortIfOverloaded are refused. This throw is outside
				// the inner try, so it skips the rollback branches.
				if (DB.isOverloaded()) {
					Cmd.Action action = method.getAnnotation( Cmd.Action.class);
					if (action.abortIfOverloaded()) {
						throw new OverloadedException("OVERLOADED... Please wait few minutes and try again:");
					}
				}
			}
			try {
				c.verifyAccess();
			} catch (ToInterfaceException e){
				// A refusal whose message contains Sem sessão gets one retry after recoverSession
				// succeeds; any other refusal, or a failed recovery, is rethrown.
				if (e.getMessage().contains("Sem sessão")) {
					if (!c.recoverSession()) throw e;
					c.verifyAccess(); // se não me derem O.K. vai jogar a exception
				} else {
					throw e;
				}
			}
			try {
				if (c.getClass().isAnnotationPresent( Cmd.Cors.class ) || method.isAnnotationPresent( Cmd.Cors.class )) {
					Cmd.Cors a = method.getAnnotation(Cmd.Cors.class);
					if (a==null) a = c.getClass().getAnnotation(Cmd.Cors.class);
					doCORS(request, response, a);
				}
				// This is a substring test, so OPTIONS and HEAD skip the invocation and answer OK,
				// still carrying the CORS headers set above.
				if ("POST,PUT,GET,DELETE".contains(request.getMethod())) {
					Object params[] = c.getParams();
					result = method.invoke(c, params);

					if (method.isAnnotationPresent( Deprecated.class )) {
						LOGGER.warn("Chamada de método deprecado **************************");
					}
					if (method.isAnnotationPresent(Cmd.LogIt.class)) {
						Cmd.LogIt logIt = method.getAnnotation(Cmd.LogIt.class);
						c.log(result,method.getName(),logIt);
					}
				} else {
					LOGGER.debug("METHOD:-----------"+request.getMethod());
					result = "OK";
				}
				return result;
			} catch (OverloadedException e) {
				throw e;
			} catch (IllegalAccessException e) {
				DB.rollbackTransaction();
				freeResourcesOnException();
				throw new RuntimeException("Error calling: "+method.getName(),e);
			} catch (IllegalArgumentException e) {
				DB.rollbackTransaction();
				freeResourcesOnException();
				throw new RuntimeException("Argument error when calling: "+method.getName(),e);
			} catch (ToInterfaceException e) {
				DB.rollbackTransaction();
				freeResourcesOnException();
				throw e;
			} catch (InvocationTargetException e) {
				// The command's own exceptions arrive wrapped; a ToInterfaceException inside is
				// rethrown unwrapped so its status reaches the client.
				freeResourcesOnException();
				Throwable t=e.getTargetException();
				if (t instanceof ToInterfaceException) {
					throw (ToInterfaceException) t;
				}
				String msg = t.getMessage();
				if (msg==null || msg.isEmpty()) msg = t.getClass().getName();
				String msg2 = traduzErro(msg);
				// The comparison is by reference, so only returning the very same String counts as
				// untranslated; an equal new String is sent as a translation.
				if (msg2==msg) {
					e.printStackTrace();
					throw new RuntimeException(msg,e);
				}
				// The (msg, e) constructor sets no status, so the translated message is answered
				// with 500.
				throw new ToInterfaceException(msg2,e);
			}
		} finally {
			DB.closeThreadConnection();
		}
	}

	//====================================================================================================================	
	public abstract String traduzErro(String s);
	//====================================================================================================================	
	public abstract void freeResourcesOnException();

	//====================================================================================================================	
	public static void doCORS(HttpServletRequest request, HttpServletResponse response, Cmd.Cors c) {
		String referrer = request.getHeader("origin");
		if (referrer==null || referrer.isEmpty()) referrer = request.getHeader("referer");
		boolean temReferrer = referrer!=null && !referrer.isEmpty(); 
		// An element counts as set only when it differs from Cmd.Cors.NULL; with no annotation
		// every flag is false.
		boolean temOrigin = c!=null && c.origin()!=null && !Cmd.Cors.NULL.equals(c.origin());
		boolean temHeaders = c!=null && c.headers()!=null && !Cmd.Cors.NULL.equals(c.headers());
		boolean temMethods = c!=null && c.methods()!=null && !Cmd.Cors.NULL.equals(c.methods());
		boolean temCredentials = c!=null && c.credentials()!=null && !Cmd.Cors.NULL.equals(c.credentials());
		if (c!=null) LOGGER.debug("*** Cors *** - ",temReferrer,referrer,"origin="+temOrigin,c.origin(),
				"methods="+temMethods,c.methods(),
				"headers="+temHeaders,c.headers(),
				"cred="+temCredentials,c.credentials());
		if (temOrigin) {
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_ORIGIN, c.origin()); 
		} else if (temReferrer) {
			// keep only scheme and host of the referrer
			int i = referrer.indexOf('/',"https://".length());
			// The search starts past the scheme's double slash, so the first slash found ends the
			// host; when there is no later slash, the referrer is used whole.
			if (i>0) referrer = referrer.substring(0, i);
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_ORIGIN, referrer);
		} else {
			// With no annotation origin and neither Origin nor Referer, any origin is allowed, and
			// the credentials header is sent only if @Cors sets credentials.
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
		}
		if (temCredentials) {
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_CREDENTIALS, c.credentials());
		} else if (temOrigin) { // credentials only for an origin that @Cors names, never for one taken from the request
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_CREDENTIALS, HEADER.CREDENTIALS_DEFAULT);
		}
		// When the annotation leaves methods or headers unset, the HEADER defaults are used only
		// if the request named an origin or referer; otherwise that header is left out.
		if (temMethods) {
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_METHODS, c.methods());
		} else if (temReferrer) {
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_METHODS, HEADER.METHODS_DEFAULT);
		}
		if (temHeaders) {
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_HEADERS, c.headers());
		} else if (temReferrer) {
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_HEADERS, HEADER.HEADERS_DEFAULT);		
		}
	}
	
}
