package telnovo.json;

public class JsonFromString extends Json {
	String s;
	
	public static void main(String[] args) {
		String    s = "{\n\t\"xxx\":\"100\"\n, \n\"yyy\":\t\n\"fulano de tal\"\n}";
		Json x = new JsonFromString(s);
		System.out.println(x);
	}
	
	public JsonFromString(String json){
		s = json.trim();
		if(s.startsWith("{")&&s.endsWith("}")){
			s = s.substring(1, s.length()-1).trim();
			atributos();
		}
	}

	private void atributos() {
		String REGEX = "^\"(\\w+\\S*?)\".*";
		String key,value;
		s=s.trim();
		while(!s.isEmpty()){
			String line = s.substring(0,s.indexOf("\n")==-1?s.length():s.indexOf("\n"));
			if(!line.matches(REGEX)){
				throw new RuntimeException("Invalid json: "+s );
			}
			key=s.substring(1, s.indexOf("\"",1));
			s=s.substring(s.indexOf(":")+1).trim();
			value=valor();
			set(key,value);
		}
	}

	private String valor() {
		String line = s.substring(0,s.indexOf("\n")==-1?s.length():s.indexOf("\n")); 
		if(line.matches("^\".*?\".*")){
			String value = s.substring(1, s.indexOf("\"", 1));
			s=s.substring(s.indexOf("\"",1)+1).trim();
			if(s.startsWith(",")){
				s=s.substring(1).trim();
			}
			return value;
		}
		if(line.matches("^\\d+.*")){
			String value=s;
			if(value.indexOf(',')!=-1){
				value=value.substring(0, value.indexOf(','));
				s=s.substring(s.indexOf(',')+1).trim();
			}else{
				s="";// ultimo atributo consumido
			}
			return value;
		}
		throw new RuntimeException("Invalid json: "+s);
	}

}
