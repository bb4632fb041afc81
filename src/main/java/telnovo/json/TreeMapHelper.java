package telnovo.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TreeMapHelper {

	public static Object getFirst(Map linearMap,String ...alternateKeys){
		for(String k:alternateKeys){
			Object result = linearMap.get(k);
			if(result!=null)
				return result;
		}
		return null;
	}	
	public static Object getObject(Map treeMap,String ...keyTree){
		 if(keyTree==null || treeMap==null || keyTree.length==0 || treeMap.size()==0) return null;
		 Object result = treeMap.get(keyTree[0]);
		 if(result == null) return null;
		 if(keyTree.length == 1) return result;
		 if( ! (result instanceof Map))
			 return null;
		 return getObject((Map)result,Arrays.copyOfRange(keyTree,1,keyTree.length));
	}
	
	public static Integer getInteger(Map treeMap,String ...keyTree){
		 return TypesHelper.toInteger(getObject(treeMap, keyTree));
	}
	
	public static Double getDouble(Map treeMap,String ...keyTree) {
		return TypesHelper.toDouble(getObject(treeMap, keyTree));
	}
	
	public static Long getLong(Map treeMap,String ...keyTree){
		 return  TypesHelper.toLong(getObject(treeMap, keyTree));
	}
	
	public static Date getDate(Map treeMap,String ...keyTree){
		 Object o = getObject(treeMap, keyTree);
		 return TypesHelper.toDate(o);
	}
	
	public static String getString(Map treeMap,String ...keyTree){
		Object result = getObject(treeMap, keyTree);
		if(result==null)return "";
		return result.toString();
	}
	
	public static Boolean getBoolean(Map treeMap,String ...keyTree) {
		 return TypesHelper.toBoolean(getObject(treeMap, keyTree));
	}
	
	public static int getCount(Map treeMap,String ...keyTree){
		Object result = getObject(treeMap, keyTree);
		if(result==null)return 0;
		if(result instanceof Collection){
			return ((Collection)result).size();
		}
		if(result instanceof Object[]){
			return ((Object[])result).length;
		}
		return 1;
	}
	public static List<Map.Entry<String, Object>> changedValues(Map<String, Object> oldValues, Map<String, Object> newValues) {
		List<Map.Entry<String, Object>> result = new ArrayList<>();
		for(Map.Entry<String, Object> e:newValues.entrySet())
			if (!Objects.equals(e.getValue(), oldValues.get(e.getKey())))
				result.add(e);
		return result;
	}
}
