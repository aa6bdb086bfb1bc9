/*
 * Holds the auto update settings of a DPL printer as a keyed table inherited from
 * PrinterState_DPL. The constructor sets the query type, description, footer and connection, then
 * registers a display name for each numeric key. Each getter reads one key through the inherited
 * parse helpers. Each setter writes one key through the set helpers and returns their int result.
 * Enum settings map between printer numbers and the nested enums: Unknown stands for missing or
 * unmatched data, and setters refuse Unknown or out-of-range ports with -1 before any write. Text
 * values are wrapped in single quotes before they are stored.
 */
package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

public class AutoUpdate_DPL extends PrinterState_DPL {
    public AutoUpdate_DPL(ConnectionBase connection)
    {
        super();

        m_QueryDescription = "Auto Update";
        m_QueryDataType = PrinterData_DPL.QueryDataType.AutoUpdate;
        m_ConfigHeader = "";
        m_ConfigFooter = "];";
        m_Connection = connection;
        // The keys are the setting numbers that every accessor below uses. Keys 4 and 9 are not
        // registered, and no accessor in this class touches them.
        addName("1", "Wireless Upgrade Type");
        addName("2", "Configuration File Name");
        addName("3", "TFTP Server Address");
        addName("5", "Upgrade Package Version");
        addName("6", "Beeper");
        addName("7", "Security Credential File Format");
        addName("8", "Status Message Printing Mode");
        addName("10", "FTP Username");
        addName("11", "FTP Password (WRITE-ONLY)");
        addName("12", "FTP Server Name or Address");
        addName("13", "FTP Server Port");
        addName("14", "Print Message Stored Label for Auto Update Proces");
        addName("15", "Print Message Mode after Auto Update Process");
        addName("16", "Displayed Menu Name after Auto Update Process");
        addName("17", "Menu Name Display Mode after Auto Update Process");
        addName("18", "FTP Feedback Template File");
        addName("19", "FTP Feedback File Mode");
        addName("20", "FTP Feedback File Subdirectory");
        addName("21", "Print Server IP Address");
        addName("22", "Print Server Name");
        addName("23", "Print Server Port");
        addName("24", "Print Server Connection Mode");
    }

    /**
     * Printer numbers for the upgrade method. Unknown uses 999, which getWirelessUpgradeType
     * returns when key 1 has no data or no constant matches; setWirelessUpgradeType refuses it.
     */
    public enum WirelessUpgradeTypeValue {
        Unknown(999),
        TFTP(1),
        AvalancheWavelink(2),
        MSP(3),
        FTP(4),
        AirWatch(5),
        FTPS(6),
        Disable(255);

        private int m_Value;
        WirelessUpgradeTypeValue(int value) {
            this.m_Value = value;
        }
        public int value() {
            return this.m_Value;
        }
    }
    /**
     * Same shape as the other nested enums: each constant carries the number the printer uses, and
     * Unknown (999) is only a fallback and is never written.
     */
    public enum SecurityCredentialFileFormatValue
    {
        Default(0),
        CT(1),
        Unknown(999);
        private int m_Value;
        SecurityCredentialFileFormatValue(int value) {
            this.m_Value = value;
        }
        public int value() {
            return this.m_Value;
        }
    }
    /**
     * Numbers stored under key 8. Unknown is what the getter yields when nothing matches.
     */
    public enum StatusMessagePrintModeValue {
        PrintNoRotate(1),
        PrintRotate(2),
        Unknown(999);
        private int m_Value;
        StatusMessagePrintModeValue(int value) {
            this.m_Value = value;
        }
        public int value() {
            return this.m_Value;
        }
    }
    /**
     * Numbers stored under key 15. The getter falls back to Unknown.
     */
    public enum MessageDisplayModeValue
    {
        Unknown(999),
        PrintAlways(0),
        PrintOnError(1),
        Disable(2);
        private int m_Value;
        MessageDisplayModeValue(int value) {
            this.m_Value = value;
        }
        public int value() {
            return this.m_Value;
        }
    }
    /**
     * Numbers stored under key 17. The layout matches MessageDisplayModeValue, but it is a
     * separate type for the menu name setting.
     */
    public enum MenuNameDisplayModeValue {
        Unknown(999),
        DisplayAlways(0),
        DisplayOnError(1),
        Disable(2);
        private int m_Value;
        MenuNameDisplayModeValue(int value) {
            this.m_Value = value;
        }
        public int value() {
            return this.m_Value;
        }
    }
    /**
     * Numbers stored under key 24 for the print server link.
     */
    public enum ConnectionModeValue {
        Unknown(999),
        HTTP(0),
        HTTPS(1);
        private int m_Value;
        ConnectionModeValue(int value) {
            this.m_Value = value;
        }
        public int value() {
            return this.m_Value;
        }
    }
    
    /**
     * Starts at Unknown and, only if key 1 holds data, scans the constants in declaration order
     * for one whose number equals the parsed value cast to int. For a stored 4 the loop stops at
     * FTP. parse_long is called again on every pass of the loop.
     */
    public WirelessUpgradeTypeValue getWirelessUpgradeType() {
        WirelessUpgradeTypeValue enReturn = WirelessUpgradeTypeValue.Unknown;
        
        if(containsData("1")) {
	    for (WirelessUpgradeTypeValue v : WirelessUpgradeTypeValue.values()) {
		if (v.value() == (int)parse_long("1")) {
		    enReturn = v;
		    break;
		}
	    }
        }
        return enReturn;
    }
    /**
     * Unknown is rejected with -1 and nothing is written. Any other constant writes its number, so
     * FTPS writes 6.
     */
    public int setWirelessUpgradeType(WirelessUpgradeTypeValue value) {
        return (value != WirelessUpgradeTypeValue.Unknown) ? set_long("1", value.value()) : -1;
    }

    public String getConfigurationFileName() {
        return parse_string("2");
    }
    /**
     * The name is enclosed in single quotes, so report.cfg is passed on as 'report.cfg'. The
     * getter returns whatever parse_string yields for key 2.
     */
    public int setConfigurationFileName(String FileName) {
        return set_string("2", "'" + FileName + "'");
    }

    public String getTFTPServerIPAddress() {
        return parse_string("3");
    }
    public int setTFTPServerIPAddress(String Address) {
        return set_string("3", "'" + Address + "'");
    }

    public String getUpgradePackageVersion() {
        return parse_string("5");
    }
    public int setUpgradePackageVersion(String strVersion) {
        return set_string("5", "'" + strVersion + "'");
    }

    /**
     * Key 6 is read as a flag, with "1" meaning true and "0" meaning false. The setter writes the
     * same two strings.
     */
    public boolean getBeeper() {
        return parse_boolean("6", "1", "0");
    }
    public int setBeeper(boolean enabled) {
        return set_boolean("6", enabled, "1", "0");
    }

    /**
     * Same lookup as getWirelessUpgradeType, against key 7. A stored 1 gives CT, and a missing key
     * gives Unknown.
     */
    public SecurityCredentialFileFormatValue getSecurityCredentialFileFormat() {
        SecurityCredentialFileFormatValue enReturn = SecurityCredentialFileFormatValue.Unknown;
        
        if(containsData("7")) {
	    for (SecurityCredentialFileFormatValue v : SecurityCredentialFileFormatValue.values()) {
		if (v.value() == (int)parse_long("7")) {
		    enReturn = v;
		    break;
		}
	    }
        }
        
        return enReturn;
    }
    public int setSecurityCredentialFileFormat(SecurityCredentialFileFormatValue value) {
        return (value != SecurityCredentialFileFormatValue.Unknown) ? set_long("7", value.value()) : -1;
    }

    /**
     * Looks up key 8 the same way. A stored 2 gives PrintRotate.
     */
    public StatusMessagePrintModeValue getStatusMessagePrintMode() {
        StatusMessagePrintModeValue enReturn = StatusMessagePrintModeValue.Unknown;
        
        if(containsData("8")) {
	    for (StatusMessagePrintModeValue v : StatusMessagePrintModeValue.values()) {
		if (v.value() == (int)parse_long("8")) {
		    enReturn = v;
		    break;
		}
	    }
        }
        
        return enReturn;
    }
    public int setStatusMessagePrintMode(StatusMessagePrintModeValue value) {
        return (value != StatusMessagePrintModeValue.Unknown) ? set_long("8", value.value()) : -1;
    }

    public String getFTPUsername() {
        return parse_string("10");
    }
    public int setFTPUsername(String strUser) {
        return set_string("10", "'" + strUser + "'");
    }

    /**
     * Key 11 is only ever written: the class has this setter but no getter for the password.
     */
    public int setFTPPassword(String strPassword) {
        return set_string("11", "'" + strPassword + "'");
    }

    public String getFTPServerName() {
        return parse_string("12");
    }
    public int setFTPServerName(String strServer) {
        return set_string("12", "'" + strServer + "'");
    }

    public long getFTPServerPort() {
        return parse_long("13");
    }
    /**
     * Ports outside 0 to 65535 return -1 with no write, so 70000 is refused while 21 is stored.
     */
    public int setFTPServerPort(long value) {
        return ((value < 0) || (value > 65535)) ? -1 : set_long("13", value);
    }

    public String getPrintMessageStoredLabel() {
        return parse_string("14");
    }

    public int setPrintMessageStoredLabel(String label) {
        return set_string("14", "'" + label + "'");
    }

    /**
     * Looks up key 15 by number. A stored 1 gives PrintOnError, and no data gives Unknown.
     */
    public MessageDisplayModeValue getPrintMessageMode() {
        MessageDisplayModeValue enReturn = MessageDisplayModeValue.Unknown;
        
        if(containsData("15")) {
	    for (MessageDisplayModeValue v : MessageDisplayModeValue.values()) {
		if (v.value() == (int)parse_long("15")) {
		    enReturn = v;
		    break;
		}
	    }
        }
        
        return enReturn;
    }

    public int setPrintMessageMode(MessageDisplayModeValue value) {
        return (value != MessageDisplayModeValue.Unknown) ? set_long("15", value.value()) : -1;
    }

    public String getMenuNameDisplayed() {
        return parse_string("16");
    }
    public int setMenuNameDisplayed(String menuName) {
        return set_string("16", "'" + menuName + "'");
    }

    /**
     * Same lookup for key 17. A stored 2 gives Disable.
     */
    public MenuNameDisplayModeValue getMenuNameDisplayMode() {
        MenuNameDisplayModeValue enReturn = MenuNameDisplayModeValue.Unknown;
        
        if(containsData("17")) {
	    for (MenuNameDisplayModeValue v : MenuNameDisplayModeValue.values()) {
		if (v.value() == (int)parse_long("17")) {
		    enReturn = v;
		    break;
		}
	    }
        }
        
        return enReturn;
    }
    public int setMenuNameDisplayMode(MenuNameDisplayModeValue value) {
        return (value != MenuNameDisplayModeValue.Unknown) ? set_long("17", value.value()) : -1;
    }

    public String getFTPFeedbackTemplateFile() {
        return parse_string("18");    }
    public int setFTPFeedbackTemplateFile(String filename) {
        return set_string("18", "'" + filename + "'");
    }
    /**
     * Key 19 is handled as an on/off flag using "1" and "0", like the beeper.
     */
    public boolean getFTPFeedbackFileMode() {
        return parse_boolean("19", "1", "0");
    }
    public int setFTPFeedbackFileMode(boolean enabled) {
        return set_boolean("19", enabled, "1", "0");
    }

    public String getFTPFeedbackFileSubdirectory() {
        return parse_string("20");
    }
    public int setFTPFeedbackFileSubdirectory(String directory) {
        return set_string("20", "'" + directory + "'");
    }
    public String getPrintServerAddress() {
        return parse_string("21");
    }
    public int setPrintServerAddress(String printServerAddress) {
        return set_string("21", "'" + printServerAddress + "'");
    }
    
    public String getPrintServerName() {
        return parse_string("22");
    }
    public int setPrintServerName(String printServerName) {
        return set_string("22", "'" + printServerName + "'");
    }

    public long getPrintServerPort() {
        return parse_long("23");
    }
    /**
     * The same 0 to 65535 check as the FTP port applies to key 23, with -1 on rejection.
     */
    public int setPrintServerPort(long printServerPort) {
        return ((printServerPort < 0) || (printServerPort > 65535)) ? -1 : set_long("23", printServerPort);
    }

    /**
     * Looks up key 24. A stored 1 gives HTTPS, and any number other than 0 or 1 gives Unknown.
     */
    public ConnectionModeValue getPrintServerConnectionMode() {
        ConnectionModeValue enReturn = ConnectionModeValue.Unknown;
        
        if(containsData("24")) {
	    for (ConnectionModeValue v : ConnectionModeValue.values()) {
		if (v.value() == (int)parse_long("24")) {
		    enReturn = v;
		    break;
		}
	    }
        }
        
        return enReturn;
    }
    public int setPrintServerConnectionMode(ConnectionModeValue value) {
        return (value != ConnectionModeValue.Unknown) ? set_long("24", value.value()) : -1;
    }

    /**
     * Fixed version number used by Java serialization for this state class.
     */
    private static final long serialVersionUID = 5142001098441461094L;
}
