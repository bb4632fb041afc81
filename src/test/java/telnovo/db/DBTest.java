/*
 * Checks DB against a live MariaDB: one connection per thread that is counted, zoned and really
 * closed; pool cleanup when every connection is taken; and transactions that only the starting
 * method may commit. The pool is set once for the class. Each test ends by closing its thread
 * connection and clearing the thread time zone, so nothing carries into the next test.
 */
package telnovo.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telnovo.util.Datetime;

// Runs on the MariaDB primary that hosts/mariadb.sh starts
class DBTest {
	static final String URL = "jdbc:mysql://127.0.0.1:3306/telnovo";

	@BeforeAll
	static void pool() throws SQLException {
		DB.setDefault(DB.MYSQL_DRIVER, URL, "telnovo", "telnovo", "select 1");
		try (Connection c = DB.getConnection()) {
			// InnoDB, so rollbacks actually discard rows.
			c.createStatement().execute("create or replace table dbtest (id int primary key) engine=InnoDB");
		}
	}

	@AfterEach
	void close() {
		DB.closeThreadConnection();
		Datetime.setThreadTimezone(null);
	}

	private static String one(Connection c, String sql) throws SQLException {
		ResultSet rs = c.createStatement().executeQuery(sql);
		rs.next();
		return rs.getString(1);
	}

	/**
	 * Uses its own pooled connection, so it counts only committed rows; this is how the tests see
	 * whether a transaction's inserts are visible.
	 */
	private static int rows() throws SQLException {
		try (Connection c = DB.getConnection()) {
			return Integer.parseInt(one(c, "select count(*) from dbtest"));
		}
	}

	@Test
	void threadConnectionAndTimeZone() throws Exception {
		Datetime.setThreadTimezone(TimeZone.getTimeZone("America/Recife"));
		String before = DB.count.toString();
		Connection c = DB.getThreadConnection();
		assertSame(c, DB.getThreadConnection());
		// DB.count rises by one for each opened thread connection and, as later asserts show,
		// falls back when that connection closes.
		assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(DB.count.toString()));
		// The session zone follows the thread zone set first.
		assertEquals("America/Recife", one(c, "select @@session.time_zone"));
		assertEquals(1, DB.getThreadCount());
		Connection[] other = new Connection[1];
		Thread t = new Thread(() -> {
			try {
				other[0] = DB.getThreadConnection();
				DB.closeThreadConnection();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join();
		assertNotSame(c, other[0]);
		DB.closeThreadConnection();
		assertEquals(before, DB.count.toString());
		assertTrue(c.isClosed());
		assertNotSame(c, DB.getThreadConnection());
		DB.closeThreadConnection();

		// Eight threads open and close 300 times each; afterwards no thread connection may remain
		// and the count must be back where it started.
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 300; j++) {
					try {
						DB.getThreadConnection();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
					DB.closeThreadConnection();
				}
			});
			threads[i].start();
		}
		for (Thread x : threads)
			x.join(20000);
		assertEquals(0, DB.getThreadCount(), "threads at once");
		assertEquals(before, DB.count.toString());
	}

	@Test
	void aSlowConnectionCleansThePoolAndKeepsItsDriver() throws Exception {
		List<Connection> held = new ArrayList<>();
		for (int i = 0; i < 8; i++) // the pool's whole size
			held.add(DB.getConnection());
		// An epoch date makes a pool cleanup due. With all eight connections held, the next
		// getConnection is the slow one; a helper thread frees one after 2.2 s, and the cleanup
		// must have run by then.
		DB.ultimaTentativaDeLimpeza = new Date(0);
		new Thread(() -> {
			try {
				Thread.sleep(2200);
			} catch (InterruptedException e) {
			}
			DB.closeConnection(held.get(0));
		}).start();
		Connection slow = DB.getConnection();
		assertTrue(DB.ultimaTentativaDeLimpeza.getTime() > 0, "cleaned");
		DB.closeConnection(slow);
		for (Connection c : held.subList(1, held.size()))
			DB.closeConnection(c);
		// Fails if the cleanup left the JDBC driver unusable through DriverManager.
		DriverManager.getConnection(URL, "telnovo", "telnovo").close();
	}

	private void insert(int id) throws SQLException {
		DB.getThreadConnection().createStatement().execute("insert into dbtest values (" + id + ")");
	}

	private void nested() throws SQLException {
		DB.startTransaction();
		insert(2);
		DB.commitTransactionIfStartedInThisMethod();
	}

	@Test
	void transactions() throws Exception {
		DB.getThreadConnection().createStatement().execute("delete from dbtest");
		assertFalse(DB.hasTransaction());
		DB.startTransaction();
		insert(1);
		nested();
		assertTrue(DB.hasTransaction(), "a commit from another method leaves it open");
		// Zero, because the outer transaction is still open.
		assertEquals(0, rows());
		DB.commitTransactionIfStartedInThisMethod();
		assertFalse(DB.hasTransaction());
		assertEquals(2, rows());

		DB.startTransaction();
		insert(3);
		DB.rollbackTransaction();
		assertFalse(DB.hasTransaction());
		assertEquals(2, rows());

		DB.startTransaction();
		insert(4);
		// Closing the connection with a transaction open discards insert 4.
		DB.closeThreadConnection();
		assertEquals(2, rows());
	}
}
