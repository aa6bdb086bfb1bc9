package honeywell.printer.configuration.ez;

/**
 * Base of the EZ settings groups that are read from the printer: sends the group's query and
 * parses the "name:value," pairs of its reply.
 */
public abstract class PrinterState extends PrinterData
{
	private static final long serialVersionUID = -3402917463650254718L;

	public PrinterState()
	{
		super();
	}

	// Queries the corresponding settings from the printer.
	public void queryPrinter(int timeout) throws Exception
	{
		update(timeout);
	}

	/**
	 * Sends the query and keeps what follows the response header up to the closing "}".
	 */
	public void update(int timeout) throws Exception
	{
		// The call takes at least 800 ms plus the read, and timeout bounds only the read.
		if (m_Connection == null)
		{
			throw new Exception("Connection is null.");
		}

		if (!m_Connection.getIsOpen())
		{
			// A closed connection is opened here and left open afterwards.
			m_Connection.open();
		}

		// Leftover data in the read buffer would be taken for the response.
		m_Connection.clearReadBuffer();

		m_Connection.write(getQuery());

		// Gives the printer a chance to start responding.
		Thread.sleep(800);

		// Without the header nothing is parsed and getValid() stays false.
		String response = m_Connection.read("}", timeout);
		String payload = "";
		// Only the first occurrence of the header counts; the payload runs from just after it to
		// the next "}".
		int start = response.indexOf(m_QueryResponseHeader);
		if (start != -1)
		{
			start += m_QueryResponseHeader.length();
			int end = response.indexOf("}", start);
			// Without a closing "}" everything after the header is kept.
			payload = (end == -1) ? response.substring(start) : response.substring(start, end);
		}
		// update(String) runs even when the header was not found, with an empty payload.
		update(payload);
	}
}
