package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract base class for objects that wrap printer configuration data for Device Parameter List printers.
 *
 */

public abstract class PrinterData_DPL implements Serializable
{
	private static final long serialVersionUID = 1671151993307476944L;

	transient protected ConnectionBase m_Connection = null;

	protected String m_QueryDescription = null;
	protected HashMap<String, String> m_Names = new HashMap<String, String>();
	private List<String> m_NamesOrder = new ArrayList<String>();
	protected String m_ConfigHeader = null;
	protected String m_ConfigFooter = null;

	// queried settings do not change until an update from the printer is done
	private HashMap<String, NameValue> m_NameValuePairs_Queried = new HashMap<String, NameValue>();

	// the current settings, including changes that still need to be committed
	private HashMap<String, NameValue> m_NameValuePairs_Current = new HashMap<String, NameValue>();

	/**
	 * Identifier for the type of WiFi module installed in the printer
	 *
	 */
	protected enum WiFiModuleValue
	{
		Unknown(0), DPAC1(1), Silex(2), DPAC2(3), DO1(4), General(5);

		private int m_Value;

		WiFiModuleValue(int value)
		{
			m_Value = value;
		}

		public int value()
		{
			return m_Value;
		}
	};

	/**
	 * Identifier for type of data that the query yields
	 *
	 */
	protected enum QueryDataType
	{
		AirWatch, AutoUpdate, AvalancheEnabler, NetworkGeneral, NetworkWireless, NetworkEthernet, Bluetooth, PrinterInformation, SystemSettings, SmartBattery, Other,
	}

	protected String m_Query = "";
	protected String m_QueryResponseHeader = "";
	protected String m_QueryResponseFooter = "\r\n";
	protected QueryDataType m_QueryDataType = QueryDataType.Other;
	protected WiFiModuleValue m_moduleType = WiFiModuleValue.Unknown;

	protected HashMap<String, NameValue> getCurrentSettings()
	{
		return this.m_NameValuePairs_Current;
	}

	public PrinterData_DPL()
	{
	}

	public boolean getValid()
	{
		return m_NameValuePairs_Queried.size() > 0;
	}

	/**
	 * @return Name part of the query that should be sent to the printer to get the settings from the printer that
	 *         define this object's configuration
	 */
	public String getQuery()
	{
		return m_Query;
	}

	public String getQueryDescription()
	{
		return m_QueryDescription;
	}

	public void update(String responseData)
	{
		m_NameValuePairs_Queried = querySettings(responseData);

		m_NameValuePairs_Current.clear();
		for (String key : m_NameValuePairs_Queried.keySet())
		{
			m_NameValuePairs_Current.put(key, m_NameValuePairs_Queried.get(key));
		}
	}

	/**
	 * Simplistic method to allow subclasses to get data that they register that are not explicitly defined via the
	 * PrinterData_DPL class.
	 *
	 * @param name
	 * @return the current value for the name, or null if there is none
	 */
	public String queryResult(String name)
	{
		String value = null;

		if (m_NameValuePairs_Current.containsKey(
				name))
			value = m_NameValuePairs_Current.get(
					name).getValue();

		return value;
	}

	/**
	 * Lists the current values as "registered name\tvalue" lines, followed by unregistered values as
	 * "Unknown1\tvalue" lines.
	 *
	 * @return the list of lines
	 */
	public List<String> queryResults()
	{
		ArrayList<String> result = new ArrayList<String>();

		for (String name : m_NamesOrder)
		{
			if (!m_NameValuePairs_Current.containsKey(
					name))
				continue;

			String value = m_NameValuePairs_Current.get(
					name).getValue();
			result.add(
					m_Names.get(
							name)
							+ "\t"
							+ value);
		}

		for (NameValue nv : m_NameValuePairs_Current.values())
			if (!m_Names.containsKey(
					nv.getName()))
				result.add(
						"Unknown1\t"+ nv.getValue());

		return result;
	}

	/**
	 * Creates a quick view string listing of the Query Description as the header and [NameValue Name, NameValue Value]
	 * pairs for each NameValue entry each on their own line, using the long form.
	 *
	 * @return A list of the registered names and parsed values as a string.
	 */
	@Override
	public String toString()
	{
		return toString("");
	}

	/**
	 * Creates a quick view string listing of the Query Description as the header and [NameValue Name, NameValue Value]
	 * pairs for each NameValue entry each on their own line.
	 *
	 * @param format
	 *
	 * @return A list of the registered names and parsed values as a string.
	 */
	public String toString(String format)
	{
		String result = "";
		String unknownNamesResult = "";

		// Long form of printing the printer data
		if (0 == "".compareTo(
				format))
		{
			// append known parameters to result in a specific order set by m_NamesOrder
			result += m_QueryDescription + "\n";
			for (String name : m_NamesOrder)
			{
				if (!m_NameValuePairs_Current.containsKey(
						name))
					continue;

				result += m_Names.get(
						name)
						+ "("
						+ m_NameValuePairs_Current.get(
								name).getName()
						+ "):"
						+ m_NameValuePairs_Current.get(
								name).getValue()
						+ "\n";
			}

			// add parameters not present in the names or order lists as "Unknown"
			for (NameValue nameValue : m_NameValuePairs_Current.values())
				if (!m_Names.containsKey(
						nameValue.getName()))
					unknownNamesResult += "\t*** Unknown Parameter("+ nameValue.getName() +"): "+ nameValue.getValue() +"\n";
		}

		// Short form of printing the printer data
		else if (0 == "".compareTo(
				format))
		{
			for (String name : m_NamesOrder)
			{
				if (!m_NameValuePairs_Current.containsKey(
						name))
					continue;

				if (!name.equals(
						""))
					result += m_NameValuePairs_Current.get(
							name).getName() + ": "
							+ m_NameValuePairs_Current.get(
									name).getValue()
							+ "\n";
				else
					result += m_NameValuePairs_Current.get(
							name).getValue()
							+ "\n";
			}

			// add parameters not present in the names or order lists
			for (NameValue nameValue : m_NameValuePairs_Current.values())
				if (!m_Names.containsKey(
						nameValue.getName()))
					unknownNamesResult += nameValue.getName() +": "
							+ nameValue.getValue()
							+ "\n";
		}

		// Unknown Request - throw an Exception
		else
			throw new IllegalArgumentException("toString parameter must be 'L' or 'S'");

		result += unknownNamesResult;
		return result;

	}

	protected HashMap<String, NameValue> querySettings(String responseData) throws IllegalStateException
	{
		HashMap<String, NameValue> nameValuePairs = new HashMap<String, NameValue>();

		// group 1 is the setting name, group 2 its value
		String regex = "";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(responseData);

		while (matcher.find())
		{
			String tmpName = matcher.group(1);
			String detectedValue = matcher.group(2);

			// found duplicate parameters:
			if (nameValuePairs.containsKey(
					tmpName))
				throw new IllegalStateException("Duplicate parameter '"+ tmpName +"' found in query '"+ m_Query +"': "+ responseData);

			else if (m_Names.containsKey(
					tmpName))
				nameValuePairs.put(
						tmpName,
						new NameValue(
								tmpName,
								detectedValue));

			else
				nameValuePairs.put(
						tmpName,
						new NameValue(
								tmpName,
								detectedValue));
		}

		return nameValuePairs;
	}

	/**
	 * @return True if there is data associated with the name.
	 */
	protected boolean containsData(String name)
	{
		return m_NameValuePairs_Current.containsKey(
				name);
	}

	/**
	 * @param name
	 * @return True if the data associated with the query settings name is an integer.
	 */
	protected boolean isInteger(String name) 
	{
		String value = m_NameValuePairs_Current.get(
				name).getValue().trim();

		int seekPos = 0;
		while ((seekPos < value.length()) && ((value.charAt(
				seekPos) >= '0') && (value.charAt(
						seekPos) <= '9') || (value.charAt(
								seekPos) == '-')))
			seekPos++;

		if (seekPos == 0)
			return false;

		try
		{
			Integer.parseInt(
					value.substring(
							0,
							seekPos));
		}
		catch (Exception e)
		{
			return false;
		}

		return (value != null) && (value.length() > 0);
	}

	/**
	 * @param name
	 * @return True if the data associated with the query settings name is a double.
	 */
	protected boolean isDouble(String name)
	{
		String value = m_NameValuePairs_Current.get(
				name).getValue().trim();

		int seekPos = 0;
		while ((seekPos < value.length()) && ((value.charAt(
				seekPos) >= '0') && (value.charAt(
						seekPos) <= '9') || (value.charAt(
								seekPos) == '-') || (value.charAt(
										seekPos) == '.') || (value.charAt(
												seekPos) == '+')))
			seekPos++;

		if (seekPos == 0)
			return false;

		try
		{
			Double.parseDouble(
					value.substring(
							0,
							seekPos));
		}
		catch (Exception e)
		{
			return false;
		}

		return (value != null) && (value.length() > 0);
	}

	/**
	 * @param name
	 * @return True if the data associated with the query settings name is a string.
	 */
	protected boolean isString(String name)
	{
		String value = m_NameValuePairs_Current.get(
				name).getValue();

		return (value != null) && (value.length() > 0);
	}

	/**
	 * Method to standardize handling of boolean values
	 *
	 * @param queryName
	 *            Searched setting name that attempts to lookup a setting and parse out the boolean value
	 * @param trueValueName
	 *            String that indicates a true value
	 * @param falseValueName
	 *            String that indicates a false value
	 * @return true if the parsed out setting matches the <code>trueValueName</code>
	 * @throws IllegalArgumentException
	 *             when an unknown setting value is encounted rather than the expected <code>trueValueName</code> and
	 *             <code>falseValueName</code>
	 */
	protected boolean parse_boolean(String queryName, String trueValueName, String falseValueName) throws IllegalArgumentException
	{
		boolean resultValue = false;

		if (m_NameValuePairs_Current.containsKey(
				queryName))
		{
			String value = m_NameValuePairs_Current.get(
					queryName).getValue();
			if (value.equals(
					trueValueName))
			{
				resultValue = true;
			}
			else if (!value.equals(
					falseValueName))
			{
				throw new IllegalArgumentException("Boolean value should have been \""+ trueValueName +""+ falseValueName +"\" but instead was \""+ value +"\".");
			}
		}

		return resultValue;
	}

	/**
	 * Method to standardize setting boolean values
	 *
	 * @param queryName
	 *            Searched setting name that attempts to lookup a setting and parse out the boolean value
	 * @param boolValue
	 *            the value to set as a boolean
	 * @param trueValueName
	 *            String that indicates a true value
	 * @param falseValueName
	 *            String that indicates a false value
	 *
	 * @return 0 after successfully setting the boolean value
	 */
	protected int set_boolean(String queryName, boolean boolValue, String trueValueName, String falseValueName)
	{
		String newValue;
		if (boolValue)
			newValue = trueValueName;
		else
			newValue = falseValueName;

		m_NameValuePairs_Current.put(
				queryName,
				new NameValue(
						queryName,
						newValue));
		return 0;
	}

	/**
	 * Method to standardize handling long int values
	 *
	 * @param queryName
	 *            Searched setting name that attempts to lookup a setting and parse out the long value
	 * @return a long of the data associated with the query settings name
	 */
	protected long parse_long(String queryName)
	{
		long resultValue = 0;

		if (m_NameValuePairs_Current.containsKey(
				queryName))
		{
			String value = m_NameValuePairs_Current.get(
					queryName).getValue();

			int seekPos = 0;
			while ((seekPos < value.length()) && ((value.charAt(
					seekPos) >= '0') && (value.charAt(
							seekPos) <= '9') || (value.charAt(
									seekPos) == '-') || (value.charAt(
											seekPos) == '+')))
				seekPos++;

			String substr = value.substring(
					0,
					seekPos);

			try
			{
				resultValue = Long.parseLong(
						substr);
			}
			catch (Exception e)
			{
				// parameter does not contain valid number
			}
		}

		return resultValue;
	}

	/**
	 * Method to standardize setting long int values
	 *
	 * @param queryName
	 *            Searched setting name that attempts to lookup a setting and parse out the long value
	 * @param longValue
	 *            long int value to be set for the query name
	 *
	 * @return 0 after successfully setting the long value
	 */
	protected int set_long(String queryName, long longValue)
	{
		m_NameValuePairs_Current.put(
				queryName,
				new NameValue(
						queryName,
						String.valueOf(
								longValue)));
		return 0;
	}

	/**
	 * Method to standardize handling double values
	 *
	 * @param queryName
	 *            Searched setting name that attempts to lookup a setting and parse out a double value
	 * @return a double of the data associated with the query settings name
	 */
	protected double parse_double(String queryName)
	{
		double resultValue = 0;

		if (m_NameValuePairs_Current.containsKey(
				queryName))
		{
			String value = m_NameValuePairs_Current.get(
					queryName).getValue();

			int seekPos = 0;
			while ((seekPos < value.length()) && ((value.charAt(
					seekPos) >= '0') && (value.charAt(
							seekPos) <= '9') || (value.charAt(
									seekPos) == '-') || (value.charAt(
											seekPos) == '.') || (value.charAt(
													seekPos) == '+')))
				seekPos++;

			String substr = value.substring(
					0,
					seekPos);

			try
			{
				resultValue = Double.parseDouble(
						substr);
			}
			catch (Exception e)
			{
				// parameter does not contain valid number
			}
		}

		return resultValue;
	}

	/**
	 * Method to standardize setting double values
	 *
	 * @param queryName
	 *            Searched setting name that attempts to lookup a setting and parse out a double value
	 * @param doubleValue
	 *            double value to be set for the query name
	 *
	 * @return 0 after successfully setting the double value
	 */
	protected int set_double(String queryName, double doubleValue)
	{
		m_NameValuePairs_Current.put(
				queryName,
				new NameValue(
						queryName,
						String.valueOf(
								doubleValue)));
		return 0;
	}

	/**
	 * Method to standardize handling String values
	 *
	 * @param queryName
	 *            Searched setting name that attempts to lookup a setting and parse out a string value
	 * @return a string of the data associated with the query settings name or null if there is none
	 */
	protected String parse_string(String queryName)
	{
		String resultValue = null;

		if (m_NameValuePairs_Current.containsKey(
				queryName))
			resultValue = m_NameValuePairs_Current.get(
					queryName).getValue();

		return resultValue;
	}

	/**
	 * Method to standardize setting String values
	 *
	 * @param queryName
	 *            Searched setting name that attempts to lookup a setting and parse out a string value
	 * @param stringValue
	 *            String value to be set for the query name
	 *
	 * @return 0 after successfully setting the String value
	 */
	protected int set_string(String queryName, String stringValue)
	{
		m_NameValuePairs_Current.put(
				queryName,
				new NameValue(
						queryName,
						stringValue));
		return 0;
	}

	/**
	 * Parses the printer speed setting value as inches per second.
	 * <p>
	 * The printer speed format codes map as follows:
	 * <ul>
	 * <li>1.0inch = 25mm/sec
	 * <li>1.5inch = 38mm/sec
	 * <li>2.0inch = 51mm/sec
	 * <li>2.5inch = 63mm/sec
	 * <li>3.0inch = 76mm/sec
	 * <li>3.5inch = 89mm/sec
	 * <li>4.0inch = 102mm/sec
	 * <li>4.5inch = 114mm/sec
	 * <li>5.0inch = 127mm/sec
	 * <li>5.5inch = 140mm/sec
	 * <li>6.0inch = 152mm/sec
	 * <li>6.5inch = 165mm/sec
	 * <li>7.0inch = 178mm/sec
	 * <li>7.5inch = 191mm/sec
	 * <li>8.0inch = 203mm/sec
	 * <li>8.5inch = 216mm/sec
	 * <li>9.0inch = 227mm/sec
	 * <li>9.5inch = 241mm/sec
	 * <li>10.0inch = 254mm/sec
	 * <li>10.5inch = 267mm/sec
	 * <li>11.0inch = 279mm/sec
	 * <li>11.5inch = 292mm/sec
	 * <li>12.0inch = 305mm/sec
	 * <li>13.0inch = 330mm/sec
	 * <li>14.0inch = 356mm/sec
	 * <li>15.0inch = 381mm/sec
	 * <li>16.0inch = 406mm/sec
	 * <li>17.0inch = 432mm/sec
	 * <li>18.0inch = 457mm/sec
	 * <li>19.0inch = 483mm/sec
	 * <li>20.0inch = 508mm/sec
	 * </ul>
	 *
	 * @param queryName
	 * 			registered label that precedes the speed format code from the printer
	 *
	 * @return Returns the value as inches per second. For invalid values, returns 0;
	 */
	protected double parse_SpeedInInchesPerSec(String queryName)
	{
		double resultValue = 0;

		if (m_NameValuePairs_Current.containsKey(
				queryName))
		{
			String value = m_NameValuePairs_Current.get(
					queryName).getValue();

			switch (value)
			{
			case "A":
				resultValue = 1;
				break;
			case "B":
				resultValue = 1.5;
				break;
			case "C":
				resultValue = 2;
				break;
			case "D":
				resultValue = 2.5;
				break;
			case "E":
				resultValue = 3;
				break;
			case "F":
				resultValue = 3.5;
				break;
			case "G":
				resultValue = 4;
				break;
			case "H":
				resultValue = 4.5;
				break;
			case "I":
				resultValue = 5;
				break;
			case "J":
				resultValue = 5.5;
				break;
			case "K":
				resultValue = 6;
				break;
			case "L":
				resultValue = 6.5;
				break;
			case "M":
				resultValue = 7;
				break;
			case "N":
				resultValue = 7.5;
				break;
			case "O":
				resultValue = 8;
				break;
			case "P":
				resultValue = 8.5;
				break;
			case "Q":
				resultValue = 9;
				break;
			case "R":
				resultValue = 9.5;
				break;
			case "S":
				resultValue = 10;
				break;
			case "T":
				resultValue = 10.5;
				break;
			case "U":
				resultValue = 11;
				break;
			case "V":
				resultValue = 11.5;
				break;
			case "W":
				resultValue = 12;
				break;
			case "X":
				resultValue = 13;
				break;
			case "Y":
				resultValue = 14;
				break;
			case "Z":
				resultValue = 15;
				break;
			case "a":
				resultValue = 16;
				break;
			case "b":
				resultValue = 17;
				break;
			case "c":
				resultValue = 18;
				break;
			case "d":
				resultValue = 19;
				break;
			case "e":
				resultValue = 20;
				break;
			default:
				// unhandled value
				break;
			}
		}

		return resultValue;
	}

	/**
	 * Sets the value of the printer setting to a specific speed in inches per second, represented with the DPL Print
	 * speed format code
	 * <p>
	 * The printer speed format codes map as follows:
	 * <ul>
	 * <li>1.0inch = 25mm/sec
	 * <li>1.5inch = 38mm/sec
	 * <li>2.0inch = 51mm/sec
	 * <li>2.5inch = 63mm/sec
	 * <li>3.0inch = 76mm/sec
	 * <li>3.5inch = 89mm/sec
	 * <li>4.0inch = 102mm/sec
	 * <li>4.5inch = 114mm/sec
	 * <li>5.0inch = 127mm/sec
	 * <li>5.5inch = 140mm/sec
	 * <li>6.0inch = 152mm/sec
	 * <li>6.5inch = 165mm/sec
	 * <li>7.0inch = 178mm/sec
	 * <li>7.5inch = 191mm/sec
	 * <li>8.0inch = 203mm/sec
	 * <li>8.5inch = 216mm/sec
	 * <li>9.0inch = 227mm/sec
	 * <li>9.5inch = 241mm/sec
	 * <li>10.0inch = 254mm/sec
	 * <li>10.5inch = 267mm/sec
	 * <li>11.0inch = 279mm/sec
	 * <li>11.5inch = 292mm/sec
	 * <li>12.0inch = 305mm/sec
	 * <li>13.0inch = 330mm/sec
	 * <li>14.0inch = 356mm/sec
	 * <li>15.0inch = 381mm/sec
	 * <li>16.0inch = 406mm/sec
	 * <li>17.0inch = 432mm/sec
	 * <li>18.0inch = 457mm/sec
	 * <li>19.0inch = 483mm/sec
	 * <li>20.0inch = 508mm/sec
	 * </ul>
	 *
	 * @param queryName
	 * 			registered label that precedes the speed format code from the printer
	 * @param newSpeed
	 *            the value to which to set the setting (in inches per second).
	 *
	 * @return 0 for success, -1 for failure (if the setting value is not a legitimate speed format code value)
	 */
	protected int set_SpeedInInchesPerSec(String queryName, double newSpeed)
	{
		String newValue = "";

		if (newSpeed == 1)
			newValue = "";
		else if (newSpeed == 1.5)
			newValue = "";
		else if (newSpeed == 2)
			newValue = "";
		else if (newSpeed == 2.5)
			newValue = "";
		else if (newSpeed == 3)
			newValue = "";
		else if (newSpeed == 3.5)
			newValue = "";
		else if (newSpeed == 4)
			newValue = "";
		else if (newSpeed == 4.5)
			newValue = "";
		else if (newSpeed == 5)
			newValue = "";
		else if (newSpeed == 5.5)
			newValue = "";
		else if (newSpeed == 6)
			newValue = "";
		else if (newSpeed == 6.5)
			newValue = "";
		else if (newSpeed == 7)
			newValue = "";
		else if (newSpeed == 7.5)
			newValue = "";
		else if (newSpeed == 8)
			newValue = "";
		else if (newSpeed == 8.5)
			newValue = "";
		else if (newSpeed == 9)
			newValue = "";
		else if (newSpeed == 9.5)
			newValue = "";
		else if (newSpeed == 10)
			newValue = "";
		else if (newSpeed == 10.5)
			newValue = "";
		else if (newSpeed == 11)
			newValue = "";
		else if (newSpeed == 11.5)
			newValue = "";
		else if (newSpeed == 12)
			newValue = "";
		else if (newSpeed == 13)
			newValue = "";
		else if (newSpeed == 14)
			newValue = "";
		else if (newSpeed == 15)
			newValue = "";
		else if (newSpeed == 16)
			newValue = "";
		else if (newSpeed == 17)
			newValue = "";
		else if (newSpeed == 18)
			newValue = "";
		else if (newSpeed == 19)
			newValue = "";
		else if (newSpeed == 20)
			newValue = "";

		int result = 0;
		if (newValue.length() > 0)
		{
			set_string(
					queryName,
					newValue);
			result = 0;
		}
		else
			result = -1;
		return result;
	}

	/**
	 * Parses the printer speed setting value as millimeters per second.
	 * <p>
	 * The printer speed format codes map as follows:
	 * <ul>
	 * <li>1.0inch = 25mm/sec
	 * <li>1.5inch = 38mm/sec
	 * <li>2.0inch = 51mm/sec
	 * <li>2.5inch = 63mm/sec
	 * <li>3.0inch = 76mm/sec
	 * <li>3.5inch = 89mm/sec
	 * <li>4.0inch = 102mm/sec
	 * <li>4.5inch = 114mm/sec
	 * <li>5.0inch = 127mm/sec
	 * <li>5.5inch = 140mm/sec
	 * <li>6.0inch = 152mm/sec
	 * <li>6.5inch = 165mm/sec
	 * <li>7.0inch = 178mm/sec
	 * <li>7.5inch = 191mm/sec
	 * <li>8.0inch = 203mm/sec
	 * <li>8.5inch = 216mm/sec
	 * <li>9.0inch = 227mm/sec
	 * <li>9.5inch = 241mm/sec
	 * <li>10.0inch = 254mm/sec
	 * <li>10.5inch = 267mm/sec
	 * <li>11.0inch = 279mm/sec
	 * <li>11.5inch = 292mm/sec
	 * <li>12.0inch = 305mm/sec
	 * <li>13.0inch = 330mm/sec
	 * <li>14.0inch = 356mm/sec
	 * <li>15.0inch = 381mm/sec
	 * <li>16.0inch = 406mm/sec
	 * <li>17.0inch = 432mm/sec
	 * <li>18.0inch = 457mm/sec
	 * <li>19.0inch = 483mm/sec
	 * <li>20.0inch = 508mm/sec
	 * </ul>
	 *
	 * @param queryName
	 * 			registered label that precedes the speed format code from the printer
	 *
	 * @return Returns the value as millimeters per second. For invalid values, 0;
	 */
	protected double parse_SpeedInMillimetersPerSec(String queryName)
	{
		double newSpeed = 0.0;

		if (m_NameValuePairs_Current.containsKey(
				queryName))
		{
			String newValue = m_NameValuePairs_Current.get(
					queryName).getValue();

			switch (newValue)
			{
			case "A":
				newSpeed = 25;
				break;
			case "B":
				newSpeed = 38;
				break;
			case "C":
				newSpeed = 51;
				break;
			case "D":
				newSpeed = 63;
				break;
			case "E":
				newSpeed = 76;
				break;
			case "F":
				newSpeed = 89;
				break;
			case "G":
				newSpeed = 102;
				break;
			case "H":
				newSpeed = 114;
				break;
			case "I":
				newSpeed = 127;
				break;
			case "J":
				newSpeed = 140;
				break;
			case "K":
				newSpeed = 152;
				break;
			case "L":
				newSpeed = 165;
				break;
			case "M":
				newSpeed = 178;
				break;
			case "N":
				newSpeed = 191;
				break;
			case "O":
				newSpeed = 203;
				break;
			case "P":
				newSpeed = 216;
				break;
			case "Q":
				newSpeed = 227;
				break;
			case "R":
				newSpeed = 241;
				break;
			case "S":
				newSpeed = 254;
				break;
			case "T":
				newSpeed = 267;
				break;
			case "U":
				newSpeed = 279;
				break;
			case "V":
				newSpeed = 292;
				break;
			case "W":
				newSpeed = 305;
				break;
			case "X":
				newSpeed = 330;
				break;
			case "Y":
				newSpeed = 356;
				break;
			case "Z":
				newSpeed = 381;
				break;
			case "a":
				newSpeed = 406;
				break;
			case "b":
				newSpeed = 432;
				break;
			case "c":
				newSpeed = 457;
				break;
			case "d":
				newSpeed = 483;
				break;
			case "e":
				newSpeed = 508;
				break;
			default:
				break;
			}
		}

		return newSpeed;
	}

	/**
	 * Sets the value of the printer setting to a specific speed in millimeters per second, represented with the DPL
	 * Print speed format code
	 * <p>
	 * The printer speed format codes map as follows:
	 * <ul>
	 * <li>1.0inch = 25mm/sec
	 * <li>1.5inch = 38mm/sec
	 * <li>2.0inch = 51mm/sec
	 * <li>2.5inch = 63mm/sec
	 * <li>3.0inch = 76mm/sec
	 * <li>3.5inch = 89mm/sec
	 * <li>4.0inch = 102mm/sec
	 * <li>4.5inch = 114mm/sec
	 * <li>5.0inch = 127mm/sec
	 * <li>5.5inch = 140mm/sec
	 * <li>6.0inch = 152mm/sec
	 * <li>6.5inch = 165mm/sec
	 * <li>7.0inch = 178mm/sec
	 * <li>7.5inch = 191mm/sec
	 * <li>8.0inch = 203mm/sec
	 * <li>8.5inch = 216mm/sec
	 * <li>9.0inch = 227mm/sec
	 * <li>9.5inch = 241mm/sec
	 * <li>10.0inch = 254mm/sec
	 * <li>10.5inch = 267mm/sec
	 * <li>11.0inch = 279mm/sec
	 * <li>11.5inch = 292mm/sec
	 * <li>12.0inch = 305mm/sec
	 * <li>13.0inch = 330mm/sec
	 * <li>14.0inch = 356mm/sec
	 * <li>15.0inch = 381mm/sec
	 * <li>16.0inch = 406mm/sec
	 * <li>17.0inch = 432mm/sec
	 * <li>18.0inch = 457mm/sec
	 * <li>19.0inch = 483mm/sec
	 * <li>20.0inch = 508mm/sec
	 * </ul>
	 *
	 * @param queryName
	 * 			registered label that precedes the speed format code from the printer
	 * @param newSpeed
	 *            the value to which to set the setting (in millimeters per second).
	 *
	 * @return 0 for success, -1 for failure (if the setting value is not a legitimate speed format code value)
	 */
	protected int set_SpeedInMillimetersPerSec(String queryName, double newSpeed)
	{
		String newSpeedText = "";

		if (newSpeed == 25)
			newSpeedText = "";
		else if (newSpeed == 38)
			newSpeedText = "";
		else if (newSpeed == 51)
			newSpeedText = "";
		else if (newSpeed == 63)
			newSpeedText = "";
		else if (newSpeed == 76)
			newSpeedText = "";
		else if (newSpeed == 89)
			newSpeedText = "";
		else if (newSpeed == 102)
			newSpeedText = "";
		else if (newSpeed == 114)
			newSpeedText = "";
		else if (newSpeed == 127)
			newSpeedText = "";
		else if (newSpeed == 140)
			newSpeedText = "";
		else if (newSpeed == 152)
			newSpeedText = "";
		else if (newSpeed == 165)
			newSpeedText = "";
		else if (newSpeed == 178)
			newSpeedText = "";
		else if (newSpeed == 191)
			newSpeedText = "";
		else if (newSpeed == 203)
			newSpeedText = "";
		else if (newSpeed == 216)
			newSpeedText = "";
		else if (newSpeed == 227)
			newSpeedText = "";
		else if (newSpeed == 241)
			newSpeedText = "";
		else if (newSpeed == 254)
			newSpeedText = "";
		else if (newSpeed == 267)
			newSpeedText = "";
		else if (newSpeed == 279)
			newSpeedText = "";
		else if (newSpeed == 292)
			newSpeedText = "";
		else if (newSpeed == 305)
			newSpeedText = "";
		else if (newSpeed == 330)
			newSpeedText = "";
		else if (newSpeed == 356)
			newSpeedText = "";
		else if (newSpeed == 381)
			newSpeedText = "";
		else if (newSpeed == 406)
			newSpeedText = "";
		else if (newSpeed == 432)
			newSpeedText = "";
		else if (newSpeed == 457)
			newSpeedText = "";
		else if (newSpeed == 483)
			newSpeedText = "";
		else if (newSpeed == 508)
			newSpeedText = "";

		int result = 0;
		if (newSpeedText.length() > 0)
		{
			set_string(
					queryName,
					newSpeedText);
			result = 0;
		}
		else
			result = -1;
		return result;
	}

	/**
	 * Helper method to add a new name to the lookup
	 *
	 * @param query
	 * 			key value to access the name of a settings within the HashMap
	 * @param name
	 * 			name of the setting
	 */
	protected void addName(String query, String name)
	{
		m_Names.put(
				query,
				name);

		// track the order that the names are registered
		m_NamesOrder.add(
				query);
	}

	/**
	 * @return 0 for success, -1 for failure
	 */
	public int commit() throws Exception
	{
		if (m_ConfigHeader == null)
			throw new Exception("Configuration is not supported for this class "+ this.getClass().toString());
		int result = -1;
		try
		{
			StringBuilder builder = new StringBuilder(m_ConfigHeader);
			for (Map.Entry<String, NameValue> entry : m_NameValuePairs_Current.entrySet())
			{
				NameValue nv = entry.getValue();
				if (nv != null)
				{
					String name = nv.getName();
					String value = nv.getValue();
					String checkValue = null;

					// get the previously queried value to check against the current value
					NameValue check = m_NameValuePairs_Queried.get(
							name);
					if (check != null)
						checkValue = check.getValue();

					// check if the value was actually changed, skip all unchanged values
					if (value.equals(
							checkValue))
						continue;

					// made a change, need to write out a command for it
					if ((m_QueryDataType == QueryDataType.SystemSettings) && name.matches(
							"[0-9]+") && !(builder.toString().contains(
									"")))
					{
						builder.append(
								"");
					}

					if (!name.matches(
							"[0-9]+"))
					{
						if (builder.toString().contains(
								""))
							builder.insert(
									(builder.indexOf(
											"")),
									(name + value) + ";");
						else
						{
							builder.append(
									name);
							builder.append(
									value);
							builder.append(
									";");
						}
					}
					else
					{
						builder.append(
								name);
						builder.append(
								",");
						builder.append(
								value);
						builder.append(
								":");
					}
				}
			}

			// add the configuration footer
			if ((m_ConfigFooter != null) && builder.toString().contains(
					"["))
				builder.append(
						m_ConfigFooter);

			// append carriage return, new line
			StringBuilder response = builder.append(
					"\r\n");

			if (m_Connection != null)
			{
				if (!m_Connection.getIsOpen())
				{
					m_Connection.open();
				}

				m_Connection.write(
						response.toString());

				// wait after writing and after closing the connection
				Thread.sleep(
						1000);
				m_Connection.close();
				Thread.sleep(
						1000);
			}
			result = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				if (m_Connection != null)
					m_Connection.close();
			}
			catch (Exception closeException)
			{
				// the write already failed
			}
		}

		return result;
	}

	/**
	 * Simplistic tuple class for Name: Value pairs.
	 *
	 */
	protected class NameValue implements Serializable
	{
		private static final long serialVersionUID = 1183011329261066916L;

		public String m_Name = null;
		public String m_Value = null;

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

}
