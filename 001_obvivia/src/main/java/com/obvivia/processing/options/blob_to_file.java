package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaBaseController;
import com.obvivia.processing.ObviviaExtractController;

import java.util.Vector;

/**
 * Queues a component's BLOB for writing to a file during extract; the file is written later, from
 * the extract controller's blob hash, not here.
 */
public class blob_to_file extends BaseOption {
	
	/* Possible parameters:
	 *   field
	 *   path
	 *   
	 * Used for
	 * 		extract component post
	 * 		extract component
	 * 
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

		// option event check
		Vector supportedEvents = new Vector(2);
		supportedEvents.add("extract_comp_post");
		supportedEvents.add("extract_component");
		
		CheckOptionEventSupport("blob_to_file", supportedEvents, _data);
		CheckOptionParameters("blob_to_file", _data, 140);
		
		try {
			
			// options
			ObviviaParameters params = _data.getProcessintOption().getParameters();
			if (params != null) {
				String field = params.getParameterValueString("field"); // name of the field: file or description
				String path  = params.getParameterValueString("path");  // path name (defaults to current dir)
				
				
				// Any other field value, or no field, makes the option do nothing.
				if (field != null && (field.equalsIgnoreCase("description") ||
									  field.equalsIgnoreCase("file")))
				{
					// actually try and save the BLOB out to file
					ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
					// Fills the multimedia description, filename and extension read below, so it
					// must run before them.
					vef.populateMMInfo(_data.getObviviaEntity());
					
					
					String filename = null;
					if (field.equalsIgnoreCase("description")) {
						filename = _data.getObviviaEntity().getMmDescription();
					
					}else {
						filename = _data.getObviviaEntity().getMmFilename();
					
					}
					
					
					
					
					if (filename != null && filename.length() > 0) {
	
						// add extension?
						int nFound = filename.indexOf('.');
						// Only a name with no dot gets the extension, e.g. "logo" with extension
						// "png" becomes "logo.png"; "logo.v2" is kept as is.
						if (nFound == -1) {
							filename += ".";
							filename += _data.getObviviaEntity().getMmExtension();
						}
						
						
						if (path != null && path.length() > 0) {
						
							// now setup full pathname, unless the filename already has a backslash
							nFound = filename.indexOf('\\');
							// A filename that already holds a backslash is used as given and the
							// path is ignored.
							if (nFound == -1) {
								// is backslash at end of path?
								nFound = path.lastIndexOf('\\');
								
								// Adds the separator only when missing, e.g. path "C:\out" and
								// "logo.png" give "C:\out\logo.png", as does path "C:\out\".
								if(nFound != path.length() - 1 ) {
									path += "\\";
								}
								
								filename = path + filename;
							}
						}	
						
						// add to hash - this will trigger the save later on
						ObviviaBaseController base = _data.getDataService().getController();
						// Under any other controller nothing is queued.
						if(base != null && base instanceof ObviviaExtractController)
						{
							ObviviaExtractController vac = (ObviviaExtractController)base;
							vac.AddToBlobHash(filename, _data.getObviviaEntity().getRawID());
						}

					}
					
				}	
					
			}
		
		}catch (ObviviaException e) {
			// Logged, not rethrown, so a failed lookup skips this file without stopping the event.
			_data.getDataService().debugOut(e);
		}
		
		
	
		
		
	}
	
} // end class blob_to_file
