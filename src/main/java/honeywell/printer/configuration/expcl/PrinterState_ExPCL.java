package honeywell.printer.configuration.expcl;

import java.util.HashMap;
import java.util.Locale;

//! *
//! *  PrinterState_ExPCL
//! *		Base class for ExPCL printer classes.  Queries the printer and parses
//! *		the multi-line response.
//! *
//!/*

public abstract class PrinterState_ExPCL extends PrinterData_ExPCL
{
	
	private static final long serialVersionUID = 7475146434049411623L;

		// query_printer() - queried the printer.
        public void queryPrinter(int timeout) throws Exception
        {
            update(timeout);
        }

        /**
         * Sleeps 1.5 s, sends "///", then sleeps again, so there is quiet time on both sides of
         * the escape sequence. The first sleep happens even without a connection.
         */
        private void enterATCommandMode() throws Exception {

			// Enter AT Command Mode
			final long WAIT_BEFORE_ENTERING_AT_COMMANDS_MS	= 1500;		// Wait before and after the AT command escape sequence

			Thread.sleep(WAIT_BEFORE_ENTERING_AT_COMMANDS_MS);

			if ( m_Connection == null )
			{
				return;
			}

			// Enter AT Command Mode
			final String ENTER_AT_COMMANDS	= "///";

			m_Connection.write(ENTER_AT_COMMANDS);

			Thread.sleep(WAIT_BEFORE_ENTERING_AT_COMMANDS_MS);
        }
	
        /**
         * Pauses 250 ms, sends AT*ADDM to leave AT command mode, then waits another 250 ms for the
         * mode change.
         */
        private void exitATCommandMode() throws Exception {

            // Exit AT Command Mode
			// Wait t pause for a while to give printer time to output any pending data
			final long PAUSE_TO_CONTINUE_TO_PROCESS_PENDING_DATA_MS		= 250;      // Wait a while before continuing to process pending data
			final long PAUSE_FOR_PRINTER_TO_ENTER_DESIRED_PRINTER_MODE 	= 250;		// Wait a while to go by before completing the printer mode change

			if ( m_Connection == null )
			{
				return;
			}

			// Exit AT Command Mode
            final String EXIT_AT_COMMANDS = "AT*ADDM\r";

			Thread.sleep(PAUSE_TO_CONTINUE_TO_PROCESS_PENDING_DATA_MS);

            m_Connection.write(EXIT_AT_COMMANDS);
            Thread.sleep(PAUSE_FOR_PRINTER_TO_ENTER_DESIRED_PRINTER_MODE);
           
       }
	
		// update() - Update member variables from printer fields.
        public void update(int timeout) throws Exception
        {
			// Opens the connection on demand. A query starting with "AT*" is bracketed by entering
			// and leaving AT command mode.
			if ( m_Connection == null ) throw new Exception("Connection is null.");
			if ( !m_Connection.getIsOpen() )
			{
				m_Connection.open();
			}

			if ( getQuery().startsWith("AT*") )
			{
				enterATCommandMode();
			}

			// Cleared after entering AT mode, so bytes received before the query are not parsed as
			// its response.
			m_Connection.clearReadBuffer();

			m_Connection.write(getQuery()); // Allow extra time for printer to respond.
			// readLine reads until the footer or the timeout. The 1 s sleep gives the printer time
			// to answer first.
			Thread.sleep(1000);
			update(m_Connection.readLine(m_QueryResponseFooter, timeout));

			if ( getQuery().startsWith("AT*") )
			{
				exitATCommandMode();
			}

			// Leave MCR mode after an M006 query.
			if ( getQuery().contains("M006") )
			{
				exitMCRMode();
			}
		}

	/*!
	 * querySettings: Parse the responses to the queries.  Returns a HashMap.
	 * One entry per response line.
	 */
	protected HashMap<String,NameValue> querySettings(String queryResult) throws IllegalStateException
	{
		HashMap<String,NameValue> nameValuePairs_Queried = new HashMap<String,NameValue>(); // Name Value Pairs from Query

		// If the response is not empty.
		if ( queryResult.length() > 0 )
		{
			// split into string array for each line.
			String sets[] = queryResult.split("\r\n");

			for (String set : sets )
			{
				// Get Keys/Values.
				// Determine if Sets is A Parameter/Value or JustValues
				String key = ""; // Assume JustValues

				// "*AGLN:Name" gives key "*AGLN" and value "Name"; the star stays in the key.
				if (set.startsWith("*") && set.contains(":") )
				{
					// AT command response "*KEY:value".
					if ( set.length() > set.indexOf(":") )
					{
						key = set.substring(0, set.indexOf(":"));
						set = set.substring(key.length()+1);
					}

				}
				else if (m_Query.contains("M006") )
				{
					// The 4-character prefix and the final character are dropped: "%/1/12345X"
					// gives T1="12345".
					if( set.startsWith("%/1/") )
					{
						key = "T1";
						set = set.substring(4, set.length() - 1);
					}
					else if( set.startsWith(";/2/") )
					{
						key = "T2";
						set = set.substring(4, set.length() - 1);
					}
					else if( set.startsWith("+/3/") )
					{
						key = "T3";
						set = set.substring(4, set.length() - 1);
					}

				}
				else if (m_Query.charAt(0) == 27 && m_Query.charAt(1) == 'S' && set.length() >= 2 && set.charAt(0) == 'E')
				{
					// Patterns used by ESC S
					// Patterns sometimes have an 'E' character prepended to first encountered pattern keyword/value.
					String[] statusSets = set.split(";");
					{
						String pattern = "";
						String keyword = "";
						for ( String statuspair : statusSets)
						{

							if ( statuspair.charAt(0) == 'E' || statuspair.charAt(0) == 'L' || statuspair.charAt(0) == 'P' || statuspair.charAt(0) == 'B' || statuspair.charAt(0) == 'H' || statuspair.charAt(0) == 'S' )
							{
								keyword = String.format(Locale.US, "%c", statuspair.charAt(0));
								pattern = statuspair.substring(2);

							}
							
							// Duplicate Parameters? Throw an error!
							if ( nameValuePairs_Queried.containsKey(keyword) )
							{
								throw new IllegalStateException("Duplicate parameter '"+keyword+"' found in query '"+this.m_Query+"': "+queryResult);
							}
							
							if ( m_Names.containsKey(keyword) )
							{
								nameValuePairs_Queried.put(keyword, new NameValue(keyword, pattern) );
								 
							}
							
						}
					}

				}
				else if (m_Query.charAt(0) == 22 && set.length() >= 2 && set.charAt(0) == 27)
				{
					// ESC-prefixed response: key is the character after ESC.
					if (set.charAt(1) == 'B' || 
						set.charAt(1) == 'V' || 
						set.charAt(1) == 'M' || 
						set.charAt(1) == 'T' || 
						set.charAt(1) == 'P') 
					{
						key = String.format(Locale.US,"%c", set.charAt(1));
						set = set.substring(2);
					}
				}
				else if ( m_Query.contains("P)") )
				{
					if ( set.startsWith("EXR") && set.length() > 9 )
					{
						key = "H";
					}
					else if ( set.contains("-") )
					{
						key = "F";
					}
					else
					{
						key = ""; 
					}
				}

				// Duplicate Parameters? Throw an error!
				if ( nameValuePairs_Queried.containsKey(key) )
				{
					throw new IllegalStateException("Duplicate parameter '"+key+"' found in query '"+m_Query+"': "+queryResult);
				}

				// Keys not in m_Names are dropped, so this parser never produces unknown
				// parameters.
				if ( m_Names.containsKey(key) )
					nameValuePairs_Queried.put(key, new NameValue(key, set) );

			}	// End for each set.

		}
		return nameValuePairs_Queried;
	}

		/**
		 * There is no null check here because update() has already rejected a null connection.
		 */
		private void exitMCRMode() {
			// Send ESC C 0 to leave MCR reading mode.
			byte msg[] = new byte[] { 27, 67, 0 };

			m_Connection.write(msg, 0, msg.length);

		}
}
