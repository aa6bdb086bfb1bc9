package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

/**
 * Wrapper object for the printing settings of Device Parameter List printers.
 *
 */
public class PrintSettings_DPL extends PrinterState_DPL
{
	private static final long serialVersionUID = -6706472670617548544L;

	/**
	 * Constructor
	 * 
	 * @param connection
	 *            Connection to the printer
	 */
	public PrintSettings_DPL(ConnectionBase connection)
	{
		m_QueryDescription = "Printing Settings";
		m_ConfigHeader = "";

		m_Connection = connection;

		addName("", "Backup Delay");
		addName("", "Row Offset");
		addName("", "Column Offset");
		addName("", "Row Adjust Fine Tune");
		addName("", "Column Adjust Fine Tune");
		addName("", "Present Fine Tune");
		addName("", "Darkness");
		addName("", "Contrast Level");
		addName("", "Heat");
		addName("", "Backup Speed");
		addName("SS", "Feed Speed");
		addName("", "Print Speed");
		addName("", "Slew Speed");
	}

	/**
	 * Gets the back feed delay. Valid: 0 - 255, 0 - disabled
	 */
	public long getBackupDelay()
	{
		return parse_long("");
	}

	/**
	 * Sets the back feed delay. Valid: 0 - 255, 0 - disabled
	 *
	 * @return 0 for success or -1 if the value is not between 0 and 255
	 */
	public int setBackupDelay(long delayMs)
	{
		return delayMs >= 0 && delayMs <= 255 ? set_long("", delayMs) : -1;
	}

	/**
	 * Gets the fixed printhead X offset. Valid: 0 - 99990
	 */
	public long getRowOffset()
	{
		return parse_long("");
	}

	/**
	 * Sets the fixed printhead X offset. Valid: 0 - 99990
	 *
	 * @return 0 for success or -1 if the value is not between 0 and 99990
	 */
	public int setRowOffset(long fixPrintHeadXoffset)
	{
		return fixPrintHeadXoffset >= 0 && fixPrintHeadXoffset <= 99990 ? set_long("", fixPrintHeadXoffset)
				: -1;
	}

	/**
	 * Gets the fixed printhead Y offset. Valid: 0 - 99990
	 */
	public long getColumnOffset()
	{
		return parse_long("");
	}

	/**
	 * Sets the fixed printhead Y offset. Valid: 0 - 99990
	 *
	 * @return 0 for success or -1 if the value is not between 0 and 99990
	 */
	public int setColumnOffset(long fixPrintHeadYoffset)
	{
		return fixPrintHeadYoffset >= 0 && fixPrintHeadYoffset <= 99990 ? set_long("", fixPrintHeadYoffset)
				: -1;
	}

	/**
	 * Gets the fine tune of the row alignment. Valid: -100 - 100
	 */
	public long getRowAdjustFineTune()
	{
		return parse_long("");
	}

	/**
	 * Sets the fine tune of the row alignment. Valid: -100 - 100
	 *
	 * @return 0 for success or -1 if the value is not between -100 and 100
	 */
	public int setRowAdjustFineTune(long rowAdjFineTune)
	{
		return rowAdjFineTune >= -100 && rowAdjFineTune <= 100 ? set_long("", rowAdjFineTune) : -1;
	}

	/**
	 * Gets the fine tune of the column alignment. Valid: -100 - 100
	 */
	public long getColumnAdjustFineTune()
	{
		return parse_long("");
	}

	/**
	 * Sets the fine tune of the column alignment. Valid: -100 - 100
	 *
	 * @return 0 for success or -1 if the value is not between -100 and 100
	 */
	public int setColumnAdjustFineTune(long colAdjFineTune)
	{
		return colAdjFineTune >= -100 && colAdjFineTune <= 100 ? set_long("", colAdjFineTune) : -1;
	}

	/**
	 * Gets the fine tune of the present position. Valid: -100 - 2030
	 */
	public long getPresentAdjustFineTune()
	{
		return parse_long("");
	}

	/**
	 * Sets the fine tune of the present position. Valid: -100 - 2030
	 *
	 * @return 0 for success or -1 if the value is not between -100 and 2030
	 */
	public int setPresentAdjustFineTune(long presentAdjFineTune)
	{
		return presentAdjFineTune >= -100 && presentAdjFineTune <= 2030 ? set_long("", presentAdjFineTune)
				: -1;
	}

	/**
	 * Gets the print darkness level. Valid: 1 - 64
	 */
	public long getDarknessLevel()
	{
		return parse_long("");
	}

	/**
	 * Sets the print darkness level. Valid: 1 - 64
	 *
	 * @return 0 for success or -1 if the value is not between 1 and 64
	 */
	public int setDarknessLevel(long darknessLevel)
	{
		return darknessLevel >= 1 && darknessLevel <= 64 ? set_long("", darknessLevel) : -1;
	}

	/**
	 * Gets the media contrast compensation. Valid: 0 - 64
	 */
	public long getContrastLevel()
	{
		return parse_long("");
	}

	/**
	 * Sets the media contrast compensation. Valid: 0 - 64
	 *
	 * @return 0 for success or -1 if the value is not between 0 and 64
	 */
	public int setContrastLevel(long contrastLevel)
	{
		return contrastLevel >= 0 && contrastLevel <= 64 ? set_long("", contrastLevel) : -1;
	}

	/**
	 * Gets the print head heat level. Valid: 0 - 30
	 */
	public long getHeatLevel()
	{
		return parse_long("");
	}

	/**
	 * Sets the print head heat level. Valid: 0 - 30
	 *
	 * @return 0 for success or -1 if the value is not between 0 and 30
	 */
	public int setHeatLevel(long heatLevel)
	{
		return heatLevel >= 0 && heatLevel <= 30 ? set_long("", heatLevel) : -1;
	}

	/**
	 * Gets the speed of back feed in inches per second.
	 */
	public double getBackupSpeed()
	{
		return parse_SpeedInInchesPerSec("");
	}

	/**
	 * Sets the speed of back feed in inches per second. Valid: 1.0 - 4.0, rounded to the nearest 1/2 inch.
	 *
	 * @return 0 for success or -1 if the value is not between 1.0 and 4.0
	 */
	public int setBackupSpeed(double speed)
	{
		return speed >= 1.0 && speed <= 4.0 ? set_SpeedInInchesPerSec("", Math.round(speed * 2d) / 2d) : -1;
	}

	/**
	 * Gets the feed speed in inches per second.
	 */
	public double getFeedSpeed()
	{
		return parse_SpeedInInchesPerSec("SS");
	}

	/**
	 * Sets the feed speed in inches per second. Valid: 1.0 - 4.0, rounded to the nearest 1/2 inch.
	 *
	 * @return 0 for success or -1 if the value is not between 1.0 and 4.0
	 */
	public int setFeedSpeed(double speed)
	{
		return speed >= 1.0 && speed <= 4.0 ? set_SpeedInInchesPerSec("SS", Math.round(speed * 2d) / 2d) : -1;
	}

	/**
	 * Gets the forward print speed in inches per second.
	 */
	public double getPrintSpeed()
	{
		return parse_SpeedInInchesPerSec("");
	}

	/**
	 * Sets the forward print speed in inches per second. Valid: 1.0 - 4.0, rounded to the nearest 1/2 inch.
	 *
	 * @return 0 for success or -1 if the value is not between 1.0 and 4.0
	 */
	public int setPrintSpeed(double speed)
	{
		return speed >= 1.0 && speed <= 4.0 ? set_SpeedInInchesPerSec("", Math.round(speed * 2d) / 2d) : -1;
	}

	/**
	 * Gets the slew speed in inches per second.
	 */
	public double getSlewSpeed()
	{
		return parse_SpeedInInchesPerSec("");
	}

	/**
	 * Sets the slew speed in inches per second. Valid: 1.0 - 4.0, rounded to the nearest 1/2 inch.
	 *
	 * @return 0 for success or -1 if the value is not between 1.0 and 4.0
	 */
	public int setSlewSpeed(double speed)
	{
		return speed >= 1.0 && speed <= 4.0 ? set_SpeedInInchesPerSec("", Math.round(speed * 2d) / 2d) : -1;
	}
}
