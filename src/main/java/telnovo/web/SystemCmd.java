/*
 * Exposes a single action, getDB, which copies the Long-to-Date map from DB.getThreadtime into a
 * Json object and returns it.
 */
package telnovo.web;

import java.util.Date;
import java.util.Map;

import telnovo.db.DB;
import telnovo.json.Json;
import telnovo.json.Jsonnable;

public class SystemCmd extends Cmd {
	//===========================================================================================================================
	@Action
	public Jsonnable getDB(){
		Map<Long, Date> db = DB.getThreadtime();
		Json<Json> result = new Json();
		result.setAll(db);
		return result;
	}
	
}
