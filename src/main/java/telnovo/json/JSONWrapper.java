/*
 * Wraps an org.json object with lookups that never throw: a varargs path walks nested objects, and
 * a missing key, a non-object step or a JSON null yields null, "", 0, false or an empty container
 * instead. Typed getters build on getObject and coerce text. The put overloads return this for
 * chaining and turn a null value into removal of the key. The constructors that take a JSONObject
 * or a wrapper share it rather than copying it, and the field is public.
 */
package telnovo.json;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public class JSONWrapper {
	public JSONObject jsonObject;

	public JSONWrapper(JSONObject j) {
		jsonObject=j;
	}

	public JSONWrapper() {
		jsonObject = new JSONObject();
	}
	public JSONWrapper(String s) {	
		
		// Null or empty text becomes an empty object; malformed text is logged by its first 100
		// characters and also gives an empty object.
		if ((s == null) || s.isEmpty()) {
			s="{}";
		} 
		try {
			jsonObject = new JSONObject(s);
		} catch (Exception e) {
			System.out.println("JSON mal formado: "+Str.left(s, 100));
			jsonObject = new JSONObject();
		} 
	}
	public JSONWrapper(Object o){
		if (o instanceof JSONObject){
			jsonObject =(JSONObject)o;
		} else if (o instanceof JSONWrapper){
			// Shares the other wrapper's JSONObject, so changes made through either one show in
			// both.
			jsonObject =((JSONWrapper)o).jsonObject;
		} else if (o instanceof String){
			try {
				jsonObject = new JSONObject((String)o);
			} catch (Exception e) {
				e.printStackTrace();
				jsonObject=new JSONObject();
			}
		} else{
			throw new ToInterfaceException("Wrong constructor parameter: "+o.getClass().getName());
		}
	}

	public String getString(String... s) {
		Object o = getObject(s);
		if(o==null)
			return "";
		return o.toString();

	}
	public double getDouble(String... s) {
		Object o = getObject(s);
		if(o==null) {
			return 0.0;
		}
		try{
			// Numbers convert directly; other values are parsed as text, so "3.5" gives 3.5 and
			// "abc" gives 0.0.
			return (o instanceof Number) ? ((Number)o).doubleValue() : Double.parseDouble(o.toString());
		}catch(Exception r) {
			return 0.0;
		}

	}

	public Object getObject(String... s) {
		JSONObject jj = jsonObject;
		// Every key but the last must name a nested object, so ("a","b") reads a.b. An empty path
		// fails on the last index and also returns null.
		for (int i = 0; i < s.length - 1; i++) {
			try {
				jj = jj.getJSONObject(s[i]);
			} catch (Exception e) {
				return null;
			}
		}

		try {
			String key = s[s.length - 1];
			Object o = jj.get(key);
			// A stored JSON null reads as absent, the same as a missing key.
			if (o.equals(JSONObject.NULL))
				return null;
			return o;
		} catch (Exception e) {

		}
		return null;
	}

	public boolean getBoolean(String... s) {

		try {
			Object o = getObject(s);
			if (o == null)
				return false;
			if (o instanceof Boolean) {
				return (Boolean) o;
			} else {
				String s2 = o.toString().trim();
				// The first character is lowercased, so "Sim", "YES" and "True" all count.
				String val = s2.isEmpty() ? "" : s2.substring(0, 1).toLowerCase();
				// true when the text starts with s, y, t or 1
				return !s2.isEmpty() && "s y t 1 ".contains(val + " ");
			}

		} catch (Exception e) {
			return false;
		}

	}

	
	public int getInt(String... s) {
		String result = getString(s);
		return Str.strToInt(result);
	}

	public long getLong(String... s) {
		String result = getString(s);
		return Str.strToLong(result);
	}
	
	
	public Date getDate(String... s) {
		Object oo=getObject(s);
		if(oo==null) return null;
		if(oo instanceof Date) return (Date) oo;
		try {
			String sDate=oo.toString();
			// Order matters: text with a T after digits goes to toDate_UTC, then a leading
			// four-digit year, then dd?mm?yy with any separators. Anything else goes to
			// Date.parse, whose failure is logged and returns null.
			if(sDate.matches("\\d+.*T\\d+.*")) {
				return Datetime.toDate_UTC(sDate);
			}if(sDate.matches("\\d\\d\\d\\d.*")) {
				return Datetime.toDate_YYYY_MM_DD_HH_MM_SS_SSS(sDate);
			}if(sDate.matches("\\d\\d.\\d\\d.\\d\\d.*")) {
				return Datetime.toDate_DD_MM_YYYY_HH_MM_SS(sDate);
			} else {	
				long x=Date.parse(sDate);
				if(x==0)
					return null;
				else
					return new Date(x);
			}
		}catch (IllegalArgumentException a) {		
			System.out.println("JSONWrapper.getDate("+oo+") "+ a.getClass().getName()) ;
			return null;
		}catch (Exception a) {
			a.printStackTrace();
			return null;
		}
		
	}

	
	public JSONWrapper put(String name, String value) {
		if (value == null) {
			remove(name);
		} else{
			jsonObject.put(name, value);
		}
		return this;
	}

	public JSONWrapper put(String name, Object value) {
		if (value == null) {
			remove(name);
		} else{
			jsonObject.put(name, value);
		}
		return this;
	}
	public JSONWrapper put(String name, int value) {
		jsonObject.put(name, value);
		return this;
	}
	public JSONWrapper put(String name, double value) {
		jsonObject.put(name, value);
		return this;
	}

	public JSONWrapper put(String name, Date d) {

		jsonObject.put(name, Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d));
		return this;
	}
	public JSONWrapper put(String name, boolean value) {

		jsonObject.put(name, value);
		return this;
	}
	
	public JSONWrapper put(String name, JSONObject j) {
		if (j == null) {
			remove(name);
		} else{
			jsonObject.put(name, j);
		}
		return this;

	}
	public JSONWrapper put(String name, JSONArray jj) {
		if (jj == null) {
			remove(name);
		} else{
			jsonObject.put(name, jj);
		}
		return this;
	}
	
	public JSONWrapper put(String name, JSONWrapper j) {
		if (j == null) {
			remove(name);
		} else{
			jsonObject.put(name, j.jsonObject);
		}
		return this;
	}
	public JSONWrapper put(String name, JSONWrapper[] jj) {
		// A null array removes the key; otherwise each wrapper's object goes into a new array, in
		// order.
		if(jj!=null) {
			JSONArray a=new JSONArray();
			for(JSONWrapper j:jj) {
				a.put(j.jsonObject);
			}
			jsonObject.put(name, a);
		}else {
			remove(name);
		}
		return this;
	}
	public JSONWrapper remove(String name) {
		if (jsonObject.has(name))
			jsonObject.remove(name);
		return this;
	}

	public boolean isNull(String... s) {
		Object o = getObject(s);
		if (o == null)
			return true;
		else
			return false;
	}

	public boolean isEmpty() {
		if (jsonObject.length() == 0)
			return true;
		else
			return false;
	}

	public boolean has(String... s) {
		JSONObject jj = jsonObject;
		for (int i = 0; i < s.length - 1; i++) {
			try {
				jj = jj.getJSONObject(s[i]);
			} catch (Exception e) {
				return false;
			}
		}
		// Unlike getObject, a key holding JSON null counts as present here.
		return jj.has(s[s.length - 1]);
	}
	public boolean hasNotEmpty(String key) {
		if(!has(key)) return false;
		// A key holding JSON null or only spaces reads as "" and so counts as empty.
		return !getString(key).trim().isEmpty();
	}
	public String toString() {
		return jsonObject.toString();
	}
	public String toString(int ident) {
		return jsonObject.toString(ident);
	}
/**
 * return empty JSON array if not exixts or is not a JSONArray
 */
	public JSONArray getJSONArray(String s) {
		try {
			// The fresh array returned on failure is not stored, so adding to it leaves this
			// object unchanged.
			return jsonObject.getJSONArray(s);
		} catch (Exception e) {

			return new JSONArray();
		}
	}

	public JSONWrapper getJSONWrapper(String... s) {
		JSONObject o = getJSONObject(s);
		if (o == null)
			return null;
		else
			return new JSONWrapper(o);
	}

	public JSONObject getJSONObject(String... s) {
		if (isNull(s))
			return null;
		try {
			Object o = getObject(s);
			if (o == null) {
				return null;
			} else {
				if (o instanceof JSONObject) {
					return (JSONObject) o;
				} else if (o instanceof String) {
					String s2 = o.toString().trim();
					if (s2.startsWith("{")) {
						return new JSONObject(s2);
					} else {
						return null;
					}

				} else {
					return null;
				}
			}
		} catch (Exception e) {		
			return null;
		}

	}

	@Deprecated
	public String pretty() {
		try {
			return jsonObject.toString(2);
		} catch (Exception e) {
			e.printStackTrace();
			return "erro";
		}
	}
	public Map getMap(String...s) {
		Object o=getObject(s);
		if(o instanceof Map){
			return (Map)o;
		} else 	if(o instanceof JSONObject){
			return ((JSONObject)o).toMap();
		} else {
			// A new empty map, not attached to this object.
			return new Hashtable();
		}
	}
	public Map<String,Object> asMap(){
		return jsonObject.toMap();
	}
	public JSONWrapper put(String key, Object[] array) {
		jsonObject.put(key, new JSONArray(array));
		return this;
	}
	public JSONWrapper put(String key, int[] array) {
		jsonObject.put(key, array);
		return this;
	}
	public JSONWrapper add(String key,String s,String delim) {
		if(has(key)) {
			// Appends with the delimiter when the key exists: "a" followed by add(k,"b",",") gives
			// "a,b".
			put(key,getString(key)+delim+s);
		} else {
			put(key,s);
		}
		return this;
	}
	public JSONWrapper add(String key, double valor) {
		// A missing key reads as 0.0, so the first add just stores valor.
		return put(key,getDouble(key)+valor);
	}
	public void removePattern(String regex) {		
		// Keys are collected first because removing them while iterating keySet would change the
		// map under the loop.
		List<String> keys=new ArrayList<String>();
		for (String key:jsonObject.keySet()) {
			if(key.matches(regex)) {
				keys.add(key);
			}
		}
		
		for (String key:keys) {
			jsonObject.remove(key);
		}
	}
	public void putAll(JSONWrapper j) {
		Iterator<String> en=j.jsonObject.keys();
		while(en.hasNext()) {
			String key=en.next();
			// getObject turns a JSON null into Java null, and put then removes that key here
			// rather than copying it.
			put(key,j.getObject(key));
		}		
	}
	public String getStringTrim(String s) {		
		return getString(s).trim();
	}

}
