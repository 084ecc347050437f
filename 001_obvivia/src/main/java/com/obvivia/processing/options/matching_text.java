package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.utilities.DataUtilities;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Validation option that marks content incomplete when brackets or tags named in the "match"
 * argument are unbalanced in its text.
 */
public class matching_text extends BaseOption
{
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		// can be loaded or cloned
		boolean complete = false;

		// if we have more process types, add them here
		Vector supportedProcesses = new Vector(2);
		// Only load and clone processes are supported; the two branches below rely on that.
		supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
		supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
		CheckOptionProcessTypeSupport("matching_text", supportedProcesses, _data);		

		// check processing option event support
		CheckOptionEventSupport("matching_text", "validation", _data);		

		ObviviaProcessingOption option = _data.getProcessintOption();

		ObviviaParameters params = option.getParameters();
		if ( params == null )
		{
			// Missing parameters are an error, unlike the load options, which silently skip.
			throw(new com.obvivia.exceptions.ObviviaOptionNotFoundException("matching_text.fireProcessingOption could not find parameters for the processing option"));
		}
		String text = null;
		if ( _data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE )
		{ // load process type
			CheckOptionParameters("matching_text", _data, 13);

			// if the call is for an Element, as it is for the Load process type,
			// get the Element
			Element element = _data.getElement();

			// Get the text from the element
			text = com.obvivia.utilities.DataUtilities.getTextFromElement(element);
		} // end if load process type
		else
		{ // clone process type
			// The clone path reads text from the stored entity rather than an XML element.
			CheckOptionParameters("matching_text", _data, 140);

			// if the call is for a ObviviaEntity, as it is for the Clone process type,
			// get the ObviviaEntity
			ObviviaEntity entity = _data.getObviviaEntity();

			// Get the text from the ObviviaEntity
			ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
			if ( vef == null )
			{ // exit function with exception
				throw(new com.obvivia.exceptions.ObviviaOptionNotFoundException("Could not create ObviviaEntityFactory while calling matching_text.fireProcessingOption"));
			} // end if no obvivia entity factory
			try
			{
				// get the text
				text = vef.getTextData(entity);
			} // end try
			catch ( com.obvivia.exceptions.ObviviaException ex )
			{
				throw(new com.obvivia.exceptions.ObviviaOptionNotFoundException(ex.getMessage()));
			} // end catch
		} // end else clone process type

		// text data available?
		if ( text != null )
		{
			// loop through parameter list
			Vector paramList = params.getParameters();
			if ( paramList != null )
			{
				Enumeration enumeration = paramList.elements();
				if ( enumeration != null )
				{
					while ( enumeration.hasMoreElements() )
					{
						ObviviaParameter param = (ObviviaParameter) enumeration.nextElement();
						if ( param != null )
						{
							Vector victor = null;
							try
							{
								// get old style arguments
								victor = param.getOldStyleArgsAsAttributes();
							} // end try
							catch ( ObviviaException ex )
							{ // ignored
							} // end catch

							if ( victor != null )
							{
								// An empty argument list aborts the whole option with an
								// exception.
								if ( victor.size() == 0 )
								{ // exit loop with exception
									throw(new com.obvivia.exceptions.ObviviaOptionNotFoundException("Could not find arguments for processing option while calling matching_text.fireProcessingOption"));
								} // end if no args

								Attribute arg = (Attribute) victor.get(0);
								if ( arg != null && arg.getName().equalsIgnoreCase("match") )
								{
									// get the value
									Vector specialCharList = new Vector();
									Hashtable tagHash = new Hashtable();
									String argValue = arg.getValue();

									// find out which bracket pairs to check
									if ( argValue.indexOf("()") > -1 )
									{
										specialCharList.add("()");
									}
									if ( argValue.indexOf("{}") > -1 )
									{
										specialCharList.add("{}");
									}
									if ( argValue.indexOf("[]") > -1 )
									{
										specialCharList.add("[]");
									}
									// find element tag pairs

									int nIndex = 0;

									// Collects opening tag names: "<p>" and "<b x>" give "p" and
									// "b"; closing tags are skipped.
									while ( nIndex != -1 )
									{
										nIndex = argValue.indexOf("<", nIndex);
										if ( nIndex != -1 )
										{
											// A "<" as the last character makes charAt throw
											// StringIndexOutOfBoundsException.
											if ( argValue.charAt(nIndex+1) != '/' )
											{
												int nEnd = argValue.indexOf(">", nIndex + 1);
												int nEnd2 = argValue.indexOf(" ", nIndex + 1);
												// The name ends at the first ">" or space, whichever
												// comes first; with neither, the tag is ignored.
												if ( nEnd > 0 && nEnd2 > 0 )
												{
													if ( nEnd2 < nEnd )
													{
														nEnd = nEnd2;
													}
												}
												else
													if ( nEnd < 1 && nEnd2 > 0 )
													{ // no >
														nEnd = nEnd2;
													} // end if we have no >

												if ( nEnd > 0 )
												{
													String tag = argValue.substring(nIndex + 1, nEnd);
													if ( tag != null && tag.length() > 0 )
													{
														tagHash.put(tag, tag);
													} // end if tag has value
												} // > found
											} // end of if not starts with a /
											nIndex = nIndex + 1;
										} // end if index found
									} // end find element tag pairs

									// Tag pairs are checked only if all bracket pairs balance.
									complete = checkSpecialCharPairs(text, specialCharList);

									if ( complete )
									{
										complete = checkTagPairs(text, tagHash);
									} // still complete

								} // end if match argument
							} // end if have arguments
						} // end if param not null
					} // end go through all parameters
				} // end if enumeration not null
			} // end paramList not NULL
		} // end if text not null

		if ( !complete )
		{
			if ( _data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE )
			{
				// get the Element
				Element element = _data.getElement();

				// add the attribute
				element.setAttribute("obvivia.incomplete", "yes");
			} // end if we are doing the load process type
			else
			{
				// get the ObviviaEntity
				ObviviaEntity entity = _data.getObviviaEntity();

				// add the attribute
				entity.addAttribute(new Double(-100), new Double(1), "obvivia.incomplete", "yes");
			} // end if we are doing anything else
		} // end if incomplete
	} // end function fireProcessingOption

	/**
	 * Each entry's first character is the opener and the rest the closer; entries shorter than two
	 * characters are skipped.
	 */
	private boolean checkSpecialCharPairs(String _text, Vector _specialCharacterList)
	{
		String all, open, close;
		for ( int nI = 0; nI < _specialCharacterList.size(); nI++ )
		{
			all = (String) _specialCharacterList.get(nI);
			if ( all != null && all.length() > 1 )
			{
				open = all.substring(0, 1);
				close = all.substring(1);
				if ( !checkPairBalance(open, close, _text) )
				{
					return false;
				} // end if incomplete
			} // end if not null and long enough
		} // end for
		return true;
	} // end checkSpecialCharPairs

	/**
	 * Tags are checked as "<name" against "</name", so "<p" also matches "<para" in the text.
	 */
	private boolean checkTagPairs(String _text, Hashtable _tagHash)
	{

		String tag, open, close;
		Enumeration enumeration = _tagHash.keys();
		while ( enumeration != null && enumeration.hasMoreElements() )
		{ // not null have elements
			tag = (String) enumeration.nextElement();
			if ( tag != null )
			{ // not null
				open = new StringBuffer("<").append(tag).toString();
				close = new StringBuffer("</").append(tag).toString();
				if ( !checkPairBalance(open, close, _text) )
				{
					return false;
				} // end if incomplete
			} // end not null
		} // end while have entry
		return true;
	} // end checkTagPairs

	/**
	 * Pairs each opener in order with the next closer at or after the previous one; a closer
	 * before its opener, a missing closer, or leftover closers fail. "(a)(b)" passes; ")(" and
	 * "(()" fail.
	 */
	private boolean checkPairBalance(String _open, String _close, String _text)
	{
		int nFoundStart = 0;
		int nFoundEnd = 0;

		do
		{
			nFoundStart = _text.indexOf(_open, nFoundStart);
			if ( nFoundStart > -1 )
			{
				nFoundEnd = _text.indexOf(_close, nFoundEnd);
				// didn't find close or it is on the wrong side, broken
				if ( nFoundEnd < nFoundStart )
				{
					return false; // broken
				}
				// move on
				nFoundStart = nFoundStart + 1;

				// check next close
				nFoundEnd = nFoundEnd + 1;
				// Keeps the closer search from falling behind the opener search.
				if ( nFoundEnd < nFoundStart )
				{
					nFoundEnd = nFoundStart;
				} // end if close bottom

			} // end nFoundStart
			else
			{ // went to end of text, see if there's a close still
				nFoundEnd = _text.indexOf(_close, nFoundEnd);
				if ( nFoundEnd > -1 )
				{
					return false;
				} // end if we need closes
			} // end cleanup for no open tag

		} while (nFoundStart != -1);

		return true;
	} // end checkPairBalance

}
