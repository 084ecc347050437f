package com.obvivia.utilities;

/**
 * Detects the character set of a byte stream from its byte order mark.
 */

public class CharSetUtilities {

	/**Determines the char set based on the first four bytes
	 * @param _bytes the bytes from the stream
	 * @return the name of the detected charset
	 */
	public static String DetermineCharset(byte[] _bytes)
	{
		// With no recognised byte order mark, or with fewer than four bytes (including null),
		// UTF-8 is returned.
		String retVal = "UTF-8";
		char ZERO = (char)0;

		if ((_bytes != null) && (_bytes.length > 3))
		{
			// ZERO is a char, but byte 0 and char 0 compare equal after widening, so it matches a
			// zero byte.
			if ((_bytes[0] == ZERO) && (_bytes[1] == ZERO) && (_bytes[2] == (byte)0xFE) && (_bytes[3] == (byte)0xFF))
			{
				retVal = "UTF-32BE";	//Big Endian
			}
			else if ((_bytes[0] == (byte)0xFF) && (_bytes[1] == (byte)0xFE) && (_bytes[2] == ZERO) && (_bytes[3] == ZERO))
			{
				retVal = "UTF-32LE"; //Little Endian
			}
			else if ((_bytes[0] == (byte)0xEF) && (_bytes[1] == (byte)0xBB) && (_bytes[2] == (byte)0xBF))
			{
				retVal = "UTF-8";
			}
/* UTF-16 byte order marks. These are checked after UTF-32, since the
 * UTF-32LE mark begins with the same two bytes as the UTF-16LE mark.
 */
			else if ((_bytes[0] == (byte)0xFE) && (_bytes[1] == (byte)0xFF))
			{
				retVal = "UTF-16BE";
			}
			else if ((_bytes[0] == (byte)0xFF) && (_bytes[1] == (byte)0xFE))
			{
				retVal = "UTF-16LE";
			}
		}
		return retVal;
	}

}
