package honeywell.printer.configuration.expcl;

import honeywell.connection.ConnectionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one query, its parsed name/value pairs and their display names. The connection is
 * transient, so a deserialized instance has none until one is assigned.
 */
public abstract class PrinterData_ExPCL  implements Serializable   
{
	// Transient member(s).
	// Note: Transient prevents this member from being sent by Serializable.
	protected transient ConnectionBase m_Connection = null;	// Connection utilized by this printer. 
	
	private static final long serialVersionUID = -4792166081265656265L;
			
	/*
	* Query Configuration, used in update() when querying printer. 
	*/
	protected String m_Query;									// Query
    protected String m_QueryDescription;						// Description of Query
	protected String m_QueryResponseHeader;						// Query Response Header
	protected String m_QueryResponseFooter;						// Query Response Footer
	
	/*
	* Map of entries and their names.
	* Protected m_Names map allows subclasses to override, localize and add
	*   additional names.
	*/
	protected HashMap<String,String> m_Names = new HashMap<String,String>(); // Collection of Names to Map against Name/Value pairs
	private List<String> m_NamesOrder = new ArrayList<>(); 				// List of order for Names Collection

	private HashMap<String,NameValue> m_NameValuePairs_Queried = new HashMap<String,NameValue>(); // Collection of Name/Value pairs
	private HashMap<String,NameValue> m_NameValuePairs_Current = new HashMap<String,NameValue>(); // Collection of Name/Value pairs
	
	protected class NameValue implements Serializable 
	{
		private static final long serialVersionUID = 2197567398457334774L;
		public String m_Name;
		public String m_Value;
		
		public String getName()
		{
			return m_Name;
		}
		public String getValue()
		{
			return m_Value;
		}
		public NameValue(String name, String value)
		{
			m_Name = name;
			m_Value = value;
		}
	}
	

	// Determines if this class contains valid data.
	public boolean getValid() {
		// True once the last update() parsed at least one pair; an empty response leaves it false.
		return m_NameValuePairs_Queried.size() > 0;				// Returns true if print records found in query
	}
	
	// Gets Query
	public String getQuery()
	{
		return m_Query;
	}
	
	// Gets QueryDescription
	public String getQueryDescription()
	{
		return m_QueryDescription;
	}
	
	// update() - Update member variables from printer fields.
	public void update(String query_result)
    {
		// Query Settings.
		m_NameValuePairs_Queried = querySettings(query_result);

		// Clear out current settings.
		m_NameValuePairs_Current.clear();
		
		// Move queried fields to "abstracted" current fields.
		for (String key : m_NameValuePairs_Queried.keySet())
		{
			m_NameValuePairs_Current.put(key, m_NameValuePairs_Queried.get(key));
		}
    }

	// queryResult() - Return a specific result.
	public String queryResult(String ParameterName)
	{
		// Returns null when the last update() did not yield this key.
		if ( m_NameValuePairs_Current.containsKey(ParameterName) )
			return m_NameValuePairs_Current.get(ParameterName).getValue();
		else
			return null;
	}
	
	// queryResults() - Return formatted string list of query results.
	public List<String> queryResults()
	{
		List<String> lines = new ArrayList<String>();

		// Lookup Parameters in order and add any available parameters.
		for (String parameter : m_NamesOrder)
		{
			if ( m_NameValuePairs_Current.containsKey(parameter) )
				lines.add(m_Names.get(parameter) + "\t" + m_NameValuePairs_Current.get(parameter).getValue());
		}

		// Add Unknown Parameters.
		for (final PrinterData_ExPCL.NameValue parameter : m_NameValuePairs_Current.values())
		{
			if ( !m_Names.containsKey(parameter.getName()) )
			{
				lines.add("Unknown1" + "\t" + parameter.getValue());
			}
		}

		return lines;
	}
	
	// toString() - Return a multiline string of all parameters.
	@Override
	public String toString()
	{
		return toString("L");
	}

	// toString(formatStyle) - Prints either L)ong or S)hort multiline string of all parameters.
	public String toString(String formatStyle)
	{
		String output = "";

		// A null style throws NullPointerException from compareTo. Any style other than "L" or "S"
		// throws IllegalArgumentException.
		if ( "L".compareTo(formatStyle) == 0) // If Long.
		{
			output = m_QueryDescription + "\n";
			String unknowns = "";
	
			// Lookup Parameters in order and add any available parameters.
			for (String parameter : m_NamesOrder)
			{
				if ( m_NameValuePairs_Current.containsKey(parameter) )
					output = output + m_Names.get(parameter) + "(" + m_NameValuePairs_Current.get(parameter).getName() + "):" + 
							m_NameValuePairs_Current.get(parameter).getValue() + "\n";
			}

			// Append Unknown Parameters.
			for (final PrinterData_ExPCL.NameValue parameter : m_NameValuePairs_Current.values())
			{
				if ( !m_Names.containsKey(parameter.getName()) )
				{
					unknowns = unknowns + "\t*** Unknown Parameter(" + parameter.getName() + "): " + parameter.getValue() + "\n";
				}
			}
			
			// Append unknowns (at bottom).
			output = output + unknowns;
		}
		else if ( "S".compareTo(formatStyle) == 0) // If Short.
		{

			// Lookup Parameters in order and add any available parameters.
			for (final String parameter : m_NamesOrder )
			{
				if ( m_NameValuePairs_Current.containsKey(parameter) )
				{
					// A parameter registered under the empty key is a value-only line and is
					// printed without a label.
					if ( parameter.equals("") ) // If empty line then print value only.
					{
						output = output + m_NameValuePairs_Current.get(parameter).getValue() + "\n";
					}
					else
					{
						output = output + m_NameValuePairs_Current.get(parameter).getName() + ": " + m_NameValuePairs_Current.get(parameter).getValue() + "\n";
					}
				}
			}

			String unknowns = "";
			// Append Unknown Parameters.
			for (PrinterData_ExPCL.NameValue parameter : m_NameValuePairs_Current.values())
			{
				if ( !m_Names.containsKey(parameter.getName()) )
				{
					unknowns = unknowns + parameter.getName() + ": " + parameter.getValue() + "\n";
				}
			}
			
			// Append unknowns (at bottom).
			output = output + unknowns;
		}
		else
		{
			throw new IllegalArgumentException("toString parameter must be 'L' or 'S'");
		}
		return output;
	}
	
	/*!
	 * querySettings: Parse the responses to the queries.  Returns a HashMap.
	 * Generic for printers using the basic "PARAMETER: Value" nomenclature.
	 * Printers implementing varied nomenclatures should override this method
	 * as well as potentially toString().
	 */
	protected HashMap<String,NameValue> querySettings(String queryResult) throws IllegalStateException
	{
		HashMap<String,NameValue> nameValuePairs_Queried = new HashMap<String,NameValue>(); // Name Value Pairs from Query

		// The key is everything up to a colon, the value runs to the next semicolon, and extra
		// semicolons are skipped. Example: "A:1;B:2;;" gives A=1 and B=2.
		Pattern pReq = Pattern.compile("([^:]+):([^;]*);*");
		Matcher mReq = pReq.matcher(queryResult);
		while (mReq.find())
		{
			String key = mReq.group(1);
			String value = mReq.group(2);
			
			// A repeated key fails the whole parse, so no partial map is returned.
			if (nameValuePairs_Queried.containsKey(key))
			{
				throw new IllegalStateException("Duplicate parameter '"+key+"' found in query '"+m_Query+"': "+ queryResult);
			}

			if ( m_Names.containsKey(key) )
			{
				nameValuePairs_Queried.put(key, new NameValue(key, value));
			}
			else
			{
				nameValuePairs_Queried.put(key, new NameValue(key, value));
			}

		}
		
		return nameValuePairs_Queried;
	}
	
    protected boolean containsData(String key)						{	return m_NameValuePairs_Current.containsKey(key);														}

	/**
	 * Requires the key to be present. Only the leading run of digits and '-' is tested: "12mm" is
	 * true, while "-" and "1-2" are false.
	 */
	protected boolean isInteger(String key) 
	{
		String value = m_NameValuePairs_Current.get(key).getValue().trim();

		// Only look at digits at beginning of this value.
		int x = 0;
		for (x = 0; x < value.length(); x++)
		{
		  if ( !( (value.charAt(x) >= '0' && value.charAt(x) <= '9') || value.charAt(x) == '-' ) )
		  {
			  break;
		  }
		}
		// Reduce value to just int at beginning of our value.
		if ( x == 0 ) return false;
		try
		{
			Integer.parseInt(value.substring(0,x));
		}
		catch (Exception e)
		{
			return false;
		}
		return ( value != null && value.length() > 0 );
	}
	/**
	 * Works like isInteger but also allows '.': "3.5in" is true, "1.2.3" is false.
	 */
	protected boolean isDouble(String key)									
	{ 
		String value = m_NameValuePairs_Current.get(key).getValue().trim();

		// Only look at digits at beginning of this value.
		int x = 0;
		for (x = 0; x < value.length(); x++)
		{
		  if ( !( (value.charAt(x) >= '0' && value.charAt(x) <= '9') || value.charAt(x) == '-' || value.charAt(x) == '.') )
		  {
			  break;
		  }
		}
		// Reduce value to just the number at beginning of our value.
		if ( x == 0 ) return false;
		try
		{
			Double.parseDouble(value.substring(0,x));
		}
		catch (Exception e)
		{
			return false;
		}
		return ( value != null && value.length() > 0 );
	}
	
    protected boolean isString(String key) {
		String value = m_NameValuePairs_Current.get(key).getValue();
		return (value != null && value.length() > 0);
	}

	/**
	 * An absent key yields false. A present value that matches neither string throws.
	 */
	protected boolean parse_boolean(String key, String trueValue, String falseValue) throws IllegalArgumentException	
	{ 
		boolean status = false;

		if ( m_NameValuePairs_Current.containsKey(key) )
		{
			String value = m_NameValuePairs_Current.get(key).getValue();
			if (value.equals(trueValue)) status = true;
			else if (value.equals(falseValue)) status = false;
			else throw new IllegalArgumentException("Boolean value should have been \""+trueValue+"\" or \""+falseValue+"\" but instead was \""+value+"\".");
		}
		return status;
	}
	/**
	 * Parses only the leading digits and '-': "250dpi" gives 250, and any parse failure quietly
	 * yields 0.
	 */
	protected long parse_long(String key) 										
	{ 
		long value = 0; // Our default.
		if ( m_NameValuePairs_Current.containsKey(key) )
		{
			String inStatus = m_NameValuePairs_Current.get(key).getValue();

			// Only look at digits at beginning of this value.
			int x = 0;
			for (x = 0; x < inStatus.length(); x++)
			{
			  if ( !( (inStatus.charAt(x) >= '0' && inStatus.charAt(x) <= '9') || inStatus.charAt(x) == '-' ) )
			  {
				  break;
			  }
			}
			
			// Reduce value to just int at beginning of our inStatus.
			inStatus = inStatus.substring(0,x);
			try
			{
				value = Long.parseLong(inStatus);

			}
			catch (Exception e)
			{
			}
			
		}
		return value;
	}

	/**
	 * "3.5in" gives 3.5. A value with no parsable prefix gives 0.0.
	 */
	protected double parse_double(String key) 										
	{ 
		double value = 0.0; // Our Default.
		if ( m_NameValuePairs_Current.containsKey(key) )
		{
			String inStatus = m_NameValuePairs_Current.get(key).getValue();
			// Only look at digits at beginning of this value.
			int x = 0;
			for (x = 0; x < inStatus.length(); x++)
			{
			  if ( !( (inStatus.charAt(x) >= '0' && inStatus.charAt(x) <= '9') || inStatus.charAt(x) == '-' || inStatus.charAt(x) == '.') )
			  {
				  break;
			  }
			}

			// Reduce value to just the number at beginning of our inStatus.
			inStatus = inStatus.substring(0,x);
			try
			{
				value = Double.parseDouble(inStatus);
			}
			catch (Exception e)
			{
			}
			
		}
		return value;
	}

	protected String parse_string(String key) 										
	{ 
		String value = null; 
		if ( m_NameValuePairs_Current.containsKey(key) )
			value = m_NameValuePairs_Current.get(key).getValue();
		return value; 
	}

	/**
	 * An absent key gives 0 and "1F" gives 31. A non-hex value throws NumberFormatException, which
	 * is not caught here.
	 */
	protected long parse_hex(String key) 										
	{ 
		long value = 0; 
		if ( m_NameValuePairs_Current.containsKey(key) )
			value = Long.parseLong(m_NameValuePairs_Current.get(key).getValue(), 16);
		return value; 
	}

    /**
     * Also appends to the order list, so adding the same key twice lists it twice in the formatted
     * output.
     */
    protected void addName(String key, String value)
	{
		m_Names.put(key, value);
		m_NamesOrder.add(key);
	}
}
