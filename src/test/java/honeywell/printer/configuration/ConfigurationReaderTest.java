package honeywell.printer.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import honeywell.connection.ConnectionBase;
import honeywell.printer.configuration.dpl.MemoryModules_DPL;
import honeywell.printer.configuration.dpl.NetworkWirelessSettings_DPL;
import honeywell.printer.configuration.dpl.PrinterStatus_DPL;
import honeywell.printer.configuration.expcl.BluetoothConfiguration_ExPCL;
import honeywell.printer.configuration.expcl.PrinterState_ExPCL;
import honeywell.printer.configuration.ez.PrinterOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationReaderTest {

    /** A printer on the other end: answers `reply` once `query` has been written to it. */
    private static class PrinterConnection extends ConnectionBase {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private final String query;
        private final String reply;
        private byte[] pending = new byte[0];
        private boolean open;

        PrinterConnection(String query, String reply) {
            this.query = query;
            this.reply = reply;
        }

        @Override public boolean getIsOpen() { return open; }
        @Override public void open() { open = true; }
        @Override public void close() { open = false; }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            written.write(buffer, offset, length);
            // The reply is queued only when one single write holds exactly the query. Other
            // writes, such as the "///" prefix, queue nothing.
            if (new String(buffer, offset, length, StandardCharsets.ISO_8859_1).equals(query)) {
                pending = reply.getBytes(StandardCharsets.ISO_8859_1);
            }
        }

        @Override
        protected int readAvailable(byte[] buffer) {
            // At most buffer.length bytes are handed out per call, and the rest is kept for the
            // next read. Once drained, every read returns 0.
            int count = Math.min(buffer.length, pending.length);
            System.arraycopy(pending, 0, buffer, 0, count);
            pending = java.util.Arrays.copyOfRange(pending, count, pending.length);
            return count;
        }
    }

    @Test
    public void ezPrinterOptions() throws Exception {
        // In the reply, "S:1" is expected to read back as SDIODevice Bluetooth.
        PrinterConnection connection = new PrinterConnection("\u001b{PO?}", "{PO!D:LP3,N:XYZ123,S:1}\r\n");
        PrinterOptions options = new PrinterOptions(connection);
        options.queryPrinter(2000);

        assertEquals("LP3", options.getPrinterDescription());
        assertEquals("XYZ123", options.getSerialNumber());
        assertEquals(PrinterOptions.SDIODeviceValue.Bluetooth, options.getSDIODevice());
    }

    @Test
    public void expclBluetoothConfiguration() throws Exception {
        // Built without a connection only to get the query text, which the fake connection has to
        // recognise.
        BluetoothConfiguration_ExPCL bluetooth = new BluetoothConfiguration_ExPCL(null);
        PrinterConnection connection = new PrinterConnection(bluetooth.getQuery(),
                "*AGLN:Printer1\r\n*AGDM:1\r\n*AILBA:0010205A1B2C\r\n");
        bluetooth = new BluetoothConfiguration_ExPCL(connection);
        bluetooth.queryPrinter(2000);

        assertEquals("Printer1", bluetooth.getLocalClassicName());
        assertEquals("1", bluetooth.getDiscoverable());
        assertEquals("0010205A1B2C", bluetooth.getBluetoothAddress());
        // AT command mode is entered before the query and left after it.
        assertEquals("///" + bluetooth.getQuery() + "AT*ADDM\r",
                new String(connection.written.toByteArray(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void dplPrinterStatusFlags() throws Exception {
        PrinterStatus_DPL status = new PrinterStatus_DPL(null);
        // The twenty flag letters end at the carriage return, and some text follows after it.
        PrinterConnection connection = new PrinterConnection(status.getQuery(), "NYNNNNNNNNNNNNNNYNNN\rrest");
        status = new PrinterStatus_DPL(connection);
        status.queryPrinter(2000);

        // Flags are named by their position; only the registered positions are kept.
        assertEquals("N", status.queryResult("1"));
        assertEquals("Y", status.queryResult("2"));
        assertEquals("Y", status.queryResult("17"));
        assertNull(status.queryResult("15"));
    }

    @Test
    public void dplPaperOutOrFaultFlagAloneIsAPaperFault() {
        // Flag 2 set with the getters' own flag tokens, flag 10 not reported.
        PrinterStatus_DPL status = new PrinterStatus_DPL(null) {{ set_boolean("2", true, "", ""); }};

        assertTrue(status.getPaperOutFault());
    }

    @Test
    public void dplAvailableBytesOfMissingModuleIsZero() {
        MemoryModules_DPL memory = new MemoryModules_DPL(null);
        memory.update("Module: G\rLABEL1, 120 BYTES, L\r");

        // A module absent from the listing, and an empty module name, both give 0.
        assertEquals(0, memory.getAvailableBytes("D"));
        assertEquals(0, memory.getAvailableBytes(""));
    }

    @Test
    public void dplWepKeyLengths() {
        NetworkWirelessSettings_DPL wireless = new NetworkWirelessSettings_DPL(null);

        // 10 or 26 hex digits, or a passphrase of 5 or 13 ASCII characters.
        assertEquals(-1, wireless.setWEPKey1("0123456789ABCDEF"));
        // A return of 0 marks an accepted key and -1 a refused one, as for the 16 digits above.
        assertEquals(0, wireless.setWEPKey1("0123456789"));
        assertEquals(0, wireless.setWEPKey2("0123456789ABCDEF0123456789"));
        assertEquals(0, wireless.setWEPKey3("abcde"));
        assertEquals(0, wireless.setWEPKey4("passphrase123"));
    }

    @Test
    public void expclStatusPatterns() {
        // The names E and L are registered before update runs, so the two pairs of the reply can
        // be looked up by them.
        PrinterState_ExPCL state = new PrinterState_ExPCL() {{
            m_Query = "\u001bS";
            addName("E", "E");
            addName("L", "L");
        }};
        state.update("E:1;L:2\r\n");

        assertEquals("1", state.queryResult("E"));
        assertEquals("2", state.queryResult("L"));
    }
}
