package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaBaseController;
import com.obvivia.processing.ObviviaExtractController;

import java.util.Hashtable;

/**
 * Same queuing as blob_to_file, but the file name is the value of the entity attribute being
 * extracted.
 */
public class blob_to_file_att extends BaseOption {
	
	/* Possible parameters:
	 *   path
	 *   
	 * Used for
	 * 		extract entity attribute
	 * 
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

		// option event check
		CheckOptionEventSupport("blob_to_file_att", "extract_attribute", _data);
		CheckOptionParameters("blob_to_file_att", _data, 8332);
		
		// fire it!
		try {
			
			Hashtable hash = _data.getObviviaEntity().getAttributes();							// attributes hashtable
			if (hash != null) {
				
				// Attributes are keyed by attribute id; no entry means nothing to save, so nothing
				// is queued.
				ObviviaEntityAttribute vea = (ObviviaEntityAttribute)hash.get(_data.getObviviaAttribute().getId()); 
				if (vea != null) {
					
					// options
					ObviviaParameters params = _data.getProcessintOption().getParameters();
					
					String path  = params.getParameterValueString("path");  // path name (defaults to current dir)
					
					// actually try and save the BLOB out to file
					ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
					// Still needed here for the extension appended to dotless names.
					vef.populateMMInfo(_data.getObviviaEntity());
					
					
					
						String filename = vea.getValue();
						
						
						
						
						if (filename != null && filename.length() > 0) {
		
							// add extension?
							int nFound = filename.indexOf('.');
							// Dotless names get "." plus the entity's extension, e.g. "manual"
							// becomes "manual.pdf".
							if (nFound == -1) {
								filename += ".";
								filename += _data.getObviviaEntity().getMmExtension();
							}
							
							
							if (path != null && path.length() > 0) {
							
								// now setup full pathname, unless the filename already has a backslash
								nFound = filename.indexOf('\\');
								// A name already holding a backslash keeps its own location and
								// the path is ignored.
								if (nFound == -1) {
									// is backslash at end of path?
									nFound = path.lastIndexOf('\\');
									
									// Joins with exactly one backslash, whether or not the path
									// already ends with one.
									if(nFound != path.length() - 1 ) {
										path += "\\";
									}
									
									filename = path + filename;
								}
							}	
							
							
							// add to hash - this will trigger the save later on
							ObviviaBaseController base = _data.getDataService().getController();
							if(base != null && base instanceof ObviviaExtractController)
							{
								ObviviaExtractController vac = (ObviviaExtractController)base;
								vac.AddToBlobHash(filename, _data.getObviviaEntity().getRawID());
							}																						
						}
					
				}
			}
		
		
		
		}catch (ObviviaException e) {
			// Logged, not rethrown, so the extract carries on without this file.
			_data.getDataService().debugOut(e);
		}
		
		
	} // end fire
	
} // end class blob_to_file_att
