/*
 * Converts values to and from a text form paired with a type id. getValue and getType produce the
 * string and its ValueTypes id, and createValue turns such a pair back into an object. Strings
 * travel URL-encoded as UTF-8 and dates use DATE_TIME_FMT, so both directions must share that
 * format.
 */
package com.telsaria.thesis.reminder.ws.utils;

import com.telsaria.thesis.reminder.ws.common.ValueTypes;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.log4j.Logger;

public class ValueUtils {
	
	private static Logger log = Logger.getLogger(ValueUtils.class);

    public static final String DATE_TIME_FMT = "yyyy-MM-dd'T'HH:mm:ss";
	
	public static String getValue(Object value) {
		if ( value == null ) {
			return null;
		}
		if (value instanceof Date) {
			return DateFormatUtils.format((Date) value, DATE_TIME_FMT);
		} else if (value instanceof String) {
			try {
				// Spaces become %20 rather than +, so "a b" is sent as "a%20b"; an empty string
				// stays empty.
				return value != null && ((String) value).length() > 0 ? URLEncoder.encode((String) value, "utf-8").replaceAll("\\+", "%20") : "";
			} catch (UnsupportedEncodingException ex) {
				log.error(ex.getMessage(), ex);
				return null;
			}
		} else {
			return value.toString();
		}
	}

	public static String getType(Object value) {
		if ( value == null ) {
			return null;
		}
		if(value instanceof String){
			return ValueTypes.STRING.getId();
		} else if(value instanceof UUID){
			return ValueTypes.ID.getId();
		} else if(value instanceof Date){
			return ValueTypes.DATE.getId();
		} else if(value instanceof Integer){
			return ValueTypes.INTEGER.getId();
		} else if(value instanceof Double){
			return ValueTypes.DOUBLE.getId();
		} else if(value instanceof Boolean){
			return ValueTypes.BOOL.getId();
		} else {
			// Unlisted types fall back to the class's simple name, so a Long gives "Long".
			return value.getClass().getSimpleName();
		}
	}

	public static Object createValue(String type, String value) {
        if ( value == null && "INTEGER".equals(type)) { // a missing integer value defaults to zero
            return 0;
        }
		if (value == null) {
			return null;
		}
		// Without a type, the raw text is returned undecoded.
		if ( StringUtils.isBlank(type)) {
			return value;
		}
		// valueOf matches the enum constant name exactly and throws IllegalArgumentException for
		// an unknown one.
		ValueTypes vt = ValueTypes.valueOf(type);
		Object result = null;
		switch (vt) {
		case INTEGER:
			result = Integer.parseInt(value);
			break;
		case DOUBLE:
			result = Double.parseDouble(value);
			break;
		case DATE:
			try {
				result = new SimpleDateFormat(DATE_TIME_FMT).parse(value);
			} catch (ParseException e) {
				new RuntimeException(e);
			}
			break;
		case STRING:
			try {
				// URLDecoder turns both %20 and + back into spaces, so it reverses getValue's
				// encoding.
				result = value != null && !value.isEmpty()? URLDecoder.decode(value,"utf-8") : "";
			} catch (UnsupportedEncodingException e) {
				new RuntimeException(e);
			}
			break;
		case BOOL:
			result = Boolean.parseBoolean(value);
			break;
		case ID:
			// UUID.fromString throws IllegalArgumentException on malformed text.
			result = UUID.fromString(value);
			break;
		default:
			result = value;
		}
		return result;
	}

}
