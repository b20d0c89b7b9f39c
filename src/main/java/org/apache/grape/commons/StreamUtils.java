package org.apache.grape.commons;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class StreamUtils {

	private static final Log logger = LogFactory.getLog(StreamUtils.class);

	private final static int BUFFER_SIZE = 2 * 1024;

	final static private int DEFAULT_MAX_DATA_SIZE = 1024 * 1024; // 1 Mb

	/**
	 * Method 'readUntil'.
	 * 
	 * @param in
	 *            Reader
	 * @param pattern
	 *            String
	 * @return byte[]
	 */

	public static byte[] readUntil(final Reader in, final String pattern)
			throws IOException, BufferOverflowException {
		return readUntil(in, pattern, DEFAULT_MAX_DATA_SIZE);
	}

	/**
	 * Method 'readUntil'.
	 * 
	 * @param in
	 *            Reader
	 * @param pattern
	 *            String
	 * @param maxDataSize
	 *            int
	 * @return byte[]
	 */

	public static byte[] readUntil(final Reader in,
			final String pattern, final int maxDataSize) throws IOException,
			BufferOverflowException {
		StringBuffer sb = new StringBuffer();
		int c;
		int patternLength = pattern.length();// get pattern's length only once
		// read up to pattern
		while ((c = in.read()) != -1) {
			sb.append((char) c);

			if (sb.length() > maxDataSize) {
				throw new BufferOverflowException(
						"Maximum defined size of buffer has been reached");
			}

			if (sb.length() >= patternLength) {
				String lastChars = sb.substring(sb.length() - patternLength);
				if (lastChars.equals(pattern)) {
					break;
				}
			}
		}
		if (c == -1) {
			throw new IOException("Unexpected end of file");
		}

		return sb.toString().getBytes();
	}

	/**
	 * Method 'skipUntil'.
	 * 
	 * @param in
	 *            Reader
	 * @param pattern
	 *            String
	 */

	public static void skipUntil(final Reader in, final String pattern)
			throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		int patternLength = pattern.length();
		// read up to pattern
		while ((c = in.read()) != -1) {
			sb.append((char) c);

			if (sb.length() >= patternLength && sb.lastIndexOf(pattern) > -1) {
				break;
			}

			if (sb.length() > patternLength * 1.5) {
				sb.delete(0, sb.length() - patternLength - 1);
			}
		}
		if (c == -1) {
			throw new IOException("Unexpected end of file");
		}
	}

	/**
	 * Reads whole stream in string representation.
	 * 
	 * @param in
	 *            specified inputstream.
	 * @return string representation of stream.
	 * @throws IOException
	 */
	public static String getStreamContentAsString(final InputStream in)
			throws IOException {
		return new String(getStreamContentAsBytes(in));
	}

	/**
	 * Reads full stream and returns its bytes. The stream is closed afterwards.
	 * 
	 * @param in
	 *            specified inputstream.
	 * @return content of the stream.
	 * @throws IOException
	 */
	public static byte[] getStreamContentAsBytes(final InputStream in)
			throws IOException {

		ArrayList<byte[]> aList = new ArrayList<byte[]>();
		BufferedInputStream bis = new BufferedInputStream(in);

		int totalCount = 0;
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int count = -1;
			while ((count = bis.read(buffer)) > -1) {
				aList.add(Arrays.copyOf(buffer, count));
				totalCount += count;
			}
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ex) {
					logger.warn("Could not close BufferedInputStream: "
							+ ex.getMessage());
				}
			}
		}

		byte[] result = new byte[totalCount];
		int aListSize = aList.size();
		for (int i = aListSize - 1; i >= 0; i--) {
			byte[] item = aList.get(i);
			for (int j = item.length - 1; j >= 0; j--) {
				totalCount--;
				result[totalCount] = item[j];
			}
		}
		return result;
	}

}
