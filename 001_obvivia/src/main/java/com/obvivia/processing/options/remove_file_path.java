package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import org.jdom.Element;

/******************************************************************************
 * This option removes a path portion of a file name attribute
 * 
 * This option changes the value of a mapped attribute after the
 * attribute is loaded. It is fired on the load_attribute event.
 * 
 ******************************************************************************/
public class remove_file_path extends BaseOption
{
	public remove_file_path()
	{}

	/**
	 * Keeps only the text after the last separator, so "dir/sub/x.gif" becomes "x.gif".
	 */
	public void fireProcessingOption(ProcessingOptionData _data)
		throws ObviviaOptionNotFoundException
	{
		CheckOptionEventSupport("remove_file_path", "load_attribute", _data);
		CheckOptionParameters("remove_file_path", _data, 3);
		String strValue = _data.getAttribute().getValue();
		if (strValue != null && strValue.length() > 0)
		{
			// get the position of the last slash.  The path could be from a direcotory structure ala unix or from a URL, either is OK
			int nLastSlashPosition = strValue.lastIndexOf("\\");
			if (nLastSlashPosition < 0)
			{
				// A forward slash is looked for only when there is no backslash. With mixed
				// separators, the last backslash wins even if a slash comes after it.
				nLastSlashPosition = strValue.lastIndexOf("/");
			}
			if (nLastSlashPosition > -1)
			{
				// trim the string
				String strNewValue = strValue.substring(nLastSlashPosition + 1);
				_data.getAttribute().setValue(strNewValue);
				// set description
				Element ele = _data.getElement();
        // The mmDescription is set only when a separator was found.
        ele.setAttribute("obvivia.mmDescription", strNewValue);
			}
		}
	}
}
