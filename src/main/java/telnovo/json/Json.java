/*
 * Keeps record-like data as an ordered string-keyed map, adds fluent typed setters and getters,
 * and tracks which keys changed. Writes go through set, which skips values equal to the current
 * one (numbers compared numerically) and records real changes in changedColumns. Nulls are stored
 * as the NULL sentinel by put and turned back into null by get. Keys starting with "_" act as
 * transient slots that isChanged ignores. JSON text is parsed with Gson's streaming JsonReader
 * into nested Json objects and lists, and JSON output is delegated to JsonCodec.
 */
package telnovo.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telnovo.util.FileUtil;
import telnovo.util.Str;

/**
 * T is the concrete subclass type, so every fluent setter can return this cast to T and chained
 * calls keep the subclass type.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class Json<T extends Json> extends LinkedHashMap<String, Object> implements Jsonnable {
	// Sentinel stored in place of null values
	public static final Object NULL = "_NULL_";

	// Does not use this instance. It returns the first element of list whose value under key
	// equals value. A null value returns null at once, so it never matches entries holding null.
	public T find(List<T> list, String key, Object value) {
		if (value == null)
			return null;
		for (T x : list)
			if (value.equals(x.get(key)))
				return x;

		return null;
	}

	// Every write, including those from set and putAll-style helpers that call put, replaces null
	// with the NULL sentinel, so null-valued keys stay present in the map.
	@Override
	public synchronized Object put(String key, Object value) {
		if (value == null)
			value = NULL;

		return super.put(key, value);
	}

	// Returns a new Json holding the entries of the nested Map under key, or null when the key is
	// missing or holds a non-Map. Nested values are shared with the original, and the copy starts
	// with no changed columns.
	public Json getSubJson(String key) {
		Object x = get(key);
		if (x != null && x instanceof Map) {
			Json result = new Json();
			result.putAll((Map) x);
			return result;
		}
		return null;

	}

	public T setIfNotNull(String key, Object value) {
		if (value != null)
			set(key, value);
		return (T) this;
	}

	public T set(String key, Object value) {
		return set(key, value, true);
	}

	public T setNull(String key) {
		return set(key, null);
	}

	// Booleans are stored as the strings "S" and "N", not as Boolean objects.
	public T set(String key, boolean value) {
		return set(key, value ? "S" : "N", true);
	}

	// Zero means null. If the key already reads as null, it returns before calling set.
	public T set0IsNull(String key, int value) {
		if (value == 0) {
			if (isNull(key))
				return (T) this;
			else
				return set(key, null);
		} else
			return set(key, value);
	}

	public T set0IsNull(String key, double value) {
		if (value == 0)
			return set(key, null);
		else
			return set(key, value);
	}

	public T set0IsNull(String key, long value) {
		if (value == 0)
			return set(key, null);
		else
			return set(key, value);

	}

	public T setEmptyIsNull(String key, Object value) {
		if (value == null)
			return setNull(key);
		else
			return setEmptyIsNull(key, value.toString(), -1);
	}

	// A null or whitespace-only value clears the key. Otherwise the value is first passed through
	// Str.left with maxLen.
	public T setEmptyIsNull(String key, String value, int maxLen) {
		if (value == null || value.trim().isEmpty())
			return set(key, (String) null);
		else {
			value = Str.left(value, maxLen);
			return set(key, value);
		}
	}

	public T setTrimmedString(String key, String value) {
		if (value != null)
			value = value.trim();
		return set(key, value);
	}

	// Stores the value under "_" plus its class name, so isChanged does not count it as a change.
	public T setTransient(Object value) {
		if (value != null)
			set("_" + value.getClass().getName(), value, true);
		return (T) this;
	}

	public T setTransient(Class c, Object value) {
		if (value != null)
			set("_" + c.getName(), value, true);
		else
			remove("_" + c.getName());

		return (T) this;
	}

	public T setTransient(String key, Object value) {

		// The "_" prefix is added only when missing, so "x" and "_x" address the same slot.
		if (!key.startsWith("_"))
			key = "_" + key;

		if (value != null)
			set(key, value, true);
		else
			remove(key);
		return (T) this;
	}

	public Object getTransient(Class c) {
		return get("_" + c.getName());
	}

	public Object removeTransient(Class c) {
		return remove("_" + c.getName());
	}

	
	// Keeps only the keys named in fields, compared case-insensitively, and hides all others. Null
	// or empty fields leaves the map untouched.
	public T hideFieldsOutOf(String... fields) {
		
		if ( fields == null || fields.length == 0 )
			return (T)this;
		
		// Iterates over a snapshot array because hide removes entries, and removing while
		// iterating the live key set would throw ConcurrentModificationException.
		for (Object key : keySet().toArray()) {
			
			boolean exists = false;
			for (String f : fields) {
				if (f.equalsIgnoreCase(key.toString())) {
					exists = true;
					break;
				}
			}
			if (!exists)
				hide(key.toString());
		}
		return (T) this;

	}
	
	public T hideFields(String... fields) {
		
		if ( fields == null || fields.length == 0 )
			return (T)this;
		
		for (Object key : keySet().toArray()) {
			for (String f : fields) {
				if (f.equalsIgnoreCase(key.toString())){
					
					hide(key.toString());
					break;
				}
			}
		}
		return (T) this;

	}
	

	public T hide(String key) {
		remove(key);
		changedColumns.remove(key);
		return (T) this;
	}

	// Holds the keys written by set with registerAsChanged true. Entries leave it only through
	// remove, hide or clearChanged.
	private Set<String> changedColumns = new HashSet<String>();

	public T set(String key, Object value, boolean registerAsChanged) {

		Object oldValue = get(key);
		// A value identical to the old one is skipped. Otherwise numbers are compared as doubles,
		// so an Integer 1 replacing a Long 1 counts as equal. A String against a Number is
		// compared through Str.strToDouble.
		if (value != oldValue) {
			boolean igual = value == null ? oldValue == null : value.equals(oldValue);
			if (value instanceof Number && oldValue instanceof Number && !igual)
				igual = ((Number) value).doubleValue() == ((Number) oldValue).doubleValue();

			if (value instanceof String && oldValue instanceof Number && !igual)
				igual = Str.strToDouble((String) value) == ((Number) oldValue).doubleValue();
			if (value instanceof Number && oldValue instanceof String && !igual)
				igual = Str.strToDouble((String) oldValue) == ((Number) value).doubleValue();

			// Only a real difference writes the value and marks the key. Setting null on an absent
			// key changes nothing, because get returns null for both.
			if (!igual) {
				if (value == null)
					put(key, NULL);
				else
					put(key, value);

				if (registerAsChanged)
					changedColumns.add(key);
			}
		}
		return (T) this;
	}

	public T remove(String key) {
		super.remove(key);
		changedColumns.remove(key);
		return (T) this;

	}

	public T clearChanged() {
		changedColumns.clear();
		return (T) this;
	}

	// Returns true only when some changed key lacks the "_" prefix. A map whose only changes are
	// transient slots reports false.
	public boolean isChanged() {
		if (changedColumns.isEmpty())
			return false;

		for (String c : changedColumns)
			if (!c.startsWith("_"))
				return true;
		
		
		return false;

	}

	// Returns the live set, so callers that modify it alter the change tracking.
	public Set<String> getChangedColumns() {
		return changedColumns;
	}

	// Each entry goes through set, so equal values are skipped and real changes are registered.
	// Keys must be non-null because toString is called on them.
	public T setAll(Map<?, ?> map) {
		if (map != null) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				set(entry.getKey().toString(), entry.getValue());

			}
		}
		return (T) this;
	}

	public T setAll(JSONWrapper j) {
		return setAll(j.jsonObject.toMap());
	}
	
	// String.matches needs a whole-key match: the pattern "nome.*" takes "nome_x" but not
	// "x_nome". String values go through setEmptyIsNull, so blank strings become null. The break
	// stops after the first matching pattern.
	public T setAll(Map<?, ?> map, String... regex) {
		if (map != null) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				for (String r : regex) {
					if (entry.getKey().toString().matches(r)) {
						Object v = entry.getValue();
						if (v instanceof String)
							setEmptyIsNull(entry.getKey().toString(), v);
						else
							set(entry.getKey().toString(), v);
						break;
					}
				}
			}
		}
		return (T) this;
	}

	// Writes through put, bypassing set, so no key is registered as changed and equality is plain
	// equals, without the numeric leniency of set. Returns true if any entry was written.
	public boolean setAllIfDifferent(Map<?, ?> map) {
		boolean result = false;
		if (map != null) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if (isNull(entry.getKey().toString())) {
					put(entry.getKey().toString(), entry.getValue());
					result = true;
				} else {
					Object v = get(entry.getKey().toString());
					if (!v.equals(entry.getValue())) {
						put(entry.getKey().toString(), entry.getValue());
						result = true;
					}
				}
			}
		}
		return result;

	}

	public boolean setAllIfAbsent(Map<?, ?> map) {
		boolean result = false;
		if (map != null) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if (entry.getValue() != null)
					if (putIfAbsent2(entry.getKey().toString(), entry.getValue()))
						result = true;
			}
		}
		return result;
	}

	// Fills the key only when it is missing or getString reports it empty. Values that are null or
	// have an empty toString are ignored, and the result reports whether anything was set.
	public boolean putIfAbsent2(String key, Object value) {
		boolean result = false;
		if (value == null || value.toString().isEmpty()) {
			result = false;
		} else {
			if (!containsKey(key) || getString(key).isEmpty()) {
				set(key, value);
				result = true;
			}
		}
		return result;
	}
	
	// Expects a String[] under key, otherwise the cast throws. Each call copies into an array one
	// element longer: ["a"] plus "b" gives ["a","b"]. It is written with put, so it is not tracked
	// as changed.
	public T addToArray(String key, String id) {
		String[] array = (String[]) get(key);
		if (array == null)
			array = new String[] { id };
		else {
			
			array = Arrays.copyOf(array, array.length + 1);
			array[array.length - 1] = id;
		}

		put(key, array);

		return (T) this;
	}

	public T appendToString(String key, String s, String delim) {
		if (!getString(key).isEmpty()) {
			// Surrounding both sides with delim tests for a whole token: existing "a,bc" with s
			// "b" checks ",a,bc," for ",b," and appends to give "a,bc,b", while s "bc" is found
			// and nothing changes.
			if ((delim + getString(key) + delim).contains(delim + s + delim))
				return (T) this;
			else
				s = getString(key) + delim + s;
		}
		return setEmptyIsNull(key, s);
	}

	// The sentinel is matched by reference, so absent keys and keys set to null both read as null.
	// Only containsKey tells them apart.
	@Override
	public Object get(Object key) {
		Object result = super.get(key);
		if (result == NULL)
			return null;
		else
			return result;
	}

	

	
	public Object getObject(String... key) {
		return TreeMapHelper.getObject(this, key);
	}

	public boolean getBoolean(String... key) {
		return TreeMapHelper.getBoolean(this, key);
	}

	public boolean is(String... key) {
		return getBoolean(key);
	}
	
	public boolean getBooleanWithDefault(boolean def,String... key) {
		if (isNull(key))return def;
		return getBoolean(key);
	}

	public Date getDate(String... key) {
		return TreeMapHelper.getDate(this, key);
	}

	public long asLong(String... key) {
		Long result = getLong(key);
		if (result == null)
			return 0;
		else
			return result;
	}

	public double getDouble(String... key) {
		Double result = getDoubleObject(key);
		if (result == null)
			return 0;
		else
			return result;
	}

	public Long getLong(String... key) {
		return TreeMapHelper.getLong(this, key);
	}

	public Double getDoubleObject(String... key) {
		return TreeMapHelper.getDouble(this, key);
	}

	public Integer getInteger(String... key) {
		return TreeMapHelper.getInteger(this, key);
	}

	public int getInt(String... key) {
		Integer result = getInteger(key);
		if (result == null)
			return 0;
		else
			return result;
	}

	// Drops a trailing ".0" from Double.toString, so 12.0 becomes "12" and 12.5 stays "12.5". A
	// missing value gives "".
	public String getNumberString(String... key) {
		Double x = getDoubleObject(key);
		if (x == null)
			return "";
		String result = x.toString();
		if (result.endsWith(".0"))
			result = result.substring(0, result.indexOf('.'));
		return result;
	}

	public boolean isNull(String... key) {
		Object o = getObject(key);
		if (o == null || o == NULL)
			return true;
		else
			return false;
	}

	public boolean isEmptyString(String... key) {

		return getString(key).isEmpty();
	}

	public String getString(String... key) {
		return TreeMapHelper.getString(this, key);
	}

	public String getTrimmedString(String... key) {
		return TreeMapHelper.getString(this, key).trim();
	}

	public Integer getCount(String... key) {
		return TreeMapHelper.getCount(this, key);
	}

	// Creates a LinkedHashMap under mapKey when absent. The entry is added only if the stored
	// value is a HashMap, which includes nested Json. For any other type the call does nothing.
	public void addToMap(String mapKey, String objKey, Object obj) {
		Object map = get(mapKey);

		if (map == null) {
			map = new LinkedHashMap();
			put(mapKey, map);
		}

		if (map instanceof HashMap) {
			((HashMap) map).put(objKey, obj);
		}

	}

	@Override
	public String toJson() {
		return JsonCodec.mapToJson(this);
	}

	// Keys are getInt values, so elements without the key all land on 0, and later elements
	// replace earlier ones with the same key.
	public Hashtable<Integer, T> toHashtable(List<T> list, String key) {
		Hashtable<Integer, T> result = new Hashtable<>();
		for (T x : list)
			result.put(x.getInt(key), x);
		return result;

	}

	public String toTabDelimited(String... colunas) {
		return JsonCodec.mapToTabDelimited(this, colunas);
	}

	@Override
	public void printJson(PrintWriter writer) {
		JsonCodec.printMapJson(writer, this);
	}

	public String toProperties() {
		return JsonCodec.mapToProperties(this);
	}

	// Splits on "\n" and cuts each line at its first "=", so "a=b=c" gives key "a" and value
	// "b=c". Lines without "=" or starting with it are skipped.
	public T fromProperties(String s) {
		String[] lines = s.split("\n");

		for (String x : lines) {
			int eq = x.indexOf("=");
			if (eq > 0) {
				String key = x.substring(0, eq);
				String value = x.substring(eq + 1);
				// Values prefixed "base64:" are decoded by FileUtil.fromBase64 and turned into
				// text with the platform default charset.
				if (value.startsWith("base64:"))
					value = new String(FileUtil.fromBase64(value.substring("base64:".length())));

				set(key, value);
			}

		}
		return (T) this;
	}

	private static final String END_OBJECT = "***&&&END_OBJECT";
	private static final String END_ARRAY = "***&&&END_ARRAY";

	// The opening brace is consumed here before the member loop. An IOException, including Gson's
	// malformed-JSON error, is printed and the partly filled map is returned.
	public T fromJson(String jsonString) {
		try {
			InputStreamReader in = new InputStreamReader(FileUtil.getInputStreamFromString(jsonString));

			JsonReader jr = new JsonReader(in);

			jr.beginObject();

			fromJson(jr);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return (T) this;
	}

	// Each member goes through set, so parsed keys are registered as changed and JSON nulls for
	// new keys are not stored. endObject consumes the closing brace.
	private void fromJson(JsonReader jr) throws IOException {
		while (jr.hasNext()) {
			String key = jr.nextName();

			Object o = fromJsonObject(jr);

			set(key, o);
		}
		jr.endObject();
	}

	// Detects each element's type by trying readers in turn, because JsonReader throws
	// IllegalStateException on a type mismatch. The order is object, then string (which also takes
	// numbers), null, nested array, and boolean.
	private List<Object> fromJsonArray(JsonReader jr) throws IOException {
		List<Object> result = new ArrayList<>();
		while (jr.hasNext()) {
			try {
				jr.beginObject();
				Json j = new Json();

				j.fromJson(jr);
				result.add(j);
			} catch (IllegalStateException e) {
				try {
					String s = jr.nextString();
					result.add(s);
				} catch (IllegalStateException e1) {
					try {
						jr.nextNull();
						result.add(null);
					}catch (IllegalStateException e2) {
						try {
							jr.beginArray();

							List<Object> oo = fromJsonArray(jr);

							result.add(oo);

						} catch (IllegalStateException e3) {
							result.add(jr.nextBoolean());
						}
					}
					
				}

			}
		}
		jr.endArray();
		return result;
	}

	// Uses the same probing as the array reader but tries boolean before null. Because nextString
	// accepts numbers, 42 comes back as "42". If every probe fails, the result is null.
	private Object fromJsonObject(JsonReader jr) throws IOException {
		Object result = null;
		try {
			String s = jr.nextString();
			result = s;
		} catch (IllegalStateException e) {
			try {
				boolean b = jr.nextBoolean();
				result = b;
			} catch (IllegalStateException e1) {
				try {
					jr.nextNull();
					result = null;
				} catch (IllegalStateException e2) {
					try {
						jr.beginObject();
						Json j = new Json();
						j.fromJson(jr);
						result = j;
					} catch (IllegalStateException e3) {
						try {
							jr.beginArray();
							List<Object> oo = fromJsonArray(jr);
							result = oo;
						} catch (IllegalStateException e4) {

						}
					}
				}

			}
		}

		return result;
	}

	// Keyed by the raw column value. A null key is allowed, and duplicate values keep the last
	// element.
	public Map<Object, T> getMapFromList(List<T> list, String column) {
		Map<Object, T> result = new HashMap<>();
		for (T x : list)
			result.put(x.get(column), x);
		return result;
	}

}
