/*
 * Hands out JDBC connections, from either a JNDI data source (setJNDI) or a DBCP2 pool built from
 * driver, url and credentials (setDefault). Each borrowed connection gets its session time zone
 * set from the thread's time zone and autocommit turned back on. Maps keyed by thread id tie each
 * thread to one shared connection, the caller that opened its transaction, the time it was
 * acquired and a readonly flag. startTransaction, the commit and rollback methods and
 * closeThreadConnection read and update these maps together. When a replica data source exists, a
 * background monitor polls its replication lag, and threads flagged readonly get replica
 * connections only while the replica is not behind.
 */
package telnovo.db;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

import telnovo.db2.Entity;
import telnovo.db2.SqlDB;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.util.Logger;
import telnovo.util.SynchronizedCounter;
import telnovo.util.Tools;

public class DB {
	public static final Logger LOGGER = Logger.getLogger();
	/**
	 * isOverloaded reports overload once more than this many threads hold a thread connection, so
	 * 151 triggers it and 150 does not.
	 */
	private static final int OVERLOADED_THREAD_COUNT = 150;

	final static public String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

	/**
	 * Null until setJNDI or createDatasource sets it, and reset by destroyPool and by
	 * getThreadConnection's "Pool not open" recovery; getConnectionFromDatasource rebuilds it on
	 * demand from the setDefault settings.
	 */
	private static DataSource ds;
	/**
	 * Set only by setJNDI when a data source named with the "ro" suffix exists; while it stays
	 * null, no connection is routed to a replica.
	 */
	private static DataSource dsReadonly;
	private static String driver;
	private static String url;
	private static String user;
	private static String pass;
	private static String testQuery;

	/**
	 * Only the first call takes effect, because driver is non-null afterwards; later calls with
	 * other settings are silently ignored.
	 */
	public static synchronized void setDefault(String driver, String url, String user, String pass, String testQuery) {
		if (DB.driver != null) {
			return;
		}
		DB.driver = driver;
		DB.url = url;
		DB.user = user;
		DB.pass = pass;
		DB.testQuery = testQuery;
		createDatasource();
	}

	/**
	 * Replaces ds unconditionally, even if setDefault already built a pool. A missing "ro" entry
	 * is caught and only logged.
	 */
	public static void setJNDI(String name) throws NamingException {
		Context initContext = new InitialContext();
		Context envContext = (Context) initContext.lookup("java:/comp/env");
		ds = (DataSource) envContext.lookup(name);
		if (ds != null) {
			LOGGER.warn("POOL-className: " + ds.getClass().getName());
			if (ds instanceof org.apache.tomcat.jdbc.pool.DataSource) {
				LOGGER.warn("POOL1: org.apache.tomcat.jdbc.pool.DataSource");
			} else if (ds instanceof PoolingDataSource) {
				LOGGER.warn("POOL2: org.apache.commons.dbcp2.PoolingDataSource");
			}
		}
		try {
			dsReadonly = (DataSource) envContext.lookup(name + "ro");
			LOGGER.warn("******* READONLY Datasource [" + name + "ro" + "].");
			// The monitor is started only after the replica lookup succeeds; until its first poll,
			// secondsBehind stays null, so replica routing stays off.
			Tools.runOnce(readonlyMonitor, null, 1000);
		} catch (Exception e) {
			LOGGER.warn("Datasource [" + name + "ro" + "] does not exist.");
		}
	}

	/**
	 * The monitor stores its own thread here when it starts, so shutdown can interrupt it.
	 */
	private static Thread theThread = null;

	/**
	 * theThread is cleared before the interrupt, so a second call does nothing; the monitor sees
	 * the interrupt at the top of its next pass.
	 */
	public static synchronized void shutdown() {
		if (theThread != null) {
			Thread theThread2 = theThread;
			theThread = null;
			LOGGER.debug("Interrompendo Thread");
			theThread2.interrupt();
		}
	}

	/**
	 * Forces readonly threads onto the primary until the monitor's next poll overwrites the value.
	 */
	public static void setReplicationLate() {
		secondsBehind = 9999;
	}

	/**
	 * Null means replication is stopped or unknown and a positive value means it is late; only
	 * zero or less lets readonly threads use the replica.
	 */
	private static Integer secondsBehind = null;
	// Polls the replica every 10 seconds and records how far it is behind the master
	private static Tools.MyRunnable readonlyMonitor = new Tools.MyRunnable() {
		// Thread.interrupted is static but is called through an instance below; the annotation
		// silences that warning.
		@SuppressWarnings("static-access")
		@Override
		public void run() {
			Thread.currentThread().setName("ReadonlyMonitor");
			theThread = Thread.currentThread();
			while (true) {
				if (Thread.currentThread().interrupted()) {
					return;
				}
				if (Tools.shutingDown()) {
					return;
				}
				Connection conn = null;
				Statement stmt = null;
				ResultSet rs = null;
				try {
					conn = dsReadonly.getConnection();
					stmt = conn.createStatement();
					stmt.execute("show slave status");
					rs = stmt.getResultSet();
					rs.next();
					Entity e = new Entity<>();
					SqlDB.loadEntity(rs, e, true);
					secondsBehind = e.getInteger("seconds_behind_master");
					if (secondsBehind == null) {
						LOGGER.warn("Replication STOPPED");
					} else if (secondsBehind > 0) {
						LOGGER.warn("Replication LATE " + secondsBehind);
					}
				} catch (Exception e) {
					LOGGER.warn("Readonly MONITOR");
					e.printStackTrace();
					// Any failure, including an unreachable replica, resets the lag to null, so
					// readonly threads fall back to the primary until a later poll succeeds.
					secondsBehind = null;
				} finally {
					// The private close helpers swallow their exceptions, so one failed close
					// cannot skip the others or end the loop.
					rs = close(rs);
					stmt = close(stmt);
					conn = close(conn);
				}
				Tools.sleepSeconds(10);
			}
		}

	};

	/**
	 * The pool is built in layers: DriverManagerConnectionFactory opens raw connections,
	 * PoolableConnectionFactory wraps them and GenericObjectPool holds them. setPool links the
	 * factory back to its pool before the PoolingDataSource is built on top. Being synchronized
	 * with an ds check, concurrent callers build at most one pool.
	 */
	private static synchronized void createDatasource() {
		if (ds != null) {
			return;
		}
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(url, user, pass);
		PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, null);
		ObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<PoolableConnection>(poolableConnectionFactory);
		poolableConnectionFactory.setPool(connectionPool);
		ds = new PoolingDataSource<PoolableConnection>(connectionPool);
		LOGGER.warn("POOL-className: " + ds.getClass().getName());
		// Throwable is caught because the Tomcat pool class referenced here may not be loadable at
		// run time.
		try {
			if (ds instanceof org.apache.tomcat.jdbc.pool.DataSource) {
				LOGGER.warn("POOL1: org.apache.tomcat.jdbc.pool.DataSource");
			} else if (ds instanceof PoolingDataSource) {
				LOGGER.warn("POOL2: org.apache.commons.dbcp2.PoolingDataSource");
			}
		} catch (Throwable e) {
			LOGGER.warn("POOL3: " + e.getMessage());
		}
	}

	/**
	 * Incremented for each connection handed out by getConnectionFromPoolAndSetTimezone, and
	 * decremented by closeConnection and closeThreadConnection.
	 */
	public static SynchronizedCounter count = new SynchronizedCounter();
	/**
	 * Starts at class load, so the first limpaPool attempt can happen only after five minutes have
	 * passed.
	 */
	public static Date ultimaTentativaDeLimpeza = new Date();

	/**
	 * Times the borrow: when it takes more than one second, it logs and, at most once every five
	 * minutes, calls limpaPool. It then sets the session time zone; for example, the ID
	 * "GMT-03:00" becomes "-03:00". A bare "GMT" leaves an empty ID, which is replaced by
	 * "America/Recife".
	 */
	private static Connection getConnectionFromPoolAndSetTimezone() throws SQLException {
		Connection result = null;
		try {
			Date d = new Date();
			result = getConnectionFromDatasource();
			if (result != null) {
				count.increment();
			}
			if (Datetime.untilNowInSecond(d) > 1) {
				LOGGER.warn("Demorou pra pegar conexão:  " + Datetime.untilNowInSecond(d) + "s - numero de threads:"
						+ DB.getThreadCount() + " ultimaLimpeza:" + ultimaTentativaDeLimpeza);
				if (Datetime.secondsUntilNow(ultimaTentativaDeLimpeza) > 5 * 60) {
					ultimaTentativaDeLimpeza = new Date();
					// The pre-incremented value lets limpaPool refuse calls that a newer one has
					// superseded: if two threads raise the counter to 3 and then 4 before either
					// enters, the one holding 3 is refused.
					limpaPool(++semaphoroLimpaPool);
				}
			}
			TimeZone tz = Datetime.getThreadTimezone();
			if (tz != null) {
				Statement stmt = result.createStatement();
				try {
					String tzID = tz.getID();
					if (tzID.startsWith("GMT")) {
						tzID = tzID.substring("GMT".length());
					}
					if (tzID.isEmpty()) {
						tzID = "America/Recife";
						tz = TimeZone.getDefault();
					}
					// Like addThread, the statement carries a comment with the host and thread
					// name.
					stmt.execute("SET SESSION time_zone = '" + tzID + "' /* 1 [" + _host() + " " + Thread.currentThread().getName() + " xxx*/");
					stmt.close();
				} catch (Exception e) {
					// After an empty ID, tz is the JVM default here. Only America/Sao_Paulo gets a
					// retry, and if that retry throws, the outer SQLException handler closes the
					// connection. Other failures are printed and the connection is still returned.
					if (tz.getID().equals("America/Sao_Paulo")) {// formas alternativas do BRASIL [Brazil/West,Brazil/East,America/Sao_Paulo]
						stmt.execute("SET SESSION time_zone = 'Brazil/East' /* 2 [" + _host() + " " + Thread.currentThread().getName() + " xxx*/");
						stmt.close();
					} else {
						e.printStackTrace();
					}
				} finally {
					close(stmt);
				}
			}
			// The transaction methods treat autocommit false as an open transaction, so a
			// connection handed out with autocommit off would look like one already started.
			if (result.getAutoCommit() == false) {
				result.setAutoCommit(true);
			}
			connectedOnce = true;
			return result;
		} catch (NullPointerException e) {
			closeConnection(result);
			e.printStackTrace();
			throw new SQLException("Datasource não iniciado");
		} catch (SQLException e) {
			closeConnection(result);
			throw e;
		} catch (Exception e) {
			closeConnection(result);
			e.printStackTrace();
			throw new SQLException("DB error [" + url + " sql:" + testQuery + "," + e.getMessage() + "]", e);
		}
	}

	/**
	 * A replica connection is used only when dsReadonly exists, the lag is zero or less and the
	 * calling thread is flagged readonly. A replica failure clears the readonly flags of every
	 * thread, not just this one, and falls back to the primary.
	 */
	private static Connection getConnectionFromDatasource() throws SQLException {
		if (dsReadonly != null) {
			if (secondsBehind == null) {
				LOGGER.debug("***** Replication stopped *****");
			} else if (secondsBehind > 0) {
				LOGGER.debug("***** Replication late! " + secondsBehind + " seconds behind *****");
			} else {
				long threadId = Thread.currentThread().getId();
				Boolean readonly = threadReadonly.get(threadId);
				if (readonly != null && readonly) {
					try {
						return dsReadonly.getConnection();
					} catch (Exception e) {
						e.printStackTrace();
						threadReadonly.clear();
					}
				}
			}
		}
		if (ds == null) {
			createDatasource();
		}
		return ds.getConnection();
	}

	private static int semaphoroLimpaPool = 0;

	/**
	 * When ds is a Tomcat pool, it runs checkAbandoned and checkIdle. If the Tomcat class cannot
	 * be loaded, one of the catches returns false before any driver is touched; otherwise it
	 * returns true.
	 */
	private static synchronized boolean limpaPool(int x) {
		if (x < semaphoroLimpaPool) {
			LOGGER.warn("já limpou pool [" + x + "," + semaphoroLimpaPool + "]: " + ultimaTentativaDeLimpeza);
			return false;
		}
		try {
			if (ds != null) {
				try {
					Class.forName("org.apache.tomcat.jdbc.pool.DataSource");
					if (ds instanceof org.apache.tomcat.jdbc.pool.DataSource) {
						LOGGER.warn("limpando pool");
						((org.apache.tomcat.jdbc.pool.DataSource) ds).checkAbandoned();
						((org.apache.tomcat.jdbc.pool.DataSource) ds).checkIdle();
						LOGGER.warn("pool limpo");
					}
				} catch (java.lang.Error e) {
					LOGGER.warn(e.getMessage());
					return false;
				}
			}
		} catch (Exception e) {
			LOGGER.error(e, "Erro limpando pool");
			return false;
		}

		// Drivers that accept url are kept; when url is null, as in a JNDI-only setup, every
		// registered driver is deregistered. A failure on one driver is logged and skipped.
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			Driver driver = drivers.nextElement();
			try {
				if (url != null && driver.acceptsURL(url)) // o pool de setDefault abre conexões por este driver
					continue;
				DriverManager.deregisterDriver(driver);
				LOGGER.debug("Driver JDBC desregistrado:", driver);
			} catch (Exception e) {
				LOGGER.debug("Erro ao desregistrar driver JDBC", driver);
			}
		}

		return true;

	}

	/**
	 * The result is not recorded in threadConnections; the caller owns it and releases it with
	 * closeConnection so count stays balanced.
	 */
	public static Connection getConnection() throws SQLException {
		return getConnectionFromPoolAndSetTimezone();
	}

	/**
	 * Keyed by thread id: the thread's shared connection, the class and method that opened its
	 * transaction, when the connection was acquired, and the readonly flag.
	 */
	public static Map<Long, Connection> threadConnections = new ConcurrentHashMap<>();
	public static Map<Long, String> threadTransactions = new ConcurrentHashMap<>();
	public static Map<Long, Date> threadTime = new ConcurrentHashMap<>();
	public static Map<Long, Boolean> threadReadonly = new ConcurrentHashMap<>();

	/**
	 * Reuses the thread's connection while it is open; otherwise it borrows one and drops any
	 * stale transaction owner, since a new connection starts in autocommit. Readonly routing
	 * applies only at this borrow. On "Pool not open", it rebuilds ds once and retries; a second
	 * failure propagates.
	 */
	public static Connection getThreadConnection() throws SQLException {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		if (conn == null || conn.isClosed()) {
			if (conn != null && conn.isClosed()) {
				LOGGER.warn("Conexão estava fechada **********");
			}
			try {
				conn = getConnectionFromPoolAndSetTimezone();
			} catch (SQLException e) {
				if (e.getMessage().contains("Pool not open")) {
					destroyPool();
					ds = null;
					createDatasource();
					LOGGER.error(e);
					LOGGER.warn("Tentando conectar direto");
					conn = getConnectionFromPoolAndSetTimezone();
				} else {
					throw e;
				}
			}
			threadConnections.put(threadId, conn);
			threadTime.put(threadId, new Date());
			threadTransactions.remove(threadId);
		}
		return conn;
	}

	/**
	 * False removes the entry instead of storing it; isReadonly treats a missing entry as false.
	 */
	public static void setReadonly(boolean readonly) {
		long threadId = Thread.currentThread().getId();
		if (readonly) {
			threadReadonly.put(threadId, readonly);
		} else {
			threadReadonly.remove(threadId);
		}
	}

	public static boolean isReadonly() {
		long threadId = Thread.currentThread().getId();
		Boolean readonly = threadReadonly.get(threadId);
		if (readonly == null) {
			return false;
		}
		return readonly;
	}

	/**
	 * count is decremented before closing, even when the close fails.
	 */
	public static void closeConnection(Connection conn) {
		if (conn != null) {
			count.decrement();
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * All map entries, including the readonly flag, are removed before closing. If an owner was
	 * recorded and autocommit is off, it rolls back and logs a stack trace showing where the
	 * uncommitted connection was closed. It returns null, or the connection itself only when its
	 * close threw.
	 */
	public static Connection closeThreadConnection() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		if (conn != null) {
			count.decrement();
			threadConnections.remove(threadId);
			threadTime.remove(threadId);
			threadReadonly.remove(threadId);
			try {
				try {
					if (threadTransactions.containsKey(threadId)) {
						threadTransactions.remove(threadId);
						if (conn.getAutoCommit() != true) {
							LOGGER.warn("FAZENDO ROLLBACK DE CONEXAO FECHADA SEM COMMIT");
							conn.rollback();
							LOGGER.warn(Exceptions.getStackTraceAsString(new Exception("Erro artificial para pegar o trace")));
						}
					}
				} catch (SQLException e) {
					if (!"Connection has already been closed.".equalsIgnoreCase(e.getMessage())) {
						LOGGER.error(e, "Fechando Conexao 1");
					}
				} catch (Exception e) {
					LOGGER.error(e, "Fechando Conexao 2");
				} finally {
					conn.close();
					conn = null;
				}
			} catch (SQLException e) {
				LOGGER.error(e, "Fechando Conexao 3");
			}
		}
		return conn;
	}

	/**
	 * A readonly thread first drops its connection and flag, so the transaction runs on the
	 * primary. Nested calls return early, so only the outermost caller is recorded as owner.
	 */
	public static void startTransaction() throws SQLException {
		if (isReadonly()) {
			closeThreadConnection();
			setReadonly(false);
		}
		long threadId = Thread.currentThread().getId();
		String methodname = threadTransactions.get(threadId);
		if (methodname != null) {
			return;
		}
		String callerMethod = Exceptions.getCallerClassAndMethod();
		Connection conn = getThreadConnection();
		if (conn == null) {
			throw new SQLException("No connection to DB");
		}
		conn.setAutoCommit(false);
		threadTransactions.put(threadId, callerMethod);
	}

	/**
	 * Commits only when the caller matches the recorded owner. For example, if A starts a
	 * transaction and then calls B, which also calls startTransaction and this method, B's commit
	 * is skipped and A's commit succeeds.
	 */
	public static void commitTransactionIfStartedInThisMethod() throws SQLException {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		if (conn == null || conn.getAutoCommit()) {
			return;
		}
		String callerMethod = Exceptions.getCallerClassAndMethod();
		String methodname = threadTransactions.get(threadId);
		if (!callerMethod.equals(methodname)) {
			LOGGER.debug("commit em outro método", callerMethod, methodname);
			return;
		}
		conn.commit();
		conn.setAutoCommit(true);
		threadTransactions.remove(threadId);
	}

	/**
	 * Commits whatever transaction the thread has open, regardless of which method started it.
	 */
	public static void commitTransactionAnyway() throws SQLException {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		if (conn == null || conn.getAutoCommit()) {
			return;
		}
		conn.commit();
		conn.setAutoCommit(true);
		threadTransactions.remove(threadId);
	}

	/**
	 * An open transaction keeps the connection for its owner to commit; otherwise the thread's
	 * connection is closed.
	 */
	public static void closeThreadConnectionIfNoTransaction() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		try {
			if (conn == null || conn.getAutoCommit()) {
				closeThreadConnection();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no connection or no open transaction, it returns without touching the owner entry;
	 * otherwise the entry is removed even when the rollback fails.
	 */
	public static void rollbackTransaction() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		try {
			if (conn == null || conn.getAutoCommit()) {
				return;
			}
			conn.rollback();
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		threadTransactions.remove(threadId);
	}

	/**
	 * An error while reading autocommit counts as no transaction.
	 */
	public static boolean hasTransaction() {
		long threadId = Thread.currentThread().getId();
		Connection conn = threadConnections.get(threadId);
		try {
			if (conn == null) {
				return false;
			}
			return conn.getAutoCommit() == false;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static Map<Long, Date> getThreadtime() {
		return threadTime;
	}

	/**
	 * Only nulls ds; the next borrow in getConnectionFromDatasource rebuilds it from the
	 * setDefault settings.
	 */
	public static synchronized void destroyPool() {
		LOGGER.warn("destroyPool----------------------------");
		try {
			if (ds != null) {
				LOGGER.warn("ds: " + ds.getClass().getName());
				ds = null;
			} else {
				LOGGER.warn("DB.ds null----------------------------");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Counts threads holding a thread connection; connections taken through getConnection are not
	 * included.
	 */
	public static int getThreadCount() {
		if (threadConnections == null) {
			return -1;
		}
		return threadConnections.size();
	}

	/**
	 * The checks run in order and the first hit returns true; the two slow-query tests defer to
	 * SqlDB.
	 */
	public static boolean isOverloaded() {
		if (getThreadCount() > OVERLOADED_THREAD_COUNT) {
			LOGGER.warn("Overloaded Thread:" + getThreadCount());
			return true;
		}
		if (SqlDB.slowQuery10sBefore(60)) {
			LOGGER.warn("Overloaded Slow 10s");
			return true;
		}
		if (SqlDB.slowQuery2sBefore(10)) {
			LOGGER.warn("Overloaded Slow 2s");
			return true;
		}
		return false;
	}

	/**
	 * Set on the first successful borrow and never reset.
	 */
	private static boolean connectedOnce = false;

	public static boolean isConnectedOnce() {
		return connectedOnce;
	}

	public static boolean isDatasourceCreated() {
		return ds != null;
	}

	static public String host = null;

	/**
	 * Caches the local host name; if the lookup fails, the exception message is cached instead, so
	 * the lookup is not retried.
	 */
	public static String _host() {
		if (host == null) {
			try {
				host = InetAddress.getLocalHost().getHostName();
				LOGGER.debug("host defined:" + host);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				host = e.getMessage();
			}
		}
		return host;
	}

	public static String _thread(boolean isSlow) {
		TimeZone tz = Datetime.getThreadTimezone();
		String s = " /*" + (isSlow ? "SLOW" : "") + " " + _host() + " " + Tools.getThreadName();
		if (tz == null) {
			s += " [" + new Date() + " TZ-NULL]";
		}
		s += " xxx*/ ";
		return s;
	}

	// Inserts a comment identifying host and thread right after the leading SQL keyword
	public static String addThread(String sql, boolean isSlow) {
		sql = sql.trim();
		if (sql.toLowerCase().startsWith("select")) {
			sql = "select" + _thread(isSlow) + sql.substring("select".length());
		} else if (sql.toLowerCase().startsWith("delete")) {
			sql = "delete" + _thread(isSlow) + sql.substring("delete".length());
		} else if (sql.toLowerCase().startsWith("update")) {
			sql = "update" + _thread(isSlow) + sql.substring("update".length());
		} else if (sql.toLowerCase().startsWith("insert")) {
			sql = "insert" + _thread(isSlow) + sql.substring("insert".length());
		} else if (sql.toLowerCase().startsWith("show ")) {
			sql = "show" + _thread(isSlow) + sql.substring("show".length());
		} else if (sql.toLowerCase().startsWith("set ")) {
			sql = "set" + _thread(isSlow) + sql.substring("set".length());
		} else if (sql.toLowerCase().startsWith("with ")) {
			sql = "with " + _thread(isSlow) + sql.substring("with".length());
		} else {
			LOGGER.warn("??? xxx", sql, _thread(isSlow));
		}
		return sql;
	}

	/**
	 * Each close helper returns null on success, so callers can write rs = close(rs); if close
	 * throws, the exception is swallowed and the original object is returned.
	 */
	public static ResultSet close(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
		}
		return rs;
	}

	public static Statement close(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
		}
		return stmt;
	}

	public static PreparedStatement close(PreparedStatement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
		}
		return stmt;
	}

	/**
	 * Unlike closeConnection, this leaves count untouched; the monitor uses it for replica
	 * connections, which were never counted.
	 */
	private static Connection close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		} catch (Exception e) {
		}
		return conn;
	}

}
