package telnovo.json;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.simple.JSONObject;

import telnovo.util.Datetime;
import telnovo.util.FileUtil;

public class JsonCodec {
	
	
	public static String mapToProperties(Map<?,?> value){
		String result="";
		String delim="";
		for(Entry<?,?>entry:value.entrySet()){
			Object v = entry.getValue();
			if(v instanceof Date){
				v=Datetime.toStr_YYYY_MM_DD_HH_MM_SS((Date)v);
			}
			String s = ""+v;
			if(s.contains("\n")){
				s="base64:"+FileUtil.toBase64(s.getBytes());
			}
			result+=delim+entry.getKey().toString()+"="+s;
			delim="\n";
		}
		return result;
	}


	public static String mapToJson(Map<?,?> value){
		String result="{";
		String delim="";
		for(Entry<?,?>entry:value.entrySet()){
			result+=delim+"\""+JSONObject.escape(entry.getKey().toString())+"\":"+toJson(entry.getValue());
			delim=",";
		}
		result+="}";
		return result;
	}

	public static String mapToTabDelimited(Map<?, ?> value, String[] colunas) {
		String result="";
		String delim="";
		for(String c:colunas){
			Object v = value.get(c.toLowerCase());
			String s = toTabDelimited(v);
			result+=delim+s;
			delim="\t";
		}
		return result;
	}


	public static void main(String[] args) {
		String s="Alo Cambio\nAlô\t\txxx\t";
		System.out.println(s);
		System.out.println(toTabDelimited(s));

	}

	public static String toTabDelimited(Object v) {
		if(v==null) return "";
		if(v instanceof String){
			String s = v.toString(); 
			while(true){
				if(s.contains("\t")){
					s=s.replace('\t', '\u2192');
					continue;
				}
				if(s.contains("\r")){//cuidado dependendo da fonte
					s=s.replace('\r', ' ');
					continue;
				}
				if(s.contains("\n")){
					s=s.replace('\n', '\u00B6');
					continue;
				}
				break;
			}
			return "\""+s+"\"";//aspas sem quebrar linha
		}
		String s = toJson(v);
		if(s.indexOf("T00:00:00.000")!=-1){
			s=s.substring(0, s.indexOf("T00:00:00.000"))+"\"";
		}
		return s;
	}

	public static void printMapJson(PrintWriter writer,Map<?,?> value){
		writer.print("{");
		String delim="";
		for(Entry<?,?>entry:value.entrySet()){
			writer.print(delim+"\""+JSONObject.escape(entry.getKey().toString())+"\":");
			printJson(writer,entry.getValue());
			delim=",";
		}
		writer.print("}");
	}



	public static String entryToJson(Entry<?, ?> entry) {
		return "{\""+JSONObject.escape(entry.getKey().toString())+"\":"+toJson(entry.getValue())+"}";
	}
	private static void printEntryJson(PrintWriter writer,Entry<?, ?> entry) {
		writer.print("{\""+JSONObject.escape(entry.getKey().toString())+"\":");
		printJson(writer,entry.getValue());
		writer.print("}");
	}

	
	public static String tupleToJson(Tuple<?, ?> entry) {
		return "{\""+JSONObject.escape(entry.getKey().toString())+"\":"+toJson(entry.getValue())+"}";
	}
	private static void printTupleJson(PrintWriter writer, Tuple<?, ?> entry) {
		writer.print("{\""+JSONObject.escape(entry.getKey().toString())+"\":");
		printJson(writer,entry.getValue());
		writer.print("}");
	}
	
	
	
	private static String iterableToJson(Iterable<?> iterable) {
		String result="[";
		String delim="";
		for(Object item:iterable){
			result+=delim+toJson(item);
			delim=",";
		}
		result+="]";
		return result;
	}
	private static void printIterableJson(PrintWriter writer, Iterable<?> iterable) {
		writer.print("[");
		String delim="";
		for(Object item:iterable){
			writer.print(delim);
			printJson(writer,item);
			delim=",";
		}
		writer.print("]");
	}


	private static void printArrayJson(PrintWriter writer, Object[] array) {
		writer.print("[");
		String delim="";
		for(Object item:array){
			writer.print(delim);
			printJson(writer,item);
			delim=",";
		}
		writer.print("]");
	}
	public static String arrayToJson(Object[] array){
		String result="[";
		String delim="";
		for(Object item:array){
			result+=delim+toJson(item);
			delim=",";
		}
		result+="]";
		return result;
	}
	public static String listToJson(List list) {
		String result="[";
		if(list!=null){
			String delim="";
			for(Object item:list){
				result+=delim+toJson(item);
				delim=",";
			}
		}
		result+="]";
		return result;
	}
	private static String dateToJson(Date d){
		if(d==null)return "null";
		String result=TypesHelper.toString(d);
		return "\""+result+"\"";
	}
	public static String stringToJson(String s){
		if(s==null || s.equals(Json.NULL))return "null";
		String result = JSONObject.escape(s);
		return "\""+result+"\"";
	}

	public static String toJson(Object o) {
		if(o==null)return "null";
		if(o==Json.NULL)return "null";

		if(o instanceof Jsonnable)
			return ((Jsonnable)o).toJson();

		if(o instanceof JSONWrapper)
			return ((JSONWrapper)o).toString();

		if(o instanceof org.json.simple.JSONObject)
			return ((org.json.simple.JSONObject)o).toString();

		if(o instanceof org.json.JSONObject)
			return ((org.json.JSONObject)o).toString();

		if(o instanceof JSONArray)
			return ((JSONArray)o).toString();

		if(o instanceof Map<?,?>)
			return mapToJson((Map<?,?>)o);

		if(o instanceof Entry<?,?>)
			return entryToJson((Entry<?,?>)o);

		if(o instanceof Tuple<?,?>)
			return tupleToJson((Tuple<?,?>)o);

		if(o instanceof Object[])
			return arrayToJson((Object[])o);

		if(o instanceof Iterable<?>)
			return iterableToJson((Iterable<?>)o);

		if(o instanceof Date)
			return dateToJson((Date)o);

		if(o instanceof Boolean)
			return o.toString();

		if(o instanceof BigInteger)
			return o.toString();

		if(o instanceof Number){
			long i = ((Number)o).longValue();
			double d = ((Number)o).doubleValue();
			if(i==d)
				return ""+i;
			if(Double.isNaN(d) || Double.isInfinite(d))
				return "null";
			return ""+d;
		}
		// arrays de tipos primitivos
		if(o.getClass().isArray()){
			if(o instanceof int[]){
				return Arrays.toString((int[])o);
			}
			if(o instanceof double[]){
				return Arrays.toString((double[])o);
			}
			if(o instanceof boolean[]){
				return Arrays.toString((boolean[])o);
			}
			if(o instanceof float[]){
				return Arrays.toString((float[])o);
			}
			if(o instanceof long[]){
				return Arrays.toString((long[])o);
			}
			if(o instanceof char[]){
				return stringToJson(new String((char[])o));
			}
			if(o instanceof byte[]){
				return Arrays.toString((byte[])o);
			}
			throw new RuntimeException("Array not implemented: "+o.getClass().getName());
		}

		return stringToJson(o.toString());
	}


	private static void printJson(PrintWriter writer,Object o) {
		if(o==null){
			writer.print("null");
			return;
		}
		if(o==Json.NULL){
			writer.print("null");
			return;
		}

		if(o instanceof Jsonnable){
			((Jsonnable)o).printJson(writer);
			return;
		}		
		
		if(o instanceof Map){
			printMapJson(writer,(Map<?,?>)o);
			return;
		}
		if(o instanceof Entry<?,?>){
			printEntryJson(writer,(Entry<?,?>)o);
			return;
		}
		if(o instanceof Tuple<?,?>){
			printTupleJson(writer,(Tuple<?,?>)o);
			return;
		}
		if(o instanceof Object[]){
			printArrayJson(writer,(Object[])o);
			return;
		}
		if(o instanceof Iterable<?>){
			printIterableJson(writer,(Iterable<?>)o);
			return;
		}
		writer.print(toJson(o));
	}
	

	

}
