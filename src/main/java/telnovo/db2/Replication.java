/*
 * Writes each SQL statement and parameter list passed to add into its own Java-serialized file
 * under dir, named from the creation time and a sequence counter; an empty dir turns writing off.
 */
package telnovo.db2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import telnovo.util.Datetime;
import telnovo.util.Str;

public class Replication implements Serializable
{
	public static String dir="";
	private static final long serialVersionUID = -1690081510545008932L;
	/**
	 * Runs from 1 to 901: once it passes 900, the next add resets it to 0 before incrementing.
	 */
	private static int counter=0;
	private String sql;
	private List<Object> params;
	private int n;
	private Date d;
	public Replication (String sql, List<Object> params,int n) { this.sql=sql;this.params=params;this.n=n;this.d=new Date();}
	synchronized public static void add (String sql, List<Object> params)
	{
		if (dir.isEmpty())
			return;
		if (counter > 900)
		{
			synchronized (Replication.class) {
				if (counter > 900)
  				counter=0;
			}
		}
		Replication r=new Replication (sql,params,++counter);
		try
		{
			r.serialize();
		} catch (Exception e)
		{
			throw new RuntimeException ("Replication not written: "+sql,e);
		}
	}
	private void serialize () throws FileNotFoundException
	{
		// Colons in the time text become dashes, because ':' is not allowed in file names on some
		// file systems.
		String filename = dir+File.separator+Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS (d).replace (':','-')+"_"+Str.str0(n,3);
		OutputStream outputStream = new FileOutputStream (filename);
		SerializationUtils.serialize (this,outputStream);
		
	}

}
