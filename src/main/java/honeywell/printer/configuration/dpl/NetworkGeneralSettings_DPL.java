/*
 * Reads a printer's network general settings as a query whose numbered keys each map to one
 * setting. The constructor sets the inherited description, query data type and connection, then
 * gives each key a display name. Getters read the value under one key through inherited parse
 * helpers, returning text, a flag, a number or an enum constant.
 */
package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

public class NetworkGeneralSettings_DPL extends PrinterState_DPL {
    private static final long serialVersionUID = 848746331265357416L;

    public NetworkGeneralSettings_DPL(ConnectionBase connection) {
        m_QueryDescription = "Network General Settings";

        m_QueryDataType = PrinterData_DPL.QueryDataType.NetworkGeneral;

        m_Connection = connection;

        // Only fourteen keys get names: 1 to 10, then 24 to 27.
        addName("1", "Primary Interface");
        addName("2", "Network Password for WEB and TELNET");
        addName("3", "SNMP Enable");
        addName("4", "Telnet Enable");
        addName("5", "FTP Enable");
        addName("6", "HTTP Enable");
        addName("7", "LPD Enable");
        addName("8", "NetBIOS Enable");
        addName("9", "Netcenter Enable");
        addName("10", "Gratuitous ARP Period");
        addName("24", "WIFI Type");
        addName("25", "Connected State");
        addName("26", "IP Acquired");
        addName("27", "Network Ready");
    }

    public String getPrimaryInterface() {
        return parse_string("1");
    }

    public String getNetworkPassword() {
        return parse_string("2");
    }

    public boolean getSNMPEnable() {
        // Each flag getter for keys 3 to 9 passes the same pair of strings, "1" then "0", to
        // parse_boolean.
        return parse_boolean("3", "1", "0");
    }

    public boolean getTelnetEnable() {
        return parse_boolean("4", "1", "0");
    }

    public boolean getFTPEnable() {
        return parse_boolean("5", "1", "0");
    }

    public boolean getHTTPEnable() {
        return parse_boolean("6", "1", "0");
    }

    public boolean getLPDEnable() {
        return parse_boolean("7", "1", "0");
    }

    public boolean getNetBIOSEnable() {
        return parse_boolean("8", "1", "0");
    }

    public boolean getNetcenterEnable() {
        return parse_boolean("9", "1", "0");
    }

    public long getGratuitousARPPeriod() {
        return parse_long("10");
    }

    /**
     * Starts at Unknown and keeps it when key 24 is absent. Otherwise it takes the first constant
     * whose value() equals the key's number cast to int. If no constant matches, the result stays
     * Unknown.
     */
    public PrinterData_DPL.WiFiModuleValue getWiFiType() {
        PrinterData_DPL.WiFiModuleValue value = PrinterData_DPL.WiFiModuleValue.Unknown;

        if (containsData("24")) {
            for (PrinterData_DPL.WiFiModuleValue loopValue : PrinterData_DPL.WiFiModuleValue.values()) {
                // parse_long runs again on each pass of the loop, and the cast to int drops any
                // bits above 32.
                if (loopValue.value() == (int) parse_long("24")) {
                    value = loopValue;
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Keys 25 to 27 come back as raw strings with no mapping to constants.
     */
    public String getConnectedState() {
        return parse_string("25");
    }

    public String getIPAcquired() {
        return parse_string("26");
    }

    public String getNetworkReady() {
        return parse_string("27");
    }

    /**
     * Each constant holds an int code that value() returns, and Unknown's 999 differs from every
     * other code.
     */
    public enum PrimaryInterfaceValue {
        Unknown(999),
        WiredEthernet(69),
        WIFI(87),
        Bluetooth(66),
        None(78);

        private int m_Value;

        private PrimaryInterfaceValue(int value) {
            m_Value = value;
        }

        public int value() {
            return m_Value;
        }
    }
}
