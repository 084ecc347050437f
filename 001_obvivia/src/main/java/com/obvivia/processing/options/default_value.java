package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 *	If default_value processing option  is supported then ...
 *		for use with the extract_attribute event
 *		returns default value of the attribute via ProcessingOptionData.setText
 *
 * @package	com.obvivia.processing.options
 * @see		com.obvivia.processing.options.BaseOption
 */

public class default_value extends BaseOption {

	/**
	 *	Executes the option through calls to the BaseClass and sets the attribute's default value as the text if no text is present
	 *	@param _data ProcessingOptionData the data holding the attribute being output
	 **/

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

		//check for support of the event keys --- generate fail automatically
		this.CheckOptionEventSupport(

								this.getClass().toString(),
								"extract_attribute", // only interested in extract_attribute Events
								_data);

		//check for the proper parameter Set
		this.CheckOptionParameters(this.getClass().toString(),
															 _data,
															 9216);

		String text = _data.getText();

		//if there is no text in the return value then get the default value to write
		if (text == null || text.length() < 1) {
			//if we have a default value set the return text to this value
			text = _data.getObviviaAttribute().getDefaultValue();
			// if we get some text assign it otherwise ignore
			if (text != null && text.length() > 0) _data.setText(text);
		}
	}
}
