package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.util.List;

import org.jdom.Content;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;

/*
 * Replaces the text of the loaded element with its file name, without any path information.
 */
public class filename_to_text extends BaseOption {

	/*
	 * (non-Javadoc)  
	 *
	 * @see com.obvivia.processing.options.BaseOption#fireProcessingOption(com.obvivia.processing.ProcessingOptionData)
	 */
	public void fireProcessingOption(ProcessingOptionData _data)  throws  ObviviaOptionNotFoundException {
		 CheckOptionEventSupport("filename_to_text", "load_component", _data);
		 CheckOptionParameters("filename_to_text", _data, ELEMENT);
		 
		try {
			/* The goal of this option is to set the filename as the text of the element.  */
			String sFileName  = DataUtilities.getFileNameFromElement(_data.getElement());
			
			/* Remove the existing text content of the node */
			Filter fFilter = new ContentFilter(ContentFilter.TEXT);
			// Only text nodes are removed; child elements and other content stay in place.
			List lNodes = _data.getElement().getContent(fFilter);
			if (lNodes != null && lNodes.size() > 0) {
				// Walks backwards so detaching nodes does not shift the entries not yet visited.
				for (int nI = (lNodes.size() - 1); nI >= 0; nI--) {
					Content cNode = (Content)lNodes.get(nI);
					cNode.detach(); // Remove any previous value
				}
			}
			
			// The old text is cleared even when no file name is found, leaving the element with no
			// text.
			if (sFileName != null && sFileName.length() > 0) {
				
				// Only the name of the file is stored.
				// If a backward or forward slash exists the
				// path information is removed from the filename so the filename alone remains.
				
				int nSlashPos = sFileName.lastIndexOf("\\");
				if (nSlashPos < 0)
					nSlashPos = sFileName.lastIndexOf("/");
				if (nSlashPos > -1)
					sFileName = sFileName.substring(nSlashPos + 1);
				// For "/data/img/pic.png" the last "/" is at index 9 and "pic.png" becomes the new
				// text.
				_data.getElement().addContent(sFileName);
			}
			
		}
		catch (Exception ve) {
			// Only the message is kept; the original exception type is lost.
			throw(new ObviviaOptionNotFoundException(ve.getMessage()));
		}
	}

}
