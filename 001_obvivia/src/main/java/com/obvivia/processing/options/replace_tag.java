/*
 * On the extract_wrapper event, replaces the wrapper's tag text with text taken from the option's
 * first parameter. That parameter's old-style arguments are read as attributes, and begin_text or
 * end_text is used depending on whether the wrapper is the opening or closing one. When the
 * parameters or the argument list are null, the tag text is left unchanged.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

import org.jdom.Attribute;

/******************************************************************************
 * This option replaces the text of the tag specified.
 ******************************************************************************/
public class replace_tag extends BaseOption
{
	public replace_tag()
	{};

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		CheckOptionEventSupport(this.getClass().getName(), "extract_wrapper", _data);
		// Permitted for post_wrapper
		CheckOptionParameters(this.getClass().getName(), _data, WRAPPER);

		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null)
		{
			Vector paramList = params.getParameters();
			if (paramList != null)
			{
				// Only the first parameter is consulted; any further parameters are ignored.
				ObviviaParameter param = (ObviviaParameter)paramList.get(0);
				if (param != null)
				{
					Vector victor = null;
					try
					{
						victor = param.getOldStyleArgsAsAttributes();
					}
					catch (Exception ex)
					{
						// Any failure reading the arguments is rethrown with the original message
						// attached.
						throw new ObviviaOptionNotFoundException("Could not get parameters in processing option replace_tag: " + ex.getMessage());
					}

					// These defaults matter: if only begin_text is given, a closing wrapper still
					// gets its tag text set to the empty string.
					String beginTag = "";
					String endTag = "";
					// loop through the arguments and get the names of the begin and end tags
					if (victor != null)
					{
						for (int nI=0; nI < victor.size(); nI++)
						{
							Attribute attr = (Attribute)victor.get(nI);
							// Names match ignoring case, and a repeated name overwrites the
							// earlier value, so the last one wins.
							if ( attr.getName().equalsIgnoreCase("begin_text") )
								beginTag = attr.getValue();
							else if ( attr.getName().equalsIgnoreCase("end_text") )
								endTag = attr.getValue();
						}
						// If this wrapper is the beginWrapper, then use the right tag.  
						if ( _data.getWrapperData().getIsBeforeTag() )
        			_data.getWrapperData().setTagText( beginTag );
        		else
        			_data.getWrapperData().setTagText( endTag );
					}
				}
			}
		}
	}
}
