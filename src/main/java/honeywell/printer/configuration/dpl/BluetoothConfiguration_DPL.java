/*
 * Exposes the Bluetooth settings of a DPL printer as typed accessors over the keyed data of
 * PrinterState_DPL. Each key is registered in the constructor and read or written by its matching
 * method. Flags use "1" and "0", times are longs limited to 0 through 65535, and authentication
 * type maps through a nested enum. That enum's Unknown constant is the fallback for missing or
 * unmatched data and is refused by the setter.
 */
package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

public class BluetoothConfiguration_DPL extends PrinterState_DPL {
    public BluetoothConfiguration_DPL(ConnectionBase connection)	
    {
        super();

        m_QueryDescription = "Bluetooth Configuration";
        m_QueryDataType = PrinterData_DPL.QueryDataType.Bluetooth;
        m_ConfigHeader = "";
        m_ConfigFooter = "];";
        m_Connection = connection;
        addName("1", "Bluetooth Device Name");
        addName("2", "Bluetooth Service Name");
        addName("3", "Discoverable");
        addName("4", "Connectable");
        addName("5", "Bondable");
        addName("6", "Authentication Type");
        addName("7", "Encryption");
        addName("8", "PassKey");
        addName("9", "Inactive Disconnect Time");
        addName("10", "Power Down Time");
        addName("11", "Bluetooth Device Address");
        addName("12", "Bluetooth Enable");
    }
    
    public enum AuthenticationTypeValue {
        CompliantToHost(0),
        ForceAuthentication(1),
        Unknown(999);
        private int m_Value;
        AuthenticationTypeValue(int value) {
            this.m_Value = value;
        }
        public int value() {
            return this.m_Value;
        }
    }
    
    public String getBluetoothDeviceName() {
        return parse_string("1");
    }
    public int setBluetoothDeviceName(String strName) {
        return set_string("1", "'" + strName + "'");
    }

    /**
     * The service name (key 2) has a getter only, as does the device address (key 11).
     */
    public String getBluetoothServiceName() {
        return parse_string("2");
    }

    public boolean getDiscoverable() {
        return parse_boolean("3", "1", "0");
    }

    public int setDiscoverable(boolean value) {
        return set_boolean("3", value, "1", "0");
    }
    public boolean getConnectable() {
        return parse_boolean("4", "1", "0");
    }

    public int setConnectable(boolean value) {
        return set_boolean("4", value, "1", "0");
    }

    public boolean getBondable() {
        return parse_boolean("5", "1", "0");
    }

    public int setBondable(boolean enabled) {
        return set_boolean("5", enabled, "1", "0");
    }

    /**
     * Returns Unknown unless key 6 has data whose parsed value matches a constant. A stored 1
     * gives ForceAuthentication.
     */
    public AuthenticationTypeValue getAuthenticationType() {
        AuthenticationTypeValue enReturn = AuthenticationTypeValue.Unknown;
        
        if(containsData("6")) {
	    for (AuthenticationTypeValue v : AuthenticationTypeValue.values()) {
		if (v.value() == (int)parse_long("6")) {
		    enReturn = v;
		    break;
		}
	    }
        }
        
        return enReturn;
    }
    public int setAuthenticationType(AuthenticationTypeValue value) {
        return (value != AuthenticationTypeValue.Unknown) ? set_long("6", value.value()) : -1;
    }

    public boolean getEncryption() {
        return parse_boolean("7", "1", "0");
    }

    public int setEncryption(boolean enabled) {
        return set_boolean("7", enabled, "1", "0");
    }

    /**
     * The pass key is write-only here: it is quoted and stored under key 8, with no getter.
     */
    public int setPassKey(String strPassKey) {
        return set_string("8", "'" + strPassKey + "'");
    }
    public long getInactiveDisconnectTime() {
        return parse_long("9");
    }

    /**
     * Values outside 0 to 65535 return -1 without writing key 9.
     */
    public int setInactiveDisconnectTime(long value) {
        return ((value < 0) || (value > 65535)) ? -1 : set_long("9", value);
    }
    public long getPowerDownTime() {
        return parse_long("10");
    }

    /**
     * Same range check for key 10.
     */
    public int setPowerDownTime(long value) {
        return ((value < 0) || (value > 65535)) ? -1 : set_long("10", value);
    }

    public String getBluetoothDeviceAddress() {
        return parse_string("11");
    }

    public boolean getBluetoothEnable() {
        return parse_boolean("12", "1", "0");
    }

    public int setBluetoothEnable(boolean enabled) {
        return set_boolean("12", enabled, "1", "0");
    }

    /**
     * Fixed version number used by Java serialization for this state class.
     */
    private static final long serialVersionUID = -3848366846415883548L;
}
