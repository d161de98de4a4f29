package com.lanvadex.fcs.util;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Properties with typed getters. A missing key either throws FCSJPropsException or yields the
 * caller's default. A present value that fails to parse always throws, even in the default
 * variants.
 */
public class FCSJProperties extends Properties
{
	private static final long serialVersionUID = -7950941543164624756L;
    
	/**
	 * Bit flags identifying the filter categories.
	 */
    public static interface FILTERS
	{
		/**
		 * Powers of two so they combine with |. For example, NetConnection | RtmpTransport is 9.
		 */
		int None = 0;
        int NetConnection = 1;		
		int SharedObject = 2;
		int MessageDispatcher = 4;
        int RtmpTransport = 8;
		int TCCommand = 16;
        int ThreadPool = 32;
		int ChunkOutputStream = 64;
	}
	
	/**
	 * The message strings used with Illegal Values or missing properties
	 * in various of the public methods of this class.
	 */
	private static final String MSG_ILLEGAL_BOOLEAN_VALUE = "Illegal boolean value: ";
	private static final String MSG_ILLEGAL_CONFIG = "Can't find properties file: ";
	private static final String MSG_ILLEGAL_INTEGER_VALUE = "Illegal integer value: ";
	private static final String MSG_ILLEGAL_LONG_VALUE = "Illegal long value: ";
	private static final String MSG_PROP_NOT_FOUND = "Property key not found: ";

	/**
	 * Cached configuration properties, loaded once by getConfigProps().
	 */
	private static FCSJProperties _configProp = null;



	/**
	 * URL prefix stripped from file paths; depends on the platform file separator.
	 */
	private static String start;
    
	/**
	 * Set by the first getConfigProps() call, whether or not loading succeeds.
	 */
	private static boolean _pass = false;
	/*
	 * Default config file name.
	 */
	private static String CONFIG_FILE = "fcsj.properties";


	static
	{
		// Jar URLs yield paths like file:/opt/lib/a.jar!/x. Stripping "file:" leaves /opt/lib on
		// '/' systems, while "file:/" turns file:/C:/lib into C:/lib.
		if(System.getProperty("file.separator").equals("/"))
		{
			start = "file:"; // defined this way so as to be one implementation across all platforms
		}
		else
		{
			start = "file:/";
		}
	}
    
    public static String PROP_MIN_THREADS = "fcsj.threadpool.minthreads";
    public static String PROP_MAX_THREADS = "fcsj.threadpool.maxthreads";    
    public static String PROP_MAX_IDLE = "fcsj.threadpool.maxidletime";
    public static String PROP_MAX_IO_QUEUE_SIZE = "fcsj.threadpool.maxioqueuesize";
    public static String PROP_MAX_WORKER_QUEUE_SIZE = "fcsj.threadpool.maxworkerqueuesize";    
    public static String PROP_KEYSTORE_TYPE = "fcsj.ssl.keystoretype";
    public static String PROP_KEYSTORE_PATH = "fcsj.ssl.keystorepath";
    public static String PROP_KEYSTORE_PASSWORD = "fcsj.ssl.keystorepassword";    
    public static String PROP_SSL_PROTOCOL = "fcsj.ssl.protocol";
    public static String PROP_TM_ALGORITHM = "fcsj.ssl.algorithm";
	public static String PROP_SSL_PROVIDER = "fcsj.ssl.provider";

	/**
	 * Construct a new FCSJProperties with the given properties set as defaults.
	 */
	public FCSJProperties(Properties props)
	{
		// Keys not set here fall through to props for getProperty lookups. They do not for get(),
		// keySet() or getAll().
		super(props);

		return;
	}

	public FCSJProperties()
	{
	}
	
    /**
     * Get property string. If key value not found throws an exception.
     * @param key
     * @return string value of property
     * @throws FCSJPropsException if key not found;
     */
    public String getStringValue(String key) throws FCSJPropsException
    {
    	// getProperty also searches the defaults table and returns null for values that are not
    	// Strings.
    	String value = super.getProperty(key);
		
    	if(value == null)
    	{
    		throw new FCSJPropsException("Property value not found for key \"" + key + "\"");
    	}
    	
    	return value;
	}
    
    /**
     * Get property string. If key value not found returns default value.
     * @param key
     * @param defaultValue
     * @return string value of property or default value
     */
    public String getStringValue(String key, String defaultValue)
    {
    	try
    	{
    		// Only a missing key lands in the catch, so the default is returned only then.
    		defaultValue = this.getStringValue(key);
    	}
    	catch (FCSJPropsException e)
    	{
			// Do nothing
		}

    	return defaultValue;
    }
	
	/**
	 * Get a boolean property. Throws an FCSJPropsException if the key
	 * is not found.
	 * @param key
	 * @return boolean value of property
	 * @throws FCSJPropsException if key not found or not valid boolean value.
     */
    public boolean getBooleanValue(String key) throws FCSJPropsException
	{
		String value = super.getProperty(key);
		
		if (value == null)
		{
			throw new FCSJPropsException(MSG_PROP_NOT_FOUND + key);
		}

		return _checkBooleanValue(key, value);
	}
    
	/**
	 * Get a boolean property. If key not defined, returns the caller
	 * supplied default value.
	 * @param key
	 * @param defaultValue
	 * @return boolean value of property or default
	 * @throws FCSJPropsException if key value not a valid boolean value
     */
    public boolean getBooleanValue(String key,boolean defaultValue) throws FCSJPropsException
	{
		String value = super.getProperty(key);
		
		if (value != null)
		{
			defaultValue = _checkBooleanValue(key, value);
		}

		return defaultValue;
	}

    /**
     * Get a int property. Throws an FCSJPropsException if the key
     * is not found.
     * @param key
     * @return int value of property
     * @throws FCSJPropsException if key not found or not valid int value.
     */
    public int getIntValue(String key) throws FCSJPropsException
    {
        int intValue;
        String value = super.getProperty(key);
        if (value == null)
        {
            throw new FCSJPropsException(MSG_PROP_NOT_FOUND + key);
        }
        try
        {
            // Integer.parseInt accepts no spaces, so a trailing blank after the value in the file
            // makes this throw.
            intValue = Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
            throw new FCSJPropsException(MSG_ILLEGAL_INTEGER_VALUE + value);
        }
        return intValue;
    }
    
    /**
	 * Get a int property. If key not defined, returns the caller
	 * supplied default value.
     * @param key
     * @param defaultValue
     * @return int value of property or default
     * @throws FCSJPropsException if key value not a valid int value
     */
    public int getIntValue(String key,int defaultValue) throws FCSJPropsException
    {
        int intValue;
        String value = super.getProperty(key);
        if (value != null)
        {
            try
            {
                // A present but unparsable value still throws. The default covers only a missing
                // key.
                intValue = Integer.parseInt(value);
                defaultValue = intValue;
            }
            catch(NumberFormatException e)
            {
                throw new FCSJPropsException(MSG_ILLEGAL_INTEGER_VALUE + value);
            }
        }
        return defaultValue;
    }
    
    /**
     * Get a long property. Throws an FCSJPropsException if the key
     * is not found.
     * @param key
     * @return long value of property
     * @throws FCSJPropsException if key not found or not valid long value.
     */
    public long getLongValue(String key) throws FCSJPropsException
    {
        long longValue;
        String value = super.getProperty(key);
        if (value == null)
        {
            throw new FCSJPropsException(MSG_PROP_NOT_FOUND + key);
        }
        try
        {
            longValue = Long.parseLong(value);
        }
        catch(NumberFormatException e)
        {
            throw new FCSJPropsException(MSG_ILLEGAL_LONG_VALUE + value);
        }
        return longValue;
    }
    
    /**
	 * Get a long property. If key not defined, returns the caller
	 * supplied default value.
     * @param key
     * @param defaultValue
     * @return long value of property or default
     * @throws FCSJPropsException if key value not a valid long value
     */
    public long getLongValue(String key,long defaultValue) throws FCSJPropsException
    {
        long longValue;
        String value = super.getProperty(key);
        if (value != null)
        {
            try
            {
                longValue = Long.parseLong(value);
                defaultValue = longValue;
            }
            catch(NumberFormatException e)
            {
                throw new FCSJPropsException(MSG_ILLEGAL_LONG_VALUE + value);
            }
        }
        return defaultValue;
    }
    
    /**
     * This method will set a string property.
     * @param key
     * @param value
     */
    public void setStringValue(String key,String value)
    {
        this.put(key,value);
    }
    
    /**
     * This method will set a boolean property.
     * @param key
     * @param value
     */
    public void setBooleanValue(String key,boolean value)
    {
        // Written as "true" or "false" so _checkBooleanValue reads it back.
        this.put(key,value ? "true" : "false");
    }
    
    /**
     * This method will set an int property.
     * @param key
     * @param value
     */
    public void setIntValue(String key,int value)
    {
        this.put(key,Integer.toString(value));
    }
    
    /**
     * This method will set a long property.
     * @param key
     * @param value
     */
    public void setLongValue(String key,long value)
    {
        this.put(key,Long.toString(value));
    }
    
    /**
     * A null or empty prefix yields an empty set, not every key. Only this table's own keys are
     * searched, not the defaults.
     */
    public synchronized Set<Object> keySet(String keyStartsWith)
	{
		Set<Object> keys = super.keySet();
		Set<Object> foundKeys = new LinkedHashSet<Object>();
		
    	if(keyStartsWith == null || keyStartsWith.length() == 0)
    	{
    		return(foundKeys);
    	}
    	
		Iterator<Object> i = keys.iterator();
		
		while(i.hasNext())
		{
			Object key = i.next();
			String keyName = key.toString();
			
			if(keyName.startsWith(keyStartsWith))
			{
				foundKeys.add(key);
			}
		}

		return(foundKeys);
	}
    
    /**
     * Copies the matching own entries into a new table. The value objects are shared with this
     * table.
     */
    public synchronized FCSJProperties getAll(String keyStartsWith)
	{
    	FCSJProperties returnTable = new FCSJProperties();
    	Set<Object> keys = this.keySet(keyStartsWith);
    	
    	if(keys.isEmpty() == false)
    	{
    		for (Iterator<Object> i = keys.iterator(); i.hasNext();)
			{
				Object key = i.next();
				Object value = super.get(key);
				if(value != null)
					returnTable.put(key,value);
			}
    	}
    	
    	return(returnTable);
	}

    /**
     * This method is used by getBooleanValue to check whether the value
     * gotten from the property file or defaults is valid.
     * @param key - name of property
     * @param value - value of property
     * @return boolean value of property
     * @throws FCSJPropsException if illegal boolean value.
     */
    private boolean _checkBooleanValue(String key,String value) throws FCSJPropsException
	{
		boolean returnValue;
		
		// Matched case-insensitively. Anything other than these six words, including an empty
		// value, throws.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on"))
		{
			returnValue = true;
		}
		else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("off"))
		{
			returnValue = false;
		}
		else
		{
			throw new FCSJPropsException(MSG_ILLEGAL_BOOLEAN_VALUE + value);
		}

		return returnValue;
	}

	
	/**
	 * returns the static instance of the config properties, loading the 
	 * file from either the default or user defined location if it has not yet
	 * been loaded. 
	 */
	public synchronized static FCSJProperties getConfigProps()
	{
		// Loading is tried only once per JVM. After a failed attempt _pass stays true and every
		// later call returns null.
		if (_configProp != null)
			return(_configProp);
		
		if ( _pass )
		{
			// Pass only once, already done, return
			return(_configProp);
		}
		// Set before any attempt, so every early return below also counts as the one try.
		_pass = true;

		ClassLoader loader = null;
		try
		{
			// The context loader comes first. This class's own loader is used when that is null or
			// the call throws.
			loader = Thread.currentThread().getContextClassLoader();
		}
		catch (Exception e)
		{
			// Ok, try another location
		}
		
		if (loader == null)
		{
			loader = null;
			try
			{
				loader = FCSJProperties.class.getClassLoader();
			}
			catch (Exception e)
			{
			}
		}

		if (loader == null)
		{
			System.out.println("can't find class loader");
			return(_configProp);
		}
		
		URL url = getPropResource(loader,CONFIG_FILE);

		String cfn = null;
		FileInputStream is = null;
		
		/*
		 * if resource does not exist then look for class file and extract 
		 * path using this to guess data file location.
		 */
		if ( url == null)
		{
			// Not on the classpath, so look for the file beside the jar or class directory that
			// holds this class.
			System.out.println("can't find " + CONFIG_FILE + " in java.class.path looking for default");
			cfn = getDefaultPath(loader);
			if ( cfn == null)
			{
				System.out.println("can't get resource");
				return(_configProp); // Can't get resource
			}
			try
			{
				is = new FileInputStream(cfn);
			}
			catch (Exception e)
			{
				System.out.println(MSG_ILLEGAL_CONFIG + cfn + " using default values");
				return(_configProp);
			}
		}
		else  /* resource and url for it exists */
		{
			// A jar URL's getFile() still carries the file: prefix and the !/ entry. cleanPath
			// turns it into the file beside the jar.
			cfn = url.getFile();
			cfn = cleanPath(cfn);

			try
			{
				is = new FileInputStream(cfn);
			}
			catch (Exception e)
			{
				// Opening failed, for example because there is no file beside the jar. Retry at
				// the path derived from this class's location.
				cfn = getDefaultPath(loader);
				if ( cfn == null)
				{
					System.out.println("can't get resource");
					return(_configProp);
				}
				try
				{
					is = new FileInputStream(cfn);
				}
				catch (Exception e1)
				{
					System.out.println(MSG_ILLEGAL_CONFIG + cfn + " using default values");
					return(_configProp);
				}
			}
		}
		
		System.out.println("Found config " + cfn);
		_configProp = new FCSJProperties();
		try
		{
			_configProp.load(is);
		}
		catch (Exception e)
		{
			// A read failure discards the partly loaded table, so the caller gets null.
			_configProp = null;
			System.out.println(MSG_ILLEGAL_CONFIG + cfn + " using default values");
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}
		}
		return(_configProp);
	}


	/**
	 * Looks up a resource with the given loader, falling back to the
	 * system class loader.
	 */
	public static URL getPropResource(ClassLoader loader,String resource)
	{
		URL url = null;
		try
		{
			// Either lookup may throw. Both failures collapse to null.
			url = loader.getResource(resource);
		}
		catch (Exception e)
		{
			url = null;
		}
		if ( url == null)
		{
			try
			{
				url =  ClassLoader.getSystemResource(resource);
			}
			catch (Exception e)
			{
				
				url = null;
			}
		}
		return url;
	}


	/**
	 * 
	 * @return string pointing to default location for config data.
	 */
	public static String getDefaultPath(ClassLoader loader)
	{
		String cfn;
		// Gives com/lanvadex/fcs/util/FCSJProperties.class, which is looked up to find where the
		// class came from.
		String name = FCSJProperties.class.getName().replace('.','/') + ".class";
		
		URL url = getPropResource(loader,name);
		if ( url == null) return(null);
		cfn = url.getFile();
		// replaceAll takes a regex, so the dots in these patterns match any character. Example:
		// file:/opt/lib/f.jar!/com/.../FCSJProperties.class becomes file:/opt/lib/f, then
		// /opt/lib/fcsj.properties. A class directory /opt/classes/... becomes
		// /opt/classes/fcsj.properties.
		cfn = cfn.replaceAll(name,"");
		cfn = cfn.replaceAll(".jar!/","");
		// necessary for windows
		cfn = cfn.replaceAll("%20"," ");
		int index = cfn.lastIndexOf("/");
		if ( index > 0 )
		{
			cfn = cfn.substring(0,index+1)+CONFIG_FILE;
		}
		else
		{
			cfn = cfn+CONFIG_FILE;
		}
		// remove "file:" or "file:/" prefix if present
		if ( cfn.startsWith(start))  cfn = cfn.substring(start.length());
		return(cfn);
	}


	/**
	 * Turns a resource file path into a usable file system path; for a
	 * path inside a jar, points to the config file next to the jar.
	 */
	public static String cleanPath(String cfn)
	{
		// A non-jar path comes back with only %20 decoded. A jar path such as
		// file:/opt/lib/f.jar!/fcsj.properties becomes /opt/lib/fcsj.properties on '/' systems.
		// Here indexOf matches ".jar!/" literally.
		String retVal = cfn;
		// necessary for windows
		retVal = retVal.replaceAll("%20"," ");

		//  This is to handle a jar case. 
		//   ignore all characters after the file separator immediately
		//   before the first instance of .jar
		int index = retVal.indexOf(".jar!/");
		if ( index >= 0 )
		{
			retVal = retVal.substring(0,index);
			index = retVal.lastIndexOf("/");
			if ( index >= 0 )
			{
				retVal = retVal.substring(0,index+1);
			}
			retVal = retVal+CONFIG_FILE;
			// remove "file:" or "file:/" prefix if present
			if ( retVal.startsWith(start))  retVal = retVal.substring(start.length());
		}
		return(retVal);
	}
}
