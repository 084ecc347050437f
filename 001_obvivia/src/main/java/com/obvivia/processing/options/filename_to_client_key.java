package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

/*
 * The only thing updated within filename_to_client_key is the obvivia.clientKey attribute,
 * which gets the file name of the loaded element without any path information.
 */
public class filename_to_client_key extends BaseOption {

	/*
	 * (non-Javadoc)
	 *
	 * @see com.obvivia.processing.options.BaseOption#fireProcessingOption(com.obvivia.processing.ProcessingOptionData)
	 */
	public void fireProcessingOption(ProcessingOptionData _data)  throws  ObviviaOptionNotFoundException {
		 CheckOptionEventSupport("filename_to_client_key", "load_component", _data);
		 CheckOptionParameters("filename_to_client_key", _data, ELEMENT);
		 
		try {
			/* The goal of this option is to set the filename value to clientKey */
			String sFileName  = DataUtilities.getFileNameFromElement(_data.getElement());
			// An empty or missing file name leaves the existing clientKey untouched.
			if (sFileName != null && sFileName.length() > 0) {
				
				// Only the name of the file is stored.
				// If a backward or forward slash exists the
				// path information is removed from the filename so the filename alone remains.
				
				int nSlashPos = sFileName.lastIndexOf("\\");
				// The forward slash is only checked when no backslash exists, so a mixed path like
				// "a/b\c" is cut at the backslash only.
				if (nSlashPos < 0)
					nSlashPos = sFileName.lastIndexOf("/");
				// For "C:\dir\file.xml" the slash is at index 6 and "file.xml" is stored.
				if (nSlashPos > -1)
					sFileName = sFileName.substring(nSlashPos + 1);
				_data.getElement().setAttribute("obvivia.clientKey", sFileName);

			}
			
		}
		catch (Exception ve) {
			// Every exception, including runtime ones, is wrapped so the caller only sees the
			// option exception.
			throw(new ObviviaOptionNotFoundException(new StringBuffer("Error in filename_to_client_key").append(" : ").append(ve.getMessage()).toString()));
		}
	}

}
