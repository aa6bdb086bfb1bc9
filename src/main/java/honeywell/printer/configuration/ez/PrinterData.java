/*
 * Holds one printer settings query as name/value pairs parsed from a comma-separated reply.
 * Subclasses read and change those pairs through typed parse_ and set_ helpers, and commit writes
 * back only what changed. update fills the queried map and copies it into the current map. The
 * set_ helpers change only the current map, so commit can compare the two and send an
 * escape-prefixed EZ string over the connection. Subclasses register known names with addName in
 * display order, and set the query text, description and config header; values whose names are not
 * registered are still kept and reported as unknown.
 */
package honeywell.printer.configuration.ez;

import honeywell.connection.ConnectionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PrinterData implements Serializable 
{
	private static final long serialVersionUID = 474520112590953388L;
	
	/**
	 * Pairs a setting name with its raw string value; both maps store these keyed by that same
	 * name.
	 */
	protected class NameValue implements java.io.Serializable
	{
		private static final long serialVersionUID = -994960208442121766L;
		
		public String m_Name;
		public String m_Value;
		public String getName() { return m_Name; }
		public String getValue() { return m_Value; }
		public NameValue(String p_Name, String p_Value)
		{
			this.m_Name = p_Name;
			this.m_Value = p_Value;
		}
	}

	/**
	 * Transient, so after default deserialization this is null and commit builds its string but
	 * writes nothing.
	 */
	protected transient ConnectionBase m_Connection = null;
	protected String										m_QueryDescription;
	protected String										m_Query;
	protected String										m_QueryResponseHeader;
	protected String 										m_ConfigHeader; 
	/**
	 * Maps each registered name to its readable description; m_NamesOrder keeps registration order
	 * for the listing methods.
	 */
	protected HashMap<String,String>		m_Names = new HashMap<String,String>();
	private List<String> 								m_NamesOrder = new ArrayList<String>();
	/**
	 * Values as last parsed from the printer; commit treats these as the baseline for deciding
	 * what changed.
	 */
	private HashMap<String,NameValue> 	m_NameValuePairs_Queried = new HashMap<String,NameValue>();
	/**
	 * Working copy that the set_ helpers change, refilled from the queried map on every update.
	 */
	private HashMap<String,NameValue> 	m_NameValuePairs_Current = new HashMap<String,NameValue>();	// for commit command
	
	/**
	 * True once update has parsed at least one pair.
	 */
	public boolean getValid() { return m_NameValuePairs_Queried.size() > 0; }
	/**
	 * Prefixes the query text with the ESC character (0x1b).
	 */
	public String getQuery() { return ((char)0x1b) + m_Query; }
	public String getQueryDescription() { return m_QueryDescription; }
	
	public void update(String payload)
	{
		// Replaces rather than merges, so names missing from a new payload drop out of both maps.
		m_NameValuePairs_Queried = querySettings(payload);
		m_NameValuePairs_Current.clear();
		// The current map gets its own entries, so later set_ calls never touch the queried
		// baseline.
		for(String id : m_NameValuePairs_Queried.keySet())
			m_NameValuePairs_Current.put(id, m_NameValuePairs_Queried.get(id));
	}

	public String queryResult( String queryName )
	{
		// Returns null when the name was not in the last reply and was never set.
		return (m_NameValuePairs_Current.containsKey(queryName)) ? m_NameValuePairs_Current.get(queryName).getValue() : null;
	}
	
	/**
	 * Builds description-tab-value lines: registered names first in registration order, then
	 * unregistered names labelled Unknown1 in HashMap order, which is unspecified.
	 */
	public List<String> queryResults()
	{
		List<String> list = new ArrayList<String>();
		
		for(String name : m_NamesOrder)
		{
			if(m_NameValuePairs_Current.containsKey(name) == false)
				continue;
			list.add(m_Names.get(name) + "\t" + m_NameValuePairs_Current.get(name).getValue());
		}
		
		for(NameValue nv : m_NameValuePairs_Current.values())
		{
			if(m_Names.containsKey(nv.getName()) == false)
				list.add( "Unknown1\t" + nv.getValue());
		}
		
		return list;
	}
	
	public String toString() { return toString("L"); }
	/**
	 * Format L gives a title line then description(name):value per registered name; S gives name:
	 * value lines. Unregistered pairs are gathered separately and appended last. Any other format
	 * throws IllegalArgumentException.
	 */
	public String toString(String format)
	{

    	String rv = "";
    	String unknown = "";
    	
		if("L".compareTo(format) == 0)
		{
	    	rv += m_QueryDescription + "\n";
	        
	    	for(String name : m_NamesOrder)
	    	{
				if(m_NameValuePairs_Current.containsKey(name) == false)
					continue;
				rv += m_Names.get(name) + "(" + m_NameValuePairs_Current.get(name).getName() + ")" + ":" + m_NameValuePairs_Current.get(name).getValue() + "\n";
	    	}
	    	
	    	for(NameValue nv : m_NameValuePairs_Current.values())
	    	{
	    		if(m_Names.containsKey(nv.getName()) == false)
	    			unknown += "\t*** Unknown Parameter(" + nv.getName() + "): " + nv.getValue() + "\n";
	    	}
		}
		else if("S".compareTo(format) == 0)
		{
	    	for(String name : m_NamesOrder)
	    	{
				if(m_NameValuePairs_Current.containsKey(name) == false)
					continue;
				 
				// A registered empty name prints its value alone.
				if(name.equals("") == false)
					rv += m_NameValuePairs_Current.get(name).getName() + ": " + m_NameValuePairs_Current.get(name).getValue() + "\n";
				else
					rv +=  m_NameValuePairs_Current.get(name).getValue() + "\n";
	    	}
	    	
	    	for(NameValue nv : m_NameValuePairs_Current.values())
	    	{
	    		if(m_Names.containsKey(nv.getName()) == false)
	    			unknown += nv.getName() + ": " + nv.getValue() + "\n";
	    	}
		}
		else
			throw new IllegalArgumentException("toString parameter must be 'L' or 'S'"); 
    	
    	return rv + unknown;
		
	}
	
	protected HashMap<String,NameValue> querySettings( String settings ) throws IllegalStateException
	{
		HashMap<String,NameValue> rv = new HashMap<String,NameValue>();
		// Each match is a name up to a colon, then a value up to a comma, with trailing commas
		// consumed; "A:1,B:xyz" gives A=1 and B=xyz, and "A:,B:2" gives A as an empty value.
		Pattern p = Pattern.compile("([^:]+):([^,]*),*");
		Matcher matcher = p.matcher(settings);
		
		while(matcher.find())
		{
			String name = matcher.group(1);
			String value = matcher.group(2);
			
            // A name seen twice throws IllegalStateException; since update assigns only on return,
            // its maps stay as they were.
            if (rv.containsKey(name)==true)
            	throw new IllegalStateException("Duplicate parameter '" + name + "' found in query '" + m_Query + "': " + settings );

        	if(m_Names.containsKey(name))
        		rv.put(name,new NameValue(name,value));
        	else
        		rv.put(name, new NameValue(name,value));
		}
		
		return rv;
	}
	
	protected boolean containsData( String name )
	{
		return m_NameValuePairs_Current.containsKey(name);
	}
	
	/**
	 * Only the leading run of digits and minus signs in the trimmed value is tested: "12abc"
	 * passes, "abc" and "1-2" fail, and "99999999999" fails because it exceeds int range. An
	 * absent name throws NullPointerException, so callers check containsData first.
	 */
	protected boolean isInteger( String name )
	{
        String vtest = m_NameValuePairs_Current.get(name).getValue().trim();
        int i=0;
        while(i<vtest.length())
        {
            if (!((vtest.charAt(i)>='0' && vtest.charAt(i)<='9') || vtest.charAt(i) == '-'))
                break;
            i++;
        }
        if (i==0)
        	return false;
        
        try { Integer.parseInt(vtest.substring(0,i)); } catch (Exception e) { return false; }
        return (vtest!=null && vtest.length()>0);
	}
	
	/**
	 * Same prefix test with dots allowed: "3.5mm" passes, while "." fails in parseDouble.
	 */
	protected boolean isDouble( String name )
	{
		String vtest = m_NameValuePairs_Current.get(name).getValue().trim();
        int i=0;
        while(i<vtest.length())
        {
            if (!((vtest.charAt(i)>='0' && vtest.charAt(i)<='9') || vtest.charAt(i) == '-' || vtest.charAt(i) == '.'))
                break;
            i++;
        }
        if (i==0)
        	return false;
        	
        try { Double.parseDouble(vtest.substring(0,i)); } catch (Exception e) { return false; }
        return (vtest!=null && vtest.length()>0);
	}
	
	/**
	 * Whitespace-only values count as present here, since the value is not trimmed.
	 */
	protected boolean isString( String name )
	{
		String vtest = m_NameValuePairs_Current.get(name).getValue();
        return (vtest!=null && vtest.length()>0);
	}

	/**
	 * An absent name returns false; a present value matching neither string throws.
	 */
	protected boolean parse_boolean( String name, String setValue, String clearValue ) throws IllegalArgumentException
	{
		boolean rv = false;

		if(m_NameValuePairs_Current.containsKey(name))
		{
			String s = m_NameValuePairs_Current.get(name).getValue();
			if( s.equals(setValue))
				rv = true;
			else if( s.equals(clearValue))
				rv = false;
			else
				throw new IllegalArgumentException("Boolean value should have been \"" + setValue + "\" or \"" + clearValue + "\" but instead was \"" + s + "\".");
		}
		return rv;
	}
	
	protected int set_boolean( String name, boolean value, String setValue, String clearValue )
	{		
		if(value)
			m_NameValuePairs_Current.put(name, new NameValue(name,setValue));
		else
			m_NameValuePairs_Current.put(name, new NameValue(name,clearValue));
		return 0;		
	}
	
	/**
	 * Parses the leading digit/minus run without trimming, and any parse failure yields 0: "42mm"
	 * gives 42, while "x" and " 5" give 0.
	 */
	protected long parse_long( String name )
	{
		long rv = 0;

		if(m_NameValuePairs_Current.containsKey(name))
		{
			String vtest = m_NameValuePairs_Current.get(name).getValue();
	        int i=0;
	        while(i<vtest.length())
	        {
	            if (!((vtest.charAt(i)>='0' && vtest.charAt(i)<='9') || vtest.charAt(i) == '-'))
	                break;
	            i++;
	        }
	        vtest = vtest.substring(0,i);
	        
			try { rv = Long.parseLong(vtest); } catch (Exception e) { }
		}

		return rv;
		
	}
	
	protected int set_long( String name, long value ) 
	{
		m_NameValuePairs_Current.put(name,new NameValue(name,String.valueOf(value)) );
		return 0;
	}
	
	/**
	 * Same prefix rule with dots: "3.5mm" gives 3.5, and absent or unparsable values give 0.
	 */
	protected double parse_double( String name )
	{
		double rv = 0;

		if(m_NameValuePairs_Current.containsKey(name))
		{
			String vtest = m_NameValuePairs_Current.get(name).getValue();
	        int i=0;
	        while(i<vtest.length())
	        {
	            if (!((vtest.charAt(i)>='0' && vtest.charAt(i)<='9') || vtest.charAt(i) == '-' || vtest.charAt(i) == '.'))
	                break;
	            i++;
	        }
	        vtest = vtest.substring(0,i);
	        
			try { rv = Double.parseDouble(vtest); } catch (Exception e) { }
		}
		return rv;
		
	}
	
	/**
	 * String.valueOf writes 2 as "2.0".
	 */
	protected int set_double( String name, double value)
	{
		m_NameValuePairs_Current.put(name,new NameValue(name,String.valueOf(value)) );
		return 0;
	}
	
	protected String parse_string( String name )
	{
		return m_NameValuePairs_Current.containsKey(name) ?m_NameValuePairs_Current.get(name).getValue() : null;
	}
	
	protected int set_string( String name, String value)
	{
		m_NameValuePairs_Current.put(name,new NameValue(name,value) );
		return 0;
	}
	
	/**
	 * Registering a name twice adds a second order entry, so it is listed twice.
	 */
	protected void addName(String name, String description)
	{
		m_Names.put(name, description);		
		m_NamesOrder.add(name);
	}
	
	/**
	 * Returns 1 without a config header, -1 after printing the stack trace of any exception, and
	 * otherwise 0, including when there is no connection.
	 */
	public int commit()
	{
		try 
		{
			String configstring;
			if(m_ConfigHeader == null)
				return 1;
				
			// A header of "{" selects brace form, where each changed pair is sent as {name:value}
			// and the string ends with {COMMIT}. Any other header follows ESC EZ once, and pairs
			// go as name:value; with a closing }.
			configstring = ((char)0x1b)+"EZ" + ((m_ConfigHeader.equals("{")) ? "" : m_ConfigHeader);
			for (Map.Entry<String,NameValue> entry : m_NameValuePairs_Current.entrySet()) 
			{
				NameValue nv = entry.getValue();
				if(nv == null)
					continue;
				String n = nv.getName();
				String v = nv.getValue();
				String vorig = null;
				nv = m_NameValuePairs_Queried.get(n);
				if(nv != null)
					vorig = nv.getValue();
				// Unchanged values are skipped; a name absent from the queried map has vorig null,
				// so it is always sent.
				if(v.equals(vorig))
					continue;
				
				if( m_ConfigHeader.equals("{") )
				{
					// Single-letter names get a C prefix, e.g. B set to 1 is sent as {CB:1}.
					if(n.length() > 1)
						configstring = configstring + m_ConfigHeader + n + ":" + v + "}";
					else
						configstring = configstring + m_ConfigHeader + "C" + n + ":" + v + "}";
				}
				else
					configstring = configstring + n + ":" + v+";";
			}
			configstring = configstring + ( (m_ConfigHeader.equals("{")) ? "{COMMIT}" : "}" );

			ConnectionBase c = m_Connection;
			if( c != null)
			{
				if(c.getIsOpen() == false)
					c.open();
				
				c.write(configstring);
				// Waits one second after writing and again after closing; the connection is closed
				// even if it was already open before commit.
				Thread.sleep(1000);
				c.close();
				Thread.sleep(1000);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
}
