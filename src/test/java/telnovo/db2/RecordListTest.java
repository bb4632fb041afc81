/*
 * Checks RecordList of entities keyed by @PK id: addUnique refuses a second item with the same
 * key, sort takes column names with a leading minus for descending order, and getJson wraps the
 * rows, the column metadata and any extra keys into one object. A second test drives Replication's
 * static dir. When dir is empty, add writes nothing. When dir is set, each add writes one
 * serialized Replication file named by timestamp. When the folder does not exist, add throws.
 */
package telnovo.db2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordListTest {

	@PK(columns = { "id" })
	public static class Item extends Entity<Item> {
	}

	/**
	 * Builds an Item with the key column id and two data columns; each set returns the entity, so
	 * the calls chain.
	 */
	private static Item item(Object id, Object a, Object b) {
		return new Item().set("id", id).set("a", a).set("b", b);
	}

	@Test
	void sortAddUniqueAndJson() {
		RecordList<Item> list = new RecordList<>();
		assertTrue(list.addUnique(item(1, 2, "x")));
		assertTrue(list.addUnique(item(2, 1, "y")));
		assertTrue(list.addUnique(item(3, 2, null)));
		assertFalse(list.addUnique(item(1, 9, "z")), "same key");
		// Descending on a, then ascending on b: ids 1 and 3 (a=2) come before 2 (a=1), and between
		// 1 (b "x") and 3 (b null) the test expects the null after the text.
		list.sort("-a", "b");
		assertEquals(List.of(1, 3, 2), list.stream().map(i -> i.getInt("id")).toList());
		// By b alone: "x", "y", then null last, giving ids 1, 2, 3.
		list.sort("b");
		assertEquals(List.of(1, 2, 3), list.stream().map(i -> i.getInt("id")).toList());

		list.addMeta(list.get(0));
		list.setAdditional("total", 3);
		// The null b of id 3 is left out of its row, meta comes from the columns of the first row,
		// and setAdditional puts total beside list and meta.
		assertEquals("{\"list\":[{\"id\":1,\"a\":2,\"b\":\"x\"},{\"id\":2,\"a\":1,\"b\":\"y\"},{\"id\":3,\"a\":2}],"
				+ "\"meta\":[{ \"name\":\"id\", \"type\":\"integer\"},{ \"name\":\"a\", \"type\":\"integer\"},{ \"name\":\"b\", \"type\":\"text\"}],\"total\":3}",
				list.getJson().toJson());
		assertEquals(list, list.getList());

		RecordList<Item> nova = new RecordList<>();
		nova.addMeta("n", RecordList.META.NUMBER);
		assertEquals("{\"list\":[],\"meta\":[{ \"name\":\"n\", \"type\":\"number\"}]}", nova.getJson().toJson());
	}

	@Test
	void replicationWritesOneFilePerStatement(@TempDir Path dir) throws Exception {
		Replication.add("insert into t values (?)", Arrays.asList(1));
		assertEquals(0, dir.toFile().list().length, "no dir, nothing written");
		// dir is static and shared, so each change is undone in finally and other tests go back to
		// writing nothing.
		Replication.dir = dir.toString();
		try {
			Replication.add("insert into t values (?)", Arrays.asList(1));
			Replication.add("delete from t where id=?", Arrays.asList("x"));
		} finally {
			Replication.dir = "";
		}
		File[] files = dir.toFile().listFiles();
		// Names begin with the timestamp, so name order is write order and files[1] holds the
		// delete.
		Arrays.sort(files);
		assertEquals(2, files.length);
		assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.\\d{3}_\\d{3}"), files[0].getName());
		for (File f : files) {
			try (FileInputStream in = new FileInputStream(f)) {
				assertInstanceOf(Replication.class, SerializationUtils.deserialize(in));
			}
		}
		String text = new String(java.nio.file.Files.readAllBytes(files[1].toPath()), "ISO-8859-1");
		assertTrue(text.contains("delete from t where id=?"));

		// A folder that does not exist must make add fail with a RuntimeException rather than drop
		// the statement.
		Replication.dir = dir.resolve("nao-existe").toString();
		try {
			assertThrows(RuntimeException.class, () -> Replication.add("insert into t values (?)", Arrays.asList(1)), "a statement not written is not silent");
		} finally {
			Replication.dir = "";
		}
	}
}
