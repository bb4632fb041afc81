/*
 * A list of entities that also carries column metadata and extra entries, which getJson packs with
 * the rows into one Json object. Metadata comes either from JDBC type codes through getSqlColumn
 * or from sample values through META.getType. addUnique compares entity keys to avoid duplicates,
 * and sort reorders the list in place by a chain of column names.
 */
package telnovo.db2;

import java.io.PrintWriter;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telnovo.json.Json;
import telnovo.json.Jsonnable;

/**
 * Este record pode conter em it um array de records (Entity), ou seja é um LIST de objetos genéricos do tipo Entity 
 * RecordList<T extends Entity> extends ArrayList<T> é um list genérico do "top" de entidades == RecordList é uma lista de registros de linha de um banco de dados
 *
 * @param <T>
 */

public class RecordList<T extends Entity> extends ArrayList<T> 
{
	/**
	 * Type labels stored in Column.type; getType picks one from a Java value.
	 */
	public static class META
	{
		public static final String TEXT="text";
		public static final String DATE="date";
		public static final String BOOLEAN="boolean";
		public static final String NUMBER="number";
		public static final String INTEGER="integer";
		public static String getType (Object o)
		{
			if (o == null) return null;
			// Integer is tested before Number so that 5 becomes "integer" while 5L or 2.5 become
			// "number".
			if (o instanceof Integer) return INTEGER;
			if (o instanceof Date)    return DATE;
			if (o instanceof Number)  return NUMBER;
			if (o instanceof Boolean) return BOOLEAN;
			return TEXT;
		}
	}
	
	
	public static class Column implements Jsonnable
	{
		private String name;
		private String type;
		public Column (String column, String type)
		{
			name=column;
			this.type=type;
		}
		public String toJson ()
		{
			// Builds the JSON by plain concatenation, e.g. { "name":"id", "type":"integer"}.
			return "{ \"name\":"+"\""+name+"\", \"type\":"+"\""+type+"\"}";
		}
		public void printJson (PrintWriter writer)
		{
			writer.print (toJson());
		}
		public String getName ()
		{
			return name;
		}
		public String getType () {return type;}
		public void setType (String type) {this.type=type;}
		public void setName (String name) {this.name=name;}
		/**
		 * Only the name is compared, ignoring case and type, so addMeta's indexOf treats "ID" and
		 * "id" as the same column.
		 */
		public boolean equals (Object o)
		{
			if (!(o instanceof Column))
				return false;
			return name.equalsIgnoreCase (((Column)o).name);
		}
	}
	
	/**
	 * Maps a java.sql.Types code to a META label; VARBINARY and NULL count as text, and any code
	 * not listed, such as BLOB, throws.
	 */
	public static Column getSqlColumn (String columnName,int sqlType)
	{
		String type = null;
		switch (sqlType)
		{
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
		  	type = META.INTEGER;
			break;
			
			case Types.CHAR:
			case Types.VARBINARY:
			case Types.NULL:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
		  	type = META.TEXT;
			break;
			
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:			
		  	type = META.NUMBER;
			break;
			
			case Types.BOOLEAN:
		  	type = META.BOOLEAN;
			break;
			
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
		  	type = META.DATE;
			break;
			
			default:
				throw new RuntimeException ("Not implemented: "+columnName+": "+sqlType);	
			
		}
		Column c = new Column (columnName,type);
  	return c;		


	}
	
	/**
	 * Stays null until addMeta or setMeta runs, so getMeta and the "meta" entry may be null.
	 */
	private List<Column> meta;
	private Hashtable <String,Object> additional;
	public void addMeta (String columnName, String type)
	{
		if (meta == null)
			meta = new ArrayList<Column>();
		meta.add (new Column (columnName,type));
	}
	public void addMeta (Map<String,Object> e)
	{
		for (Map.Entry<String,Object> x:e.entrySet())
		{
			String key = x.getKey(); 
			Object value = x.getValue();
			if (meta == null)
				meta = new ArrayList<Column>();
			// Only a non-null value whose name is not yet listed adds a column, so the first
			// non-null value seen fixes the type and a null value leaves the column out.
			if ((value != null) && (meta.indexOf (new Column (key,""))==-1))
			{
				String type = META.getType (value);
				if (type != null)
	  			meta.add (new Column (key,type));
			}
		}
	}

	public void setMeta (List<Column> meta)
	{
		this.meta=meta;
	}
	public List<Column> getMeta ()
	{
		return meta;
	}
	public Json getJson ()
	{
		Json result = new Json(). set ("list",this).set ("meta",getMeta());
		if (additional != null)
		{
			for (Map.Entry<String,Object> e:additional.entrySet())
			{
				result.set (e.getKey(), e.getValue());
			}
			
		}
		return result	;
	}
	
	
	/**
	 * Adiciona um item APENAS SE ele for inédito, i.e., não existir outro item igual
	 * @param x
	 * @return true se o item foi adicionado
	 */
	public boolean addUnique (T x)
	{ 
		// getKey throws when the class has no PK annotation; a key with several columns comes back
		// as an Arrays.toString string.
		Object kX = x.getKey ();
		boolean found=false;
		for (T y:this)
		{
			Object kY = y.getKey ();
			if (kX==null)
			{
				// Without a key, two entities match when their toString output matches, which
				// lists every column with values cut to 16 characters.
				if (y.toString().equals (x.toString ()))
				{
					found=true;
					break;
				}
			}
			else
			{
				if (kX.equals (kY))
				{
					found=true;
					break;
				}
			}
		}
		if (!found) // just add it to the list
		{
			add (x);
			return true;
		}
		return false;
	}
	
  /***
   * Sort a recordlist. Referred field names can be preceded by a '-' for reverse sorting
   * @param coluna
   * @return this
   */
  public RecordList <T> sort (final String ... coluna)
  {
		// asc, por padrão
		sort (new Comparator <T> ()
    {
      @Override
      public int compare (T o1, T o2)
      {
		  	// Columns are tried in order and the first one where the two rows differ decides; a
		  	// leading "-" reverses that column. In main, sort("c") on c = 1, 12, 1, null gives
		  	// rows x = 1, 3, 2, 4.
		  	for (String c:coluna)
			  {
		  		int mult=1;
          if (c.startsWith("-"))
          {
          	mult=-1;
          	c=c.substring (1);
          }
		  		Object x1 = o1.get (c);
		  		Object x2 = o2.get (c);
		  		if ((x1 != null) || (x2 != null))
		  		{
		  			// Nulls always sort last, even for a "-" column, since these returns are not
		  			// multiplied by mult.
		  			if ((x1 == null) && (x2 != null)) return 1;
		  			if ((x2 == null) && (x1 != null)) return -1;
		  			// Values that are not Comparable are passed over and the next column decides.
		  			if (x1 instanceof Comparable)
		  			{
		  				int result = ((Comparable) x1).compareTo (x2); 
		  				if (result != 0)
		  					return mult*result;
		  			}
		  		}
			  }
			  return 0;
      }});
		return this;
  }
  public static void main (String[] args)
  {
  	RecordList <Entity> list = new RecordList<Entity>();
  	list.add ((Entity) new Entity().set ("x",1).set ("a",10).set ("b",5).set ("c",1));
  	list.add ((Entity) new Entity().set ("x",2).set ("a", 2).set ("b",2).set ("c",12));
  	list.add ((Entity) new Entity().set ("x",3).set ("a", 2).set ("b",2).set ("c",1));  	
  	list.add ((Entity) new Entity().set ("x",4).set ("a", 2).set ("b",2).set ("c",null));
  	
  	System.out.println (list.sort ("c"));
  	
  }
	public void setAdditional (String key, Object o)
	{
		if (additional == null)
			additional = new Hashtable <String,Object>();
		// A null value removes the key instead of storing it.
		if (o != null)
  		additional.put (key,o);
		else
			additional.remove (key);
	}

	public List<T> getList ()
	{
		// Returns this list itself, so changes through it affect the RecordList.
		return this;
	}

		
	
}
