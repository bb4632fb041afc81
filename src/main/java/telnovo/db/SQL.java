/*
 * Maps bean objects to SQL tables over JDBC: it reads rows into beans, and inserts, updates and
 * deletes beans by their @PK columns, building each statement from annotations and the bean's
 * column values. Each public read sets the four per-call fields (class, example bean, SQL text,
 * key values) and then calls the private paged getList, which asks getPreparedStatement to pick a
 * query form from those fields and turns each row into a bean through rsToBean. Every operation
 * takes the thread's connection from DB and releases it in a finally block, and single-statement
 * writes commit themselves when auto-commit is off. Dialect probes for the current-time and date
 * functions are cached in static fields shared by all instances.
 */
package telnovo.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import telnovo.beans.AllColumns;
import telnovo.beans.Bean;
import telnovo.beans.PK;
import telnovo.beans.Table;
import telnovo.beans.WhereColumns;
import telnovo.server.util.Config;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.util.Logger;
import telnovo.util.MyException;
import telnovo.util.Str;

public class SQL<T extends Bean> {

	public SQL() {
	}

	public SQL(Connection conn) {
	}

	public static final Logger LOGGER = Logger.getLogger();

	/**
	 * Per-call state read by getPreparedStatement and rsToBean. Each public entry point overwrites
	 * all four before running, so they describe only the call in progress, and which of them are
	 * null selects the query form.
	 */
	private Class<T> beanClass;
	private T bean;
	private String sql;
	private Object[] pk;

	public String getTablename() throws MyException {
		if (beanClass == null)
			throw new MyException("No class defined.");
		String table = beanClass.getSimpleName();
		if (beanClass.isAnnotationPresent(Table.class))
			table = beanClass.getAnnotation(Table.class).name();
		return table;
	}

	public List<T> getList(T bean) throws InstantiationException, IllegalAccessException, SQLException, MyException {
		this.beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = null;
		this.pk = null;
		return getList(1, INFINITE);
	}

	/**
	 * The given SQL is the base query, and the bean's key or non-null values are merged into it as
	 * conditions (see getPreparedStatement).
	 */
	public List<T> getList(T bean, String sql)
			throws InstantiationException, IllegalAccessException, SQLException, MyException {
		this.beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = sql;
		this.pk = null;
		return getList(1, INFINITE);
	}

	/**
	 * Returns every row of the class's table, up to INFINITE rows.
	 */
	public List<T> getList(Class<T> beanClass) throws InstantiationException, IllegalAccessException, SQLException,
			MyException {
		this.beanClass = beanClass;
		this.bean = null;
		this.sql = null;
		this.pk = null;
		return getList(1, INFINITE);
	}

	/**
	 * Runs the SQL as written and returns rows from initialRow onward, counted from 1, at most
	 * maxRows of them.
	 */
	public List<T> getList(Class<T> beanClass, String sql, int initialRow, int maxRows)
			throws InstantiationException, IllegalAccessException, SQLException, MyException {
		this.beanClass = beanClass;
		this.sql = sql;
		this.bean = null;
		this.pk = null;
		return getList(initialRow, maxRows);
	}

	public List<T> getList(Class<T> beanClass, String sql)
			throws InstantiationException, IllegalAccessException, SQLException, MyException {
		this.beanClass = beanClass;
		this.sql = sql;
		this.bean = null;
		this.pk = null;
		return getList(1, INFINITE);
	}

	public List<T> getList(Class<T> beanClass, Object[] pk)
			throws InstantiationException, IllegalAccessException, SQLException, MyException {
		this.beanClass = beanClass;
		this.sql = null;
		this.bean = null;
		this.pk = pk;
		return getList(1, INFINITE);
	}

	/**
	 * Returns the first bean matching the example, or null when nothing matches; any further
	 * matches are ignored.
	 */
	public T getUniqueBean(T bean)
			throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.bean = bean;
		this.beanClass = (Class<T>) bean.getClass();
		this.sql = null;
		this.pk = null;
		return getUniqueBean();
	}

	public T getUniqueBean(T bean, String sql)
			throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.bean = bean;
		this.beanClass = (Class<T>) bean.getClass();
		this.sql = sql;
		this.pk = null;
		return getUniqueBean();
	}

	public T getUniqueBean(Class<T> beanClass, int pk)
			throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.bean = null;
		this.beanClass = beanClass;
		this.sql = null;
		this.pk = new Integer[] { pk };
		return getUniqueBean();
	}

	public T getUniqueBean(Class<T> beanClass, Object[] pk)
			throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.bean = null;
		this.beanClass = beanClass;
		this.sql = null;
		this.pk = pk;
		return getUniqueBean();
	}

	public T getUniqueBean(Class<T> beanClass, String sql)
			throws SQLException, InstantiationException, IllegalAccessException, MyException {
		this.beanClass = beanClass;
		this.sql = sql;
		this.bean = null;
		this.pk = null;
		return getUniqueBean();
	}

	/**
	 * Reads at most one row through getList(1, 1) and returns null on an empty result.
	 */
	private T getUniqueBean()
			throws SQLException, InstantiationException, IllegalAccessException, MyException {
		List<T> list = getList(1, 1);
		if (list == null || list.size() == 0) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Chooses the statement from the per-call fields: raw SQL when there is no bean, a whole-table
	 * select when there is neither bean nor key, a key lookup when key values exist, and otherwise
	 * query by example on the bean's non-null columns. It writes the final text back into sql, so
	 * slow-query warnings in getList show the statement that ran.
	 */
	private PreparedStatement getPreparedStatement(Connection conn) throws SQLException, MyException {
		String select;
		String where;
		String delim;
		String groupOrderBy;

		if (sql != null && bean == null) { // Query manual
			LOGGER.debugWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class), sql);
			return conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
		} else if (bean == null && pk == null) { // List all table beans
			this.sql = "select * " + "from " + getTablename();
			return conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
		} else if (bean != null && pk == null) {
			// Turns the bean's key into pk: an array is used only when none of its elements is
			// null, a single value is wrapped; otherwise pk stays null and the bean's non-null
			// columns are matched instead.
			Object key = bean.getKey();
			if (key != null) {
				if ((key instanceof Object[])) {
					Object[] keys = (Object[]) key;
					boolean flagTemNull = false;
					for (int i = keys.length - 1; i >= 0; i--) {
						if (keys[i] == null) {
							flagTemNull = true;
							break;
						}
					}
					if (!flagTemNull)
						pk = keys;
				} else {
					pk = new Object[] { key };
				}
			}
		}
		// Key lookup: each key value pairs with the @PK column at the same index, up to the
		// shorter of the two. Example: columns {a, b} and pk {5, 9} on table t give "select * from
		// t  where (a=?) and (b=?) " bound to 5 and 9.
		if (pk != null) {
			if (!beanClass.isAnnotationPresent(PK.class))
				throw new MyException("No @PK definition in " + beanClass.getName());

			// Caller SQL is kept as it stands and the key conditions follow it with a new where.
			select = sql;
			where = "";
			delim = " where ";
			groupOrderBy = "";

			if (this.sql == null) {
				this.sql = "select * " + "from " + getTablename();
				select = this.sql;
			}
			

			String[] columns = beanClass.getAnnotation(PK.class).columns();
			// An empty @PK throws an unchecked RuntimeException, unlike the MyException for a
			// missing @PK.
			if (columns.length == 0) {
				throw new RuntimeException("@PK in class '" + beanClass.getCanonicalName() + "' must contain at least one column.");
			}
			for (int i = 0; i < columns.length && i < pk.length; i++) {
				where += delim + "(" + columns[i] + "=?)";
				delim = " and ";
			}
	
			this.sql = select + " " + where + " " + groupOrderBy;
			PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
			for (int i = 0; i < columns.length
					&& i < pk.length; i++) {
				pstmt.setObject(i + 1, pk[i]);
			}
			debug(this.sql);
			return pstmt;
		} else if (bean != null) {
			select = sql;
			where = "";
			delim = " where ";
			groupOrderBy = "";
			if (this.sql == null) {
				this.sql = "select * " + "from " + getTablename();
				select = this.sql;
			}

			// Keyword search is case-sensitive, so only lowercase "where", "group by" and "order
			// by" are found; where is the first occurrence, the other two the last.
			int w = sql.indexOf("where");
			int g = sql.lastIndexOf("group by");
			int o = sql.lastIndexOf("order by");

			// A trailing order by or group by is cut off into groupOrderBy so that new conditions
			// go before it and it is appended again at the end.
			if (o != -1 && (g == -1 || o < g)) {
				groupOrderBy = select.substring(o);
				select = select.substring(0, o);
			} else if (g != -1 && (w == -1 || g > w)) {
				groupOrderBy = select.substring(g);
				select = select.substring(0, g);
			}

			// An existing where clause moves into where and new conditions join it with and.
			// Example: "select * from t where x=1 order by y" with bean column a=7 gives "select *
			// from t  where x=1  and (a=?) order by y" bound to 7.
			if (w != -1) {
				where = select.substring(w);
				delim = " and ";
				select = select.substring(0, w);
			}

			String columns;
			String whereColumns = null;

			columns = null;
			boolean noNull = beanClass.isAnnotationPresent(AllColumns.class);

			// @WhereColumns holds one string; a column is kept when its name appears anywhere
			// inside it, ignoring case, so a short name can match within a longer one.
			if (beanClass.isAnnotationPresent(WhereColumns.class)) {
				whereColumns = beanClass.getAnnotation(WhereColumns.class).value();
			}
			List<Object> params = new ArrayList<>();

			// Columns starting with _ and columns holding null add no condition; when none remain,
			// the base query runs with only its own filters.
			Iterator<String> it = bean.getColumns().iterator();
			while (it.hasNext()) {
				String column = it.next();
				if (column.startsWith("_"))
					continue;
				if (columns != null && !columns.toLowerCase().contains(column.toLowerCase()))
					continue;
				if (whereColumns != null && !whereColumns.toLowerCase().contains(column.toLowerCase()))
					continue;
				Object value = bean.get(column);
				if (value == null)
					continue;
				where += delim + "(" + column + "=?)";
				delim = " and ";
				params.add(value);
			}

			this.sql = select + " " + where + " " + groupOrderBy;
			PreparedStatement pstmt = conn.prepareStatement(DB.addThread(this.sql, this.bean == null ? false : bean.isSlow));

			// Parameters bind in the same order in which their placeholders were appended.
			for (int i = 0; i < params.size(); i++)
				pstmt.setObject(i + 1, params.get(i));

			this.debug(this.sql);
			return pstmt;
		} else {
			throw new MyException("Could not define SQL for " + beanClass);
		}
	}

	/**
	 * Skips the first intialRow-1 rows and collects up to maxRows beans. The count check comes
	 * before the skip, so reading stops on the row after the last one kept. Example: intialRow 3
	 * and maxRows 2 skip rows 1 and 2, keep rows 3 and 4, and break on row 5; maxRows of zero or
	 * less gives an empty list.
	 */
	private List<T> getList(int intialRow, int maxRows)
			throws SQLException, InstantiationException, IllegalAccessException, MyException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DB.getThreadConnection();
			// Only a bounded read presizes the list to maxRows.
			List<T> result = (maxRows == INFINITE) ? new ArrayList<T>() : new ArrayList<T>(maxRows);
			int count = 0;
			pstmt = getPreparedStatement(conn);
			// Bounded reads ask the driver for maxRows+2 rows per fetch; rows skipped for
			// intialRow still count toward what is fetched.
			if (maxRows > 0 && maxRows != INFINITE)
				pstmt.setFetchSize(maxRows + 2);
			Date d = new Date();
			rs = pstmt.executeQuery();
			long sec = Datetime.untilNowInSecond(d);
			// Queries over 2 seconds are logged as warnings with the SQL and the first caller
			// outside this class.
			if (sec > 10) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class),
						"Too slow query: " + sec + "s\n" + sql);
			} else if (sec > 2) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class),
						"Too slow query: " + sec + "s\n" + sql);
			}
			while (rs.next()) {
				if (count >= maxRows)
					break;
				if (intialRow > 1) {
					intialRow--;
					continue;
				}
				T bean = rsToBean(rs);
				result.add(bean);
				count++;
			}
			return result;
		} finally {
			rs = DB.close(rs);
			pstmt = DB.close(pstmt);
			DB.closeThreadConnection();
		}
	}

	/**
	 * Builds a fresh bean from the current row, converting JDBC dates and timestamps to
	 * java.util.Date, and marks it as loaded.
	 */
	private T rsToBean(ResultSet rs) throws InstantiationException, IllegalAccessException, SQLException {
		T bean = beanClass.newInstance();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			// Prefers the column label, which carries an alias from "as", and falls back to the
			// column name when the label is empty.
			String column = meta.getColumnLabel(i);
			if (column == null || "".equals(column))
				column = meta.getColumnName(i);
			Object value = rs.getObject(i);
			if (value instanceof java.sql.Date) { // T-Sql no trata la fecha,
													// por eso
													// hay que convertir a
													// date
				java.sql.Date d = (java.sql.Date) value;
				value = new Date(d.getTime());
				// When the driver's text for the value differs from the converted date's toString,
				// the text is parsed as YYYY-MM-DD; on a parse failure the text and stack trace
				// are printed and the converted date is kept.
				String s = rs.getString(i);
				if (!s.equals(value.toString()))
					try {
						value = telnovo.util.Datetime.toDate_YYYY_MM_DD(s);
					} catch (Exception e) {
						System.out.println(s);
						e.printStackTrace();
					}
			} else if (value instanceof Timestamp) { // T-Sql no trata la fecha,
														// por eso
				Timestamp t = (Timestamp) value; // hay que convertir a date
				value = new Date(t.getTime());
			}
			// A column the fresh bean already holds a non-null value for is left as it is, so with
			// duplicate labels, such as two joined id columns, the first one wins.
			if (bean.get(column) == null) {
				bean.setNoUpdate(column, value);
			}
		}
		// Marks the bean as read from the table.
		bean.setExistsInDB(true);
		return bean;
	}

	/**
	 * The value becomes text (a null result becomes "null") and is parsed by Str.strToInt;
	 * getDoubleValue does the same with Str.strToDouble.
	 */
	public int getIntValue(String sql) throws SQLException {
		return Str.strToInt("" + getValue(sql));
	}
	
	public double getDoubleValue(String sql) throws SQLException {
		return Str.strToDouble("" + getValue(sql));
	}

	/**
	 * Binds par in order to the placeholders and returns the first column of the first row, or
	 * null when there is no row. Extra columns or rows are only reported on standard error, and
	 * the first value is still returned.
	 */
	public Object getValue(String sql, Object... par) throws SQLException {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		this.sql = sql;
		try {
			conn = DB.getThreadConnection();
			// The slow flag comes from whatever bean the previous call on this instance left in
			// the field.
			pstmt = conn.prepareStatement(DB.addThread(sql, bean == null ? false : bean.isSlow));
			for (int i = 0; i < par.length; i++)
				pstmt.setObject(i + 1, par[i]);
			Date d = new Date();
			rs = pstmt.executeQuery();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class),
						"Too slow query: " + sec + "s\n" + sql);
			} else if (sec > 2) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class),
						"Too slow query: " + sec + "s\n" + sql);
			}
			if (!rs.next())
				return null;

			ResultSetMetaData meta = rs.getMetaData();
			if (meta.getColumnCount() != 1) {
				System.err.println("Returning columns greater than 1 [" + sql + "]");
			}
			Object result = rs.getObject(1);

			if (rs.next()) {
				System.err.println("Not unique Record [" + sql + "]");
			}
			return result;
		} finally {
			pstmt = DB.close(pstmt);
			rs = DB.close(rs);
			DB.closeThreadConnection();
		}
	}

	/**
	 * Returns false when insert throws SQLException or MyException, discarding the error;
	 * unchecked exceptions still propagate.
	 */
	public boolean insertNoException(T bean) {
		try {
			insert(bean);
			return true;
		} catch (SQLException | MyException  e) {
			return false;
		}
	}

	public void insert(T bean) throws SQLException, MyException {
		this.beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = null;
		this.pk = null;
		
		// With @AllColumns, only the listed columns (compared ignoring case) are written, even
		// when others hold values.
		String[] columnsToSave = null;
		if (beanClass.isAnnotationPresent(AllColumns.class))
			columnsToSave = beanClass.getAnnotation(AllColumns.class).columns();
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			String table = getTablename();
			if (bean.getClass().isAnnotationPresent(PK.class)) { // Generar PK
				String[] columns = ((PK) bean.getClass().getAnnotation(PK.class)).columns();
				if (columns.length > 0) {
					String pk = columns[columns.length - 1]; // La ult. (por lo
																// menos)
					if (bean.get(pk) == null) {
						sql = "select 1+ifnull(max(" + pk + "),0) as " + pk + "x from " + table;
						String delim = " where ";
						List<Object> keyParams = new ArrayList<>();
						// Walks from the second-to-last key column down, so the conditions and
						// keyParams share the same order.
						for (int i = columns.length - 2; i >= 0; i--) {
							sql += delim + "(" + columns[i] + "=?)";
							keyParams.add(bean.get(columns[i]));
							delim = " and ";
						}
						// A separate SQL instance runs the lookup, leaving this instance's fields
						// as they are; getValue takes and releases the thread connection on its
						// own.
						Object pkValue = new SQL<T>(conn).getValue(sql, keyParams.toArray());
						// The generated key keeps whatever Java type the driver returns for the
						// expression.
						bean.set(pk, pkValue);
					}
				}
			}
			sql = "insert into " + table;
			String columns = "";
			String values = "";
			String delim = "";
			String dbColumns = null;
			boolean noNull = beanClass.isAnnotationPresent(AllColumns.class);
			List<Object> params = new ArrayList<>();
			Iterator<String> it = bean.getColumns().iterator();
			while (it.hasNext()) {
				String column = it.next();
				if (dbColumns != null && !dbColumns.toLowerCase().contains(column.toLowerCase()))
					continue;
				// Columns starting with _ and null values are left out of the column list, so the
				// table's defaults apply to them.
				if(column.startsWith("_"))
					continue;
				Object value = bean.get(column);
				if (value == null) {
					continue;
				}
				if (columnsToSave != null) {
					boolean flag = false;
					for (int cc = 0; cc < columnsToSave.length; cc++) {
						if (column.equalsIgnoreCase(columnsToSave[cc])) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						continue;
					}
				}
				columns += delim + column;
				// A value that is the very same String object as the literal "now()" goes into the
				// SQL as a function call instead of a bound parameter.
				if (value == "now()")
					values += delim + value;
				else {
					values += delim + "?";
					params.add(value);
				}
				delim = ",";
			}
			sql += " (" + columns + ") values (" + values + ")";

			conn = DB.getThreadConnection();
			pstmt = conn.prepareStatement(DB.addThread(sql, bean == null ? false : bean.isSlow));
			for (int i = 0; i < params.size(); i++)
				pstmt.setObject(i + 1, params.get(i));
			debug(sql + " " + bean);
			pstmt.executeUpdate();
			bean.setExistsInDB(true);
			// Commits only when the connection is not in auto-commit mode; otherwise the driver
			// has already committed the row.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} finally {
			pstmt = DB.close(pstmt);
			DB.closeThreadConnection();
		}
	}

	public void delete(T bean) throws SQLException, MyException {
		this.beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = null;
		this.pk = null;

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getThreadConnection();

			String table = getTablename();

			String delim;

			if (!bean.getClass().isAnnotationPresent(PK.class))
				throw new MyException("Anotation @PK not present");

			String[] columns = ((PK) bean.getClass().getAnnotation(PK.class)).columns();
			if (columns.length == 0)
				throw new MyException("Anotation @PK with no column");

			sql = "delete from " + table;
			delim = " where ";
			for (int i = 0; i < columns.length; i++) {
				if (bean.get(columns[i]) == null) {
					throw new MyException("Column " + columns[i] + " from PK cannot be null");
				}
				sql += delim + "(" + columns[i] + "=?)";
				delim = " and ";
			}
			pstmt = conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
			for (int i = 0; i < columns.length; i++)
				pstmt.setObject(i + 1, bean.get(columns[i]));
			debug(sql + " " + bean);
			pstmt.executeUpdate();
			// The bean is marked as no longer present in the table.
			bean.setExistsInDB(false);
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} finally {
			pstmt = DB.close(pstmt);
			DB.closeThreadConnection();
		}
	}

	/**
	 * Runs each statement in order inside one transaction from DB.startTransaction; the first
	 * SQLException rolls it back and is rethrown, leaving later statements unrun.
	 */
	public void exec(String[] s) throws SQLException, MyException {
		this.beanClass = null;
		this.bean = null;
		this.sql = null;
		this.pk = null;

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getThreadConnection();
			DB.startTransaction();
			for(String sql:s) {
				pstmt = conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
				pstmt.executeUpdate();
				// Each statement is closed as soon as it has run; setting pstmt to null keeps the
				// finally block from closing it a second time.
				pstmt.close();
				pstmt = null;
			}
			DB.commitTransactionIfStartedInThisMethod();
		} catch(SQLException e) {
			DB.rollbackTransaction();
			throw e;
		} finally {
			pstmt = DB.close(pstmt);
			DB.closeThreadConnection();
		}
	}

	/**
	 * Runs one statement without parameters; the affected-row count is dropped.
	 */
	public void exec(String sql) throws SQLException, MyException {
		this.beanClass = null;
		this.bean = null;
		this.sql = sql;
		this.pk = null;

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getThreadConnection();
			pstmt = conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
			pstmt.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} finally {
			pstmt = DB.close(pstmt);
			DB.closeThreadConnection();
		}
	}

	/**
	 * Writes at Config.DEBUG_ALL through Config.debug, tagged with this class.
	 */
	private static void debug(Object obj) {
		Config.debug(SQL.class, Config.DEBUG_ALL, obj);
	}

	private static void debug(int level, Object obj) {
		Config.debug(SQL.class, level, obj);
	}

	/**
	 * Sentinel for unbounded reads: getList neither presizes nor sets a fetch size for it, yet its
	 * loop still stops after this many rows.
	 */
	private static final int INFINITE = 999999;
	
	/**
	 * Runs the SQL with plain Bean rows and returns the named column of the first row, or null
	 * when there are no rows; the name must match the label rsToBean stored.
	 */
	public static Object get(String sql, String column)
			throws InstantiationException, IllegalAccessException, SQLException, MyException {
		SQL<Bean> sqlObject = new SQL<Bean>();
		List<Bean> l = sqlObject.getList(Bean.class, sql);
		if (l.size() == 0)
			return null;
		Bean bean = l.get(0);
		return  bean.get(column);
	}

	/**
	 * Returns the first row of the SQL as a plain Bean, or null when the result is empty.
	 */
	public static Bean getBean(String sql)
			throws InstantiationException, IllegalAccessException, SQLException, MyException {
		SQL<Bean> sqlObject = new SQL<Bean>();
		List<Bean> l = sqlObject.getList(Bean.class, sql);
		if (l.size() == 0)
			return null;
		Bean bean = l.get(0);
		return bean;
	}

	/**
	 * Writes only the columns the bean reports as changed.
	 */
	public void update(T bean) throws SQLException, MyException {
		update(bean, null);
	}
	
	private void update(T bean, String[] columnsToSave) throws SQLException, MyException {
		this.beanClass = (Class<T>) bean.getClass();
		this.bean = bean;
		this.sql = null;
		this.pk = null;

		// A bean with no pending changes is not written at all.
		if (!bean.isUpdated()) {
			String s = bean.toString();
			if(s.length() > 100)
				s = s.substring(0, 100) + "...]";
			return;
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getThreadConnection();
			String table = getTablename();

			String where = "";
			String delim = " ";
			String pks = "";
			// String key values are bound as parameters after the SET values
			List<Object> pkParams = new ArrayList<>();

			if (!bean.getClass().isAnnotationPresent(PK.class)) {
				throw new MyException("import telnovo.beans.PK;\n"
						+ "\n"
						+ "Anotation @PK(columns = {\"<column0>,...,<columnN>\"})\n"
						+ "\n"
						+ " is not present on class");
			}
			// Every key column must be non-null; non-String key values go into the SQL as their
			// text. pks collects names as |name| so that a key column is recognized by whole-name
			// match, ignoring case.
			String[] pkColumns = ((PK) bean.getClass().getAnnotation(PK.class)).columns();
			
			if (pkColumns.length > 0) {
				for (int i = 0; i < pkColumns.length; i++) {
					String pk = pkColumns[i];
					if (bean.get(pk) == null) {
						throw new MyException("Primary Key [" + pk + "] = 'null'");
					} else if (bean.get(pk) instanceof String) {
						where += delim + pk + "=?";
						pkParams.add(bean.get(pk));
					} else {
						where += delim + pk + "=" + bean.get(pk);
					}
					delim = " and ";
					pks += "|" + pk + "|";
				}
			}
			sql = "update " + table;
			String columns = "";
			delim = "";
			String dbColumns = null;
			// @AllColumns replaces any columnsToSave argument.
			if (beanClass.isAnnotationPresent(AllColumns.class))
				columnsToSave = beanClass.getAnnotation(AllColumns.class).columns();
			List<Object> params = new ArrayList<>();
			Iterator<String> it = bean.getUpdatedColumns().iterator();
			while (it.hasNext()) {
				String column = it.next();
				if (dbColumns != null && !dbColumns.toLowerCase().contains(column.toLowerCase()))
					continue;
				if (pks.toLowerCase().contains("|" + column.toLowerCase() + "|"))
					continue;
				if(column.startsWith("_"))
					continue;
				Object value = bean.get(column);
				if (columnsToSave != null) {
					boolean flag = false;
					for (int cc = 0; cc < columnsToSave.length; cc++) {
						if (column.equalsIgnoreCase(columnsToSave[cc])) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						continue;
					}
				}
				// The same String object as the literal "now()" becomes a function call; a null
				// value sets the column to null instead of skipping it.
				if (value == "now()")
					columns += delim + column + "=" + value;
				else if (value == null) {
					columns += delim + column + "=null";
				} else {
					columns += delim + column + "=?";
					params.add(value);
				}
				delim = ",";
			}
			sql += " set " + columns + " where " + where;
			pstmt = conn.prepareStatement(DB.addThread(sql, bean == null ? false : bean.isSlow));
			for (int i = 0; i < params.size(); i++)
				pstmt.setObject(i + 1, params.get(i));
			// Key parameters are numbered after all SET parameters, matching their order in the
			// statement.
			for (int i = 0; i < pkParams.size(); i++)
				pstmt.setObject(params.size() + i + 1, pkParams.get(i));
			
			// Parameters in the debug log are cut to 100 characters.
			String s = params.toString();
			if(s.length() > 100)
				s = s.substring(0, 100) + "...]";
			LOGGER.debugWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class), sql + " " + s);
			Date d = new Date();
			pstmt.executeUpdate();
			long sec = Datetime.untilNowInSecond(d);
			if (sec > 10) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class),
						"Too slow query: " + sec + "s\n" + sql);
			} else if (sec > 2) {
				LOGGER.warnWithMethodAndLine(Exceptions.getCallerMethodAndLineNotThisClass(SQL.class),
						"Too slow query: " + sec + "s\n" + sql);
			}
			bean.setExistsInDB(true);
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			// Pending changes are cleared only after a successful write; when executeUpdate
			// throws, they stay marked.
			bean.clearUpdated();
		} finally {
			pstmt = DB.close(pstmt);
			DB.closeThreadConnection();
		}
	}

	/**
	 * Once probed, the function name is shared by all instances and threads.
	 */
	private static String NOW_FUNCTION = null;

	public String getNowString() throws Exception {
		if (NOW_FUNCTION != null)
			return NOW_FUNCTION;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// Probes by running "select GETDATE()"; any exception falls back to "select NOW()",
			// and a failure of that one propagates.
			NOW_FUNCTION = "GETDATE()";
			conn = DB.getThreadConnection();

			try {
				sql = "select " + NOW_FUNCTION;
				pstmt = conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
				rs = pstmt.executeQuery();
			} catch (Exception e) {
				pstmt = DB.close(pstmt);
				rs = DB.close(rs);
				NOW_FUNCTION = "NOW()";
				sql = "select " + NOW_FUNCTION;
				pstmt = conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
				rs = pstmt.executeQuery();
			}
		} finally {
			pstmt = DB.close(pstmt);
			rs = DB.close(rs);
			DB.closeThreadConnection();
		}
		return NOW_FUNCTION;
	}

	/**
	 * Holds the probed dialect under the single key "x", shared by all instances.
	 */
	private static HashMap<String, String> DATE_FUNCTION = new HashMap<String, String>();

	public String getDateFunction() throws Exception {
		String f = (String) DATE_FUNCTION.get("x");
		if (f != null)
			return f;
		Connection conn = null;
		try {
			conn = DB.getThreadConnection();
			// Each probe parses the same date string with one dialect's function; the first to run
			// without an exception wins, and ODBC is used when all three fail.
			try {
				sql = "SELECT CONVERT(DATETIME, '2014-02-20', 20) AS X";
				PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
				pstmt.executeQuery();
				f = "CONVERT";
			} catch (Exception e1) {
				try {
					sql = "SELECT STR_TO_DATE('2014-02-20', '%Y-%m-%d') AS X";
					PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
					pstmt.executeQuery();
					f = "STR_TO_DATE";
				} catch (Exception e2) {
					try {
						sql = "SELECT FORMAT('2014-02-20', 'yyyy-mm-dd') AS X";
						PreparedStatement pstmt = conn.prepareStatement(DB.addThread(sql, this.bean == null ? false : bean.isSlow));
						pstmt.executeQuery();
						f = "FORMAT";
					} catch (Exception e3) {
						f = "ODBC";
					}
				}
			}
		} finally {
			DB.closeThreadConnection();
		}
		DATE_FUNCTION.put("x", f);
		return f;
	}

	/**
	 * Builds a date-only SQL literal for the probed dialect after Datetime.trunc; a null date
	 * gives the SQL text null. Example: with STR_TO_DATE, 20 February 2014 becomes
	 * STR_TO_DATE('2014-02-20', '%Y-%m-%d').
	 */
	public String getSqlDateExpression(Date d) throws Exception {
		String f = getDateFunction();
		d = Datetime.trunc(d);
		f = getDateFunction();
		if (d == null)
			return "null";
		String result = "'" + Datetime.toStr_YYYY_MM_DD(d) + "'";
		if ("STR_TO_DATE".equalsIgnoreCase(f)) {
			result = "STR_TO_DATE('" + Datetime.toStr_YYYY_MM_DD(d) + "', '%Y-%m-%d')";
		} else if ("CONVERT".equalsIgnoreCase(f)) {
			result = "CONVERT(DATETIME, '" + Datetime.toStr_YYYY_MM_DD(d) + "', 21)";
		} else if ("FORMAT".equalsIgnoreCase(f)) {
			result = "FORMAT('" + Datetime.toStr_YYYY_MM_DD(d) + "', 'yyyy-mm-dd')";
		} else if ("ODBC".equalsIgnoreCase(f)) {
			result = "'" + Datetime.toStr_YYYY_MM_DD(d) + "'";
		}
		return result;
	}

	/**
	 * Like getSqlDateExpression, but keeps the time of day; STR_TO_DATE has no branch here, so it
	 * gets the quoted text with milliseconds, as ODBC does, while FORMAT drops the milliseconds.
	 */
	public String getSqlDatetimeExpression(Date d) throws Exception {
		String f = getDateFunction();
		f = getDateFunction();
		if (d == null)
			return "null";
		String result = "'" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(d) + "'";
		if ("CONVERT".equalsIgnoreCase(f)) {
			result = "CONVERT(DATETIME, '" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(d) + "', 21)";
		} else if ("FORMAT".equalsIgnoreCase(f)) {
			result = "FORMAT('" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d) + "', 'yyyy-mm-dd hh:nn:ss')";
		} else if ("ODBC".equalsIgnoreCase(f)) {
			result = "'" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(d) + "'";
		}
		return result;
	}
}
