package it.sellatec.applet.util;

import it.sellatec.applet.MyResourceBundle;
import it.sellatec.applet.SaveOutput;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ClientConfigFile
{
	public final static String CFGK_TK_TYPE       = "Token.Type";
	public final static String PKCS11_TK_TYPE     = "PKCS11Token";
	public final static String SOFT_TK_TYPE       = "SoftToken";
	public final static String CFGK_TK_POSITION   = "Token.Sw.Position";  // percorso token SW
	public final static String CFGK_TK_LIB        = "Token.Hw.Lib";       // libreria token HW
	public final static String CFGK_DEBUG_LEVEL   = "Trace.DebugLevel";   // DEBUG_LEVEL salvato nel file LocCfg
	public final static String CFGK_LAST_ENV      = "Sign.Last.EnvPath";
	public final static String CFGK_LAST_DOC      = "Sign.Last.DocPath";
	public final static String CFGK_LAST_CACHEDPIN= "Sign.Last.cachedPin";//ultimo cachedPin utilizzato nella firma
	/** Flag per la visualizzazione dell'alert nel Setup */
	public final static String CFGK_SETUP_WARNINGDIALOG = "Setup.cfg.ShowWarningDialog";
	
	/**
	 * These keys are always written, in this order, when the file is saved, even when they have no
	 * value.
	 */
	public final static String LOCCFG_KEY_LIST[] = {
		CFGK_TK_TYPE,
		CFGK_TK_POSITION,
		CFGK_TK_LIB,
		CFGK_LAST_ENV,
		CFGK_LAST_DOC,
		CFGK_DEBUG_LEVEL,
		CFGK_LAST_CACHEDPIN,
		CFGK_SETUP_WARNINGDIALOG
	};
	private final static String EQ_SEP = "=";
	private final static String COMSEP = "#"; //usato per i COMMENTI
	
	
	public ClientConfigFile(String path)
	{
		fullPath = path;
	}

	/**
	 * If the file is missing and create is true, it is seeded from the resource bundle and read
	 * back; an existing file gets any missing keys filled in from the bundle.
	 */
	public boolean loadConfigFile(boolean create, MyResourceBundle dict)
	{
		if( loadConfigFile() )
		{
			checkUpdate(dict); //tiene aggiornato il localcfg 
			
			return true;
		}
		else
		{
			if (!create || !saveConfigFile(dict))
				return false;
			
			return loadConfigFile();
		}
	}
	
	private Properties configdb = new Properties(); //sara' il salvataggio in memoria
	
	/**
	 * Load config file in memory!
	 */
	private boolean loadConfigFile()
	{
		

		trace("loading LocCfg from " + fullPath); //$NON-NLS-1$
		
		InputStream fin = null;
		try
		{
			try
			{
				fin = new FileInputStream(fullPath);
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
				return false;
			}
			configdb.load(fin);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try { if(fin != null) fin.close(); } catch(IOException e) { }
		}
		trace("loaded LocCfg."); //$NON-NLS-1$
		return true;
	}

	public boolean getElementTrue(String k, boolean standard)
	{
		String value = getElement(k);
		if(value == null)
			return standard;
		if(value.equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}
	/**
	 * Returns the value of the parameter.
	 * @param key String
	 * @param standard String
	 * @return String
	 */
	public String getElement(String key,String standard)
	{
		return configdb.getProperty(key,standard);
	}
	/**
	 * Set the value of the parameters
	 * @param key String
	 * @param value String
	 */
	public void setElement(String key,String value)
	{
		// setProperty returns the previous value, so the file is rewritten only when the value
		// changes, ignoring case. A null value throws NullPointerException.
		if(!
			value.equalsIgnoreCase(
					(String)configdb.setProperty(key, value)) ) {
				saveConfigFile();
			}
	}

	public String getTkType()
	{
		return getElement(CFGK_TK_TYPE);
	}
	
	/**
	 * Salva le coppie chiave/valore nel file di config
	 * @return confermato il salvataggio
	 */
	private boolean saveConfigFile(String key_names[], String key_values[])
	{
		int sz = 0;
		
		// The row count is the longer of the two arrays; a missing entry in one array turns the
		// other into a line commented out with "#".
		if( (key_names != null) && (key_names.length>sz) )
			sz = key_names.length;
		if( (key_values != null) && (key_values.length>sz) )
			sz = key_values.length;
		
		trace("saving LocCfg to " + fullPath); //$NON-NLS-1$
		
		PrintWriter fout = null;
		try
		{
			fout = new PrintWriter(new FileOutputStream(fullPath));
			
			for(int i=0; i<sz; ++i)
			{
				if( (key_names==null) || (key_names[i]==null) )
				{
					if( (key_values!=null) && (key_values[i]!=null) )
						fout.println(COMSEP + key_values[i]);
				}
				else
				{
					if( (key_values==null) || (key_values[i]==null) )
					{
						if( (key_names!=null) && (key_names[i]!=null) )
							fout.println(COMSEP + key_names[i]);
					}
					else
					{
						fout.println(
								key_names[i]
								           + EQ_SEP
								           + key_values[i]);
					}
				}
			}
			fout.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		trace("saved LocCfg."); //$NON-NLS-1$
		return true;
	}

	private boolean saveConfigFile()
	{
		Vector keys = getDictKeys();
		
		// One extra slot holds the timestamp comment line; keys already in LOCCFG_KEY_LIST are
		// nulled out of keys so they are not written twice.
		int sz = LOCCFG_KEY_LIST.length + 1 + keys.size();
		
		String k[] = new String[sz];
		String v[] = new String[sz];
		int i,j;
		
		for(i=0; i<LOCCFG_KEY_LIST.length; ++i)
		{
			k[i] = LOCCFG_KEY_LIST[i];
			v[i] = getElement(LOCCFG_KEY_LIST[i]);
			
			for(j=0; j<keys.size(); ++j)
			{
				if(LOCCFG_KEY_LIST[i].equals(keys.elementAt(j)))
					keys.setElementAt(null, j);
			}
		}
		
		for(j=0; j<keys.size(); ++j)
		{
			String s = (String)keys.elementAt(j);
			
			if( s != null )
			{
				k[i] = s;
				v[i] = getElement(s);
				++i;
			}
		}
		// The timestamp has a null value and is written as a "#" comment, so it is not read back
		// as a key.
		k[sz-1] =  "Updated at "+(new Date()).toString(); //$NON-NLS-1$
		v[sz-1] = null;
		
		return saveConfigFile(k, v);
	}
	
	private boolean saveConfigFile(MyResourceBundle dict)
	{
		int sz = LOCCFG_KEY_LIST.length + 1;
		
		String k[] = new String[sz];
		String v[] = new String[sz];
		int i;
		
		for(i=0; i<LOCCFG_KEY_LIST.length; ++i)
		{
			k[i] = LOCCFG_KEY_LIST[i];
			v[i] = dict.getString(LOCCFG_KEY_LIST[i]);
		}
		k[sz-1] =  "Created at "+(new Date()).toString(); //$NON-NLS-1$
		v[sz-1] = null;
		
		return saveConfigFile(k, v);
	}

	
	/**
	 * Aggiunge, se mancano, i parametri specificati in LOCCFG_KEY_LIST
	 * prendendo i valori dalle risorse passate.
	 * @param dict
	 */
	private void checkUpdate(MyResourceBundle dict)
	{
		for(int i=0; i<LOCCFG_KEY_LIST.length; ++i)
		{
			if( getElement(LOCCFG_KEY_LIST[i]) == null )
			{
				trace("updating " + LOCCFG_KEY_LIST[i]); //$NON-NLS-1$
				// Each setElement call here rewrites the whole file.
				setElement( LOCCFG_KEY_LIST[i],
						dict.getString(LOCCFG_KEY_LIST[i]) );
			}
		}
	}
	
	private String getElement(String key)
	{
		return getElement(key, null);
	}
	
	private Vector getDictKeys()
	{
		Vector v = new Vector();
		Enumeration en = configdb.propertyNames();
	
		while(en.hasMoreElements()) v.addElement(en.nextElement());

		return v;
	}
	
	private String fullPath = null;
	private void trace(String s)
	{
		SaveOutput.println("[ClientConfigFile] "+s);
	}
}
