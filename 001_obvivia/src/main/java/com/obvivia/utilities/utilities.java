package com.obvivia.utilities;

import java.text.NumberFormat;

public class utilities
{

	public static String removeQuotes(String _searchIn)
	{
		return replacePattern(_searchIn, "\"", "");
	}

	// Replaces every occurrence of _searchFor in _searchIn with _replaceWith.
	public static String replacePattern(String _searchIn, String _searchFor, String _replaceWith)
	{
		String temp = "";
		String returnValue = _searchIn;

		// The search restarts from the start after each replacement, so newly joined matches are
		// also replaced: removing "ab" from "aabb" gives "ab", then "". When the replacement itself
		// contains _searchFor, the search resumes after the inserted replacement instead.
		// An empty _searchFor matches nothing.
		int nLocation = (_searchFor.length() > 0) ? returnValue.indexOf(_searchFor) : -1;
		boolean bResumeAfter = (_replaceWith != null) && (_replaceWith.indexOf(_searchFor) > -1);

		while (nLocation > -1)
		{
			temp = returnValue.substring(0, nLocation);
			// A null replacement is treated as empty, deleting the match.
			if ((_replaceWith != null) && (_replaceWith.length() > 0))
			{
				temp += _replaceWith;
			}
			if (nLocation < (returnValue.length()-2 + _searchFor.length()))
			{
				temp += returnValue.substring(nLocation + _searchFor.length());
			}
			returnValue = temp;

			if (bResumeAfter)
			{
				nLocation = returnValue.indexOf(_searchFor, nLocation + _replaceWith.length());
			}
			else
			{
				nLocation = returnValue.indexOf(_searchFor);
			}
		}
		return returnValue;
	}

	public static String toIntegerString(Double _double)
	{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		// The maximum fraction digits stay at the default, so 12.5 formats as "12.5", not "12";
		// formatting follows the default locale.
		nf.setMinimumFractionDigits(0);
		return nf.format(_double);
	}

	public static String toIntegerString(String _string)
	{
		// A string that is not a number throws NumberFormatException.
		return toIntegerString(new Double(_string));
	}

}
