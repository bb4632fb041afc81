/*
 * Maps entity maps to database rows over JDBC. It reads rows into entity instances, builds insert,
 * update and delete statements from an entity's columns and its @PK annotation, and runs
 * caller-supplied SQL. Each statement method follows the same path: pick a connection, bind
 * parameters in the order their '?' markers were written, execute, time the call and record slow
 * runs. When entity.newConnection is set, the method opens its own connection and closes it in
 * finally; otherwise it uses the thread's shared connection and leaves it open. Static fields
 * shared by every instance and thread record the latest slow runs, and the slowQuery methods read
 * them.
 */
package telnovo.db2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import telnovo.db.DB;
import telnovo.json.Json;
import telnovo.json.TreeMapHelper;
import telnovo.util.Datetime;
import telnovo.util.Logger;
import telnovo.util.Str;

/**
 * Instances hold no state. T is the type that toEntity creates and that the retrieve methods
 * return, and callers must make it match the runtime class of the entity they pass in.
 */
public class SqlDB <T extends Entity> {

	/**
	 * Values identical to this marker, or to Java null, are written as a SQL null literal and are
	 * never bound as parameters.
	 */
	private static final Object NULL = Json.NULL;
	/**
	 * retrieveList gives no fetch-size hint when maxRows equals this value. Its row loop still
	 * stops at maxRows, so a call with INFINITE still returns at most 5000 rows. The field is
	 * public and not final.
	 */
	public static int INFINITE = 5000;

	private final static Logger LOGGER = DB.LOGGER;

	/**
	 * The latest times that a timed execute took over 10 or over 2 seconds. They stay null until
	 * the first such run, and the slowQuery methods read them.
	 */
	private static Date lastSlowQuery10s;
	private static Date lastSlowQuery2s;
	/**
	 * Duration of the most recent slow run in either band. It is 0 before any slow run.
	 */
	private static long lastSlowQuerySeconds;

	public SqlDB() {
	}
	
	/**
	 * Calls slowQuery10sBefore(60) twice: once with the last slow run set 65 seconds back and once
	 * with it set 59 seconds back, so the two results fall on either side of the window.
	 */
	public static void main(String[] args) {
		lastSlowQuery10s = Datetime.sumSeconds(new Date(), -65);
		System.out.println(slowQuery10sBefore(60));
		
		lastSlowQuery10s = Datetime.sumSeconds(new Date(), -59);
		System.out.println(slowQuery10sBefore(60));
		
	}



	/**
	 * Returns rows from initialRow (1-based) onward, at most maxRows of them, each loaded into a
	 * new instance of entity's class. Example: initialRow 3 and maxRows 2 skip rows 1 and 2, keep
	 * rows 3 and 4, and stop on row 5. An initialRow of 0 or 1 starts at the first row. When
	 * maxRows is 0 or less, the loop breaks on the first row, so the list is empty and has no
	 * meta.
	 */
	public RecordList<T> retrieveList(Entity<?> entity, String sql, int initialRow, int maxRows, Object... par) throws SQLException {
		Connection conn = getConnection(entity.newConnection);
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			RecordList<T> result = new RecordList<T>();
			pstmt = conn.prepareStatement(DB.addThread(sql, entity.isSlow));
			// The fetch size is only a driver hint. The +2 asks for slightly more rows than the
			// caller keeps.
			if (maxRows > 0 && maxRows != INFINITE) {
				pstmt.setFetchSize(maxRows + 2);
			}
			if (entity.logSQL) {
				// The values are inlined only in the logged text. The statement itself still binds
				// them below.
				String semInterrogacao = getSemInterrogacao(sql, par);
				LOGGER.debugWithMethodAndLine(entity.methodAndLine, semInterrogacao);

			}
			if (par.length > 0) {
				int i = 1;
				for (Object o : par) {
					pstmt.setObject(i++, o);
				}
			}
			Date d = new Date();
			rs = pstmt.executeQuery();
			// The timing covers executeQuery only, not fetching the rows. Entities marked isSlow
			// are never recorded as slow runs.
			if (!entity.isSlow) {
				long sec = Datetime.untilNowInSecond(d);
				if (sec > 10) {
					LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Too slow query 10s: " + sec + "s\nfetchSize:" + rs.getFetchSize() + "\n" + sql);
					lastSlowQuery10s = new Date();
					lastSlowQuerySeconds = sec;
				} else if (sec > 2) {
					LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Slow query 2s: " + sec + "s\nfetchSize:" + rs.getFetchSize() + "\n" + sql);
					lastSlowQuery2s = new Date();
					lastSlowQuerySeconds = sec;
				}
			}
			int count = 0;
			boolean flagMeta = false;
			while (rs.next()) {
				if (count >= maxRows) {
					break;
				}
				// The meta comes from the result set, so it is set only when at least one row
				// arrives. An empty result leaves the list without meta.
				if (!flagMeta) {
					result.setMeta(getMeta(rs));

					flagMeta = true;
				}
				if (initialRow > 1) {
					initialRow--;
					continue;
				}
				// Building the entity needs a no-arg constructor on the entity's runtime class
				// (see toEntity).
				T b = toEntity((Class<? extends Entity>) entity.getClass(), rs);
				result.add(b);
				count++;
			}
			return result;
		} finally {
			// Statement and result set are always closed. The connection is closed only if this
			// call opened it; the thread's shared connection stays open for later calls.
			rs = DB.close(rs);
			pstmt = DB.close(pstmt);
			if (entity.newConnection) {
				DB.closeConnection(conn);
			}
		}
	}

	// Substitutes each '?' placeholder with its parameter value, for logging
	private String getSemInterrogacao(String sql, Object[] par) {
		String result = sql;
		if (par == null)
			return result;
		// Each parameter replaces the first '?' still left, from left to right. Strings and dates
		// are put in single quotes, and anything else goes through string concatenation. Example:
		// "a=? and b=?" with ("x", 5) gives "a='x' and b=5". Parameters beyond the last '?' are
		// dropped, and unmatched markers stay as they are.
		for (int i = 0; i < par.length; i++) {
			if (result.indexOf('?') == -1)
				break;
			String head = result.substring(0, result.indexOf('?'));
			String tail = result.substring(result.indexOf('?') + 1);
			String rendered = "" + par[i];
			if (par[i] instanceof String) {
				rendered = "'" + rendered + "'";
			} else if (par[i] instanceof Date) {
				rendered = "'" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS((Date) par[i]) + "'";
			}
			result = head + rendered + tail;
		}
		return result;
	}

	/**
	 * The labels are lowercased, which matches the keys that loadEntity stores.
	 * RecordList.getSqlColumn receives the java.sql.Types code of each column.
	 */
	public static List<RecordList.Column> getMeta(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		List<RecordList.Column> result = new ArrayList<RecordList.Column>();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String column = meta.getColumnLabel(i).toLowerCase();
			int t = meta.getColumnType(i);
			RecordList.Column c = RecordList.getSqlColumn(column, t);
			result.add(c);
		}
		return result;
	}

	/**
	 * Returns the first column of the first row, or null when there are no rows. A SQL null in
	 * that column also gives null, so the two cases look the same. Unlike retrieveList, this
	 * always records slow runs, because it has no isSlow flag to check. fillPK uses it to read the
	 * next key.
	 */
	public Object getValue(String sql, boolean newConnection, Object... par) throws SQLException {
		Connection conn = getConnection(newConnection);
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(DB.addThread(sql, false));
			pstmt.setFetchSize(1);
			for (int i = 0; i < par.length; i++) {
				pstmt.setObject(i + 1, par[i]);
			}
			Date d = new Date();
			rs = pstmt.executeQuery();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warn("Too slow query 10s: " + sec + "s\n" + sql);
				lastSlowQuery10s = new Date();
				lastSlowQuerySeconds = sec;
			} else if (sec > 2) {
				LOGGER.warn("Slow query 2s: " + sec + "s\n" + sql);
				lastSlowQuery2s = new Date();
				lastSlowQuerySeconds = sec;
			}
			if (!rs.next())
				return null;
			return rs.getObject(1);
		} finally {
			rs = DB.close(rs);
			pstmt = DB.close(pstmt);
			if (newConnection) {
				DB.closeConnection(conn);
			}
		}
	}

	/**
	 * Asks for one row starting at 0, which retrieveList treats like 1. Returns null when nothing
	 * matches.
	 */
	public T retrieve(Entity<?> entity) throws SQLException {
		List<T> result = retrieveAllThatMatch(entity, 0, 1);
		if (result.size() == 0)
			return null;
		return result.get(0);
	}

	public List<T> retrieveAllThatMatch(Entity<?> entity, int initialRow, int maxRows) throws SQLException {
		String alias = entity.getTableAlias();
		String where;
		List<Object> par = new ArrayList<Object>();
		// getWherePK throws when @PK is missing or a PK value is null. The fallback then matches
		// on every non-underscore column of the entity. The list is cleared because getWherePK may
		// have added parameters before it threw. An entity with no such columns gets no where
		// clause and matches all rows, up to maxRows.
		try {
			where = getWherePK(entity, alias, par);
		} catch (Exception e) {
			par.clear();
			where = getWhere(entity, alias, par);
		}

		// The constant first column is loaded into each entity under key "_aviso". The writers
		// here skip that key because it starts with "_".
		String sql = "select 'retrieve' as _aviso, " + alias + ".* " + " from " + entity.getTable() + " " + alias + " " + where;
		return retrieveList(entity, sql, initialRow, maxRows, par.toArray());
	}






	/**
	 * Writes only the changed columns. Null and numeric values are inlined as literals, and all
	 * other values get '?'. Example with id 7: changes {name:"A", qty:3, note:null} give "update t
	 * set `name`=?,`qty`=3,`note`=null where id=7", with "A" as the only bound parameter. The
	 * binding loop below must skip exactly the same keys in the same order, or the parameters
	 * shift onto the wrong markers.
	 */
	public int update(Entity<?> entity) throws SQLException {
		if (!entity.isChanged()) {
			return 0;
		}
		String sql = "update " + entity.getTable();
		String delim = " set ";
		for (String key : entity.getChangedColumns()) {
			if (key.startsWith("_"))
				continue;
			Object v = entity.get(key);

			sql += delim + quoteColumn(key) + "=";
			delim = ",";
			if (v == NULL || v == null) {
				sql += "null";
			} else if (v instanceof Number) {
				sql += v;
			} else {
				sql += "?";
			}
		}
		List<Object> par = new ArrayList<Object>();
		String where = getWherePK(entity, null, par);
		// An empty result here means @PK lists no columns. A missing annotation or a null PK value
		// has already thrown inside getWherePK.
		if (where.isEmpty()) {
			throw new RuntimeException("Missing PK to " + entity);
		}
		sql += where;
		// In read-only mode, the thread connection is closed and the flag cleared before
		// getConnection, so the write gets a new writable thread connection. A call with
		// newConnection opens its own connection and skips this step.
		if (DB.isReadonly() && !entity.newConnection)
		{
			DB.closeThreadConnection();
			DB.setReadonly(false);
		}
		Connection conn = getConnection(entity.newConnection);
		PreparedStatement pstmt = null;
		try {
			if (entity.logSQL) {
				LOGGER.debugWithMethodAndLine(entity.methodAndLine, toDebug(sql, entity));
			}
			pstmt = conn.prepareStatement(DB.addThread(sql, entity.isSlow));
			int i = 1;
			for (String key : entity.getChangedColumns()) {
				if (key.startsWith("_"))
					continue;
				Object v = entity.get(key);
				if (v == NULL || v == null)
					continue;
				if ((v instanceof Number)) {
					continue;
				}
				if (v instanceof java.sql.Timestamp) {
					pstmt.setObject(i++, v);
				} else if (v instanceof java.sql.Date) {
					pstmt.setObject(i++, v);
				} else if (v instanceof Date) {
					// a date without time part is sent as a SQL date, otherwise as a timestamp
					Date d = Datetime.trunc((Date) v);
					if (v.equals(d)) {
						v = new java.sql.Date(((Date) v).getTime());
						pstmt.setObject(i++, v);
					} else {
						long x = ((Date) v).getTime();
						pstmt.setTimestamp(i++, new java.sql.Timestamp(x));
					}
				} else {
					pstmt.setObject(i++, v);
				}
			}
			// PK values that getWherePK bound as parameters go last, matching where their markers
			// sit after the set list.
			for (Object o : par) {
				pstmt.setObject(i++, o);
			}

			Date d = new Date();
			int result = pstmt.executeUpdate();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Too slow query 10s: " + sec + "s\n" + sql);
				lastSlowQuery10s = new Date();
				lastSlowQuerySeconds = sec;
			} else if (sec > 2) {
				LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Slow query 2s: " + sec + "s\n" + sql);
				lastSlowQuery2s = new Date();
				lastSlowQuerySeconds = sec;
			}
			// Changes are cleared only after a successful execute. If the execute throws, the same
			// columns stay marked for a retry.
			entity.clearChanged();
			return result;
		} finally {
			pstmt = DB.close(pstmt);
			if (entity.newConnection) {
				DB.closeConnection(conn);
			}
		}
	}

	/**
	 * Deletes the row named by the entity's PK and returns the affected count, which is 0 if no
	 * row matched. The where clause is built, and can throw, before any connection is taken.
	 */
	public int delete(Entity<?> entity) throws SQLException {
		String sql = "delete from " + entity.getTable();
		List<Object> par = new ArrayList<Object>();
		String where = getWherePK(entity, null, par);
		if (where.isEmpty()) {
			throw new RuntimeException("Missing PK to " + entity);
		}
		sql += where;
		if (DB.isReadonly() && !entity.newConnection) {
			DB.closeThreadConnection();
			DB.setReadonly(false);
		}
		Connection conn = getConnection(entity.newConnection);
		PreparedStatement pstmt = null;
		try {
			if (entity.logSQL) {
				LOGGER.debugWithMethodAndLine(entity.methodAndLine, sql);
			}
			pstmt = conn.prepareStatement(DB.addThread(sql, entity.isSlow));
			int i = 1;
			for (Object o : par) {
				pstmt.setObject(i++, o);
			}
			Date d = new Date();
			int result = pstmt.executeUpdate();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Too slow query 10s: " + sec + "s\n" + sql);
				lastSlowQuery10s = new Date();
				lastSlowQuerySeconds = sec;
			} else if (sec > 2) {
				LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Slow query 2s: " + sec + "s\n" + sql);
				lastSlowQuery2s = new Date();
				lastSlowQuerySeconds = sec;
			}
			entity.clearChanged();
			return result;
		} finally {
			pstmt = DB.close(pstmt);
			if (entity.newConnection) {
				DB.closeConnection(conn);
			}
		}
	}

	/**
	 * Updates only the entries that TreeMapHelper.changedValues returns for newValues against the
	 * entity. Unlike update(Entity), keys starting with "_" are not filtered out here. Returns 0
	 * without touching the database when either map comes up empty.
	 */
	public int update(Entity<?> entity, Map<String, Object> newValues) throws SQLException {
		if (newValues == null || newValues.size() == 0) {
			return 0;
		}
		List<Map.Entry<String, Object>> changedValues = TreeMapHelper.changedValues(entity, newValues);
		if (changedValues == null || changedValues.size() == 0) {
			return 0;
		}
		String sql = "update " + entity.getTable();
		String delim = " set ";
		for (Map.Entry<String, Object> e : changedValues) {
			Object v = e.getValue();

			sql += delim + quoteColumn(e.getKey()) + "=";
			delim = ",";
			if (v == NULL || v == null) {
				sql += "null";
			} else if (v instanceof Number) {
				sql += v;
			} else {
				sql += "?";
			}
		}
		List<Object> par = new ArrayList<Object>();
		String where = getWherePK(entity, null, par);
		if (where.isEmpty()) {
			throw new RuntimeException("Missing PK to " + entity);
		}
		sql += where;
		if (DB.isReadonly() && !entity.newConnection) {
			DB.closeThreadConnection();
			DB.setReadonly(false);
		}
		Connection conn = getConnection(entity.newConnection);
		PreparedStatement pstmt = null;
		try {
			if (entity.logSQL) {
				// The SQL is logged with its '?' markers unfilled.
				LOGGER.debugWithMethodAndLine(entity.methodAndLine, sql);
			}
			pstmt = conn.prepareStatement(DB.addThread(sql, entity.isSlow));
			int i = 1;
			// Uses the same skip rules as the set-list loop above, so the parameter order matches
			// the '?' order.
			for (Map.Entry<String, Object> e : changedValues) {
				Object v = e.getValue();
				if (v == NULL || v == null)
					continue;
				if ((v instanceof Number)) {
					continue;
				}
				pstmt.setObject(i++, v);
			}
			for (Object o : par) {
				pstmt.setObject(i++, o);
			}
			Date d = new Date();
			int result = pstmt.executeUpdate();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Too slow query 10s: " + sec + "s\n" + sql);
				lastSlowQuery10s = new Date();
				lastSlowQuerySeconds = sec;
			} else if (sec > 2) {
				LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Slow query 2s: " + sec + "s\n" + sql);
				lastSlowQuery2s = new Date();
				lastSlowQuerySeconds = sec;
			}
			// Only after the execute succeeds are the new values copied into the entity, with the
			// changed flag cleared, so the entity mirrors the stored row.
			for (Map.Entry<String, Object> e : changedValues) {
				Object v = e.getValue();
				entity.set(e.getKey(), v, false);
			}
			entity.clearChanged();
			return result;
		} finally {
			pstmt = DB.close(pstmt);
			if (entity.newConnection) {
				DB.closeConnection(conn);
			}
		}
	}

	/**
	 * Fills the '?' markers in the order of the changed columns, with the same skip rules as the
	 * binding loops. Dates are formatted with their time, and other values are cut to 50
	 * characters. Filling stops when no '?' remains. Any markers left after the changed columns
	 * run out stay in the text.
	 */
	private static String toDebug(String sql, Entity<?> e) {
		for (String key : e.getChangedColumns()) {
			if (!sql.contains("?"))
				break;
			if (key.startsWith("_"))
				continue;
			Object v = e.get(key);
			if (v == NULL || v == null)
				continue;
			if ((v instanceof Number)) {
				continue;
			}
			if (v instanceof Date) {
				v = Datetime.toStr_YYYY_MM_DD_HH_MM_SS((Date) v);
			} else {
				v = Str.left(v.toString(), 50);
			}
			sql = sql.substring(0, sql.indexOf('?')) + "'" + v + "'" + sql.substring(sql.indexOf('?') + 1);
		}
		return sql;
	}

	/**
	 * fillPK runs first, so a computed key is in the entity before the column list is built. Every
	 * non-underscore entry is written, not only the changed ones. Example: {id:5, name:"A",
	 * obs:null} gives "insert into t( `id`,`name`,`obs`) values ( 5,?,null)" with "A" bound.
	 */
	public int insert(Entity<?> entity, int addToKey) throws SQLException {
		if (DB.isReadonly() && !entity.newConnection) {
			DB.closeThreadConnection();
			DB.setReadonly(false);
		}
		this.fillPK(entity, addToKey);
		String sql = "insert into " + entity.getTable() + "(";
		String delim = " ";
		String values = "(";
		for (Map.Entry<String, Object> e : entity.entrySet()) {
			if (e.getKey().startsWith("_"))
				continue;
			Object v = e.getValue();

			sql += delim + quoteColumn(e.getKey());
			if (v == NULL || v == null) {
				values += delim + "null";
			} else if (v instanceof Number) {
				values += delim + v;
			} else {
				values += delim + "?";
			}
			delim = ",";
		}
		values += ")";
		sql += ") values " + values;
		Connection conn = getConnection(entity.newConnection);
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			if (entity.logSQL) {
				LOGGER.debugWithMethodAndLine(entity.methodAndLine, toDebug(sql, entity));
			}
			pstmt = conn.prepareStatement(DB.addThread(sql, entity.isSlow), Statement.RETURN_GENERATED_KEYS);
			int i = 1;
			for (Map.Entry<String, Object> e : entity.entrySet()) {
				if (e.getKey().startsWith("_"))
					continue;
				Object v = e.getValue();
				if (v == NULL || v == null)
					continue;
				if ((v instanceof Number)) {
					continue;
				}
				pstmt.setObject(i++, v);
			}
			Date d = new Date();
			int result = pstmt.executeUpdate();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Too slow query 10s: " + sec + "s\n" + sql);
				lastSlowQuery10s = new Date();
				lastSlowQuerySeconds = sec;
			} else if (sec > 2) {
				LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Slow query 2s: " + sec + "s\n" + sql);
				lastSlowQuery2s = new Date();
				lastSlowQuerySeconds = sec;
			}
			// Generated keys are read only when a row was inserted, and they are copied into the
			// entity only when the class carries @PK. "_justinserted" is set for every successful
			// insert.
			if (result != 0) {
				rs = pstmt.getGeneratedKeys();
				if (rs != null && rs.next()) {
					if (entity.getClass().isAnnotationPresent(PK.class)) {
						this.loadKey(rs, entity);
					}
				}
				entity.set("_justinserted", true);
			}
			entity.clearChanged();
			return result;
		} finally
		{
			pstmt = DB.close(pstmt);
			rs = DB.close(rs);
			if (entity.newConnection) {
				DB.closeConnection(conn);
			}
		}
	}

	/**
	 * With false, returns the thread's shared connection as it is. With true, opens a new
	 * connection that the caller must close, and sets its MySQL session time zone from the
	 * thread's time zone. A "GMT" prefix is stripped, so "GMT-03:00" becomes "-03:00", and plain
	 * "GMT" turns empty and falls back to America/Recife. Failures are printed and the connection
	 * is returned anyway.
	 */
	public Connection getConnection(boolean semTransacao) throws SQLException {
		if (!semTransacao) {
			return DB.getThreadConnection();
		}
		Connection conn = DB.getConnection();
		TimeZone tz = Datetime.getThreadTimezone();
		if (tz != null) {
			java.sql.Statement stmt = conn.createStatement();
			try {
				String tzID = tz.getID();
				if (tzID.startsWith("GMT"))
					tzID = tzID.substring("GMT".length());
				if (tzID.isEmpty()) {
					tzID = "America/Recife";
					// This reassignment only affects the America/Sao_Paulo check in the catch
					// below.
					tz = TimeZone.getDefault();
				}
				stmt.execute("SET SESSION time_zone = '" + tzID + "'");
				stmt.close();
			} catch (Exception e) {
				// If the zone ID is rejected and it is America/Sao_Paulo, the call retries once
				// with the 'Brazil/East' name.
				if (tz.getID().equals("America/Sao_Paulo")) {
					try {
						stmt.execute("SET SESSION time_zone = 'Brazil/East'");
						stmt.close();
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				} else {
					e.printStackTrace();
				}
			}
		} else {
			java.sql.Statement stmt = conn.createStatement();
			try {
				stmt.execute("SET SESSION time_zone = 'America/Recife'");
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return conn;
	}

	// Computes the next value of the last PK column, scoped by the other PK columns
	private void fillPK(Entity<?> entity, int addToKey)
			throws SQLException {
		if (!entity.getClass().isAnnotationPresent(PK.class)) {
			return;
		}
		PK pkAnnotation = entity.getClass().getAnnotation(PK.class);
		String[] columns = pkAnnotation.columns();
		if (columns.length <= 0)
			return;
		String pk = columns[columns.length - 1];
		if (entity.get(pk) != null)
			return;
		if (pkAnnotation.autoIncrement())
			return;
		String sql = "select " + addToKey + "+ifnull(max(" + pk + "),0) as " + pk + "x from " + entity.getTable();
		String delim = " where ";
		List<Object> par = new ArrayList<Object>();
		// The other PK columns are walked from the second-to-last back to the first. Strings are
		// bound, dates become 'yyyy-MM-dd' literals, and other values are concatenated as they
		// are.
		for (int i = columns.length - 2; i >= 0; i--) {
			Object valor = entity.get(columns[i]);
			if (valor instanceof String) {
				par.add(valor);
				valor = "?";
			} else if (valor instanceof Date) {
				valor = "'" + Datetime.toStr_YYYY_MM_DD((Date) valor) + "'";
			}
			sql += delim + "(" + columns[i] + "=" + valor + ")";
			delim = " and ";
		}
		Object pkValue = getValue(sql, entity.newConnection, par.toArray());
		entity.set(pk, pkValue);
	}

	/**
	 * Public form with values written as literals, so the result can be pasted into plain SQL.
	 */
	public static String getWhere(Map<String, Object> entity, String tableAlias) {
		return getWhere(entity, tableAlias, null);
	}

	// par == null: the values are written in the SQL as literals; else as '?', added to par
	private static String getWhere(Map<String, Object> entity, String tableAlias, List<Object> par) {
		if (tableAlias == null) {
			tableAlias = "";
		} else {
			tableAlias += ".";
		}
		String result = "";
		String delim = " where ";
		Set<Map.Entry<String, Object>> entries = entity.entrySet();
		for (Map.Entry<String, Object> entry : entries) {
			String key = entry.getKey();
			// Keys starting with "_" are skipped. Null values use "is null", because "= null"
			// matches no row in SQL. Example: alias "a" and {id:3, name:null} give " where
			// a.`id`=3 and a.`name` is null". An empty map gives "".
			if (key.startsWith("_"))
				continue;
			Object value = entry.getValue();
			result += delim + tableAlias + quoteColumn(key);
			if (isNull(value)) {
				result += " is null";
			} else {
				result += "=" + getSqlValue(value, par);
			}
			delim = " and ";
		}
		return result;
	}

	/**
	 * Wraps the name in backquotes and doubles any backquote inside it, so a`b becomes `a``b`.
	 */
	private static String quoteColumn(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	public static boolean isNull(Object value) {
		if (value == null || value == NULL) {
			return true;
		}
		return false;
	}

	private String getWherePK(Map<String, Object> entity, String alias, List<Object> par) {
		if (alias == null) {
			alias = "";
		} else {
			alias += ".";
		}
		PK pks = entity.getClass().getAnnotation(PK.class);
		if (pks == null) {
			throw new RuntimeException("@PK is not present in " + entity.getClass().getName());
		}
		String result = "";
		String delim = " where ";
		for (String c : pks.columns()) {
			Object value = entity.get(c);
			result += delim + alias + c;
			if (isNull(value)) {
				throw new RuntimeException("@PK cannot be null: " + entity.getClass().getName() + " [" + c + "]");
			} 
			result += "=" + getSqlValue(value, par);
			delim = " and ";
		}

		return result;
	}

	/**
	 * Numbers come back as literals. Dates become "yyyy-MM-dd" text at midnight and "yyyy-MM-dd
	 * HH:mm:ss" text otherwise, then go through the String branch. With par, the text is added as
	 * a parameter and "?" is returned. Without par, backslashes and quotes are doubled, so O'Neil
	 * becomes 'O''Neil'. Any other type, such as Boolean, throws.
	 */
	private static String getSqlValue(Object value, List<Object> par) {
		if (value == null || Json.NULL.equals(value)) {
			return "null";
		} 
		if (value instanceof Number) {
			return value + "";
		} 
		if (value instanceof Date) {
			Date d = Datetime.trunc((Date) value);
			if (value.equals(d)) {
				value = Datetime.toStr_YYYY_MM_DD((Date) value);
			} else {
				value = Datetime.toStr_YYYY_MM_DD_HH_MM_SS((Date) value);
			}
		}
		if (value instanceof String) {
			if (par != null) {
				par.add(value);
				return "?";
			}
			value = ((String) value).replace("\\", "\\\\").replaceAll("'", "''");
			return "'" + value + "'";
		}
		throw new RuntimeException("Type " + value.getClass().getName() + " not implemented");
	}


	/**
	 * Needs an accessible no-arg constructor. Any instantiation failure is replaced by a
	 * RuntimeException that carries only the message.
	 */
	public T toEntity(Class<? extends Entity> clazz,
			ResultSet rs) throws SQLException {
		T bean;
		try {
			bean = (T) clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Could not instantiate " + clazz.getName() + ". Check if a default constructor exists");
		}
		// With avoidDuplicates true, when two result columns share a lowercased label, the first
		// non-null one is kept.
		SqlDB.loadEntity(rs, bean, true);
		return bean;
	}

	/**
	 * Copies every result column into the entity under its lowercased label, or under the column
	 * name when the label is empty, and then marks the entity as present in the database. With
	 * avoidDuplicates true, only keys that are still null are written, so values already in the
	 * entity are kept.
	 */
	public static void loadEntity(ResultSet rs,
			Entity<?> entity, boolean avoidDuplicates) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String column = meta.getColumnLabel(i);
			if (column == null || "".equals(column)) {
				column = meta.getColumnName(i);
			}
			Object value;
			// A NullPointerException thrown by the driver for a column skips that column instead
			// of failing the whole row.
			try {
				value = rs.getObject(i);
			} catch (NullPointerException e) {
				continue;
			}
			if (value instanceof java.sql.Date) {
				java.sql.Date d = (java.sql.Date) value;
				value = new Date(d.getTime());
				// The driver's text form is compared with the converted value's toString. When
				// they differ, the text is re-parsed as yyyy-MM-dd, and a parse failure keeps the
				// converted value.
				String s = rs.getString(i);
				if (!s.equals(value.toString())) {
					try {
						value = Datetime.toDate_YYYY_MM_DD(s);
					} catch (Exception e) {
						System.out.println(s);
						e.printStackTrace();
					}
				}
			} else if (value instanceof Timestamp) {
				// Conversion goes through milliseconds, so the timestamp's sub-millisecond nanos
				// are dropped.
				Timestamp t = (Timestamp) value;
				long x = t.getTime();
				value = new Date(x);
			}
			if (!avoidDuplicates || entity.get(column.toLowerCase()) == null) {
				entity.set(column.toLowerCase(), value, false);
			}
		}
		entity.setExistsInDB(true);
	}

	private void loadKey(ResultSet rs, Entity<?> entity) throws SQLException {
		PK pks = entity.getClass().getAnnotation(PK.class);
		if (pks == null) {
			throw new RuntimeException("@PK is not present in " + entity.getClass().getName());
		}
		String[] columns = pks.columns();
		if (columns.length == 0) {
			return;
		}
		String c = columns[0];
		Object value = rs.getObject(1);
		if (value != null && !("" + value).equals(entity.getString(c))) {
			if (entity.logSQL) {
				LOGGER.debug(c + "=", value);
			}
		}
		entity.set(c, value, false);
	}


	/**
	 * Runs caller-written SQL with positional parameters. Midnight dates are bound as "yyyy-MM-dd"
	 * strings and other dates as timestamps, unlike update, which binds midnight dates as
	 * java.sql.Date. Returns the affected count.
	 */
	public int execUpdate(Entity<?> entity, String sql, Object... par) throws SQLException {
		if (DB.isReadonly() && !entity.newConnection) {
			DB.closeThreadConnection();
			DB.setReadonly(false);
		}
		Connection conn = getConnection(entity.newConnection);
		PreparedStatement pstmt = null;
		try {
			if (entity.logSQL) {
				LOGGER.debugWithMethodAndLine(entity.methodAndLine, getSemInterrogacao(sql, par));
			}
			pstmt = conn.prepareStatement(DB.addThread(sql, entity.isSlow));
			if (par.length > 0) {
				int i = 1;
				for (Object o : par) {
					if (o instanceof Date) {
						if (((Date) o).equals(Datetime.trunc((Date) o))) {
							pstmt.setObject(i++, Datetime.toStr_YYYY_MM_DD((Date) o));
						} else {
							long x = ((Date) o).getTime();
							pstmt.setTimestamp(i++, new java.sql.Timestamp(x));
						}
					} else {
						pstmt.setObject(i++, o);
					}
				}
			}
			Date d = new Date();
			int result = pstmt.executeUpdate();
			long sec = Datetime.untilNowInSecond(d);
			if (!entity.isSlow) {
				if (sec > 10) {
					LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Too slow query 10s: " + sec + "s\n" + sql);
					lastSlowQuery10s = new Date();
					lastSlowQuerySeconds = sec;
				} else if (sec > 2) {
					LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Slow query 2s: " + sec + "s\n" + sql);
					lastSlowQuery2s = new Date();
					lastSlowQuerySeconds = sec;
				}
			}
			return result;
		} finally {
			pstmt = DB.close(pstmt);
			if (entity.newConnection) {
				DB.closeConnection(conn);
			}
		}
	}

	/**
	 * Uses a plain Statement, so the SQL must carry its values inline. DB.addThread is applied
	 * only to the executed text, not to the logged one.
	 */
	public int execUpdateNoParameter(Entity<?> entity, String sql) throws SQLException {
		if (DB.isReadonly() && !entity.newConnection) {
			DB.closeThreadConnection();
			DB.setReadonly(false);
		}
		Connection conn = getConnection(entity.newConnection);
		java.sql.Statement stmt = null;
		try {
			if (entity.logSQL) {
				LOGGER.debugWithMethodAndLine(entity.methodAndLine, sql);
			}
			stmt = conn.createStatement();
			Date d = new Date();
			int result = stmt.executeUpdate(DB.addThread(sql,entity.isSlow));
			long sec = Datetime.untilNowInSecond(d);
			if (!entity.isSlow) {
				if (sec > 10) {
					LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Too slow query 10s: " + sec + "s\n" + sql);
					lastSlowQuery10s = new Date();
					lastSlowQuerySeconds = sec;
				} else if (sec > 2) {
					LOGGER.warnWithMethodAndLine(entity.methodAndLine, "Slow query 2s: " + sec + "s\n" + sql);
					lastSlowQuery2s = new Date();
					lastSlowQuerySeconds = sec;
				}
			}
			return result;
		} finally {
			stmt = DB.close(stmt);
			if (entity.newConnection) {
				DB.closeConnection(conn);
			}
		}
	}
	
	/**
	 * Joins the column's values with s0 before, delim between and s1 after. Example: values 1 and
	 * 2 with "(", ")", "," give "(1,2)". An empty list gives "", not s0+s1.
	 */
	public static String getString(List<? extends Entity> list, String column, String s0, String s1, String delim) {
		if (list.size() == 0)
			return "";
		String result = "";
		String d = s0;
		for (Entity e : list) {
			result += d + e.getString(column);
			d = delim;
		}
		result += s1;
		return result;
	}

	/**
	 * Returns true if a run over 10 seconds was recorded less than the given number of seconds
	 * ago, and false if none was ever recorded. Example with 60: a run 59 seconds ago gives true,
	 * and one 65 seconds ago gives false.
	 */
	public static boolean slowQuery10sBefore(int seconds) {
		if (lastSlowQuery10s == null)
			return false;
		if (Datetime.untilNowInSecond(lastSlowQuery10s) < seconds) {
			return true;
		}
		return false;
	}

	/**
	 * Same check as slowQuery10sBefore, for the over-2-seconds band.
	 */
	public static boolean slowQuery2sBefore(int seconds) {
		if (lastSlowQuery2s == null)
			return false;
		if (Datetime.untilNowInSecond(lastSlowQuery2s) < seconds) {
			return true;
		}
		return false;
	}

	public static long slowQuerySeconds() {
		return lastSlowQuerySeconds;
	}
}
