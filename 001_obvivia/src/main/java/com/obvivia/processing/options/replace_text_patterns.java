/*
 * Applies an ordered list of regular-expression substitutions to the processing text during the
 * extract_entity_post event. fireProcessingOption reads the first parameter's raw string, and
 * parseParameters turns each P<n>="..." entry in it into a SearchReplaceData pair. The pairs are
 * applied in list order, so each substitution works on the output of the one before it, and the
 * final string becomes the option's text.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class replace_text_patterns extends BaseOption
{

	/**
	 * Holds one search/replace pair, split out of a single P entry's value at the first occurrence
	 * of its delimiter.
	 */
	private class SearchReplaceData
	{
		private String searchString = null;
		private String replaceString = null;
		private String rawData = null;
		private String delimiter = null;
		
		public SearchReplaceData(String delimiter, String data)
		{
			rawData = data;
			// A null or empty delimiter falls back to "|", the same default that parseParameters
			// uses.
			if(delimiter == null || delimiter.length() == 0)
			{
				this.delimiter = "|";
			}
			else
			{
				this.delimiter = delimiter;
			}
			parse();
		}

		private void parse()
		{
			// Null or empty raw data leaves both strings null, and the caller skips a pair whose
			// search string is null.
			if(rawData != null && rawData.length() > 0)
			{
				// Only the first occurrence splits the value, so with "|" the value "a|b|c" gives
				// search "a" and replace "b|c".
				int nDelimiter = rawData.indexOf(delimiter);
				if(nDelimiter == -1)
				{
					searchString = rawData;
					replaceString = "";
				}
				else if(nDelimiter == 0)
				{
					// A leading delimiter blanks both parts, and fireProcessingOption skips a pair
					// whose search string is empty.
					searchString = "";
					replaceString = "";
				}
				else if(nDelimiter == (rawData.length() -1))
				{
					// A trailing delimiter, as in "abc|", gives search "abc" with an empty
					// replacement, so each match is deleted.
					searchString = rawData.substring(0, nDelimiter);
					replaceString = "";
				}
				else
				{
					searchString = rawData.substring(0, nDelimiter);
					replaceString = rawData.substring(nDelimiter + delimiter.length());
				}
			}
		}
		
		public String getSearchString()
		{
			return searchString;
		}
		
		public String getReplaceString()
		{
			return replaceString;
		}
	}
	
	public void fireProcessingOption(ProcessingOptionData processingData)throws ObviviaOptionNotFoundException
	{
		CheckOptionEventSupport(getClass().toString(), "extract_entity_post", processingData);
		CheckOptionParameters(getClass().toString(), processingData, TEXT);
		
		ObviviaParameters params = processingData.getProcessintOption().getParameters();
		if(params != null)
		{
			Vector victor = params.getParameters();
			if(victor != null && victor.size() > 0)
			{
				ObviviaParameter param = (ObviviaParameter)victor.get(0);
				if(param != null)
				{
					Vector searchReplaceList = parseParameters(param.getRaw());
					if(searchReplaceList != null)
					{
						String data = processingData.getText();
						for(int nI=0; nI<searchReplaceList.size(); nI++)
						{
							SearchReplaceData srd = (SearchReplaceData)searchReplaceList.get(nI);
							String searchString = srd.getSearchString();
							String replaceString = srd.getReplaceString();
							
							if(replaceString == null)
							{
								replaceString = "";
							}
														
							// A null or empty search string leaves the data unchanged for this
							// pair.
							if(searchString != null && searchString.length() > 0)
							{
								try
								{
									// The search string is compiled as a gnu.regexp pattern, so
									// characters such as "." or "(" act as regex syntax; a pattern
									// that fails to compile is caught, and the loop goes on to the
									// next pair.
									RE re = new RE(searchString);
									data = re.substituteAll(data, replaceString);
								}
								catch(Exception ex)
								{
									//RegExException
								}
							}
						}
						processingData.setText(data);
					}
				}
			}
		}
	}

	// Builds a search/replace pair from each P<n>="..." entry, split by the
	// nearest delim="..." value that precedes it (default "|").
	private Vector parseParameters(String paramString)
	{
		Vector returnList = new Vector();
		try
		{
			String delimSearch = "delim=\"";
			RE delimRe = new RE(delimSearch, RE.REG_ICASE);
			REMatch delimMatches[] = delimRe.getAllMatches(paramString);
			
			// Matches "P" plus one to three digits and an opening quote, case-insensitively, as in
			// P12=", so the end index of a match is the first character of the value.
			String pSearch = "P[0123456789]{1,3}=\"";
			RE pRe = new RE(pSearch, RE.REG_ICASE);
			REMatch pMatches[] = pRe.getAllMatches(paramString);
			
			// Keyed by start index, so the TreeMap iterates the delimiter matches in ascending
			// position.
			TreeMap tmDelim = new TreeMap();
			for(int nI = 0; nI < delimMatches.length; nI++)
			{
				REMatch rem = delimMatches[nI];
				tmDelim.put(new Integer(rem.getStartIndex()), rem);
			}
			
			int nLastP = -1;
			for(int nI=0; nI<pMatches.length; nI++)
			{
				REMatch remP = pMatches[nI];
				Iterator itrKeys = tmDelim.keySet().iterator();
				REMatch remDel = null;
				String delString = "|";
				while(itrKeys.hasNext())
				{
					Integer key = (Integer)itrKeys.next();
					// Takes the first delimiter match, in position order, that lies after the
					// previous P match's end and before this P match; if there is none, the
					// default "|" stays.
					if(key.intValue() > nLastP && key.intValue() < remP.getStartIndex())
					{
						remDel = (REMatch)tmDelim.get(key);
						break;
					}
				}
				
				if(remDel != null)
				{
					// The delimiter value runs from just after delim=" to the next quote, so
					// delim=";" gives ";".
					int nEnd = paramString.indexOf("\"", remDel.getEndIndex());
					delString = paramString.substring(remDel.getEndIndex(), nEnd);
				}
					
				nLastP = remP.getEndIndex();
				// Example: for P1="x;y" the value runs up to the next quote, giving "x;y", which
				// with delimiter ";" becomes search "x" and replace "y".
				int nPEnd = paramString.indexOf("\"", remP.getEndIndex());
				String pString = paramString.substring(remP.getEndIndex(), nPEnd);
				
				SearchReplaceData srd = new SearchReplaceData(delString, pString);
				returnList.add(srd);
			}
		}
		catch(Exception ex)
		{
			// On any exception the message is printed, and the pairs built before the exception
			// are still returned.
			System.out.println(ex.getMessage());
		}
		return returnList;
	}
}
