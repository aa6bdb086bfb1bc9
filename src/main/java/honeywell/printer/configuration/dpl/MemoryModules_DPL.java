/*
 * Reads the per-module memory report of a DPL printer, where each registered module's data is one
 * text block. getAvailableBytes pulls out the number after the "Available Bytes: " marker.
 * getFiles splits the part before "Available" into carriage-return separated lines and turns each
 * line into a FileInformation from its comma-separated name, size and type code. The class writes
 * no printer settings; it only parses what the inherited state holds.
 */
package honeywell.printer.configuration.dpl;

import honeywell.connection.ConnectionBase;

import java.util.ArrayList;
import java.util.List;

public class MemoryModules_DPL extends PrinterState_DPL {
    /**
     * Plain holder for one parsed file entry. It is a non-static inner class, so each instance
     * belongs to an enclosing MemoryModules_DPL. The type stays null when getFiles does not
     * recognise the code letter.
     */
    public class FileInformation {
        String m_fileName;
        long m_fileSize;
        String m_fileType;

        public String getFileName() {
            return m_fileName;
        }
        public void setFileName(String fileName) {
            this.m_fileName = fileName;
        }

        public String getFileType() {
            return m_fileType;
        }
        public void setFileType(String fileType) {
            this.m_fileType = fileType;
        }

        public long getFileSize() {
            return m_fileSize;
        }
        public void setFileSize(long fileSize) {
            this.m_fileSize = fileSize;
        }
    }

    public MemoryModules_DPL(ConnectionBase connection)
    {
        super();

        m_QueryDescription = "Memory Module";
        m_Query = "";
        m_QueryResponseHeader = "";
        m_QueryResponseFooter = "";
        m_Connection = connection;
        addName("", "Module G");
        addName("", "Module D");
        addName("", "Module X");
        addName("", "Module Y");
        addName("Internal Fonts", "Internal Fonts");
    }

    /**
     * Returns 0 when the module has no data or its text lacks the marker. Otherwise it skips the
     * 17 characters of the marker and parses up to the next carriage return, so "Available Bytes:
     * 2048\r" yields 2048. A carriage return must follow the number.
     */
    public long getAvailableBytes(String moduleName) {
        long nVal = 0;
        String strVal = parse_string(moduleName);
        if(!containsData(moduleName) || !strVal.contains("Available Bytes: ")) { return nVal; }
        int index = strVal.indexOf("Available Bytes: ") + 17;
        strVal = strVal.substring(index);
        index = strVal.indexOf("\r");
        strVal = strVal.substring(0, index);
        nVal = Long.parseLong(strVal);
        return nVal;
    }

    /**
     * Both early returns give an empty array: one when the module has no data, the other when its
     * text has no comma and so no file lines.
     */
    public FileInformation[] getFiles(String moduleName) {
        List<FileInformation> files = new ArrayList<FileInformation>();
        String strVal = parse_string(moduleName);

        if(!containsData(moduleName)) { return files.toArray(new FileInformation[files.size()]); }

        if(!strVal.contains(",")) { return files.toArray(new FileInformation[files.size()]);}
        
        // Keeps only the text before the first "Available", which holds the file list. Once a
        // comma is present, the text must also contain that word.
        strVal = strVal.substring(0, strVal.indexOf("Available"));
        
        String[] info = strVal.split("\r");
	for (String s : info) {
	    // Empty pieces produced by consecutive carriage returns are skipped.
	    if (!s.equals("")) {
		FileInformation fi = new FileInformation();
		// A line such as LOGO,512 BYTES, G gives the name LOGO and the size 512, taken from the
		// characters before " BYTES". The type comes from the third field, which keeps its leading
		// space; here that is " G", mapped to Graphic (G).
		String[] file = s.split(",");
		fi.setFileName(file[0]);
		int sizeEnd = file[1].indexOf(" BYTES");
		fi.setFileSize(Long.parseLong(file[1].substring(0, sizeEnd)));
		switch (file[2]) {
		    case " C":
			fi.setFileType("Configuration (C)");
			break;
		    case " F":
			fi.setFileType("Font (F)");
			break;
		    case " G":
			fi.setFileType("Graphic (G)");
			break;
		    case " L":
			fi.setFileType("Label (L)");
			break;
		    case " M":
			fi.setFileType("Miscellaneous (M)");
			break;
		    case " O":
			fi.setFileType("OPTimedia (O)");
			break;
		    case " S":
			fi.setFileType("Scalable Font (S)");
			break;
		    case " X":
			fi.setFileType("Language (X)");
			break;
		    case " Z":
			fi.setFileType("EZ Stored Format (Z)");
			break;
		    case " p":
			fi.setFileType("Plugin (p)");
			break;
		    // An unrecognised code leaves the type unset, but the entry is still added.
		    default:
			break;
		}
		files.add(fi);
	    }
	}
        return files.toArray(new FileInformation[files.size()]);
    }
    /**
     * Fixed version number used by Java serialization for this state class.
     */
    private static final long serialVersionUID = -5708966453008004814L;
}
