/*
 * Copies a load attribute's filename onto the element as obvivia.externalFilename, adding an
 * extension when the name lacks one.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

public class mm_filename extends BaseOption
{
	public mm_filename()
	{
	}

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		// check processing option event support
		this.CheckOptionEventSupport("mm_filename", "load_attribute", _data);
		
		CheckOptionParameters("mm_filename", _data, 3);

		// add a suffix based on a parameter
		String filename = _data.getAttribute().getValue();
		// An empty or missing value leaves the element unchanged.
		if( filename != null && filename.length() > 0 )
		{
			// The ext parameter is added only when the name has no period, so report with ext pdf
			// becomes report.pdf, while report.v2 stays as it is.
			if( filename.indexOf(".") < 0 )
			{
				String extension = _data.getProcessintOption().getParameters().getParameterValueString("ext");
				if ( extension != null && extension.length() > 0 )
				{
					filename = filename + ".";
					filename = filename + extension;
				}
			}

			_data.getElement().setAttribute("obvivia.externalFilename", filename);
		}
	}
}
