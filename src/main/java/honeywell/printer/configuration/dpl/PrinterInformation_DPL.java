/*
 * Describes the printer-information query: the constructor binds a connection, tags the object
 * with the PrinterInformation data type and registers the setting names, and each getter reads one
 * parsed entry through the inherited parse helpers. The inherited update(timeout) must run first:
 * it opens the connection if needed, clears stale input, writes the query, waits 800 ms, reads up
 * to the response footer and hands the text to querySettings. For this data type querySettings
 * splits the XX container on colons outside single quotes into comma-separated child pairs,
 * keeping only children whose names were registered here.
 */
package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

/**
 * Queries and parses printer information.
 */
public class PrinterInformation_DPL extends PrinterState_DPL {
    /**
     * The connection is only stored here; nothing is sent until update or queryPrinter is called,
     * and update throws if it is null.
     */
    public PrinterInformation_DPL(ConnectionBase connection) {
        super();

        m_QueryDescription = "Printer Information";
        m_QueryDataType = PrinterData_DPL.QueryDataType.PrinterInformation;
        m_Connection = connection;

        addName("", "Serial Number");
        addName("", "Boot 1 Version");
        addName("", "Boot 1 Part Number");
        addName("", "Boot 1 Architecture");
        addName("", "Boot 2 Version");
        addName("", "Boot 2 Part Number");
        addName("", "Boot 2 Architecture");
        addName("", "Version Information");
        addName("", "Firmware Architecture");
        addName("", "AVR Version Information");
        addName("", "xAVR Version Information");
        // Keys 0 to 9 match child names of the XX container; a child whose name is not registered
        // here is skipped by querySettings.
        addName("0", "Firmware Version");
        addName("1", "Build Date/Time");
        addName("2", "Model Number");
        addName("3", "Current Date");
        addName("4", "Current Time");
        addName("5", "Current Epoch Time");
        addName("6", "Firmware Build");
        addName("7", "External Power Connected");
        addName("8", "Dot Density (dots/inch)");
        addName("9", "Print Head Width");
        addName("", "Last Error String");
        addName("", "LCD Error String 1");
        addName("", "LCD Error String 2");
        addName("", "LCD Error Number");
        addName("", "Auto Update Error String");
        addName("", "Printer Model");
        addName("", "Absolute Counter");
        addName("", "Absolute Counter Date");
        addName("", "Resettable Counter");
        addName("", "Resettable Counter Date");
        addName("", "Error Script String");
        addName("", "Lua Current State");
    }

    private static final long serialVersionUID = 895714611907474271L;

    public String getPrinterSerialNumber() {
        return parse_string("");
    }

    public String getBoot1Version() {
        return parse_string("");
    }

    public String getBoot1PartNumber() {
        return parse_string("");
    }

    public String getBoot1Architecture() {
        return parse_string("");
    }

    public String getBoot2Version() {
        return parse_string("");
    }

    public String getBoot2PartNumber() {
        return parse_string("");
    }

    public String getBoot2Architecture() {
        return parse_string("");
    }

    public String getVersionInformation() {
        return parse_string("");
    }

    public String getFirmwareArchitecture() {
        return parse_string("");
    }

    public String getAVRVersionInformation() {
        return parse_string("");
    }

    public String getXAVRVersionInformation() {
        return parse_string("");
    }

    /**
     * Getters keyed 0 to 9 read children of the XX container rather than separate top-level pairs
     * of the response.
     */
    public String getFirmwareVersion() {
        return parse_string("0");
    }

    public String getBuildDateTime() {
        return parse_string("1");
    }

    public String getModelNumber() {
        return parse_string("2");
    }

    public String getCurrentDate() {
        return parse_string("3");
    }

    /**
     * For child 4 querySettings turns '&' back into ':' before storing the value, so the time is
     * returned with its colons.
     */
    public String getCurrentTime() {
        return parse_string("4");
    }

    public String getCurrentEpochTime() {
        return parse_string("5");
    }

    public String getFirmwareBuild() {
        return parse_string("6");
    }

    /**
     * Entry 7 is read as a boolean, with "Yes" passed to parse_boolean along with the key.
     */
    public boolean getIsExternalPowerConnected() {
        return (parse_boolean("7", "Yes", ""));
    }

    /**
     * Dot density, like print head width under key 9, is converted to a long by parse_long rather
     * than returned as text.
     */
    public long getDotDensity() {
        return (parse_long("8"));
    }

    public long getPrintHeadWidth() {
        return (parse_long("9"));
    }

    public String getLastErrorString() {
        return parse_string("");
    }

    public String getLCDErrorString1() {
        return parse_string("");
    }

    public String getLCDErrorString2() {
        return parse_string("");
    }

    public String getLCDErrorNumber() {
        return parse_string("");
    }

    public String getAutoUpdateErrorString() {
        return parse_string("");
    }

    public String getPrinterModel() {
        return parse_string("");
    }

    public long getAbsoluteCounter() {
        return (parse_long(""));
    }

    public String getAbsoluteCounterDate() {
        return parse_string("");
    }

    public long getResettableCounter() {
        return (parse_long(""));
    }

    public String getResettableCounterDate() {
        return parse_string("");
    }

    public String getErrorScriptString() {
        return parse_string("");
    }

    public String getLuaCurrentState() {
        return parse_string("");
    }
}
