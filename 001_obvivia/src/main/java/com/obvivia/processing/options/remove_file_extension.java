package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import org.jdom.Element;

/******************************************************************************
 * Removes a file extension from the value string in a ObviviaLoadAttribute so
 * that the users don't see the file extensions of their images.
 * 
 * This option changes the value of a mapped attribute after the
 * attribute is loaded. It is fired on the load_attribute event.
 * 
 ******************************************************************************/
public class remove_file_extension extends BaseOption
{
	public remove_file_extension()
	{}

	/**
	 * Cuts at the last dot, so "a.b.png" becomes "a.b". A value with no dot is left unchanged.
	 */
	public void fireProcessingOption(ProcessingOptionData _data)
		throws ObviviaOptionNotFoundException
	{
		CheckOptionEventSupport("remove_file_extension", "load_attribute", _data);
		CheckOptionParameters("remove_file_extension", _data, 3);
		String strValue = _data.getAttribute().getValue();
		if (strValue != null && strValue.length() > 0)
		{
			// get the position of the last period.
			int nLastDotPosition = strValue.lastIndexOf(".");
			if (nLastDotPosition > -1)
			{
				// trim the string
				String strNewValue = strValue.substring(0, nLastDotPosition);
				_data.getAttribute().setValue(strNewValue);
				// set description
				Element ele = _data.getElement();
        // The trimmed value is also copied to obvivia.mmDescription so both stay in step.
        ele.setAttribute("obvivia.mmDescription", strNewValue);

			}
		}
	}
}
