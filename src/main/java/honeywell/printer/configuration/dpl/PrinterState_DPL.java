package honeywell.printer.configuration.dpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Common query and parsing code for printer state queries.
 */
public abstract class PrinterState_DPL extends PrinterData_DPL {
    private static final long serialVersionUID = -5021352368562992450L;

    public PrinterState_DPL() {
        super();
    }

    // Queries the corresponding settings from the printer.
    public void queryPrinter(int timeout) throws Exception {
        update(timeout);
    }

    public void update(int timeout) throws Exception {
        if (m_Connection == null) {
            throw new Exception("Connection is null.");
        }

        if (!m_Connection.getIsOpen()) {
            m_Connection.open();
        }

        // Clear the connection's read buffer first. Leftover data from other communications in the read buffer can
        // make the header or footer not exist or be corrupted, so clear it in preparation for the query response.
        m_Connection.clearReadBuffer();

        // Send the query to the connection.
        m_Connection.write(getQuery());

        // A short delay in here so the printer has a chance to start responding before the response footer is
        // looked for.
        Thread.sleep(800);

        // Read the query response.
        String queryResponse = m_Connection.read(m_QueryResponseFooter, timeout);
        update(queryResponse);
    }

    // Parses generic setting pairs from the print query's response.
    @Override
    protected HashMap<String, NameValue> querySettings(String settingData) throws IllegalStateException {
        HashMap<String, NameValue> settings = new HashMap<>();

        int headerStartIndex = settingData.indexOf(m_QueryResponseHeader);
        int headerEndIndex;
        if (headerStartIndex == -1)
        {
            // Header not found.
            return settings;
        }
        headerEndIndex = headerStartIndex + m_QueryResponseHeader.length();

        settingData = settingData.substring(headerEndIndex);

        if (m_Names.containsKey("")) {
            // No parsing, get the entire response.
            settings.put("", new NameValue("", settingData));
        }
        else if (m_Query.equals("")) {
            // Special case for single-character flags, named by their position starting at 1.
            if (settingData.equals("")) {
                return settings;
            }
            else {
                settingData = settingData.replaceAll("", "");
                settingData = settingData.substring(0, settingData.indexOf("\r"));
                // Remove ':' spacers.
                settingData = settingData.replace(":", "");

                for (int index = 0; index < settingData.length(); index++) {
                    String name = Integer.toString(index + 1);
                    String value = settingData.substring(index, index + 1);

                    if (settings.containsKey(name)) {
                        throw new IllegalStateException("Duplicate parameter '" + name + "' found in query '" + m_Query + "': " + settingData);
                    }
                    else if (m_Names.containsKey(name)) {
                        settings.put(name, new NameValue(name, value));
                    }
                }
            }
        }
        else if (m_Query.equals("")) {
            // Special case for modules format. "Module: #;" at the beginning of the value, no spaces after field names.
            int moduleSubstringIndex = settingData.indexOf("Module: ");

            if (moduleSubstringIndex == -1) {
                // "Module: " not found.
                return settings;
            }

            // settingData now starts right after the first "Module: ".
            settingData = settingData.substring(moduleSubstringIndex + 8);
            int internalFontsSubstringIndex = settingData.indexOf("INTERNAL FONTS:\r");
            if (internalFontsSubstringIndex == -1) {
                // Internal fonts not found.
                return settings;
            }
            String internalFonts = settingData.substring(internalFontsSubstringIndex);
            // Cut the "INTERNAL FONTS:" information off so moduleSettings contains only the module IDs and values split up by "Module: ".
            String moduleSettings = settingData.substring(0, internalFontsSubstringIndex);

            List<String> modules = new ArrayList<>(Arrays.asList(moduleSettings.split("Module: ")));
            // Add the internal fonts information back at the end of the modules list to parse it with the modules.
            modules.add(internalFonts);

            // Each element of "modules" should represent each module present in the printer.
            for (String module : modules) {
                String name;
                String value;

                internalFontsSubstringIndex = module.indexOf("INTERNAL FONTS:\r");
                if (internalFontsSubstringIndex != -1) {
                    name = "Internal Fonts";
                    value = module.substring(internalFontsSubstringIndex + 16);
                }
                else {
                    name = module.substring(0, 1);
                    value = module.substring(1 + 1);
                }

                if (settings.containsKey(name)) {
                    throw new IllegalStateException("Duplicate parameter '" + name + "' found in query '" + m_Query + "': " + moduleSettings);
                }
                else if (m_Names.containsKey(name)) {
                    settings.put(name, new NameValue(name, value));
                }
            }
        }
        else {
            settingData = settingData.trim();
            settingData = settingData.replaceAll("", "");

            List<String> settingsParsed = new ArrayList<>(Arrays.asList(settingData.split(";")));
            Iterator<String> settingsIterator = settingsParsed.iterator();

            // Number of known settings found so far.
            int i = 0;
            // Run until all names have been found or all pairs have been processed.
            do {
                if (!settingsIterator.hasNext()) {
                    return settings;
                }

                String name;
                String value;
                String keyword;
                int temp_int;

                String pair = settingsIterator.next();

                // Handle each individual setting.
                if (pair.contains("") && pair.indexOf("") == 0) {
                    // Four-character field name at the start.
                    name = pair.substring(0, 3 + 1);
                    value = pair.substring(3 + 1);
                }
                else if (pair.contains("")) {
                    // Three-character field name, no space after it.
                    name = pair.substring(0, 2 + 1);
                    value = pair.substring(2 + 1);
                }
                else if (pair.contains("")) {
                    if (pair.contains("")) {
                        // No spaces at all.
                        pair = pair.replace(" ", "");
                        name = pair.substring(0, 7 + 1);
                        value = pair.substring(7 + 1 + 1);
                    }
                    else if (pair.contains("")) {
                        // No spaces.
                        pair = pair.replace(" ", "");
                        name = pair.substring(0, 6 + 1);
                        value = pair.substring(6 + 1 + 1);
                    }
                    else {
                        // Field name somewhere inside the pair.
                        temp_int = pair.indexOf("");
                        name = pair.substring(temp_int, temp_int + 3 + 1 - 1);
                        value = pair.substring(temp_int + 3 + 1 + 1);
                    }
                }
                else if (pair.contains("") || pair.contains("") || pair.contains("") || pair.contains("") || pair.contains("") || pair.contains("GMT") || pair.contains("") || pair.contains("")) {
                    // Three-character field name.
                    name = pair.substring(0, 2 + 1);
                    value = pair.substring(2 + 1);
                }
                else {
                    // Standard two-character field name.
                    name = pair.substring(0, 2);
                    value = pair.substring(2);
                }

                if (settings.containsKey(name)) {
                    throw new IllegalStateException("Duplicate parameter '" + name + "' found in query '" + m_Query + "': " + settingData);
                }
                else if (m_Names.containsKey(name)) {
                    settings.put(name, new NameValue(name, value));
                    ++i;
                    continue;
                }

                // This is a container value. Go in and strip it out.
                temp_int = value.indexOf("[");
                if (value.length() != 0 && temp_int != -1) {
                    // Remove the field name.
                    value = value.substring(temp_int + 1);
                }
                // Remove the closing "]" from the end.
                temp_int = value.lastIndexOf("]");
                if (temp_int != -1) {
                    value = value.substring(0, temp_int);
                }

                // Containers whose child settings are split on colons outside of quotes.
                boolean isListContainer = (name.equals("") && m_QueryDataType == QueryDataType.AvalancheEnabler)
                        || (name.equals("") && m_QueryDataType == QueryDataType.AirWatch)
                        || (name.equals("") && m_QueryDataType == QueryDataType.AutoUpdate)
                        || (name.equals("") && m_QueryDataType == QueryDataType.Bluetooth)
                        || (name.equals("XX") && m_QueryDataType == QueryDataType.PrinterInformation)
                        || (name.equals("") && m_QueryDataType == QueryDataType.SystemSettings)
                        || (name.equals("") && m_QueryDataType == QueryDataType.SmartBattery);

                if (!isListContainer) {
                    if (name.equals("")) {
                        if (m_QueryDataType == QueryDataType.NetworkGeneral) {
                            // Cut the value down to the section between the markers.
                            temp_int = value.indexOf("");
                            if (value.length() != 0 && temp_int != -1) {
                                value = value.substring(temp_int + 2);
                            }
                            temp_int = value.indexOf("");
                            if (temp_int != -1) {
                                value = value.substring(0, temp_int);
                            }
                            else {
                                temp_int = value.indexOf("]WIFI");
                                if (temp_int != -1) {
                                    value = value.substring(0, temp_int);
                                }
                            }
                        }
                        else if (m_QueryDataType == QueryDataType.NetworkEthernet) {
                            // Remove the section prefix from the value.
                            temp_int = value.indexOf("");
                            if (value.length() != 0 && temp_int != -1) {
                                value = value.substring(temp_int + 3);
                            }
                            temp_int = value.indexOf("]");
                            if (temp_int != -1) {
                                value = value.substring(0, temp_int);
                            }
                        }
                        else if (m_QueryDataType == QueryDataType.NetworkWireless) {
                            keyword = "";
                            temp_int = -1;
                            m_moduleType = WiFiModuleValue.Unknown;

                            // Clean the keyword off of the beginning of the value.
                            if (value.contains("WIFI[G[")) {
                                m_moduleType = WiFiModuleValue.General;
                                temp_int = value.indexOf("WIFI[G[");
                                keyword = "WIFI[G[";
                            }
                            else if (value.contains("WIFI[DO1[")) {
                                m_moduleType = WiFiModuleValue.DO1;
                                temp_int = value.indexOf("WIFI[DO1[");
                                keyword = "WIFI[DO1[";
                            }
                            else if (value.contains("WIFI[SV1[")) {
                                m_moduleType = WiFiModuleValue.Silex;
                                temp_int = value.indexOf("WIFI[SV1[");
                                keyword = "WIFI[SV1[";
                            }
                            else if (value.contains("WIFI[DV1[")) {
                                m_moduleType = WiFiModuleValue.DPAC1;
                                temp_int = value.indexOf("WIFI[DV1[");
                                keyword = "WIFI[DV1[";
                            }
                            else if (value.contains("WIFI[DV2[")) {
                                m_moduleType = WiFiModuleValue.DPAC2;
                                temp_int = value.indexOf("WIFI[DV2[");
                                keyword = "WIFI[DV2[";
                            }

                            // Without a known keyword, temp_int is -1 and the value is kept whole.
                            if (value.length() != 0 && temp_int != -1) {
                                // Remove the field name.
                                value = value.substring(temp_int + keyword.length());
                            }

                            temp_int = value.indexOf("]");

                            if (temp_int != -1) {
                                value = value.substring(0, temp_int);
                            }
                        }

                        if (m_QueryDataType == QueryDataType.NetworkEthernet
                                || m_QueryDataType == QueryDataType.NetworkGeneral
                                || m_QueryDataType == QueryDataType.NetworkWireless) {
                            // The value was cut down to the bare minimum. Parse the child settings.
                            List<String> valueParsed = new ArrayList<>(Arrays.asList(value.split(":")));

                            for (String pair_child : valueParsed) {
                                if (!pair_child.equals("") && pair_child.contains(",")) {
                                    temp_int = pair_child.indexOf(",");
                                    String childName = pair_child.substring(0, temp_int);
                                    String childValue = pair_child.substring(temp_int + 1);

                                    if (settings.containsKey(childName)) {
                                        throw new IllegalStateException("Duplicate parameter '" + name + "' found in query '" + m_Query + "': " + settingData);
                                    }
                                    else if (m_Names.containsKey(childName)) {
                                        settings.put(childName, new NameValue(childName, childValue));
                                        ++i;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    if (name.equals("XX") && m_QueryDataType == QueryDataType.PrinterInformation) {
                        value = value.replaceAll("", "4,$1&$2&$3").replaceAll("", "");
                    }

                    // Construct a new settings list with the child settings.
                    // Values such as passwords can contain colons that are not delimiters, so only split on colons outside of quotes.
                    List<String> valueParsed = new ArrayList<>(Arrays.asList(value.split(":(?=([^']*'[^']*')*[^']*$)")));

                    for (String pair_child : valueParsed) {
                        if (!pair_child.equals("")) {
                            temp_int = pair_child.indexOf(",");
                            String childName = pair_child.substring(0, temp_int);
                            String childValue = pair_child.substring(temp_int + 1);

                            if (name.equals("XX") && m_QueryDataType == QueryDataType.PrinterInformation
                                    && (childName.equals("4") || childName.equals(""))) {
                                // Restore the ':' characters that were replaced by '&'.
                                childValue = childValue.replace("&", ":");
                            }

                            if (settings.containsKey(childName)) {
                                throw new IllegalStateException("Duplicate parameter '" + name + "' found in query '" + m_Query + "': " + settingData);
                            }
                            else if (m_Names.containsKey(childName)) {
                                settings.put(childName, new NameValue(childName, childValue));
                                ++i;
                            }
                        }
                    }
                }
            } while (i < m_Names.size());
        }

        return settings;
    }
}
