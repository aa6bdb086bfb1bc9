/*
 * Queries the printer's Bluetooth settings in one batch of AT commands and exposes each reply as a
 * string. The constructor sets the query, the reply footer and the known keys; the parent's update
 * writes the query, reads up to the footer, and stores each "*KEY:value" line whose key was named
 * here, which the getter pairs then read.
 */
package honeywell.printer.configuration.expcl;

import honeywell.connection.ConnectionBase;

public class BluetoothConfiguration_ExPCL extends PrinterState_ExPCL
{
	private static final long serialVersionUID = -6603428134460597476L;

	public BluetoothConfiguration_ExPCL(ConnectionBase connection)
    {
        m_QueryDescription	= "Bluetooth Configuration";
		// Because the query starts with "AT*", the parent's update enters AT command mode before
		// writing it and leaves it afterwards.
		m_Query 			= "AT*AGLN?\rAT*AGLC?\rAT*AGDM?\rAT*AGCM?\rAT*AGPM?\rAT*AMPM?\rAT*AGSM?\rAT*AILBA?\r";
        // The reading stops at this text, so it names the reply to the last command in the query.
        m_QueryResponseFooter = "*AILBA:";
        m_Connection = connection;

		// Only keys added here are kept from the reply, and this order sets the listing order in
		// queryResults and toString.
		addName("*AGLN", "Local Name");
		addName("*AGLC", "Local COD");
		addName("*AMPM", "Power Save Mode");
		addName("*AGSM", "Security Mode");
		addName("*AGDM", "Discoverability Mode");
		addName("*AGCM", "Connectability Mode");
		addName("*AGPM", "Pairing Mode");
		addName("*AILBA", "Local Bluetooth Address");
    }
	
	
	// Security:
	
	public boolean getSecurity_IsPresent()									
	{ 													
		// containsData must come first: isString dereferences the entry and would throw on a
		// missing key.
		return containsData("*AGSM") && isString("*AGSM");
	}
	public String getSecurity() 				
	{ 													
		return parse_string("*AGSM");						
	}


	// BluetoothAddress:
	
	public boolean getBluetoothAddress_IsPresent()									
	{ 													
		return containsData("*AILBA") && isString("*AILBA");
	}
	public String getBluetoothAddress() 				
	{ 													
		return parse_string("*AILBA");						
	}


	// Bondable:
	
	public boolean getBondable_IsPresent()									
	{ 													
		return containsData("*AGPM") && isString("*AGPM");
	}
	public String getBondable() 				
	{ 													
		return parse_string("*AGPM");						
	}


	// Connectable:
	
	public boolean getConnectable_IsPresent()									
	{ 													
		return containsData("*AGCM") && isString("*AGCM");
	}
	public String getConnectable() 				
	{ 													
		return parse_string("*AGCM");						
	}


	// DeviceClass:
	
	public boolean getDeviceClass_IsPresent()									
	{ 													
		return containsData("*AGLC") && isString("*AGLC");
	}
	public String getDeviceClass() 				
	{ 													
		return parse_string("*AGLC");						
	}


	// Discoverable:
	
	public boolean getDiscoverable_IsPresent()									
	{ 													
		return containsData("*AGDM") && isString("*AGDM");
	}
	public String getDiscoverable() 				
	{ 													
		return parse_string("*AGDM");						
	}


	// LocalClassicName:
	
	public boolean getLocalClassicName_IsPresent()									
	{ 													
		return containsData("*AGLN") && isString("*AGLN");
	}
	public String getLocalClassicName() 				
	{ 													
		return parse_string("*AGLN");						
	}


	// PowerSave:

	public boolean getPowerSave_IsPresent()
	{
		return containsData("*AMPM") && isString("*AMPM");
	}
	public String getPowerSave()
	{
		// Returns null when the key was absent from the last reply.
		return parse_string("*AMPM");
	}

}
