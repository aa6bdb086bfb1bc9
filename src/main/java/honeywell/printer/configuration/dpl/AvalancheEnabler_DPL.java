/*
 * Maps the Avalanche Enabler settings of a DPL printer onto numbered keys in the inherited
 * PrinterState_DPL table, with a getter and usually a setter for each key. Accessors follow the
 * pattern of the other DPL state classes: text is quoted, flags are read and written as strings,
 * longs are range-checked to 0 through 65535, and enums are matched by number. Update mode is the
 * exception. It is stored as a single character whose code is the enum number, and it is compared
 * and written as a string rather than as a long.
 */
package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

public class AvalancheEnabler_DPL extends PrinterState_DPL {
    public AvalancheEnabler_DPL(ConnectionBase connection)
    {
        super();

        m_QueryDescription = "Avalanche Enabler";
        m_QueryDataType = PrinterData_DPL.QueryDataType.AvalancheEnabler;
        m_ConfigHeader = "";
        m_ConfigFooter = "];";
        m_Connection = connection;
        addName("1", "Avalanche Enabler Active");
        addName("2", "Agent IP Address");
        addName("3", "Agent Port Number");
        addName("4", "Agent DNS Name");
        addName("5", "Connectivity Type");
        addName("6", "Printer Name");
        addName("7", "Printer Model");
        addName("8", "Update Mode");
        addName("9", "Update Interval");
        addName("10", "Print Status Result");
        addName("11", "Update Package Name");
        addName("12", "Remove Old Updates Before Update");
        addName("13", "Upgrade Package Version");
    }
    
    public enum ConnectivityTypeValue {
        None(0),
        TCPIP(1),
        Unknown(999);
        private int m_Value;

        ConnectivityTypeValue(int value) {
            this.m_Value = value;
        }
        public int value() {
            return this.m_Value;
        }
    }
    /**
     * These numbers are character codes. The getter and setter convert each one with a char cast
     * rather than a numeric parse, and Unknown (999) is never written.
     */
    public enum UpdateModeValue {
        Unknown(999),
        None(110),
        StartUp(115),
        Interval(105),
        StartUpInterval(98);
        private int m_Value;

        UpdateModeValue(int value) {
            this.m_Value = value;
        }
        public int value() {
            return this.m_Value;
        }
    }

    public boolean getAvalancheEnablerActive() {
        return parse_boolean("1", "1", "0");
    }

    public int setAvalancheEnablerActive(boolean enabled) {
        return set_boolean("1", enabled, "1", "0");
    }

    public String getAgentIPAddress() {
        return parse_string("2");
    }

    public int setAgentIPAddress(String IPAddress) {
        return set_string("2", "'" + IPAddress + "'");
    }

    public long getAgentPort() {
        return parse_long("3");
    }

    /**
     * Port values outside 0 to 65535 return -1 and nothing is sent.
     */
    public int setAgentPort(long value) {
        return ((value < 0) || (value > 65535)) ? -1 : set_long("3", value);
    }

    public String getAgentDNSName() {
        return parse_string("4");
    }

    public int setAgentDNSName(String strName) {
        return set_string("4", "'" + strName + "'");
    }

    /**
     * Starts at Unknown and, when key 5 has data, returns the constant whose number equals the
     * parsed long cast to int. A stored 1 gives TCPIP.
     */
    public ConnectivityTypeValue getConnectivityType() {
        ConnectivityTypeValue enReturn = ConnectivityTypeValue.Unknown;
        
        if(containsData("5")) {
	    for (ConnectivityTypeValue v : ConnectivityTypeValue.values()) {
		if (v.value() == (int)parse_long("5")) {
		    enReturn = v;
		    break;
		}
	    }
        }
        
        return enReturn;
    }
    public int setConnectivityType(ConnectivityTypeValue value) {
        return (value != ConnectivityTypeValue.Unknown) ? set_long("5", value.value()) : -1;
    }

    public String getPrinterName() {
        return parse_string("6");
    }

    public int setPrinterName(String strName) {
        return set_string("6", "'" + strName + "'");
    }

    public String getPrinterModel() {
        return parse_string("7");
    }
    public int setPrinterModel(String strModel) {
        return set_string("7", "'" + strModel + "'");
    }

    /**
     * Builds a one-character string from each constant's number and compares it with the text of
     * key 8. A match needs the stored text to be exactly that one character; otherwise the result
     * is Unknown.
     */
    public UpdateModeValue getUpdateMode() {
        UpdateModeValue enReturn = UpdateModeValue.Unknown;
        
        if(containsData("8")) {
	    for (UpdateModeValue v : UpdateModeValue.values()) {
		if (Character.toString((char) v.value()).equals(parse_string("8"))) {
		    enReturn = v;
		    break;
		}
	    }
        }
        
        return enReturn;
    }
    /**
     * Writes the single character form without the single quotes that the text setters in this
     * class add.
     */
    public int setUpdateMode(UpdateModeValue value) {
        return (value != UpdateModeValue.Unknown) ? set_string("8"
	, Character.toString((char) value.value())) : -1;
    }

    public long getUpdateInterval() {
        return parse_long("9");
    }

    /**
     * The interval shares the 0 to 65535 limit, and -1 signals a rejected value.
     */
    public int setUpdateInterval(long value) {
        return ((value < 0) || (value > 65535)) ? -1 : set_long("9", value);
    }

    public boolean getPrintStatusResult() {
        return parse_boolean("10", "", "");
    }

    public int setPrintStatusResult(boolean enabled) {
        return set_boolean("10", enabled, "", "");
    }

    public String getUpdatePackageName() {
        return parse_string("11");
    }
    public int setUpdatePackageName(String strName) {
        return set_string("11", "'" + strName + "'");
    }

    public boolean getRemoveOldUpdatesBeforeUpdate() {
        return parse_boolean("12", "", "");
    }

    public int setRemoveOldUpdatesBeforeUpdate(boolean enabled) {
        return set_boolean("12", enabled, "", "");
    }

    /**
     * Key 13 has only a getter in this class.
     */
    public String getUpdatePackageVersion() {
        return parse_string("13");
    }

    /**
     * Fixed version number used by Java serialization for this state class.
     */
    private static final long serialVersionUID = -1820066632372237580L;
}
