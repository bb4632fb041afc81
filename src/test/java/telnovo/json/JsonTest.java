/*
 * Tests Json, a map with typed getters over key paths, and the helpers around it that write, read
 * and walk such data. Getters accept text with a decimal comma and words such as yes, and they
 * return empty or null defaults for missing keys. Json also tracks which columns changed. Each
 * test runs with the thread's time zone set to America/Sao_Paulo, so dates print with a -03:00
 * offset; the zone is cleared afterwards.
 */
package telnovo.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telnovo.util.Datetime;

class JsonTest {

	@BeforeEach
	void zone() {
		Datetime.setThreadTimezone(TimeZone.getTimeZone("America/Sao_Paulo"));
	}

	@AfterEach
	void noZone() {
		Datetime.setThreadTimezone(null);
	}

	@Test
	void typedGettersOnNestedKeys() {
		Json j = new Json().set("a", new Json().set("n", "1.234,56").set("i", 7).set("ok", true).set("no", false))
				.set("l", "12").set("flag", "yes").set("d", "2024-05-06");
		// "1.234,56" is read with the dot as thousands separator and the comma as decimal mark,
		// giving 1234.56; getInt truncates that to 1234.
		assertEquals(1234.56, j.getDouble("a", "n"));
		assertEquals(1234, j.getInt("a", "n"));
		assertEquals(7L, j.getLong("a", "i"));
		assertTrue(j.getBoolean("a", "ok"));
		assertFalse(j.getBoolean("a", "no"));
		// The text yes counts as true; a missing key gives false, not an error.
		assertTrue(j.getBoolean("flag"));
		assertFalse(j.getBoolean("missing"));
		assertNull(j.getInteger("a", "missing"));
		assertEquals("", j.getString("a", "missing"));
		assertEquals(12L, j.asLong("l"));
		// A date-only string reads as midnight of that day in the thread's zone.
		assertEquals(Datetime.toDate(2024, 5, 6), j.getDate("d"));
		// isNull holds for a key that was never set.
		assertTrue(j.isNull("x"));
	}

	@Test
	void changeTrackingTransientsAndHide() {
		Json j = new Json().set("a", 1).set("b", "x").clearChanged();
		j.set("a", "1,0");
		// The value is compared as a number, so 1 and the text 1,0 are equal and nothing is marked
		// changed.
		assertFalse(j.isChanged(), "same number as text is no change");
		j.setTransient("t", "v");
		assertFalse(j.isChanged(), "transients are no change");
		// setTransient stores the value under the key with an underscore in front.
		assertEquals("v", j.get("_t"));
		j.set("b", "y");
		// Though isChanged stayed false, the transient key still shows among the changed columns,
		// next to b.
		assertEquals(Set_of("b", "_t"), j.getChangedColumns());
		j.hide("b");
		// Hiding b takes it out of the changes, leaving none that count.
		assertFalse(j.isChanged());
		// hideFieldsOutOf keeps c and drops d.
		j.set("c", 1).set("d", 2).hideFieldsOutOf("c");
		assertFalse(j.containsKey("d"));
		assertTrue(j.containsKey("c"));
	}

	private static java.util.Set<String> Set_of(String... s) {
		return new java.util.HashSet<>(List.of(s));
	}

	@Test
	void toJsonPrintJsonAndFromJson() {
		Date d = Datetime.toDate(2024, 1, 2, 10, 20, 30, 400);
		Json j = new Json().set("s", "a\"b").set("n", 2.5).set("i", 3).set("d", d).set("nul", "").setNull("nul")
				.set("sub", new Json().set("x", "1")).set("arr", List.of("p", "q"));
		String s = j.toJson();
		// The date is written as ISO 8601 with milliseconds and the thread's -03:00 offset, a
		// column set and then nulled prints null, and nested Json and lists nest.
		assertEquals("{\"s\":\"a\\\"b\",\"n\":2.5,\"i\":3,\"d\":\"2024-01-02T10:20:30.400-03:00\",\"nul\":null,\"sub\":{\"x\":\"1\"},\"arr\":[\"p\",\"q\"]}", s);
		StringWriter sw = new StringWriter();
		j.printJson(new PrintWriter(sw, true));
		assertEquals(s, sw.toString());
		Json chave = new Json().set("a\"b", new Json().set("c\\", 1));
		// Keys are escaped as values are: a quote and a backslash each get a backslash in front.
		assertEquals("{\"a\\\"b\":{\"c\\\\\":1}}", chave.toJson(), "keys escaped");
		sw = new StringWriter();
		chave.printJson(new PrintWriter(sw, true));
		// printJson's output parses back with fromJson, escaped keys included.
		assertEquals(1, new Json().fromJson(sw.toString()).getInt("a\"b", "c\\"));
		Json back = new Json().fromJson(s);
		assertEquals("a\"b", back.getString("s"));
		assertEquals(2.5, back.getDouble("n"));
		// The offset written in the text brings back the same instant.
		assertEquals(d, back.getDate("d"));
		assertTrue(back.isNull("nul"));
		assertEquals("1", back.getString("sub", "x"));
		assertEquals(List.of("p", "q"), back.get("arr"));
	}

	@Test
	void fromJsonBooleanArraysAndLargeNumbers() {
		assertEquals(List.of(true, false), new Json().fromJson("{\"flags\":[true,false]}").get("flags"));
		// 12345678901 is beyond the int range and 12345678.9 needs more digits than a float holds;
		// both survive the round trip.
		Json back = new Json().fromJson(new Json().set("n", 12345678901L).set("d", 12345678.9).toJson());
		assertEquals(12345678901L, back.getLong("n"));
		assertEquals(12345678.9, back.getDouble("d"));
		// A BigInteger prints all its digits unquoted; NaN has no JSON form and prints null.
		assertEquals("{\"b\":123456789012345678901234567890,\"nan\":null}",
				new Json().set("b", new java.math.BigInteger("123456789012345678901234567890")).set("nan", Double.NaN).toJson());
	}

	@Test
	void propertiesAndTabDelimited() {
		Date midnight = Datetime.toDate(2024, 3, 4);
		Date d = Datetime.toDate(2024, 3, 4, 5, 6, 7, 0);
		Json j = new Json().set("a", "x\ny").set("d", d).set("m", midnight).set("n", 5);
		Json back = new Json().fromProperties(j.toProperties());
		assertEquals("x\ny", back.getString("a"));
		assertEquals(d, back.getDate("d"));
		assertEquals(midnight, back.getDate("m"));
		// Fields are joined by tabs: strings are quoted with the newline shown as ¶, a midnight
		// date is date only and numbers are bare. The missing none is an empty last field, so four
		// keys give three tabs.
		assertEquals("\"x¶y\"\t\"2024-03-04\"\t5\t", j.toTabDelimited("a", "m", "n", "none"));
	}

	@Test
	void jsonCodecKinds() {
		// A Tuple becomes a one-key object, and an Object[] a JSON array without spaces.
		assertEquals("{\"k\":[1,2.5]}", JsonCodec.toJson(new Tuple<>("k", new Object[] { 1, 2.5 })));
		assertEquals("{\"k\":true}", JsonCodec.toJson(Map.entry("k", true)));
		// An int[] prints with a space after the comma, unlike the Object[] above.
		assertEquals("[1, 2]", JsonCodec.toJson(new int[] { 1, 2 }));
		assertEquals("{\"a\":1}", JsonCodec.toJson(new org.json.JSONObject("{\"a\":1}")));
		// A tab inside a field is shown as → and the field is quoted.
		assertEquals("\"→x\"", JsonCodec.toTabDelimited("\tx"));
		assertEquals("null", JsonCodec.toJson(null));
	}

	@Test
	void jsonWrapper() {
		JSONWrapper w = new JSONWrapper("{\"a\":{\"b\":\"12\",\"t\":\"Sim\",\"d\":\"2024-01-02T03:04:05-03:00\"},\"x\":1.5}");
		assertEquals(12, w.getInt("a", "b"));
		assertTrue(w.getBoolean("a", "t"));
		assertEquals(1.5, w.getDouble("x"));
		// 03:04:05 at -03:00 is 06:04:05 UTC, so the offset in the text is honoured.
		assertEquals(Datetime.toDate_UTC("2024-01-02T06:04:05Z"), w.getDate("a", "d"));
		assertEquals("", w.getString("a", "nada"));
		// Text that is not JSON gives an empty object rather than an exception.
		assertEquals("{}", new JSONWrapper("não é json").toString());
		assertEquals("{\"y\":2}", JsonCodec.toJson(new JSONWrapper().put("y", 2)));
	}

	@Test
	void fromStringPrettyfierXmlAndTreeMapHelper() throws Exception {
		// JsonFromString reads one key per line; a line with no key and value throws.
		Json j = new JsonFromString("{\n\"a\":\"x y\",\n\"n\":10,\n\"m\":2\n}");
		assertEquals("x y", j.getString("a"));
		assertEquals(10, j.getInt("n"));
		assertEquals(2, j.getInt("m"));
		assertThrows(RuntimeException.class, () -> new JsonFromString("{\nnada\n}"));

		// Items are compared whole: 1 is added even though 12 contains it, and the second 12 is
		// skipped, giving 12,1.
		Json ids = new Json().appendToString("ids", "12", ",").appendToString("ids", "1", ",").appendToString("ids", "12", ",");
		assertEquals("12,1", ids.getString("ids"));
		Json sem = new Json();
		Map<Object, Json> porId = sem.getMapFromList(List.of(new Json().set("id", 1), sem), "id");
		// A Json without the id key is filed under the null key.
		assertSame(sem, porId.get(null));

		// Each nesting level is indented by three spaces.
		assertEquals("{\n   \"a\":{\n      \"b\":1\n   }\n}", JsonPrettyfier.prettify(new Json().set("a", new Json().set("b", 1))));

		XmlJson x = new XmlJson("<t><a>1</a><b><c>dois</c></b><vazio></vazio></t>");
		assertEquals("dois", x.getString("t", "b", "c"));
		assertEquals(1, x.getInt("t", "a"));
		// An empty element is left out of its parent map.
		assertFalse(((Map<?, ?>) x.get("t")).containsKey("vazio"));
		// An unclosed tag throws.
		assertThrows(Exception.class, () -> new XmlJson("<t><a></t>"));

		Map<String, Object> m = Map.of("a", Map.of("b", "2,5"), "c", "x");
		// 2,5 is read with a decimal comma.
		assertEquals(2.5, TreeMapHelper.getDouble(m, "a", "b"));
		// A path that runs into a value that is not a map yields null.
		assertNull(TreeMapHelper.getObject(m, "c", "b"));
		// getFirst returns the value of the first key, among those given, that is present.
		assertEquals("x", TreeMapHelper.getFirst(m, "z", "c"));
		assertEquals(1, TreeMapHelper.getCount(m, "c"));
		// Only entries whose value differs in the second map are listed, each with its new value.
		assertEquals(List.of(Map.entry("a", 2)), TreeMapHelper.changedValues(Map.of("a", 1, "b", 1), Map.of("a", 2, "b", 1)));
	}
}
