/*
 * Turns the printer options reply into typed getters for attached devices, description, identity
 * and certification fields. The constructor sets the query strings and registers the single-letter
 * keys with descriptions. Each field has an _IsPresent check that tests the stored value's shape,
 * and a getter that parses it. Numeric device and model codes map to enums, and unknown codes fall
 * back to None.
 */
package honeywell.printer.configuration.ez;

import honeywell.connection.ConnectionBase;

public class PrinterOptions extends PrinterState
{
	private static final long serialVersionUID = -890173875853959593L;

	public enum SerialBusDeviceValue {
		None,
		SCR,
		Direct_Smart_Card,
		USB_DEX
	}
	
	public enum CompactFlashValue {
		None
	}

	public enum SDIODeviceValue{ 
		None,
		Bluetooth, 
		IrDA,
		Phaser,
		Silex 
	}
	
	public enum PrinterModelValue {
		None,
		MF2T,
		LP3,
		MF4Te,
		OC2,
		OC3,
		OC4,
		PrintPad,
		MF2Te,
	}
	
	/**
	 * Keys are registered in the order toString and queryResults list them.
	 */
	public PrinterOptions( ConnectionBase c )
	{
		m_QueryDescription = "Printer Options";
		m_Query = "{PO?}";
		m_QueryResponseHeader = "{PO!";
		m_Connection = c;
		
		addName("B", "SCR Device" );
		addName("C", "CF Device");
		addName("D", "Printer Description");
		addName("F", "Text Fixture String");
		addName("I", "SPI Device");
		addName("M", "Manufacturing Date");
		addName("N", "Serial Number");
		addName("P", "Part Number");
		addName("R", "Certification Flag Status");
		addName("S", "SDIO Device");
		addName("T", "Printer Type");
	}

	/**
	 * True only when B is stored with a leading integer prefix; getSCRDevice returns None both for
	 * code 0 and when B is absent.
	 */
	public boolean getSCRDevice_IsPresent()
	{
		return containsData("B") && isInteger("B");
	}
	
	public SerialBusDeviceValue getSCRDevice() 
	{
		// The long is cast to int, so 4294967297 truncates to 1 and maps to SCR; codes outside 0
		// to 3 map to None.
		switch((int)parse_long("B")) 
		{
			case 0:
				return SerialBusDeviceValue.None;
			case 1:
				return SerialBusDeviceValue.SCR;
			case 2:
				return SerialBusDeviceValue.Direct_Smart_Card;
			case 3:
				return SerialBusDeviceValue.USB_DEX;
			default:
				return SerialBusDeviceValue.None;
		}
	}

	public boolean getCFDevice_IsPresent()
	{
		return containsData("C") && isInteger("C"); 
	}
	
	/**
	 * Every code maps to None.
	 */
	public CompactFlashValue getCFDevice() 
	{
		switch((int)parse_long("C")) {
		case 0:
			return CompactFlashValue.None;
		default:
			return CompactFlashValue.None;
		}		
	}

	public boolean getPrinterDescription_IsPresent()
	{
		return containsData("D") && isString("D"); 
	}
	
	public String getPrinterDescription() {
		return parse_string("D");
	}
	
	public boolean getTextFixtureString_IsPresent()
	{
		return containsData("F") && isString("F"); 
	}

	public String getTextFixtureString() {
		return parse_string("F");
	}

	public boolean getSPIDevice_IsPresent()
	{
		return containsData("I") && isInteger("I"); 
	}

	/**
	 * Returns the raw parsed number, 0 when absent or unparsable.
	 */
	public long getSPIDevice() {
		return parse_long("I");
	}

	public boolean getManufacturingDate_IsPresent()
	{
		return containsData("M") && isString("M"); 
	}
	
	public String getManufacturingDate() {
		return parse_string("M");
	}

	public boolean getSerialNumber_IsPresent()
	{
		return containsData("N") && isString("N"); 
	}
	
	public String getSerialNumber() {
		return parse_string("N");
	}

	public boolean getPartNumber_IsPresent()
	{
		return containsData("P") && isString("P"); 
	}

	public String getPartNumber() {
		return parse_string("P");
	}

	/**
	 * Presence only requires a non-empty value, but getCertificationFlagStatus throws
	 * IllegalArgumentException unless it is exactly "1" or "0".
	 */
	public boolean getCertificationFlagStatus_IsPresent()
	{
		return containsData("R") && isString("R"); 
	}

	public boolean getCertificationFlagStatus() {
		return parse_boolean("R", "1", "0");
	}

	public boolean getSDIODevice_IsPresent()
	{
		return containsData("S") && isInteger("S"); 
	}

	/**
	 * Codes 0 to 4 map to devices; any other code, or an absent value, gives None.
	 */
	public SDIODeviceValue getSDIODevice() {
		switch((int)parse_long("S")) 
		{
			case 0:
				return SDIODeviceValue.None;
			case 1:
				return SDIODeviceValue.Bluetooth;
			case 2:
				return SDIODeviceValue.IrDA;
			case 3:
				return SDIODeviceValue.Phaser;
			case 4:
				return SDIODeviceValue.Silex;
			default:
				return SDIODeviceValue.None;
		}
	}

	public boolean getPrinterType_IsPresent()
	{
		return containsData("T") && isInteger("T"); 
	}

	/**
	 * Codes 1 to 8 name models; 0, absent values and anything else give None.
	 */
	public PrinterModelValue getPrinterType() 
	{
		switch((int)parse_long("T"))	
		{
			case 0:
				return PrinterModelValue.None;
			case 1:
				return PrinterModelValue.MF2T;
			case 2:
				return PrinterModelValue.LP3;
			case 3:
				return PrinterModelValue.MF4Te;
			case 4:
				return PrinterModelValue.OC2;
			case 5:
				return PrinterModelValue.OC3;
			case 6:
				return PrinterModelValue.OC4;
			case 7:
				return PrinterModelValue.PrintPad;
			case 8:
				return PrinterModelValue.MF2Te;
			default:
				return PrinterModelValue.None;

		}
	}
}
