package com.obnefen.jaxrpc.encoding.deserialization.handlers.simple;

import com.obnefen.jaxrpc.encoding.JAXRPCEncodingException;
import com.obnefen.jaxrpc.encoding.deserialization.SOAPDeserializationContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Deserializes Calendar values.
 * The XML Date and Time format used is ISO 8601.
 */
public class CalendarHandler extends SimpleHandler {
	/**
	 * Characters that are within the scope, i.e. the value itself.
	 */
	public void characters(char ch[], SOAPDeserializationContext ctx) {
		// Translate char data to a Calendar
		String data = new String(ch);
		try {
			// parseDate signals every format error as NumberFormatException, which is caught
			// below.
			Calendar calendar = parseDate(data);
			setDeserializedValue(calendar);
		} catch (NumberFormatException nfe) {
			// Cleared before throwing so no value from an earlier call remains.
			setDeserializedValue(null);
			throw new JAXRPCEncodingException("Could not parse value: " + data + " as an java.util.Calendar", nfe);
		}
	}

	/**
	 * Parses a date string in ISO 8601 Date and Time format.
	 * @param stringDate String to be parsed
	 * @return java.util.Calendar
	 */
	protected Calendar parseDate(String stringDate) {
		// Temporary data
		Date date = null;
		Calendar calendar = Calendar.getInstance();
		boolean bc = false;

		// Remove positive era
		if (stringDate != null) {
			// A leading '+' is dropped. A leading '-' is dropped too, but remembered so the era
			// can be set to BC.
			if (stringDate.startsWith("+")) {
				stringDate = stringDate.substring(1);
			} // Remove negative era and use it later
			if (stringDate.startsWith("-")) {
				stringDate = stringDate.substring(1);
				bc = true;
			}

			// The 19 characters "yyyy-MM-ddTHH:mm:ss" are the fixed part. Everything after index
			// 19 is optional and read by hand below.
			if (stringDate.length() < 19) {
				// There should be at least 19 characters
				throw new NumberFormatException("Not enough characters in the date - there should be at least 19 characters in: " + stringDate);
				// Check the indexes
			} else if ((stringDate.charAt(4) != '-') ||
				(stringDate.charAt(7) != '-') ||
				(stringDate.charAt(10) != 'T')) {
				throw new NumberFormatException("Invalid format of the date string: " + stringDate);

			} else if ((stringDate.charAt(13) != ':') ||
				(stringDate.charAt(16) != ':')) {
				throw new NumberFormatException("Invalid timezone format in the date string: " + stringDate);
			}
		}
		try {
			// Set GMT as default timezone
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			// The fixed part is parsed as GMT. A zone offset, if present, is applied to the
			// instant afterwards.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

			// Default milliseconds
			date = sdf.parse(stringDate.substring(0, 19) + ".000Z");

			// Set index to the beginning of the milliseconds
			int index = 19;
			// Fractional seconds may have any number of digits. Only the first three are kept, and
			// the fourth rounds the result.
			if ((index < stringDate.length()) && (stringDate.charAt(index) == '.')) {
				int milliseconds = 0;

				// Get position
				index++;
				int start = index;
				for (; (index < stringDate.length()) && (Character.isDigit(stringDate.charAt(index))); ++index) ;

				// Convert the milliseconds to a number
				String decimal = stringDate.substring(start, index);
				if (decimal.length() == 3) {
					milliseconds = Integer.parseInt(decimal);
				} else if (decimal.length() < 3) {
					// Short fractions are padded on the right: ".1" becomes "100", which is 100
					// ms.
					milliseconds = Integer.parseInt((decimal + "000").substring(0, 3));
				} else {
					milliseconds = Integer.parseInt(decimal.substring(0, 3));
					// For ".1236" this gives 123 + 1 = 124 ms. ".9995" gives 1000 ms, which
					// carries into the seconds through setTime.
					if (decimal.charAt(3) >= '5') milliseconds += 1;
				}
				date.setTime(date.getTime() + milliseconds);
			}

				// Check for timezone data
				if (((index + 5) < stringDate.length()) &&
					((stringDate.charAt(index) == '+') ||
					(stringDate.charAt(index) == '-'))) {
					// Expects the offset as "+hh:mm" or "-hh:mm", with exactly these six
					// characters.
					if (!Character.isDigit(stringDate.charAt(index + 1)) ||
						!Character.isDigit(stringDate.charAt(index + 2)) ||
						(stringDate.charAt(index + 3) != ':') ||
						!Character.isDigit(stringDate.charAt(index + 4)) ||
						!Character.isDigit(stringDate.charAt(index + 5))) {
						throw new NumberFormatException("Invalid timezone format in the date string: " + stringDate);
					}
					// Get the offset of the timezone data
					int hours = ((stringDate.charAt(index + 1) - '0') * 10) +
						(stringDate.charAt(index + 2) - '0');
					int mins = ((stringDate.charAt(index + 4) - '0') * 10) +
						(stringDate.charAt(index + 5) - '0');
					int milliseconds = (((hours * 60) + mins) * 60) * 1000;
					// The offset is subtracted to reach GMT. For "+02:00", 7,200,000 ms is taken
					// off; for "-02:00", it is added.
					if (stringDate.charAt(index) == '+') milliseconds = -milliseconds;

					date.setTime(date.getTime() + milliseconds);
					// Steps past the six offset characters so that a trailing 'Z' or extra text
					// can be checked next.
					index += 6;
				}
				if ((index < stringDate.length()) && (stringDate.charAt(index) == 'Z')) {
					index++;
					calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
				}
				// Any character left after the fraction, offset and 'Z' means the value is
				// rejected.
				if (index < stringDate.length()) {
					throw new NumberFormatException("Invalid format of the date string: " + stringDate);
				}
		} catch (ParseException pe) {
			throw new NumberFormatException("Invalid format of the date string: " + stringDate);
		}
		calendar.setTime(date);
		// The era must be set after the time, or setTime would reset it
		if (bc) calendar.set(Calendar.ERA, GregorianCalendar.BC);
		// The calendar keeps the default time zone unless a 'Z' was read.
		return calendar;
	}
}
