/*
 * Decides at startup whether the server may keep running. It reads one encoded line from a file in
 * the install directory's license folder, decodes it, and checks the date it carries. validate
 * stores the passphrase in a shared static field, reads the first non-empty line, and hands it to
 * decrypt. decrypt builds a repeating key from that passphrase, undoes two character-rotation
 * passes, and picks scattered characters out of the result. The decoded text holds a day, month,
 * year, an edition flag and licensee text, and each failure path prints guidance and ends the
 * process through System.exit instead of returning or throwing.
 */
package com.obnefen.eas.server;

import com.obnefen.eas.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.apache.log4j.Category;

/**
 * This class contains a method that checks the validity of the license file.
 */
public class License {

	/** Standard Apache log4j category for writing log messages */
	private static final Category log = Category.getInstance("obnefen");
    /** Random instance seeded with the validation time */
    private static Random rand;
    /**
     * Shared by validate and decrypt: validate sets it before decoding, so a decrypt call made
     * before any validate call leaves createKey without a passphrase.
     */
    private static String passPhrase;

    /**
     * In case no special key should be used.
     */
    static void validate(char[] fileName) {
    	// Passes no special key, so the cluster-marker check is skipped and the licensee text is
    	// printed from position 14 of the decoded string.
    	validate(fileName, null);
    }
	
	/**
	 * Marker expected at position 14 of the decoded text when the cluster check runs; its length
	 * also decides where the printed licensee text starts.
	 */
	public static final char[] CLUSTER
	= {'c', 'l', 'u', 's', 't', 'e', 'r'};
	
	/**
	 * Reads the encrypted licensestring from a file in the license directory
	 * and decrypts it. Then the date is checked with the current date to 
	 * determine wether it is expired or not.
	 * If valid the licensee or the expiry date is written to the console and
	 * server loads continues. If not valid an exit message is displayed and
	 * the server exits.
	 */
	public static void validate(char[] fileName, char[] specialKey) {
		
		/* Message strings kept as character arrays */
    	char[] pass
        	= {'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E'};
    	// Must be assigned before decrypt is reached below, because createKey reads this field.
    	passPhrase = new String(pass);
    	
    	char[] wordLicense
    		= {'l', 'i', 'c', 'e', 'n', 's', 'e'};
    	char[] webKey
    		= {'w', 'b'};
    	char[] exiting
        	= {'E', 'x', 'i', 't', 'i', 'n', 'g', '.', '.', '.'};
    	char[] invalid
    		= {'I', 'n', 'v', 'a', 'l', 'i', 'd', ' '};
		log.info(new StringBuffer("Validating ").append(new String(wordLicense)).toString());
		
    	Util.getVersion();
		Date now = new Date();
	    rand = new Random(now.getTime());
	    
	    
	    File install_dir = Util.getFile("obnefen.install.dir");
		File licenseDir = new File(install_dir, "license");

		File licenseFile = new File(licenseDir, new String(fileName));

		// A missing file prints the expected folder and how to supply the license, then exits with
		// status 1.
		if (!licenseFile.exists()) {
			
			char[] message1
				= {'N', 'o', ' ', 'l', 'i', 'c', 'e', 'n', 's', 'e', ' ', 'f', 'i', 'l', 'e', ' ',
						'f', 'o', 'u', 'n', 'd', ' ', 'i', 'n', ' '};
			log.info(new StringBuffer(String.valueOf(new String(message1)))
					.append(licenseDir.toString()).toString());
			System.out
					.println(new StringBuffer(String.valueOf(new String(message1)))
							.append(licenseDir.toString()).toString());
			System.out.println(new String(exiting));
			
			char[] message2
				= {'P', 'l', 'e', 'a', 's', 'e', ' ', 'c', 'o', 'p', 'y', ' ',
					't', 'h', 'e', ' ', 'l', 'i', 'c', 'e', 'n', 's', 'e', ' ',
					'y', 'o', 'u', ' ', 'h', 'a', 'v', 'e', ' ', 'r', 'e', 'c',
					'e', 'i', 'v', 'e', 'd', ' ', 'i', 'n', ' ', 'a', 'n', ' ',
					'e', '-', 'm', 'a', 'i', 'l', ' ', 't', 'o', ' ', 't', 'h',
					'e', ' ', 'f', 'i', 'l', 'e', ':', '\n'};
			System.out.println(new StringBuffer(String.valueOf(new String(message2))).append(licenseFile)
					.toString());
			
			char[] message3
				= {'I', 'f', ' ', 'y', 'o', 'u', ' ', 'h', 'a', 'v', 'e', ' ',
					'n', 'o', 't', ' ', 'r', 'e', 'c', 'i', 'e', 'v', 'e', 'd',
					' ', 'a', ' '};
			char[] message4
				= {' ', 'i', 'n', ' ', 'a', 'n', ' ', 'e', '-', 'm', 'a', 'i',
					'l', ',', ' ', 'p', 'l', 'e', 'a', 's', 'e', ' ', 'c', 'o',
					'n', 't', 'a', 'c', 't', ' ', 'A', 'c', 'm', 'e', ' ', 'S',
					'o', 'f', 't', 'w', 'a', 'r', 'e', ' ', 'a', 't', ':', ' ',
					's', 'u', 'p', 'p', 'o', 'r', 't', '@', 'a', 'c', 'm', 'e',
					'.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', ' ', 't', 'o', ' ',
					'h', 'a', 'v', 'e', ' ', 't', 'h', 'e', ' ', 'e', 'r', 'r',
					'o', 'r', ' ', 'f', 'i', 'x', 'e', 'd'};
			System.out
					.println(new StringBuffer(String.valueOf(new String(message3)))
							.append(new String(wordLicense)).append(new String(message4)).toString());
			
			System.exit(1);
		}

		BufferedReader bufReader = null;
		String encryptedString = null;

		try {
			bufReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(licenseFile)));
			// readLine returns null at end of file, so a file that is empty or holds only blank
			// lines makes equals throw a NullPointerException, which the handler below turns into
			// an explanatory message.
			do {
				encryptedString = bufReader.readLine(); // Skip leading empty lines.
			} while (encryptedString.equals(""));

		} catch (FileNotFoundException fnf) {
			// Open or read failures are logged and end the process with status -1, unlike the
			// status 1 used for license problems.
			log.error("", fnf);
			System.exit(-1);
		} catch (IOException io) {
			log.error("", io);
			System.exit(-1);
		} catch (NullPointerException e) {
			// Reached when no non-empty line was found; the message asks for a non-empty file and
			// the process exits.
			if (encryptedString == null) {
				char[] message1
					= {'E', 'r', 'r', 'o', 'r', ' ', 'w', 'h', 'i', 'l', 'e', ' ',
						'r', 'e', 'a', 'd', 'i', 'n', 'g', ' ', 't', 'h', 'e', ' '};
				char[] message2 = {' ', 'f', 'r', 'o', 'm', ' ', 't', 'h', 'e', ' '};
				char[] message3 = {' ', 'f', 'i', 'l', 'e'};
				log.debug(new StringBuffer(String.valueOf(new String(message1)))
						.append(new String(wordLicense)).append(new String(message2)).append(new String(wordLicense))
						.append(new String(message3)).toString());
				System.out
						.println(new StringBuffer(String.valueOf(new String(message1)))
								.append(new String(wordLicense)).append(new String(message2))
								.append(new String(wordLicense)).append(new String(message3)).toString());
				System.out.println(new String(exiting));
				
				char[] message4
					= {'P', 'l', 'e', 'a', 's', 'e', ' ', 'm', 'a', 'k', 'e', ' ',
						's', 'u', 'r', 'e', ' ', 't', 'h', 'a', 't'};
				char[] message5
					= {'\n', 'i', 's', ' ', 'a', ' ', 'v', 'a', 'l', 'i', 'd', ' ',
						'(', 'n', 'o', 't', ' ', 'e', 'm', 'p', 't', 'y', ')', ' '};
				char[] message6 = {' ', 'f', 'i', 'l', 'e'};
				System.out
						.println(new StringBuffer(String.valueOf(new String(message4)))
								.append(licenseFile).append(new String(message5)).append(new String(wordLicense))
								.append(new String(message6)).toString());
				
				System.exit(1);
			}
		} finally {
			// Any exception from close is swallowed, including the one raised when the reader was
			// never opened, so it cannot replace the outcome above.
			try {
				bufReader.close();
			} catch (Exception e) {
			}
		}

		// The decoded layout is fixed: characters 0-1 are the day, 2-3 the month, 4-7 the year,
		// 12-13 the edition flag, and from 14 on come the optional cluster marker and the licensee
		// text.
		String decrypted = decrypt(encryptedString);
		GregorianCalendar licenseDate = null;
		int day = 0;
		int month = 0;
		int year = 0;

		try {
			// A non-numeric field throws NumberFormatException, and text shorter than 14
			// characters makes the substring calls throw; both land in the catch below as an
			// invalid license.
			day = new Integer(decrypted.substring(0, 2)).intValue();
			month = new Integer(decrypted.substring(2, 4)).intValue();
			year = new Integer(decrypted.substring(4, 8)).intValue();
			// The flag is compared case-insensitively with the web key, so a differently cased
			// flag still selects the web edition.
			Util.setWebEdition(decrypted.substring(12, 14).equalsIgnoreCase(new String(webKey)));
			
			
			// If a special key is specified, check it!
			if(specialKey != null && specialKey.equals(CLUSTER)) {
				boolean ok = false;
				// The length check keeps substring from throwing on short text, so a missing
				// marker gives the specific cluster message instead of the generic invalid one.
				if(decrypted.length() >= 14 + CLUSTER.length) {
					if(areEqual(decrypted.substring(14, 14+CLUSTER.length).toCharArray(), CLUSTER)) {
						ok = true;
					}
				}
				if(!ok) {
					char[] errorMessage =
						{'N', 'o', ' ', 'v', 'a', 'l', 'i', 'd', ' ', 'c', 'l', 'u',
							's', 't', 'e', 'r', '-', 'l', 'i', 'c', 'e', 'n', 's', 'e',
							'.', 't', 'x', 't', ' ', 'f', 'o', 'u', 'n', 'd', '.'};
					System.out.println(new String(errorMessage));
					System.exit(1);
				}
			}

			// Calendar months are zero-based, hence month - 1, and day + 1 sets the limit at
			// midnight after the stated day, so the license stays valid for all of that day.
			// Example: day 31 and month 12 become day 32 of month index 11, which the lenient
			// calendar rolls to the first day of the next month.
			licenseDate = new GregorianCalendar(year, month - 1, day + 1);
			// Expiry prints the trial-ended text and contact details, then exits with status 1.
			if (now.after(licenseDate.getTime())) {
			    char[] message1 = {' ', 'e', 'x', 'p', 'i', 'r', 'e', 'd'};
				log.info(new StringBuffer(String.valueOf(new String(wordLicense)))
						.append(new String(message1)).toString());
				
				char[] message2 = {'Y', 'o', 'u', 'r', ' '};
				char[] message3 = {' ', 'h', 'a', 'v', 'e', ' ', 'e', 'x', 'p', 'i', 'r', 'e', 'd'};
				
				System.out
						.println(new StringBuffer(String.valueOf(new String(message2)))
								.append(new String(wordLicense)).append(new String(message3))
								.toString());
				
				char[] message4
					= {'W', 'e', ' ', 'h', 'o', 'p', 'e', ' ', 'y', 'o', 'u', ' ', 'h',
				 		'a', 'v', 'e', ' ', 'e', 'n', 'j', 'o', 'y', 'e', 'd', ' ', 'y',
				 		'o', 'u', 'r', ' ', '3', '0', ' ', 'd', 'a', 'y', ' ', 't', 'r',
				 		'i', 'a', 'l', ' ', 'v', 'e', 'r', 's', 'i', 'o', 'n', ' ', 'o',
				 		'f', ' ', 't', 'h', 'e', ' ', 'A', 'c', 'm', 'e', ' ', 'S', 'e',
				 		'r', 'v', 'e', 'r', ' ', 'S', 'u', 'i', 't', 'e', '\n'};		
				System.out.println(new String(message4));
				
				char[] message5
					= {'T', 'o', ' ', 'g', 'e', 't', ' ', 'i', 'n', 'f', 'o', 'r', 'm',
						'a', 't', 'i', 'o', 'n', ' ', 'o', 'n', ' ', 't', 'h', 'e', ' ',
						'd', 'i', 'f', 'f', 'e', 'r', 'e', 'n', 't', ' ', 'A', 'c', 'm',
						'e', ' ', 'S', 'e', 'r', 'v', 'e', 'r', ' ', 'S', 'u', 'i', 't',
						'e', ' ', 'E', 'd', 'i', 't', 'i', 'o', 'n', 's', ' ', 'a', 'n',
						'd', ' ', 't', 'h', 'e', 'i', 'r', ' '};
				char[] message6
					= {' ', 'p', 'r', 'i', 'c', 'e', 's', ',', ' ', 'p', 'l', 'e', 'a',
						's', 'e', ' ', 'v', 'i', 's', 'i', 't', ' ', 'o', 'u', 'r', ' ',
						'w', 'e', 'b', '-', 's', 'i', 't', 'e', ' ', 'a', 't', ':'};
			
				System.out
						.println(new StringBuffer(String.valueOf(new String(message5)))
								.append(new String(wordLicense)).append(new String(message6)).toString());

				char[] message7
					= {'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w', '.', 'a', 'c',
						'm', 'e', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e'};		
				System.out.println(new String(message7));
				
				char[] message8
					= {'o', 'r', ' ', 'c', 'o', 'n', 't', 'a', 'c', 't', ' ', 'u', 's',
						' ', 'o', 'n', ':', ' ', 's', 'a', 'l', 'e', 's', '@', 'a', 'c',
						'm', 'e', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '\n'};				
				System.out.println(new String(message8));
				
				char[] message9
					= {'R', 'e', 'g', 'a', 'r', 'd', 's', '\n', 'A', 'c', 'm', 'e',
						' ', 'S', 'o', 'f', 't', 'w', 'a', 'r', 'e'};
				System.out.println(new String(message9));
				
				System.exit(1);
			}

		} catch (Exception e) {
			// Handles parse and substring errors from the block above; System.exit calls inside
			// that block end the process and never reach here.
			log.info(new StringBuffer(String.valueOf(new String(invalid)))
					.append(new String(wordLicense)).toString());
			System.out
					.println(new StringBuffer(String.valueOf(new String(invalid)))
							.append(new String(wordLicense)).toString());
			System.out.println(new String(exiting));
			System.exit(1);
		}

		// Only this exact decoded date prints the licensee text; every other accepted date prints
		// the expiry moment instead.
		if (year == 2400 && month == 12 && day == 24) {
			char[] msg
				= {'T', 'h', 'i', 's', ' ', 'A', 'c', 'm', 'e', ' ', 'S', 'e',
					'r', 'v', 'e', 'r', ' ', 'S', 'u', 'i', 't', 'e', ' ', 'i',
					's', ' ', 'l', 'i', 'c', 'e', 'n', 's', 'e', 'd', ' ', 't',
					'o', ' '};
			
			if(specialKey != null && specialKey.equals(CLUSTER)) {
				msg = new char[] {'T', 'h', 'i', 's', ' ', 'E', 'n', 't', 'e',
						'r', 'p', 'r', 'i', 's', 'e', ' ', 'E',
					'd', 'i', 't', 'i', 'o', 'n', ' ', 'i',
					's', ' ', 'l', 'i', 'c', 'e', 'n', 's', 'e', 'd', ' ', 't',
					'o', ' '};
			}
			System.out.print(new String(msg));
			if(specialKey == null) {
				System.out.println(decrypted.substring(14));
			} else {
				// Skips the special key's length past position 14 so the marker itself is not
				// printed with the licensee text.
				System.out.println(decrypted.substring(14 + specialKey.length));
			}
		} else {
			
			char[] message1
				= {'T', 'h', 'i', 's', ' ', 't', 'r', 'i', 'a', 'l', ' ', 'v',
					'e', 'r', 's', 'i', 'o', 'n', ' ', 'w', 'i', 'l', 'l', ' ',
					'e', 'x', 'p', 'i', 'r', 'e', ' ', 'o', 'n', ':', ' '};
			// licenseDate is non-null here because every path that leaves it null has already
			// exited; the time shown is the midnight after the stated day.
			System.out.println(new StringBuffer(String.valueOf(new String(message1)))
					.append(licenseDate.getTime()).toString());		
		   
		}
	}

	/**
	 * The encrypted string the decrption will start with is a parameter. In most 
	 * cases the encrypted string will be read from license-files stored on the 
	 * local machine. 
	 */
	public static String decrypt(String cryptedTextParam) {
		String cryptedText = cryptedTextParam;
		// The steps run in order: build a key at least as long as the input, undo both rotations,
		// then pull out the clear-text characters. passPhrase must already be set.
		String key = createKey(passPhrase, cryptedText);
		String decryptedString = doDecrypt(cryptedText, key);
		String clearText = extractClearText(decryptedString);
		
		return clearText;		
	}
	
	private static boolean areEqual(char[] s1, char[] s2) {
		return new String(s1).equals(new String(s2));
	}

	private static String doDecrypt(String cryptedText, String key) {
		
		// The whole text is first rotated back by 10, then each character by its own key
		// character, reversing two rotation passes.
		cryptedText = shiftLeft(cryptedText, 10);
		char[] keyArray = key.toCharArray();
		char[] cryptedArray = cryptedText.toCharArray();
		StringBuffer decryptedStringBuffer = new StringBuffer();
		
		for (int i = 0; i < cryptedArray.length; i++) {
			// The key character's code is the shift amount, and createKey makes keyArray at least
			// as long as cryptedArray. Example: 'A' with key 'z' gives 65 - 32 - 122 = -89, plus
			// 95 is 6, plus 32 is '&'.
			int subKey = keyArray[i];
			decryptedStringBuffer.append(shiftLeft(cryptedArray[i], subKey));
		}
				
		return decryptedStringBuffer.toString();
	}
	
	private static String extractClearText(String decryptedString) {
		char[] decryptedStringArray = decryptedString.toCharArray();
		StringBuffer clearTextBuffer = new StringBuffer();
				
		// Needs at least 32 characters. Only odd positions carry text, and positions 19 and 33 are
		// skipped along with all even ones, giving a fixed 14-character head.
		clearTextBuffer.append(decryptedStringArray[3]);
		clearTextBuffer.append(decryptedStringArray[5]);
		clearTextBuffer.append(decryptedStringArray[7]);
		clearTextBuffer.append(decryptedStringArray[9]);
		
		clearTextBuffer.append(decryptedStringArray[11]);
		clearTextBuffer.append(decryptedStringArray[13]);
		clearTextBuffer.append(decryptedStringArray[15]);
		clearTextBuffer.append(decryptedStringArray[17]);
		
		clearTextBuffer.append(decryptedStringArray[21]);
		clearTextBuffer.append(decryptedStringArray[23]);
		clearTextBuffer.append(decryptedStringArray[25]);
		clearTextBuffer.append(decryptedStringArray[27]);
		
		clearTextBuffer.append(decryptedStringArray[29]);
		clearTextBuffer.append(decryptedStringArray[31]);
		
		// Every second character after position 35 belongs to the clear text,
		// the last three are padding.
		if (decryptedStringArray.length > 35)
        {
			// Example: a 41-character string adds positions 35 and 37, because the loop stops
			// below 38, so the clear text is 16 characters long.
			for (int i = 35; i < decryptedStringArray.length - 3; i = i + 2)
			{
				clearTextBuffer.append(decryptedStringArray[i]);
			}
        }
		
		return clearTextBuffer.toString();
		
	}

	// modifier used for creating the key. 
	private static String createKey(String passPhrase, String encryptionString) {
		// Integer division plus one extra copy makes the key at least as long as the input.
		// Example: a 40-character input and an 8-character passphrase give modifier 5 and six
		// copies, which is 48 characters.
		int modifier = encryptionString.length() / passPhrase.length();
		StringBuffer keyBuffer = new StringBuffer("");
		
		for (int i = 0; i < (modifier + 1); i++)
		{
			keyBuffer.append(passPhrase);
		}
		
		return keyBuffer.toString();
	}
	
	private static char shiftLeft(char c, int nr) {
		int code = c;
		
		// Works within the 95 printable ASCII codes 32 to 126: the code is moved to 0-94, shifted,
		// wrapped, and moved back. Example: 'A' shifted by 10 gives 33 - 10 = 23, then 55, which
		// is '7'.
		code = code - 32;
		code = code - nr;
		
		// A loop instead of a single addition handles shifts larger than 95, such as key
		// characters with high codes.
		while (code < 0) {
			code = code + 95;
		}
		
		code = code + 32;
		return (char)code;
	}
	
	/**
	 * Applies the same rotation to each character in order and returns a string of the same
	 * length.
	 */
	private static String shiftLeft(String text, int nr) {
	    char[] textArray = text.toCharArray();
	    StringBuffer returnBuffer = new StringBuffer();
	    
	    for (int i = 0; i < textArray.length; i++) {
	      returnBuffer.append(shiftLeft(textArray[i], nr));
	    }
	    
	    return returnBuffer.toString();
	}
	
}
