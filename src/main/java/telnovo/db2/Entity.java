package telnovo.db2;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telnovo.json.Json;
import telnovo.json.JsonCodec;
import telnovo.util.Exceptions;
import telnovo.util.Str;

/**
 * A classe Entity representa uma "Linha" no banco de dados.
 * Também pode ser usada como um JSON.
 */
public class Entity <T extends Entity> extends Json <T>
{
	private boolean existsInDb; // indica se o Entity existe ou não no banco de dados
	private String tableName;
	boolean logSQL = true;
	boolean newConnection = false;
	String methodAndLine = null;
	boolean isSlow = false;
	private int maxQueryRows = 5000;
	
	@Deprecated
	public RecordList<T> retrieveListNoParameter (String sql) throws SQLException
	{
		return retrieveListWithResultSetLimit (sql,0,maxQueryRows);
	}
	public RecordList<T> retrieveList (String sql,Object ... par) throws SQLException
	{		
		return retrieveListWithResultSetLimit (sql,0,maxQueryRows,par);
	}
	public RecordList<T> retrieveListWithResultSetLimit (String sql,int initialRow,int numberOfRows,Object ... par) throws SQLException
	{
		methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
		return new SqlDB <T> ().retrieveList (this,sql,initialRow,numberOfRows,par);
	
	}
	public List<T> retrieveAllThatMatch () throws SQLException
	{
		methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
		return new SqlDB <T> ().retrieveAllThatMatch (this,0,maxQueryRows);
	}
	public int execUpdate (String sql,Object ... par) throws SQLException
	{
		methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
		if (par.length > 0)
			return new SqlDB <T> ().execUpdate (this,sql,par);
		return new SqlDB <T> ().execUpdateNoParameter (this,sql);
	}	
	public T retrieveOne (String sql,Object ... par) throws SQLException
	{
		methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
		List<T> result=new SqlDB <T> ().retrieveList (this,sql,0,1,par);
		if (result.size () == 0)
			return null;
		return result.get (0);
	}
		
	public T retrieve (String[] fields) throws SQLException
	{
		T result = getFromCache(); // encontra a entidade que representa esta entidade, mas somente se a classe da entidade possuir a anotação Cache
		if (result==null)
		{
			methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
			result = new SqlDB <T> ().retrieve (this);
			if (result != null && getClass().isAnnotationPresent (Cache.class)) // se a entidade possui a anotação Cache grave a entidade no cache
			{
				String jsonThis = this.toJson();
				saveToCache (jsonThis,result);
			}
		}
		if (result !=null)
		{
			if (getClass().isAnnotationPresent (Cache.class)) // o objeto do cache não é alterado: devolve uma cópia
			{
				T copia;
				try
				{
					copia = (T) getClass().newInstance();
				} catch (Exception e)
				{
					throw new RuntimeException ("Could not instantiate " + getClass().getName());
				}
				copia.putAll (result);
				result = (T) copia.setExistsInDB (true);
			}
			result.hideFieldsOutOf (fields);
			putAll (result); // adiciona em si mesmo os atributos de result
			clearChanged (); // limpa o mapa "changed". Ele serve para guardar os campos que forem alterados. Garante que o mapa com os campos alterados não tenha lixo
		}
		return result; // devolve a entidade encontrada
	}
	public T retrieve () throws SQLException
	{
		return retrieve (new String[0]);
	}

	public int update (Map <String,Object> newValues) throws SQLException
	{
		clearCache();
		methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
		return new SqlDB <T> ().update (this,newValues);
	}
	public int update () throws SQLException
	{
		clearCache();
		methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
		return new SqlDB <T> ().update (this);
	}
	public int delete () throws SQLException
	{
		clearCache();
		methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
		return new SqlDB <T> ().delete (this);
	}
	
	public int insert () throws SQLException
	{
		clearCache();
		methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
		return new SqlDB <T> ().insert (this,1);
	}
	public int insert (int n) throws SQLException
	{
		clearCache();
		methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
		return new SqlDB <T> ().insert (this,n);
	}
	/**
	 * Indica se o registro acabou de ser inserido (campo "_justinserted").
	 */
	public boolean isJustInserted () {return getBoolean ("_justinserted");}

	/**
	 * Devolve o comando SQL "where" que retorna este registro.
	 */
	public String getWhere (String tableAlias)
	{
		methodAndLine = Exceptions.getCallerMethodAndLineNotThisClass (Entity.class);
		return new SqlDB <T> ().getWhere (this,tableAlias);
	}
	/**
	 * Indica se este registro existe ou não no banco de dados
	 */
	public T setExistsInDB (boolean b)
	{	
		existsInDb = b;
		return (T) this;
	}
	/**
	 * Responde se esta linha (recém carregada) existe ou não no banco de dados
	 */

	public boolean existsInDB ()
	{
		return existsInDb;
	}
	
	/**
	 * Define o nome da tabela que esta entidade está mapeada
	 */
	public T setTable (String s)
	{
		tableName = s;
		return (T) this;
	}
	/**
	 * Devolve o nome da tabela que esta entidade está mapeada. Usa tabela() da anotação @PK, se informada;
	 * senão o nome definido em setTable(); senão o nome simples da classe.
	 */
	
	public String getTable ()
	{
		String pk = getClass().isAnnotationPresent (PK.class) ? getClass().getAnnotation (PK.class).tabela() : "";
		if (!pk.isEmpty())
			return pk;
		if (tableName == null)
			return getClass().getSimpleName(); 
		return tableName;
	}
	public String getClassnameAndKey ()
	{
		Object oo = getKey();
		String s=oo.toString();
		if (oo instanceof Object[])
		{
			s="[";
			Object[] o = (Object[]) oo;
			String delim="";
			for (int i=0;i<o.length;i++)
			{
				
				s+=delim+o[i].toString();
				delim=",";
			}
			s+="]";
		}
		return getClass().getSimpleName()+"-"+s;
	}
	public Object getKey ()
	{
	  
	  String[] columns= getKeyColumns();
	  if (columns.length==1)
	  {
	    String pk = columns[0];
	    return get (pk);
	  }
	  else
	  {
	    Object[] result = new Object[columns.length];
	    for (int i=0;i<columns.length;i++)
	    {
	      String pk = columns[i];
	      result[i]= get (pk);
	    }    
	    return Arrays.toString(result);
	  }
	}
	public String[] getKeyColumns ()
	{
    // Verifica se a chave primária foi informada corretamente na Anotação. 
    // Esta anotação deve ser sempre declarado codificada, com o nome do campo exatamente igual ao do BD
	  
	  if (!getClass().isAnnotationPresent (PK.class))
	  {
	    throw new RuntimeException ("Cannot call getKey() without @PK annotation. Sintaxe: @PK (columns = {\"Col1\",...,\"Coln\"})");
	  }
    return getClass().getAnnotation (PK.class).columns();
	}
	/**
	 * Gerar um alias para esta entidade. Utiliza as letras maiúsculas do nome da tabela como base
	 */
	public String getTableAlias ()
	{
		String alias = Str.onlyLetters (getTable ());
		String result="";		
		for (int i=0;i<alias.length();i++)
		{
			String letra = alias.charAt(i)+"";
			if (letra.equals (letra.toUpperCase()))
				result+=letra;
		}
		if (result.isEmpty())
			return "X";
		return result;
	}

	private void saveToCache (String key, T entity)
	{
		if (!entity.getClass().isAnnotationPresent (Cache.class))
			return;
		Map<String,Entity<?extends Entity>> cache = getCache();
		cache.put (key,entity);	
		cacheTimestamp.putIfAbsent (getClass(),new Date());
	}
	/**
	 * Tenta localizar no cache a entidade desejada. 
	 */
	private T getFromCache ()
	{
		if (!getClass().isAnnotationPresent (Cache.class))
			return null;
		int timeout = getClass().getAnnotation (Cache.class).timeout();
		Date d = cacheTimestamp.get (getClass());
		if ((d != null) && d.getTime() < new Date().getTime()-timeout)
			clearCache();
		Map<String,Entity<?extends Entity>> cache = getCache();
		String key = toJson(); 
		T result = (T) cache.get (key);
		return result;	
	}
	public T clearCache ()
	{
		if (getClass().isAnnotationPresent (Cache.class))
		{
			Map<String,Entity<?extends Entity>> cache = getCache();
			cache.clear();
			cacheTimestamp.put (getClass(),new Date());
		}
		return (T) this;
	}
	private static HashMap<Class,Map<String,Entity<?extends Entity>>> caches = new HashMap<Class,Map<String,Entity<?extends Entity>>>(); // there will be one cache for each existing class type 
	private static HashMap<Class,Date> cacheTimestamp = new HashMap<Class,Date>(); // timestamp of the last reset cache action
	
	/**
	 * Devolve o cache associado a esta classe
	 */
	private Map<String,Entity<?extends Entity>> getCache()
	{
		Map<String,Entity<?extends Entity>> cache = caches.get (getClass());
		if (cache == null)
		{
			cache = new HashMap<String,Entity<?extends Entity>>();
			caches.put (getClass(),cache);
		}
		return cache;	
	}
	@Override
	public String toString ()
	{
		String result="";
		String delim="{";
		Set <String> changed = getChangedColumns();
		for (Map.Entry <String,Object> e:entrySet())  
		{
			String key = e.getKey();
			Object v = e.getValue();
			String s = JsonCodec.toJson (v);
			if (s.length () > 16)
				s= s.substring (0,16) + "...";
			result+=delim;
			delim=",";
			if (changed.contains (key))
				result+="*";
			result+=key+"="+s;
		}
		result+="}";
		return result;
	}
	/**
	 * Devolve o SQL utlizado para carregar das tabelas auxiliares
	 */
	public String getSqlForLookup ()
	{
		throw new RuntimeException ("missing "+getClass().getName()+".getSqlForLookup()");
	}
	
	public T setLogSQL (boolean b)
	{
		logSQL=b; 
		return (T) this;
	}
	public T setNewConnection (boolean b)
	{
		newConnection=b; 
		return (T) this;
	}
	public T setSlow ()
	{
		isSlow=true;
		return (T) this;
	}
	public T setMaxQueryRows (int i)
	{
		maxQueryRows=i;
		return (T) this;
	}
	public int maxQueryRows ()
	{
		return maxQueryRows;
	}
	
	
}
