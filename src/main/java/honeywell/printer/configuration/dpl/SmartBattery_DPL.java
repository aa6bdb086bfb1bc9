/*
 * Queries smart battery data: the constructor binds a connection, sets the SmartBattery data type
 * and registers child keys 1 to 9, and each getter returns one of them as raw text. For this data
 * type querySettings splits the battery container on colons outside single quotes into
 * comma-separated pairs, so update(timeout) must run before the getters return anything parsed.
 */
package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

/**
 * Queries and parses smart battery information from the printer.
 */
public class SmartBattery_DPL extends PrinterState_DPL {
    private static final long serialVersionUID = 2396139583849277352L;

    public SmartBattery_DPL(ConnectionBase connection) {
        super();

        m_QueryDescription = "Smart Battery";
        m_QueryDataType = PrinterData_DPL.QueryDataType.SmartBattery;
        m_Connection = connection;

        addName("1", "Temperature in K");
        addName("2", "Voltage");
        addName("3", "Average Current (A)");
        addName("4", "Current");
        addName("5", "Percent of Charge");
        addName("6", "Status Bit");
        addName("7", "Cycle Count");
        addName("8", "Serial Number");
        addName("9", "Manufacture Date");
    }

    /**
     * Values are not converted; the unit, here kelvin, is given only by the registered name.
     */
    public String getTemperature() {
        return(parse_string("1"));
    }
    public String getVoltage() {
        return(parse_string("2"));
    }
    public String getAverageCurrent() {
        return(parse_string("3"));
    }
    public String getCurrent() {
        return(parse_string("4"));
    }
    public String getPercentCharge() {
        return(parse_string("5"));
    }
    public String getStatusBit() {
        return(parse_string("6"));
    }
    public String getCycleCount() {
        return(parse_string("7"));
    }
    public String getSerialNumber() {
        return(parse_string("8"));
    }
    public String getManufactureDate() {
        return(parse_string("9"));
    }
}
