/*
 * Maps OSF code set registry values to description strings. The map is filled once by the static
 * initializer from a text resource on the classpath. load keeps the latest description and value
 * it has seen and stores the pair at each end line. getCodeSetName looks the code up and returns
 * null for unknown codes. An IOException is only printed, which leaves the map empty or partly
 * filled.
 */
package dk.allavan.corba;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/** This class load the OSF code sets registry and provides names for
 *  the various code sets.
 */

public class OSFCodeSets {
    private static Map charsets = new HashMap();
    
    static class CharSet {
        String description;
        int code;
        CharSet(int code, String desc) {
            this.description = desc;
            this.code = code;
        }
    }
    
    public static String getCodeSetName(int code) {
        return (String)charsets.get(new Integer(code));
    }
    
    private static void load(String name) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(OSFCodeSets.class.getResourceAsStream(name), "US-ASCII"));
        String line;
        String description = null;
        int rgy_value     = 0;
        
        try {
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("description")) {
                // Description and value carry over between entries, so an entry lacking either
                // line reuses the previous one.
                description = line.substring("description".length()).trim();
            } else if (line.startsWith("rgy_value")) {
                String rgy_value_string = line.substring("rgy_value".length()).trim();
                // Drops the first two characters and parses the rest as hex, so "rgy_value
                // 0x00010001" stores 65537.
                rgy_value = Integer.parseInt(rgy_value_string.substring(2),16);
            } else if (line.startsWith("end")) {
                charsets.put(new Integer(rgy_value), description);                
            }
        }
        } finally {
            // Closes the reader on every exit from the loop, including when parsing throws.
            reader.close();
        }
    }
    
    
	static {
        try {
			load("code_set_registry1.2g.txt");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
