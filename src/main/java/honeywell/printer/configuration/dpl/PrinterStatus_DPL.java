/*
 * Reads the printer's status flags and reduces them to one PrinterStatus value. The constructor
 * sets a query whose response ends at a carriage return; querySettings treats that response as
 * single-character flags named by position from 1 after dropping ':' spacers, and keeps only
 * positions registered here. Each boolean getter reads one flag, and getCurrentStatus combines
 * them by a fixed priority, so update(timeout) has to run before any getter.
 */
package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Queries and parses printer state.
 */
public class PrinterStatus_DPL extends PrinterState_DPL {
    private static final long serialVersionUID = -7195704018970385262L;

    /**
     * Numeric codes pair each status with its flag position in the response, so 1 to 14 and 17 to
     * 20 equal the keys registered in the constructor; 0 and 21 have no flag.
     */
    public enum PrinterStatus {
        Unknown(0),
        InterpreterBusy(1),
        PaperOutFault(2),
        RibbonOutFault(3),
        PrintingBatch(4),
        BusyPrinting(5),
        PrinterPaused(6),
        LabelPresented(7),
        RewinderOutFault(8),
        CutterFault(9),
        PaperOut(10),
        RibbonSaverFault(11),
        PrintHeadUp(12),
        TopOfFormFault(13),
        RibbonLow(14),
        PrinterReady(17),
        WaitingForSignal(18),
        WaitingForData(19),
        COM1HasData(20),
        // Not reported by the printer; derived from the busy flags.
        PrinterBusy(21);

        private int m_Value;

        PrinterStatus(int value) {
            m_Value = value;
        }

        public int value() {
            return m_Value;
        }

        /**
         * Filled once when the enum class loads, mapping each code to its constant so from can
         * look codes up.
         */
        private static final Map<Integer, PrinterStatus> _map = new HashMap<>();
        static
        {
            for (PrinterStatus statusType : PrinterStatus.values()) {
                _map.put(statusType.value(), statusType);
            }
        }

        /**
         * Returns null for a code with no constant, such as 15 or 16.
         */
        public static PrinterStatus from(int value) {
            return _map.get(value);
        }
    }

    public PrinterStatus_DPL(ConnectionBase connection) {
        super();

        m_QueryDescription = "Printer Status";
        m_Query = "";
        m_QueryResponseHeader = "";
        // The read stops at the first carriage return, and querySettings also cuts the flag string
        // at the first \r, so only one line of flags is parsed.
        m_QueryResponseFooter = "\r";
        m_Connection = connection;

        // Positions 15 and 16 are not registered, so querySettings drops those flags and no getter
        // reads them.
        addName("1", "Interpreter busy");
        addName("2", "Paper out or fault");
        addName("3", "Ribbon out or fault");
        addName("4", "Printing batch");
        addName("5", "Busy printing");
        addName("6", "Printer paused");
        addName("7", "Label presented");
        addName("8", "Rewinder out or fault");
        addName("9", "Cutter fault");
        addName("10", "Paper out");
        addName("11", "Ribbon saver fault");
        addName("12", "Print head up");
        addName("13", "Top of Form Fault");
        addName("14", "Ribbon Low");
        addName("17", "Ready");
        addName("18", "Waiting for Signal");
        addName("19", "Waiting for Data");
        addName("20", "COM1 has data not parsed");
    }

    public boolean getInterpreterBusy() {
        return(parse_boolean("1", "", ""));
    }
    public boolean getPaperOutFault() {
        boolean error = parse_boolean("2", "", "");
        // Either the "paper out or fault" or the "paper out" flag is enough.
        boolean paperOut = parse_boolean("10", "", "");
        return(error || paperOut);
    }
    public boolean getRibbonOutFault() {
        return(parse_boolean("3", "", ""));
    }
    public boolean getPrintingBatch() {
        return(parse_boolean("4", "", ""));
    }
    public boolean getBusyPrinting() {
        return(parse_boolean("5", "", ""));
    }
    public boolean getPrinterPaused() {
        return(parse_boolean("6", "", ""));
    }
    public boolean getLabelPresented() {
        return(parse_boolean("7", "", ""));
    }
    public boolean getRewinderOutFault() {
        return(parse_boolean("8", "", ""));
    }
    public boolean getCutterFault() {
        return(parse_boolean("9", "", ""));
    }
    public boolean getRibbonSaverFault() {
        return(parse_boolean("11", "", ""));
    }
    public boolean getPrintHeadUp() {
        return(parse_boolean("12", "", ""));
    }
    public boolean getTopOfFormFault() {
        return(parse_boolean("13", "", ""));
    }
    public boolean getRibbonLow() {
        return(parse_boolean("14", "", ""));
    }
    public boolean getPrinterReady() {
        return(parse_boolean("17", "", ""));
    }
    public boolean getWaitingForSignal() {
        return(parse_boolean("18", "", ""));
    }
    public boolean getWaitingForData() {
        return(parse_boolean("19", "", ""));
    }
    public boolean getCOM1HasData() {
        return(parse_boolean("20", "", ""));
    }

    /**
     * Get the current printer status
     * @return the current printer status
     */
    public PrinterStatus getCurrentStatus() {
        // Stays Unknown only if no check below matches and the fallback loop finds no matching
        // flag.
        PrinterStatus printerStatus = PrinterStatus.Unknown;

        // Check if we are in a fault condition first
        if(getPrintHeadUp()) {
            // Faults win over activity: with the head up and paper out both set, the result is
            // PrintHeadUp because this test runs first.
            printerStatus = PrinterStatus.PrintHeadUp;
        }
        else if(getPaperOutFault()) {
            // Either flag 2 or flag 10 yields PaperOut, never PaperOutFault.
            printerStatus = PrinterStatus.PaperOut;
        }
        else if(getRibbonOutFault()) {
            printerStatus = PrinterStatus.RibbonOutFault;
        }
        else if(getTopOfFormFault()) {
            printerStatus = PrinterStatus.TopOfFormFault;
        }
        else if(getLabelPresented()) {
            printerStatus = PrinterStatus.LabelPresented;
        }
        else if(getBusyPrinting() || getInterpreterBusy() || getWaitingForSignal() || getWaitingForData() || getPrintingBatch()) {
            // Five separate activity flags collapse into the derived PrinterBusy code 21.
            printerStatus = PrinterStatus.PrinterBusy;
        }
        else if(getPrinterPaused()) {
            printerStatus = PrinterStatus.PrinterPaused;
        }
        else if(getPrinterReady()) {
            printerStatus = PrinterStatus.PrinterReady;
        }
        else {
            // Fallback scan over the parsed flags, skipping 17 (Ready, already tested); it stops
            // at the first match in the map's iteration order.
            for(Map.Entry<String, PrinterData_DPL.NameValue> setting : getCurrentSettings().entrySet()) {
                if(setting.getValue().getValue().equals("") && !setting.getKey().equals("17")) {
                    // Flag keys are decimal positions, so parsing the key gives the enum code
                    // directly, e.g. key "9" becomes CutterFault.
                    printerStatus = PrinterStatus.from(Integer.parseInt(setting.getKey()));
                    break;
                }
            }
        }
        return printerStatus;
    }
}
