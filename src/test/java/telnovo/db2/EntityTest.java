/*
 * Tests Entity subclasses as callers declare them, against tables rebuilt in @BeforeAll. It covers
 * key numbering on insert; retrieval by key, by set fields and by SQL; the @Cache timeout; updates
 * that write only changed columns; where-clause quoting; table names; a separate connection that
 * escapes a rollback; and readonly mode. Each test runs in the America/Sao_Paulo zone with Pedido
 * emptied, then closes its thread connection and resets readonly and the zone.
 */
package telnovo.db2;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telnovo.db.DB;
import telnovo.util.Datetime;

// Entities as a caller writes them, on the MariaDB primary that hosts/mariadb.sh starts
class EntityTest {

	/**
	 * Key is loja plus num, and the table is named after the class; insert numbers num within each
	 * loja.
	 */
	@PK(columns = { "loja", "num" })
	public static class Pedido extends Entity<Pedido> {
	}

	/**
	 * Table cliente with a database-generated id; the annotation's table also overrides setTable.
	 */
	@PK(columns = { "id" }, autoIncrement = true, tabela = "cliente")
	public static class Cli extends Entity<Cli> {
	}

	/**
	 * 500 ms timeout, which the 600 ms sleeps below rely on.
	 */
	@Cache(timeout = 500)
	@PK(columns = { "id" }, tabela = "cliente")
	public static class CliCache extends Entity<CliCache> {
	}

	/**
	 * Same settings as CliCache but never cleared, to show that its cache expires on time alone.
	 */
	@Cache(timeout = 500)
	@PK(columns = { "id" }, tabela = "cliente")
	public static class CliSoLeitura extends Entity<CliSoLeitura> {
	}

	public static class Livre extends Entity<Livre> {
	}

	/**
	 * Text leading key, used for values that end in a backslash.
	 */
	@PK(columns = { "serie", "num" })
	public static class Nota extends Entity<Nota> {
	}

	@BeforeAll
	static void tables() throws SQLException {
		DB.setDefault(DB.MYSQL_DRIVER, "jdbc:mysql://127.0.0.1:3306/telnovo", "telnovo", "telnovo", "select 1");
		Livre x = new Livre();
		x.execUpdate("create or replace table Pedido (loja int, num int, descr varchar(40), dt datetime, dia date, valor decimal(10,2), ativo char(1), primary key (loja, num))");
		x.execUpdate("create or replace table cliente (id int auto_increment primary key, nome varchar(40))");
		x.execUpdate("create or replace table Nota (serie varchar(10), num int, obs varchar(10), primary key (serie, num))");
		DB.closeThreadConnection();
	}

	@BeforeEach
	void zone() throws SQLException {
		// The -03:00 offsets in the expected JSON depend on this zone.
		Datetime.setThreadTimezone(TimeZone.getTimeZone("America/Sao_Paulo"));
		new Livre().execUpdate("delete from Pedido");
	}

	@AfterEach
	void close() {
		DB.closeThreadConnection();
		// One test turns readonly on; it is reset here so later tests can write.
		DB.setReadonly(false);
		Datetime.setThreadTimezone(null);
	}

	private static Pedido pedido(int loja, String descr) {
		// No num is set, so insert assigns it.
		return new Pedido().set("loja", loja).set("descr", descr).set("valor", 10.5).set("ativo", true);
	}

	@Test
	void insertNumbersWithinTheLeadingKeyAndAutoIncrement() throws SQLException {
		Pedido a = pedido(1, "a"), b = pedido(1, "b"), c = pedido(2, "c");
		a.insert();
		b.insert();
		c.insert();
		// Numbers restart per loja: 1 and 2 in loja 1, and 1 in loja 2.
		assertEquals(List.of(1, 2, 1), List.of(a.getInt("num"), b.getInt("num"), c.getInt("num")));
		assertTrue(a.isJustInserted());
		assertFalse(a.isChanged());

		Cli x = new Cli().set("nome", "Ana");
		x.insert();
		Cli y = new Cli().set("nome", "Bia");
		y.insert();
		assertTrue(y.isJustInserted());
		assertEquals(x.getInt("id") + 1, y.getInt("id"));
		assertEquals("Bia", new Cli().set("id", y.getInt("id")).retrieve().getString("nome"));
	}

	@Test
	void retrieveByKeyByFieldsAndLists() throws SQLException {
		Date dt = Datetime.toDate(2024, 5, 6, 7, 8, 9, 0);
		Date dia = Datetime.toDate(2024, 5, 6);
		pedido(1, "a").set("dt", dt).set("dia", dia).insert();
		pedido(1, "b").set("valor", 3).insert();

		Pedido p = new Pedido().set("loja", 1).set("num", 1);
		// retrieve fills p itself, as the getters on p below show, and returns a Pedido.
		Pedido r = p.retrieve();
		assertSame(Pedido.class, r.getClass());
		assertTrue(r.existsInDB());
		assertEquals("a", p.getString("descr"));
		assertEquals(dt, p.getDate("dt"));
		assertEquals(dia, p.getDate("dia"));
		assertTrue(p.getBoolean("ativo"));

		Pedido q = new Pedido().set("descr", "b");
		// Looks the row up by the fields that are set, here descr, and reads only the listed
		// columns.
		assertNotNull(q.retrieve(new String[] { "num", "valor" }));
		assertEquals(2, q.getInt("num"));
		assertEquals(3.0, q.getDouble("valor"));
		assertNull(new Pedido().set("descr", "z").retrieve());

		// Parameters bind in order to the ? marks, Dates included.
		RecordList<Pedido> list = new Pedido().retrieveList("select num, descr, dt, dia, valor from Pedido where loja=? and dt=? and descr like ? and dia<?", 1, dt, "a%", new Date());
		assertEquals(1, list.size());
		// Both date columns come out in the JSON_DATE form with the zone offset, and dia comes out
		// at midnight; meta gives one type per column.
		assertEquals("{\"list\":[{\"num\":1,\"descr\":\"a\",\"dt\":\"2024-05-06T07:08:09.000-03:00\",\"dia\":\"2024-05-06T00:00:00.000-03:00\",\"valor\":10.5}],"
				+ "\"meta\":[{ \"name\":\"num\", \"type\":\"integer\"},{ \"name\":\"descr\", \"type\":\"text\"},{ \"name\":\"dt\", \"type\":\"date\"},{ \"name\":\"dia\", \"type\":\"date\"},{ \"name\":\"valor\", \"type\":\"number\"}]}",
				list.getJson().toJson());
		assertEquals("b", new Pedido().retrieveOne("select * from Pedido where valor=?", 3).getString("descr"));
		assertNull(new Pedido().retrieveOne("select * from Pedido where valor=?", 4));
	}

	@Test
	void cacheAnswersUntilClearedOrTimedOut() throws Exception {
		Cli c = new Cli().set("nome", "Caio");
		c.insert();
		int id = c.getInt("id");
		// Cleared first so that no row cached earlier can answer.
		new CliCache().clearCache();
		assertEquals("Caio", new CliCache().set("id", id).retrieve().getString("nome"));
		new Livre().execUpdate("update cliente set nome=? where id=?", "Davi", id);
		// Still the cached name, because the update bypassed the cache.
		assertEquals("Caio", new CliCache().set("id", id).retrieve().getString("nome"));
		new CliCache().clearCache();
		assertEquals("Davi", new CliCache().set("id", id).retrieve().getString("nome"));
		new Livre().execUpdate("update cliente set nome=? where id=?", "Eva", id);
		Thread.sleep(600);
		assertEquals("Eva", new CliCache().set("id", id).retrieve().getString("nome"));

		assertEquals("Eva", new CliSoLeitura().set("id", id).retrieve().getString("nome"));
		new Livre().execUpdate("update cliente set nome=? where id=?", "Fabi", id);
		Thread.sleep(600);
		assertEquals("Fabi", new CliSoLeitura().set("id", id).retrieve().getString("nome"), "a cache never cleared times out too");

		new CliCache().clearCache();
		// A retrieve of only id leaves nome empty, yet the full retrieve after it still gets nome.
		assertEquals("", new CliCache().set("id", id).retrieve(new String[] { "id" }).getString("nome"));
		assertEquals("Fabi", new CliCache().set("id", id).retrieve().getString("nome"), "the cached row keeps every field");
	}

	@Test
	void updateChangedColumnsMapDeleteAndWhere() throws SQLException {
		pedido(1, "a").insert();
		Pedido p = new Pedido().set("loja", 1).set("num", 1);
		p.retrieve();
		// Changes descr behind p's back; p's update must not overwrite it.
		new Livre().execUpdate("update Pedido set descr=? where loja=?", "outro", 1);
		Date dia = Datetime.toDate(2024, 1, 31);
		Date dt = Datetime.toDate(2024, 1, 31, 23, 30, 0, 0);
		p.set("dia", dia).set("dt", dt).set("valor", 10.50);
		assertEquals(1, p.update());
		assertEquals(0, p.update(), "nothing changed");
		Pedido q = new Pedido().set("loja", 1).set("num", 1);
		q.retrieve();
		assertEquals("outro", q.getString("descr"), "only the changed columns are written");
		assertEquals(dia, q.getDate("dia"));
		assertEquals(dt, q.getDate("dt"));

		// A map that changes nothing writes nothing; a map with a new value writes it, updates q
		// and leaves q marked as unchanged.
		assertEquals(0, q.update(Map.of("descr", "outro")));
		assertEquals(1, q.update(Map.of("descr", "novo", "valor", 10.5)));
		assertEquals("novo", q.getString("descr"));
		assertFalse(q.isChanged());
		assertEquals("novo", new Pedido().set("loja", 1).set("num", 1).retrieve().getString("descr"));
		// A HashMap, because Map.of rejects null values; a null sets the column to NULL.
		Map<String, Object> semDescr = new java.util.HashMap<>();
		semDescr.put("descr", null);
		assertEquals(1, q.update(semDescr));
		assertNotNull(new Pedido().retrieveOne("select * from Pedido where num=1 and descr is null"));

		Pedido w = new Pedido().set("loja", 1).set("descr", "d'x");
		// put with null becomes an is-null condition, and the quote in d'x is doubled.
		w.put("dia", null);
		assertEquals(" where P.`loja`=1 and P.`descr`='d''x' and P.`dia` is null", w.getWhere("P"));
		assertEquals(1, q.delete());
		assertNull(new Pedido().set("loja", 1).set("num", 1).retrieve());
		// Deleting without the full key throws.
		assertThrows(RuntimeException.class, () -> new Pedido().set("loja", 1).delete());
		// Every call above must have closed its statements.
		assertEquals(0, DB.getThreadConnection().unwrap(com.mysql.cj.jdbc.JdbcConnection.class).getActiveStatementCount(), "statements closed");
	}

	@Test
	void textValuesEndingInABackslash() throws SQLException {
		// The Java literal is c: plus one backslash; in the where clause that backslash is doubled
		// for the SQL string.
		Nota a = new Nota().set("serie", "c:\\");
		a.insert();
		Nota b = new Nota().set("serie", "c:\\");
		b.insert();
		assertEquals(2, b.getInt("num"));
		assertEquals(1, b.set("obs", "x").update());
		assertEquals(2, new Nota().set("obs", "x").retrieve().getInt("num"));
		assertEquals("x", new Nota().set("serie", "c:\\").set("num", 2).retrieve().getString("obs"));
		Nota c = new Nota().set("serie", "c:\\").set("obs", "x");
		assertEquals(" where N.`serie`='c:\\\\' and N.`obs`='x'", c.getWhere("N"));
		assertEquals(2, new Nota().retrieveOne("select * from Nota N" + c.getWhere("N")).getInt("num"));
		assertEquals(1, b.update(Map.of("obs", "y")));
		assertEquals(1, b.delete());
		assertEquals(1, a.delete());
	}

	@Test
	void tableNames() {
		// The @PK table wins over setTable; without @PK, setTable applies.
		assertEquals("cliente", new Cli().setTable("x").getTable());
		assertEquals("Pedido", new Pedido().getTable());
		assertEquals("Livre", new Livre().getTable());
		assertEquals("x", new Livre().setTable("x").getTable());
		assertEquals("P", new Pedido().getTableAlias());
	}

	@Test
	void newConnectionAndReadonlyWrites() throws SQLException {
		DB.startTransaction();
		pedido(1, "na transação").insert();
		// Its own connection commits outside the thread's transaction, so only this row survives
		// the rollback.
		pedido(2, "fora").setNewConnection(true).insert();
		DB.rollbackTransaction();
		RecordList<Pedido> all = new Pedido().retrieveList("select * from Pedido");
		assertEquals(1, all.size());
		assertEquals("fora", all.get(0).getString("descr"));

		DB.setReadonly(true);
		assertTrue(DB.isReadonly());
		// Inserted while readonly and still stored, as the count of two shows.
		pedido(3, "ro").insert();
		assertFalse(DB.isReadonly(), "a write leaves readonly");
		assertEquals(2, new Pedido().retrieveList("select * from Pedido").size());
	}
}
