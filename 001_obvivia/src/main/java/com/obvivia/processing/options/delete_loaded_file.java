package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

import org.jdom.Element;

/**
*
* This class processes the delete_loaded_file processing option
* <p>Title: DeleteLoadedFile</p>
* <p>Description: This processing option is a load option as opposed to an output option. 
* It uses the following parameter:
* 
* </p>
* <p><strong>prompt</strong>: Defaults to yes when missing or empty. The value is added to the
*		asynch parameters of the load.
*/

public class delete_loaded_file extends BaseOption {

	public void fireProcessingOption( ProcessingOptionData _data ) throws ObviviaOptionNotFoundException {

		//make sure we are on the correct event ...comp_load_post  or alone as load_file_post ...
		Vector supportedEvents = new Vector(2);
		supportedEvents.add("load_file_post");
		supportedEvents.add("comp_load_post");
		CheckOptionEventSupport("delete_loaded_file", supportedEvents, _data);

		//see if all parameters are available
		CheckOptionParameters("delete_loaded_file", _data,  DATASERVICE);

		ObviviaParameters params = _data.getProcessintOption().getParameters();
		String promptArgument = "";
		if (params != null) {
			String temp = params.getParameterValueString("prompt");
			if (temp != null && temp.length() > 0) promptArgument = temp;
		}

		try {
			_data.getDataService().RetrieveAsynchParameters(_data.getDataService().getLoadImageId());
			Element eleDelete = new Element("delete_loaded_file");
			if  (promptArgument.length() == 0)
				promptArgument = "yes";
			Element elePrompt = new Element("prompt");
			elePrompt.addContent(promptArgument);
			eleDelete.addContent(elePrompt);
			_data.getDataService().AddElementsToRootAsynchParams(eleDelete);
			_data.getDataService().UpdateAsynchParametersInDB(_data.getDataService().getConnection(), _data.getDataService().getLoadImageId());
		}
		catch(Exception ex) { throw new ObviviaOptionNotFoundException("Error in complete_task processing option : " + ex.getMessage()); }
	}
}
//EOF
