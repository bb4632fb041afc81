package telnovo.json;

public class JsonPrettyfier {

	public static String prettify(Jsonnable json){
		if(json==null)return "{ }";
		String result = json.toJson();
		result = result.replaceAll("\\{", "{\n").replaceAll("\\}", "\n}").replaceAll("\\,", "\n,");
		String[] parts = result.split("\n");
		result="";
		String prefix="";
		String delim="";
		for(String part:parts){
			if(part.startsWith("}")&&prefix.length()>2){//tem previous para fechar
				prefix=prefix.substring(0,prefix.length()-3);
			}
			result+=delim+prefix+part;
			if(part.endsWith("{")){
				prefix+="   ";
			}
			delim="\n";
		}
		return result;
	}
	
}
