package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the printer's wireless network settings. Each property is keyed by a field code
 * string ("1" to "72") that is shared by its getter, its setter and the display name added in the
 * constructor. Setters return -1 when the input is refused here, and in that case nothing is set;
 * otherwise they return the set_* result.
 */
public class NetworkWirelessSettings_DPL extends PrinterState_DPL 
{
	/**
	 * This is fixed so that serialized instances stay readable across builds. Changing it makes
	 * previously serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = -2570839958974736833L;

	
	// ENUM TYPES
	public enum  IPAddressMethodValue
	{
		/**
		 * Each number is the character code of the one-letter value the printer stores: N 78, B
		 * 66, Y 89. Unknown (999) is only a read-back result, and the setter refuses it.
		 */
		Unknown( 999 ),
		Static( 78 ),	// 'N'
		BootP( 66 ),	// 'B'
		DHCP( 89 );		// 'Y'
	    
		private int m_Value;
	    
		private IPAddressMethodValue (int value) { m_Value = value; }
		public int value() {return m_Value;} 
	}
	
	/**
	 * Each number is the character code of a one-letter value: H 72, P 80. Unknown (999) is the
	 * read-back result when no letter matches.
	 */
	public enum  NetworkTypeValue
	{
		AdHoc( 72 ),			// 'H'
		Infrastructure( 80 ),	// 'P'
		Unknown( 999 );
	    
		private int m_Value;
	    
		private NetworkTypeValue (int value) { m_Value = value; }
		public int value() {return m_Value;} 

	}

	/**
	 * value() is the numeric code written with set_long and matched on read. Declaration order
	 * does not matter to either direction.
	 */
	public enum  NetworkAuthenticationTypeValue
	{
		Unknown( 999 ),
		Disable( 0 ),
		LEAP_WEP( 1 ),
		WPA_PSK( 2 ),
		WPA_Enterprise( 3 ),
		WPA_LEAP( 4 ),
		WPA2_PSK( 5 ),
		WPA2_Enterprise( 6 );
	    
		private int m_Value;
	    
		private NetworkAuthenticationTypeValue (int value) { m_Value = value; }
		public int value() {return m_Value;} 
	}

	public enum  EAPTypeValue
	{
		Unknown( 999 ),
		TLS( 13 ),
		LEAP( 17 ),
		TTLS( 21 ),
		PEAP( 25 ),
		FAST( 43 );
	    
		private int m_Value;
	    
		private EAPTypeValue (int value) { m_Value = value; }
		public int value() {return m_Value;} 
	}

	public enum  Phase2MethodValue
	{
		Unknown( 999 ),
		None( 0 ),
		EAP_GTC( 1 ),
		EAP_MSCHAPv2( 2 ),
		EAP_MD5( 3 ),
		GTC( 4 ),
		MSCHAPv2( 5 ),
		MSCHAP( 6 ),
		CHAP( 7 ),
		EAP_TLS( 8 );
	    
		private int m_Value;
	    
		private Phase2MethodValue (int value) { m_Value = value; }
		public int value() {return m_Value;} 
	}

	/**
	 * 5 and 13 match the ASCII passphrase lengths given for 64-bit and 128-bit WEP keys at the key
	 * setters. 0 is open authentication.
	 */
	public enum  WEPAuthenticationMethodValue
	{
		Open( 0 ),
		WEP40_SharedKey( 5 ),
		WEP128_SharedKey( 13 ),
		
		Unknown( 999 ); 
	    
		private int m_Value;
	    
		private WEPAuthenticationMethodValue (int value) { m_Value = value; }
		public int value() {return m_Value;} 
	}

	/**
	 * Only Key1 to Key4 are real key slots. Unset (998) and Unknown (999) lie outside the 1 to 4
	 * range the field comment lists.
	 */
	public enum  WEPKeySelectedValue
	{
		Unset( 998 ),
		Unknown( 999 ),
		Key1( 1 ),
		Key2( 2 ),
		Key3( 3 ),
		Key4( 4 );
	    
		private int m_Value;
	    
		private WEPKeySelectedValue (int value) { m_Value = value; }
		public int value() {return m_Value;} 
	}

	/**
	 * Each code is a single bit, one per cipher, so the codes could combine as a mask. The getter
	 * matches only whole single values.
	 */
	public enum  GroupCipherValue
	{
		Unknown( 999 ),
		None( 0x01 ),
		WEP40( 0x02 ),
		WEP104( 0x04 ),
		TKIP( 0x08 ),
		CCMP_AES( 0x10 ),
		CKIP( 0x20 ),
		CMIC( 0x40 ),
		CKIP_CMIC( 0x80 );
	    
		private int m_Value;
	    
		private GroupCipherValue (int value) { m_Value = value; }
		public int value() {return m_Value;} 
	}

	/**
	 * The codes are 0 to 5 as listed at the radio mode field; Unknown (999) is read-back only.
	 */
	public enum  RadioModeValue
	{
		Unknown( 999 ),
		Default( 0 ),
		A( 1 ),
		BG( 2 ),
		ABG( 3 ),
		B( 4 ),
		G( 5 );
	    
		private int m_Value;
	    
		private RadioModeValue (int value) { m_Value = value; }
		public int value() {return m_Value;} 
	}

	/**
	 * Each code must be unique, because the getter returns the first constant whose code equals
	 * the stored number.
	 */
	public enum  RegulatoryDomainValue 
	{
		 Unknown( 999 ),
		 WORLD_WIDE_ROAMING( 0 ),
		 ALBANIA( 8 ),
		 ALGERIA( 12 ),
		 ARGENTINA( 32 ),
		 ARMENIA( 51 ),
		 AUSTRALIA( 36 ),
		 AUSTRIA( 40 ),
		 AZERBAIJAN( 31 ),
		 BAHRAIN( 48 ),
		 BELARUS( 112 ),
		 BELGIUM( 56 ),
		 BELIZE( 84 ),
		 BOLIVIA( 68 ),
		 BOSNIA_HERZEGOWANIA( 70 ),
		 BRAZIL( 76 ),
		 BRUNEI_DARUSSALAM( 96 ),
		 BULGARIA( 100 ),
		 CANADA( 124 ),
		 CHILE( 152 ),
		 CHINA( 156 ),
		 COLOMBIA( 170 ),
		 COSTA_RICA( 188 ),
		 CROATIA( 191 ),
		 CYPRUS( 196 ),
		 CZECH( 203 ),
		 DENMARK( 208 ),
		 DOMINICAN_REPUBLIC( 214 ),
		 ECUADOR( 218 ),
		 EGYPT( 818 ),
		 EL_SALVADOR( 222 ),
		 ESTONIA( 233 ),
		 FAEROE_ISLANDS( 234 ),
		 FINLAND( 246 ),
		 FRANCE( 250 ),
		 FRANCE2( 255 ),
		 GEORGIA( 268 ),
		 GERMANY( 276 ),
		 GREECE( 300 ),
		 GUATEMALA( 320 ),
		 HONDURAS( 340 ),
		 HONG_KONG( 344 ),
		 HUNGARY( 348 ),
		 ICELAND( 352 ),
		 INDIA( 356 ),
		 INDONESIA( 360 ),
		 IRAN( 364 ),
		 IRAQ( 368 ),
		 IRELAND( 372 ),
		 ISRAEL( 376 ),
		 ITALY( 380 ),
		 JAMAICA( 388 ),
		 JAPAN( 392 ),
		 JAPAN_JP1( 393 ),
		 JAPAN_JP0( 394 ),
		 JAPAN_JP1_1( 395 ),
		 JAPAN_JE1( 396 ),
		 JAPAN_JE2( 397 ),
		 JAPAN_JP6( 399 ),
		 JORDAN( 400 ),
		 KAZAKHSTAN( 398 ),
		 KENYA( 404 ),
		 KOREA_NORTH( 408 ),
		 KOREA_ROC( 410 ),
		 KOREA_ROC2( 411 ),
		 KOREA_ROC3( 412 ),
		 KUWAIT( 414 ),
		 LATVIA( 428 ),
		 LEBANON( 422 ),
		 LIBYA( 434 ),
		 LIECHTENSTEIN( 438 ),
		 LITHUANIA( 440 ),
		 LUXEMBOURG( 442 ),
		 MACAU( 446 ),
		 MACEDONIA( 807 ),
		 MALAYSIA( 458 ),
		 MALTA( 470 ),
		 MEXICO( 484 ),
		 MONACO( 492 ),
		 MOROCCO( 504 ),
		 NETHERLANDS( 528 ),
		 NETHERLAND_ANTILLES( 530 ),
		 NEW_ZEALAND( 554 ),
		 NICARAGUA( 558 ),
		 NORWAY( 578 ),
		 OMAN( 512 ),
		 PAKISTAN( 586 ),
		 PANAMA( 591 ),
		 PARAGUAY( 600 ),
		 PERU( 604 ),
		 PHILIPPINES( 608 ),
		 POLAND( 616 ),
		 PORTUGAL( 620 ),
		 PUERTO_RICO( 630 ),
		 QATAR( 634 ),
		 ROMANIA( 642 ),
		 RUSSIA( 643 ),
		 SAUDI_ARABIA( 682 ),
		 MONTENEGRO( 891 ),
		 SINGAPORE( 702 ),
		 SLOVAKIA( 703 ),
		 SLOVENIA( 705 ),
		 SOUTH_AFRICA( 710 ),
		 SPAIN( 724 ),
		 SRILANKA( 144 ),
		 SWEDEN( 752 ),
		 SWITZERLAND( 756 ),
		 SYRIA( 760 ),
		 TAIWAN( 158 ),
		 THAILAND( 764 ),
		 TRINIDAD_Y_TOBAGO( 780 ),
		 TUNISIA( 788 ),
		 TURKEY( 792 ),
		 UAE( 784 ),
		 UKRAINE( 804 ),
		 UNITED_KINGDOM( 826 ),
		 UNITED_STATES( 840 ),
		 UNITED_STATES_PS( 842 ),
		 URUGUAY( 858 ),
		 UZBEKISTAN( 860 ),
		 VENEZUELA( 862 ),
		 VIET_NAM( 704 ),
		 YEMEN( 887 ),
		 ZIMBABWE( 716);
	    
		private int m_Value;
	    
		private RegulatoryDomainValue (int value) { m_Value = value; }
		public int value() {return m_Value;}  
	}

	
	public NetworkWirelessSettings_DPL(ConnectionBase connection)
	{
		m_QueryDescription = "Network Wireless Settings";
		m_QueryDataType = PrinterData_DPL.QueryDataType.NetworkWireless;
		// The header starts with the octal escape \002, the control character with code 2, and
		// leaves three '[' brackets open. m_ConfigFooter closes the same three, so the two strings
		// must change together.
		m_ConfigHeader = "\002KcNE[WIFI[DO1[";
		m_ConfigFooter = "]]];";
		m_Connection = connection;
		
		// The keys are the field codes used by the accessors below. Codes 5 to 19, 37 to 39 and 71
		// have no name here. Fields marked WRITE-ONLY have only setters in this class, and those
		// marked READ ONLY have only getters.
		addName( "1", "Static DNS" );
		addName( "2", "Preferred DNS Server" );
		addName( "3", "Secondary DNS Server" );
		addName( "4", "DNS Suffix, Static Gateway" );
		addName( "20", "Inactive Timeout" );
		addName( "21", "IP Address Method" );
		addName( "22", "Active IP Address" );
		addName( "23", "Active Subnet Mask" );
		addName( "24", "Active Gateway Address" );
		addName( "25", "Printer DNS name" );
		addName( "26", "Register to DNS" );
		addName( "27", "Use DNS Suffix" );
		addName( "28", "UDP Port" );
		addName( "29", "TCP Port" );
		addName( "30", "Enable Connection Status Report" );
		addName( "31", "DHCP User Class Option" );
		addName( "32", "Static IP Address" );
		addName( "33", "Static Subnet Mask" );
		addName( "34", "Static Gateway" );
		addName( "35", "LPD Port" );
		addName( "36", "LPD Enable" );
		addName( "40", "Network Type" );
		addName( "41", "ESSID" );
		addName( "42", "Network Authentication" );
		addName( "43", "EAP Type" );
		addName( "44", "Phase 2 Method(Inner authentication)" );
		addName( "45", "User Name (WRITE-ONLY)" );
		addName( "46", "Password (WRITE-ONLY)" );
		addName( "47", "Passphrase (WRITE-ONLY)" );
		addName( "48", "WEP data encryption" );
		addName( "49", "WEP AP authentication" );
		addName( "50", "WEP Key Selected" );
		addName( "51", "WEP Key 1 (WRITE-ONLY)" );
		addName( "52", "WEP Key 2 (WRITE-ONLY)" );
		addName( "53", "WEP Key 3 (WRITE-ONLY)" );
		addName( "54", "WEP Key 4 (WRITE-ONLY)" );
		addName( "55", "Show Signal Strength" );
		addName( "56", "Power Saving Mode" );
		addName( "57", "Group Cipher" );
		addName( "58", "MAC Address" );
		addName( "59", "Regulatory Domain" );
		addName( "60", "Radio Physical Mode" );
		addName( "61", "Minimum Active Channel Dwell Time" );
		addName( "62", "Maximum Active Channel Dwell Time" );
		addName( "63", "Active Scanning Radio Channel" );
		addName( "64", "Hexadecimal Pass Phrase (WRITE-ONLY)" );
		addName( "65", "Use Hexadecimal PSK" );
		addName( "66", "WiFi Testing Mode" );
		addName( "67", "Use Client Certificate" );
		addName( "68", "Signal Strength ( ~RSSI  - READ ONLY)" );
		addName( "69", "SSL Port" );
		addName( "70", "DHCP Host Name ( DHCP Option 12 - READ ONLY)" );
		addName( "72", "WiFi Enable" );
	}

	
	
	// PROPERTIES
	
	
	// " 1* N         X  Static DNS,  Default = "N"
	// "        Y = On, N = Off
	public boolean getStaticDNS( )
	{
		// Y/N field: "Y" reads as true and "N" as false, and the setter writes the same letters.
		return parse_boolean( "1", "Y", "N" );
	}
	
	public int setStaticDNS( boolean booleanValue )
	{
		return set_boolean( "1", booleanValue, "Y", "N" );
	}

	// " 2* 0             Preferred DNS Server
	public String getPreferredDNSServerIP( )
	{
		return parse_string( "2" );
	}
	
	public int setPreferredDNSServerIP( String ipAddress )
	{
		return set_string( "2", "'" + ipAddress + "'" );
	}
	
	
	// " 3* 0             Secondary DNS Server
	public String getSecondaryDNSServerIP( )
	{
		return parse_string( "3" );
	}
	
	public int setSecondaryDNSServerIP( String ipAddress )
	{
		// The address is sent quoted and unchecked, in the same form as the preferred server.
		return set_string( "3", "'" + ipAddress + "'" );
	}

	// " 4* ""            DNS Suffix, Static Gateway,  Default = Null
	public String getDNSSuffix( )
	{
		return parse_string( "4" );
	}
	
	public int setDNSSuffix( String dnsSuffix )
	{
		// The 64-character limit is checked before the quotes are added, so up to 66 characters
		// are sent. A null suffix throws NullPointerException at the length call rather than
		// returning -1.
		int returnValue = -1;
		
		// 4 = DNS Suffix, Static Gateway,  Default = Null (S)
		//   #DNS Suffix (D) 
	
		if ( dnsSuffix.length( ) <= 64  )
			returnValue = set_string( "4", "'" + dnsSuffix + "'");
		
		return returnValue;
	}

	// "20 0        TS  Inactive Timeout,  Default = Disabled"
	//   0 ~ 99990 seconds (0 = disable)
	public long getInactiveTimeout( )
	{
		return parse_long( "20" );
	}
	
	public int setInactiveTimeout( long timeout )
	{
		int returnValue = -1;

		// 0 to 99990 seconds inclusive, with 0 meaning disabled. Any value outside that range
		// returns -1 and is not sent.
		if( ( timeout >= 0 ) && ( timeout <= 99990 ) )
			returnValue =  set_long( "20", timeout );

		return returnValue ;
	}

	// "21 N        S  IP Address Method, Default = "N"
	public IPAddressMethodValue getIPAddressMethod( )
	{
		IPAddressMethodValue returnValue = IPAddressMethodValue.Unknown;
		
		if ( containsData( "21" ) )
		{
			for( IPAddressMethodValue enumValue : IPAddressMethodValue.values() )
			{
				// The field holds a one-letter code, and each constant stores that letter's
				// character value, so "Y" (89) maps to DHCP. A stored letter with no constant, or
				// a longer string, leaves the result Unknown.
				if ( Character.toString( (char)enumValue.value( ) ).equals( parse_string( "21" ) ) )
				{
					returnValue = enumValue;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	
	public int setIPAddressMethod(  IPAddressMethodValue enumValue )
	{
		int returnValue = -1;
		
		// Unknown has no one-letter code, so it is refused with -1. Other values go out as their
		// letter, e.g. BootP (66) is sent as "B", without the single quotes the other string
		// setters add.
		if( enumValue != IPAddressMethodValue.Unknown )
			returnValue = set_string( "21", Character.toString( (char)enumValue.value( ) ) );

		return returnValue;
	}

	// "22 1                            Active IP Address
	public String getActiveIPAddress( )
	{
		return parse_string( "22" );
	}
	
	// "23   255.255.255.255            Active Subnet Mask
	public String getActiveSubnetMask( )
	{
		return parse_string( "23" );
	}

	// "24 1                            Active Gateway Address
	public String getActiveGatewayAddress( )
	{
		return parse_string( "24" );
	}

	// "25 NPIXXXXXXXXXXXX              Printer DNS name, Default = Null (S)
	public String getPrinterDNSName( )
	{
		return parse_string( "25" );
	}
	
	public int setPrinterDNSName( String dnsName )
	{
		// The name is quoted and sent with no length or character check.
		return set_string( "25", "'" + dnsName + "'" );
	}

	// "26 N         X  Register to DNS,  Default = "N"
	public boolean getRegisterToDNS( )
	{
		return parse_boolean( "26", "Y", "N" );
	}
	
	public int setRegisterToDNS( boolean booleanValue )
	{
		return set_boolean( "26", booleanValue, "Y", "N" );
	}

	// "27 N      S  X  Use DNS Suffix,  Default = "N"
	public boolean getUseDNSSuffix( )
	{
		return parse_boolean( "27", "Y", "N" );
	}
	
	public int setUseDNSSuffix( boolean booleanValue )
	{
		return set_boolean( "27", booleanValue, "Y", "N" );
	}

	// "28 6101     S     UDP Port,  Default = 6101
	//            0 ~ 65535
	public long getUDPPort( )
	{
		return parse_long( "28" );
	}
	
	public int setUDPPort( long portValue )
	{
		int returnValue = -1;

		// Ports 0 to 65535 inclusive are accepted. -1 or 65536 return -1 and are not sent.
		if( ( portValue >= 0 ) && ( portValue <= 65535 ) )
			returnValue =  set_long( "28", portValue );

		return returnValue;
	}

	// "29 6100     S     TCP Port,  Default = 6100
	//            0 ~ 65535
	public long getTCPPort( )
	{
		return parse_long( "29" );
	}
	
	public int setTCPPort( long portValue )
	{
		int returnValue = -1;

		// Ports 0 to 65535 inclusive are accepted; anything else returns -1.
		if( ( portValue >= 0 ) && ( portValue <= 65535 ) )
			returnValue =  set_long( "29", portValue );

		return returnValue;
	}

	// "30 N        S   X  Enable Connection Status Report,  Default = 0"
	public boolean getEnableConnectionStatusReport( )
	{
		return parse_boolean( "30", "Y", "N" );
	}
	
	public int setEnableConnectionStatusReport( boolean booleanValue )
	{
		return set_boolean( "30", booleanValue, "Y", "N" );
	}

	// "31 ""       S       DHCP User Class Option,  Default = 
	public byte[] getDHCPUserClassOption( )
	{
		// getBytes() uses the platform default charset, so non-ASCII content can give different
		// bytes on different hosts.
		return parse_string( "31" ).getBytes( );
	}

	// "32 0.0.0.0             Static IP Address
	public String getStaticIPAddress( )
	{
		return parse_string( "32" );
	}
	
	public int setStaticIPAddress( String ipAddress )
	{
		// The address is quoted and sent unchecked; a null argument becomes the text null inside
		// the quotes.
		return set_string( "32", "'" + ipAddress + "'" );
	}
	

	// "33 255.255.255.255     Static Subnet Mask, Default = 255.255.255.0
	public String getStaticSubnetMask( )
	{
		return parse_string( "33" );
	}
	
	public int setStaticSubnetMask( String subnetMask )
	{
		return set_string( "33", "'" + subnetMask + "'" );
	}

	// "34 0.0.0.0             Static Gateway
	public String getStaticGateway( )
	{
		return parse_string( "34" );
	}
	
	public int setStaticGateway( String gateway )
	{
		// The gateway is quoted and sent unchecked.
		return set_string( "34", "'" + gateway + "'" );
	}

	// "35 515                 LPD Port,  Default = 515
	//             0 ~ 65535
	public long getLPDPort( )
	{
		return parse_long( "35" );
	}
	
	public int setLPDPort( long portValue )
	{
		int returnValue = -1;

		// Ports 0 to 65535 inclusive are accepted; anything else returns -1.
		if( ( portValue >= 0 ) && ( portValue <= 65535 ) )
			returnValue =  set_long( "35", portValue );

		return returnValue;
	}

	// "36 0                   LPD Enable,  Default 0 = No (LPD Disable)"
	public boolean getLPDEnable( )
	{
		// This field uses "1" and "0", not Y/N; true reads as LPD enabled.
		return parse_boolean( "36", "1", "0" );
	}
	
	public int setLPDEnable( boolean booleanValue )
	{
		return set_boolean( "36", booleanValue, "1", "0" );
	}

	// "40 N           S       Network Type,  Default = "N" (No Wireless LAN Installed )"
	public NetworkTypeValue getNetworkType( )
	{
		NetworkTypeValue returnValue = NetworkTypeValue.Unknown;
		
		if ( containsData( "40" ) )
		{
			for( NetworkTypeValue enumValue : NetworkTypeValue.values() )
			{
				// The field comment gives "N" as the default, but no NetworkTypeValue has the
				// value 78, so a printer with no wireless LAN reads back as Unknown.
				if ( Character.toString( (char)enumValue.value( ) ).equals( parse_string( "40" ) ) )
				{
					returnValue = enumValue;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	public int setNetworkType(  NetworkTypeValue networkType )
	{
		int returnValue = -1;
		
		// As with the IP address method, the constant's value is sent as its single letter, e.g.
		// AdHoc (72) as "H", unquoted. Unknown is refused with -1.
		if( networkType != NetworkTypeValue.Unknown )
			returnValue = set_string( "40", Character.toString( (char)networkType.value( ) ) );

		return returnValue;
	}

	
	
	// "41 """"        S       ESSID Name,  Default = ""
	public String getESSID( )
	{
		return parse_string( "41" );
	}
	
	public int setESSID( String waveSSID )
	{
		// The 128-character limit applies to the bare SSID; the quoted text sent can reach 130
		// characters. A null SSID throws NullPointerException at the length call.
		int returnValue = -1;
		
		// 41 """"        S       ESSID Name,  Default = ""  (S)
		//   Printer Wireless SSID (D)

		// ESSID : maximum string length = 128
		if( waveSSID.length( ) <= 128 )
			returnValue = set_string( "41", "'" + waveSSID + "'" );

		return returnValue;
	}

	
	
	// "42 1           S       Network Authentication,  Default = 1"
	//                 0 = Disable
	//                 1 = LEAP (WEP)
	//                 2 = WPA (PSK)
	//                 3 = WPA (Enterprise)
	//                 4 = WPA (LEAP)
	//                 5 = WPA2 (PSK)
	//                 6 = WPA2 (Enterprise)
	
	public NetworkAuthenticationTypeValue getNetworkAuthenticationType( )
	{
		NetworkAuthenticationTypeValue returnValue = NetworkAuthenticationTypeValue.Unknown;
		
		if ( containsData( "42" ) )
		{
			for( NetworkAuthenticationTypeValue enumValue : NetworkAuthenticationTypeValue.values() )
			{
				// The stored number is narrowed to int and compared with each constant's code.
				// Only an exact match is returned; an absent field or any other code gives
				// Unknown.
				if ( enumValue.value( ) == (int)parse_long( "42" ) )
				{
					returnValue = enumValue;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	public int setNetworkAuthenticationType( NetworkAuthenticationTypeValue networkAuthenticationType )
	{
		// The numeric code is sent with set_long. Unknown is refused with -1 because 999 is not
		// one of the listed codes 0 to 6.
		int returnValue = -1;
		
		// 42 1           S       Network Authentication,  Default = 0 (D) 
		//                 0 = Disable
		//                 1 = LEAP (WEP)
		//                 2 = WPA (PSK)
		//                 3 = WPA (Enterprise)
		//                 4 = WPA (LEAP)
		//                 5 = WPA2 (PSK)
		//                 6 = WPA2 (Enterprise)

		if( networkAuthenticationType != NetworkAuthenticationTypeValue.Unknown )
			returnValue = set_long( "42", networkAuthenticationType.value( ) );
		
		return returnValue;
	}

	
	
	// "43 25          S       EAP Type,  Default = 1"
	//                 13 = EAP-TLS
	//                 17 = EAP-LEAP
	//                 21 = EAP-TTLS
	//                 25 = EAP-PEAP
	//                 43 = EAP-FAST
	
	public EAPTypeValue getEAPType( )
	{
		EAPTypeValue returnValue = EAPTypeValue.Unknown;
		
		if ( containsData( "43" ) )
		{
			for( EAPTypeValue enumValue : EAPTypeValue.values() )
			{
				// The field comment gives 1 as the default, but no EAPTypeValue has code 1, so
				// that reading comes back as Unknown.
				if ( enumValue.value( ) == (int)parse_long( "43" ) )
				{
					returnValue = enumValue;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	public int setEAPType( EAPTypeValue eapType )
	{
		// Only the five listed EAP codes are sent; Unknown is refused with -1.
		int returnValue = -1;
		
		if( eapType != EAPTypeValue.Unknown )
			returnValue = set_long( "43", eapType.value( ) );

		return returnValue;
	}

	
	
	// "44 0                           Phase 2 Method(Inner authentication),  Default = 0"
	//                                  0 = No
	//                                  1 = EAP-GTC
	//                                  2 = EAP-MSCHAPv2
	//                                  3 = EAP-MD5
	//                                  4 = GTC
	//                                  5 = MSCHAPv2
	//                                  6 = MSCHAP
	//                                  7 = CHAP
	//                                  8 = EAP-TLS
	
	public Phase2MethodValue getPhase2Method( )
	{
		Phase2MethodValue returnValue = Phase2MethodValue.Unknown;

		if ( containsData( "44" ) )
		{
			for( Phase2MethodValue enumValue : Phase2MethodValue.values() )
			{
				if ( enumValue.value( ) == (int)parse_long( "44" ) )
				{
					returnValue = enumValue;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	public int setPhase2Method( Phase2MethodValue phase2Method )
	{
		// Codes 0 to 8 are sent as numbers; Unknown is refused with -1.
		int returnValue = -1;

		if( phase2Method != Phase2MethodValue.Unknown )
			returnValue = set_long( "44", phase2Method.value( ) );

		return returnValue;
	}

	
	
	// "45 """"        S W     User Name,  Default = "" (Write-Only)
	public int setUserName( String user )
	{
		// A null name returns -1 before the length test. Otherwise at most 128 characters are
		// accepted, and the value is sent quoted.
		int returnValue = -1;
		
		if( user != null )
			// 45 """"        S W     User Name,  Default = ""  (S)
			//    User Name (D)
			if( user.length( ) <= 128 )
				returnValue = set_string( "45", "'" + user + "'" );

		return returnValue;
	}

	// "46 """"        S W     Password,  Default = "" (Write-Only)
	public int setPassword( String password )
	{
		// A null password returns -1 before the length test. Otherwise at most 128 characters are
		// accepted, and the value is sent quoted.
		int returnValue = -1;
		
		if( password != null )
			// 46 """"        S W     Password,  Default = ""  (S)
			//    Password (D)
			if( password.length( ) <= 128 )
				returnValue = set_string( "46", "'" + password + "'" );

		return returnValue;
	}

	// "47 """"        S W     Passphrase,  Default = "" (Write-Only)
	public int setPassPhrase( String pass )
	{
		// A null passphrase returns -1. Only the upper bound of 63 characters is checked in this
		// method, and anything shorter is sent quoted.
		int returnValue = -1;
		
		if( pass != null )
			// 47 """"        S W     Passphrase,  Default = ""  (S)
			//    Passphrase (8~63) (D)
			if( pass.length( ) <= 63 )
				returnValue = set_string( "47", "'" + pass + "'" );

		return returnValue;
	}

	
	// "48 1           S W     WEP data encryption,  Default = 1"
	//                 1 = enable
	//                 2 = disable
	public boolean getWEPDataEncryption( )
	{
		// This field uses "1" for enabled and "2" for disabled, not "0", so false maps to "2".
		return parse_boolean( "48", "1", "2" );
	}
	
	public int setWEPDataEncryption( boolean booleanValue )
	{
		return set_boolean( "48", booleanValue, "1", "2" );
	}
	

	
	// "49 1           S       WEP AP authentication,  Default = 0"
	//                          0 = Open
	//                          5 = WEP40 Shared Key
	//                          13 = WEP128 Shared Key
	public WEPAuthenticationMethodValue getWEPAuthenticationMethod( )
	{
		WEPAuthenticationMethodValue returnValue = WEPAuthenticationMethodValue.Unknown;
		
		if ( containsData( "49" ) )
		{
			for( WEPAuthenticationMethodValue enumValue : WEPAuthenticationMethodValue.values() )
			{
				if ( enumValue.value( ) == (int)parse_long( "49" ) )
				{
					returnValue = enumValue;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	public int setWEPAuthenticationMethod( WEPAuthenticationMethodValue wepAPAuthentication )
	{
		// Codes 0, 5 or 13 are sent; Unknown is refused with -1.
		int returnValue = -1;

		if( wepAPAuthentication != WEPAuthenticationMethodValue.Unknown )
			returnValue = set_long( "49", wepAPAuthentication.value( ) );

		return returnValue;
	}

	

	// "50 1           S       WEP Key Selected,  Default = 1"
	//                           1 = WEP Key 1
	//                           2 = WEP Key 2
	//                           3 = WEP Key 3
	//                           4 = WEP Key 4
	public WEPKeySelectedValue getWEPKeySelected( )
	{
		WEPKeySelectedValue returnValue = WEPKeySelectedValue.Unknown;
		
		if ( containsData( "50" ) )
		{
			for( WEPKeySelectedValue enumValue : WEPKeySelectedValue.values() )
			{
				// Unset (998) is returned only if the printer itself reports 998. An absent field
				// gives Unknown, not Unset.
				if ( enumValue.value( ) == (int)parse_long( "50" ) )
				{
					returnValue = enumValue;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	public int setWEPKeySelected( WEPKeySelectedValue wepKeySelected )
	{
		int returnValue = -1;

		if( ( wepKeySelected != WEPKeySelectedValue.Unknown ) && ( wepKeySelected != WEPKeySelectedValue.Unset ) )
			returnValue = set_long( "50", wepKeySelected.value( ) );

		return returnValue;
	}

	

	// "51 """""""         S W     WEP Key 1,  Default = """"(null string) (Write-Only)"
	public int setWEPKey1( String key )
	{
		int returnValue = -1;
		
		// 51 """""""         S W     WEP Key 1,  Default = """"(null string)  (S)
		//    64 bits[WEP Key (10 HEX 0-9, A-F) or Passphrase(5 ASCII) ]
		//    128 bits[WEP Key (26 HEX 0-9, A-F) or Passphrase(13 ASCII) ] (D)
		Pattern pattern = Pattern.compile( "^([0-9A-F]{10}|[0-9A-F]{26}|\\p{ASCII}{5}|\\p{ASCII}{13})$" );
		// matches() requires the whole key to fit, so exactly 10 or 26 upper-case hex digits or
		// 5 or 13 ASCII characters pass; any other key returns -1. A null key makes matcher throw
		// NullPointerException.
		Matcher matcher = pattern.matcher( key );
		if ( matcher.matches( ) )
			returnValue = set_string( "51", "'" + key + "'" );

		return returnValue;
	}

	
	// "52 """""""         S W     WEP Key 2,  Default = """"(null string) (Write-Only)
	public int setWEPKey2( String key )
	{
		int returnValue = -1;
		
		// 52 """""""         S W     WEP Key 2,  Default = """"(null string)  (S)
		//    64 bits[WEP Key (10 HEX 0-9, A-F) or Passphrase(5 ASCII) ]
		//    128 bits[WEP Key (26 HEX 0-9, A-F) or Passphrase(13 ASCII) ] (D)
		Pattern pattern = Pattern.compile( "^([0-9A-F]{10}|[0-9A-F]{26}|\\p{ASCII}{5}|\\p{ASCII}{13})$" );
		// Same rule as WEP key 1: 10 or 26 upper-case hex digits or 5 or 13 ASCII characters,
		// otherwise -1; null throws.
		Matcher matcher = pattern.matcher( key );
		if ( matcher.matches( ) )
			returnValue = set_string( "52", "'" + key + "'" );
		
		return returnValue;
	}

	// "53 """""""         S W     WEP Key 3,  Default = """"(null string) (Write-Only)
	public int setWEPKey3( String key )
	{
		int returnValue = -1;
		
		// 53 """""""         S W     WEP Key 3,  Default = """"(null string)  (S)
		//    64 bits[WEP Key (10 HEX 0-9, A-F) or Passphrase(5 ASCII) ]
		//    128 bits[WEP Key (26 HEX 0-9, A-F) or Passphrase(13 ASCII) ] (D)
		Pattern pattern = Pattern.compile( "^([0-9A-F]{10}|[0-9A-F]{26}|\\p{ASCII}{5}|\\p{ASCII}{13})$" );
		// Same rule as WEP key 1: 10 or 26 upper-case hex digits or 5 or 13 ASCII characters,
		// otherwise -1; null throws.
		Matcher matcher = pattern.matcher( key );
		if ( matcher.matches( ) )
			returnValue = set_string( "53", "'" + key + "'" );
		
		return returnValue;
	}
	
	// "54 """""""         S W     WEP Key 4,  Default = """"(null string) (Write-Only)
	public int setWEPKey4( String key )
	{
		int returnValue = -1;
		
		// 54 """""""         S W     WEP Key 4,  Default = """"(null string)  (S)
		//    64 bits[WEP Key (10 HEX 0-9, A-F) or Passphrase(5 ASCII) ]
		//    128 bits[WEP Key (26 HEX 0-9, A-F) or Passphrase(13 ASCII) ] (D)
		Pattern pattern = Pattern.compile( "^([0-9A-F]{10}|[0-9A-F]{26}|\\p{ASCII}{5}|\\p{ASCII}{13})$" );
		// Same rule as WEP key 1: 10 or 26 upper-case hex digits or 5 or 13 ASCII characters,
		// otherwise -1; null throws.
		Matcher matcher = pattern.matcher( key );
		if ( matcher.matches( ) )
			returnValue = set_string( "54", "'" + key + "'" );
		
		return returnValue;
	}

	
	
	// "55 N           S   X   Show Signal Strength,  Default = N"
	//               Y = On, N = Off
	public boolean getShowSignalStrength( )
	{
		return parse_boolean( "55", "Y", "N" );
	}
	
	public int setShowSignalStrength( boolean booleanValue )
	{
		return set_boolean( "55", booleanValue, "Y", "N" );
	}
	
	

	// "56 1           S R     Power Saving Mode,  Default = 0"
	//               0 = Constantly Awake Mode
	//               1 = Fast Power Save Mode
	public boolean getPowerSavingMode( )
	{
		// true is written as "1" (Fast Power Save Mode) and false as "0" (Constantly Awake Mode).
		return parse_boolean( "56", "1", "0" );
	}
	
	public int setPowerSavingMode( boolean booleanValue )
	{
		return set_boolean( "56", booleanValue, "1", "0" );
	}
	

	// "57 2           S       Group Cipher,  Default = 2 (WEP40)"
	//                0x01 = None
	//                0x02 = WEP 40-bit
	//                0x04 = WEP 104-bit
	//                0x08 = TKIP
	//                0x10 = CCMP (AES)
	//                0x20 = CKIP
	//                0x40 = CMIC
	//                0x80 = CKIP+CMIC
	
	public GroupCipherValue getGroupCipher( )
	{
		GroupCipherValue returnValue = GroupCipherValue.Unknown;
		
		if ( containsData( "57" ) )
		{
			for( GroupCipherValue enumValue : GroupCipherValue.values() )
			{
				// Each cipher code is a single bit and the match is exact. A printer reporting a
				// combined mask, such as TKIP plus CCMP (0x08 | 0x10 = 0x18, 24), therefore yields
				// Unknown rather than either cipher.
				if ( enumValue.value( ) == (int)parse_long( "57" ) )
				{
					returnValue = enumValue;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	public int setGroupCipher( GroupCipherValue  groupCipher )
	{
		// A single cipher bit is sent as its decimal value, e.g. CCMP_AES as 16; Unknown is
		// refused with -1.
		int returnValue = -1;

		if( groupCipher != GroupCipherValue.Unknown )
			returnValue = set_long( "57", groupCipher.value( ) );

		return returnValue;
	}

	
	
	// "58 XX:XX:XX:XX:XX:XX   MAC Address
	public String getWiFiMACAddress( )
	{
		return parse_string( "58" );
	}

	
	// "59 XXX         CS      Regulatory Domain,  Default = USA   (KR5100 ONLY)"
	//                 0 = WORLD_WIDE_ROAMING
	//                 008 = ALBANIA
	//                 012 = ALGERIA
	//                 032 = ARGENTINA
	//                 051 = ARMENIA
	//                 036 = AUSTRALIA
	//                 040 = AUSTRIA
	//                 031 = AZERBAIJAN
	//                 048 = BAHRAIN
	//                 112 = BELARUS
	//                 056 = BELGIUM
	//                 084 = BELIZE
	//                 068 = BOLIVIA
	//                 070 = BOSNIA HERZEGOWANIA 
	//                 076 = BRAZIL
	//                 096 = BRUNEI DARUSSALAM
	//                 100 = BULGARIA
	//                 124 = CANADA
	//                 152 = CHILE
	//                 156 = CHINA
	//                 170 = COLOMBIA
	//                 188 = COSTA RICA
	//                 191 = CROATIA
	//                 196 = CYPRUS
	//                 203 = CZECH
	//                 208 = DENMARK
	//                 214 = DOMINICAN REPUBLIC
	//                 218 = ECUADOR
	//                 818 = EGYPT
	//                 222 = EL SALVADOR
	//                 233 = ESTONIA
	//                 234 = FAEROE ISLANDS
	//                 246 = FINLAND
	//                 250 = FRANCE
	//                 255 = FRANCE2
	//                 268 = GEORGIA
	//                 276 = GERMANY
	//                 300 = GREECE
	//                 320 = GUATEMALA
	//                 340 = HONDURAS
	//                 344 = HONG KONG
	//                 348 = HUNGARY
	//                 352 = ICELAND
	//                 356 = INDIA
	//                 360 = INDONESIA
	//                 364 = IRAN
	//                 368 = IRAQ
	//                 372 = IRELAND
	//                 376 = ISRAEL
	//                 380 = ITALY
	//                 388 = JAMAICA
	//                 392 = JAPAN
	//                 393 = JAPAN - JP1
	//                 394 = JAPAN - JP0
	//                 395 = JAPAN - JP1-1
	//                 396 = JAPAN - JE1
	//                 397 = JAPAN - JE2
	//                 399 = JAPAN - JP6
	//                 400 = JORDAN
	//                 398 = KAZAKHSTAN
	//                 404 = KENYA
	//                 408 = KOREA NORTH
	//                 410 = KOREA ROC
	//                 411 = KOREA ROC2
	//                 412 = KOREA ROC3
	//                 414 = KUWAIT
	//                 428 = LATVIA
	//                 422 = LEBANON
	//                 434 = LIBYA
	//                 438 = LIECHTENSTEIN
	//                 440 = LITHUANIA
	//                 442 = LUXEMBOURG
	//                 446 = MACAU
	//                 807 = MACEDONIA
	//                 458 = MALAYSIA
	//                 470 = MALTA
	//                 484 = MEXICO
	//                 492 = MONACO
	//                 504 = MOROCCO
	//                 528 = NETHERLANDS
	//                 530 = NETHERLAND ANTILLES
	//                 554 = NEW ZEALAND
	//                 558 = NICARAGUA
	//                 578 = NORWAY
	//                 512 = OMAN
	//                 586 = PAKISTAN
	//                 591 = PANAMA
	//                 600 = PARAGUAY
	//                 604 = PERU
	//                 608 = PHILIPPINES
	//                 616 = POLAND
	//                 620 = PORTUGAL
	//                 630 = PUERTO RICO
	//                 634 = QATAR
	//                 642 = ROMANIA
	//                 643 = RUSSIA
	//                 682 = SAUDI ARABIA
	//                 891 = MONTENEGRO
	//                 702 = SINGAPORE
	//                 703 = SLOVAKIA
	//                 705 = SLOVENIA
	//                 710 = SOUTH AFRICA
	//                 724 = SPAIN
	//                 144 = SRILANKA
	//                 752 = SWEDEN
	//                 756 = SWITZERLAND
	//                 760 = SYRIA
	//                 158 = TAIWAN
	//                 764 = THAILAND
	//                 780 = TRINIDAD Y TOBAGO
	//                 788 = TUNISIA
	//                 792 = TURKEY
	//                 784 = UAE
	//                 804 = UKRAINE
	//                 826 = UNITED KINGDOM
	//                 840 = UNITED STATES
	//                 842 = UNITED STATES_PS
	//                 858 = URUGUAY
	//                 860 = UZBEKISTAN
	//                 862 = VENEZUELA
	//                 704 = VIET NAM
	//                 887 = YEMEN
	//                 716 = ZIMBABWE
	
	public  RegulatoryDomainValue getRegulatoryDomain( )
	{
		RegulatoryDomainValue returnValue = RegulatoryDomainValue.Unknown;
		
		if ( containsData( "59" ) )
		{
			for( RegulatoryDomainValue enumValue : RegulatoryDomainValue.values() )
			{
				// Lookup is by code, not by declaration order, so the unsorted constants
				// (KAZAKHSTAN 398 after JAPAN_JP6 399) are fine. If two constants shared a code,
				// the first declared would always win.
				if ( enumValue.value( ) == (int)parse_long( "59" ) )
				{
					returnValue = enumValue;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	public int setRegulatoryDomain( RegulatoryDomainValue regulatoryDomain )
	{
		// The country code is sent as a plain number, e.g. UNITED_STATES as 840. Unknown is
		// refused with -1.
		int returnValue = -1;

		if( regulatoryDomain != RegulatoryDomainValue.Unknown )
			returnValue = set_long( "59", regulatoryDomain.value( ) );

		return returnValue;
	}

	
	
	// "60 0           S       Radio Physical Mode,  Default = 0"
	//                0 = Default
	//                1 = A
	//                2 = BG
	//                3 = ABG
	//                4 = B
	//                5 = G
	public RadioModeValue getRadioMode( )
	{
		RadioModeValue returnValue = RadioModeValue.Unknown;
		
		if ( containsData( "60" ) )
		{
			for( RadioModeValue enumValue : RadioModeValue.values() )
			{
				if ( enumValue.value( ) == (int)parse_long( "60" ) )
				{
					returnValue = enumValue;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	public int setRadioMode( RadioModeValue radioMode )
	{
		int returnValue = -1;

		if( radioMode != RadioModeValue.Unknown )
			returnValue = set_long( "60", radioMode.value( ) );

		return returnValue;
	}

	
	
	// "61 25          S CR    Minimum Active Channel Dwell Time,  Default = 25 msec"
	//                 0 ~ 65535 msec
	public long getMinActiveChannelDwellTime( )
	{
		return parse_long( "61" );
	}
	
	public int setMinActiveChannelDwellTime( long minChannelDwellTime )
	{
		int returnValue = -1;

		// 0 to 65535 msec inclusive is accepted; anything else returns -1.
		if( ( minChannelDwellTime >= 0 ) && ( minChannelDwellTime <= 65535 ) )
			returnValue =  set_long( "61", minChannelDwellTime );

		return returnValue;
	}

	
	// "62 75          S CR    Maximum Active Channel Dwell Time,  Default = 75 msec"
	//                 0 ~ 65535 msec
	public long getMaxActiveChannelDwellTime( )
	{
		return parse_long( "62" );
	}
	
	public int setMaxActiveChannelDwellTime( long maxChannelDwellTime )
	{
		int returnValue = -1;

		// 0 to 65535 msec inclusive is accepted; anything else returns -1.
		if( ( maxChannelDwellTime >= 0 ) && ( maxChannelDwellTime <= 65535 ) )
			returnValue =  set_long( "62", maxChannelDwellTime );

		return returnValue;
	}
	
	
	// "63 0           S CR    Active Scanning Radio Channel, Default = 0"
	//                ( ex : 1,2,3,4,5,6,7,8,9,10,11 )
	public String getRadioChannelSelection( )
	{
		return parse_string( "63" );
	}
	
	public int setRadioChannelSelection( String waveChannelSetting )
	{
		// The channel list is free text, e.g. 1,6,11 is sent as '1,6,11'. No channel numbers are
		// validated here.
		return set_string( "63", "'" + waveChannelSetting + "'" );
	}


	// "64 """""""         S W     Hexadecimal Pass Phrase,  Default = """" (Write-Only)"
	//                   The correct usage is : 
	//                   (1) parameter = 64 CHARs HEX (0x30~0x39 / 0x41~0x46)    (2) parameter polarity support ("S") 
	//                   (2) both parameter "pass" = 64 CHARs HEX("S"+"W"+"X") (3) parameter polarity support ("S")
	public int setHexPassPhrase( String pass )
	{
		int returnValue = -1;
		
		// 64 """""""         S W    Hexadecimal Pass Phrase,  Default = """" (Write-Only)" (S) 
		//   The correct usage is:  (1) parameter = 64 CHARs HEX (0x30~0x39 / 0x41~0x46)    (D) 
		//                                 (2) parameter polarity support ("S")
		//                             (2) both parameter "pass" = 64 CHARs HEX("S"+"W"+"X")
		//                                 (3) parameter polarity support ("S")
		Pattern pattern = Pattern.compile( "[0-9A-F]{64}" );
		// matches() requires the whole string to fit, so exactly 64 upper-case hex digits pass. 63
		// or 65 digits, or lower-case a-f, return -1, and a null pass throws NullPointerException
		// from matcher.
		Matcher matcher = pattern.matcher( pass );
		if ( matcher.matches( ) )
			returnValue = set_string( "64", "'" + pass + "'" );
		
		return returnValue;
	}

	// "65 0                   Use Hexadecimal PSK  Default 0 = IEEE 802.11 hexadecimal value (RFC 2898) "
	public boolean getUseHexPSK( )
	{
		// This field uses "1" and "0" rather than Y/N.
		return parse_boolean( "65", "1", "0" );
	}
	
	public int setUseHexPSK( boolean booleanValue )
	{
		return set_boolean( "65", booleanValue, "1", "0" );
	}
	
	// "66 N          S     WiFi Testing Mode,  Default = N"
	public boolean getWiFiTestingMode( )
	{
		return parse_boolean( "66", "Y", "N" );
	}
	
	public int setWiFiTestingMode( boolean booleanValue )
	{
		return set_boolean( "66", booleanValue, "Y", "N" );
	}
	

	
	// "67 N        S    Use Client Certificate  Default 0 = NO "
	//               Y = YES, N = NO
	public boolean getUseClientCertificate( )
	{
		return parse_boolean( "67", "Y", "N" );
	}
	
	public int setUseClientCertificate( boolean booleanValue )
	{
		return set_boolean( "67", booleanValue, "Y", "N" );
	}
	
	
	// "68                          Signal Strength ( ~RSSI  - READ ONLY)"
	public String getSignalStrength( )
	{
		return parse_string( "68" );
	}
	

	

	// "69 443      S    SSL Port,  Default = 443  "
	public long getSSLPort( )
	{
		return parse_long( "69" );
	}
	
	public int setSSLPort( long sslPort )
	{
		int returnValue = -1;

		// Ports 0 to 65535 inclusive are accepted; anything else returns -1.
		if( ( sslPort >= 0 ) && ( sslPort <= 65535 ) )
			returnValue =  set_long( "69", sslPort );

		return returnValue;
	}

	
	// "70                          DHCP Host Name ( DHCP Option 12 - READ ONLY)"
	public String getDHCPHostName( )
	{
		return parse_string( "70" );
	}
	

	
	// "72 1           SX         WiFi Enable" 
	//                 bit 0: 0=wired active mode, 1=wireless active mode 
	public boolean getWiFiEnable( )
	{
		return parse_boolean( "72", "1", "0" );
	}
	
	public int setWiFiEnable( boolean booleanValue )
	{
		// true selects wireless active mode ("1") and false wired active mode ("0").
		return set_boolean( "72", booleanValue, "1", "0" );
	}
	
}
