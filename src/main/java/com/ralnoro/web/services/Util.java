package com.ralnoro.web.services;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the services: hex dumps for debug logs, fault code strings and
 * timestamp conversion.
 */
public class Util {

	/**
	 * Bytes per dump line. The hex column is padded to this width so the character column lines
	 * up.
	 */
	private static final int HEX_BYTES_PER_LINE = 16;
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private Util() {
	}

	/**
	 * Returns a hex dump of the first len bytes of buf, numbered from offset 0.
	 *
	 * @see #printHexChars(String, byte[], int, int)
	 */
	public static String printHexChars(String name, byte[] buf, int len) {
		return printHexChars(name, buf, len, 0);
	}

	/**
	 * Returns a hex dump of the first len bytes of buf for a debug log. The first line names the
	 * data; each further line holds the running offset (offset plus the position in buf), up to
	 * sixteen bytes in hex and the same bytes as characters, with '.' for anything not printable
	 * ASCII. For example:
	 * <pre>
	 * doc: 4 bytes at offset 1024
	 * 00000400  3c 61 2f 3e                                      |&lt;a/&gt;|
	 * </pre>
	 */
	public static String printHexChars(String name, byte[] buf, int len, int offset) {
		// A null buffer, a len past its end or a negative len is clamped, so the dump never
		// indexes outside buf.
		if (buf == null) {
			len = 0;
		}
		else if (len > buf.length) {
			len = buf.length;
		}
		if (len < 0) {
			len = 0;
		}
		// Capacity is a header plus about 80 characters per line. For example, 40 bytes give 32 +
		// (2 + 1) * 80 = 352.
		StringBuilder sb = new StringBuilder(32 + (len / HEX_BYTES_PER_LINE + 1) * 80);
		sb.append(name).append(": ").append(len).append(" bytes at offset ").append(offset);
		for (int line = 0; line < len; line += HEX_BYTES_PER_LINE) {
			sb.append(System.lineSeparator());
			String address = Integer.toHexString(offset + line);
			for (int i = address.length(); i < 8; i++) {
				sb.append('0');
			}
			sb.append(address).append("  ");
			int end = Math.min(line + HEX_BYTES_PER_LINE, len);
			for (int i = line; i < line + HEX_BYTES_PER_LINE; i++) {
				if (i < end) {
					// Masking turns the signed byte into 0..255, so both nibble lookups stay in
					// the table.
					int b = buf[i] & 0xff;
					sb.append(HEX_DIGITS[b >> 4]).append(HEX_DIGITS[b & 0x0f]).append(' ');
				}
				else {
					// Three spaces per missing byte keep the character column aligned on a short
					// last line.
					sb.append("   ");
				}
			}
			sb.append(" |");
			for (int i = line; i < end; i++) {
				int b = buf[i] & 0xff;
				sb.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
			}
			sb.append('|');
		}
		return sb.toString();
	}

	/**
	 * Returns the fault error string for the exception's error code, one of the
	 * Constants.FAULT_ERROR_CODE_STRING_* values. An unknown code gives the general server string.
	 */
	public static String getErrorCodeString(WSBaseException e) {
		switch (e.getErrorCode()) {
		case Constants.FAULT_ERROR_CODE_CLIENT_AUTHENTICATION:
			return Constants.FAULT_ERROR_CODE_STRING_CLIENT_AUTHENTICATION;
		case Constants.FAULT_ERROR_CODE_CLIENT_DATA:
			return Constants.FAULT_ERROR_CODE_STRING_CLIENT_DATA;
		case Constants.FAULT_ERROR_CODE_SERVER_EXECUTION:
			return Constants.FAULT_ERROR_CODE_STRING_SERVER_EXECUTION;
		case Constants.FAULT_ERROR_CODE_SERVER_EXECUTION_INTERRUPTED:
			return Constants.FAULT_ERROR_CODE_STRING_SERVER_EXECUTION_INTERRUPTED;
		case Constants.FAULT_ERROR_CODE_SERVER_GENERAL_CONFIG:
		default:
			return Constants.FAULT_ERROR_CODE_STRING_SERVER_GENERAL_CONFIG;
		}
	}

	/**
	 * Parses a timestamp with the first of Constants.TIMESTAMP_PATTERNS that takes the whole text
	 * (surrounding white space aside). Parsing is strict and times without a zone are UTC. Returns
	 * null for null text or text no pattern fits.
	 */
	public static Date parseTimestamp(String s) {
		if (s == null) {
			return null;
		}
		String text = s.trim();
		for (String pattern : Constants.TIMESTAMP_PATTERNS) {
			SimpleDateFormat format = newFormat(pattern);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// A ParsePosition parse may stop early, so the index check rejects text with anything
			// after the timestamp.
			if (date != null && position.getErrorIndex() < 0 && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}

	/**
	 * Formats a date with the first of Constants.TIMESTAMP_PATTERNS in UTC; null gives null.
	 */
	public static String formatTimestamp(Date d) {
		if (d == null) {
			return null;
		}
		// Formatting always uses the first pattern, which is also the first one parseTimestamp()
		// tries.
		return newFormat(Constants.TIMESTAMP_PATTERNS[0]).format(d);
	}

	/**
	 * SimpleDateFormat is not thread safe, so every call gets its own.
	 */
	private static SimpleDateFormat newFormat(String pattern) {
		// Locale.ROOT keeps month and day names independent of the server's default locale.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
		// Strict parsing rejects out-of-range fields, such as a 13th month, instead of rolling
		// them over.
		format.setLenient(false);
		format.setTimeZone(TimeZone.getTimeZone(Constants.UTC_TIMEZONE));
		return format;
	}
}
