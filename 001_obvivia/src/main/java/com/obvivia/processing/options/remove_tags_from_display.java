package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/******************************************************************************
 * This option when fired will remove all tags from the displaytext
 * It can be used on the following events:
 * navigator_display
 * 
 ******************************************************************************/
public class remove_tags_from_display extends BaseOption
{
	public remove_tags_from_display()
	{}
	
	/**
	 * Drops each "<...>" span, so "a<b>c</b>" becomes "ac".
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		CheckOptionEventSupport("remove_tags_from_display", "navigator_display", _data);
		CheckOptionParameters("remove_tags_from_display", _data, TEXT);
		// loop through the display text and remove all tags
		
		String newText = "";
		String originalText = _data.getText();
		// look for the next <
		int startPosition = originalText.indexOf('<');
		int endPosition = originalText.indexOf('>', startPosition + 1);
		int lastEndPosition = 0;
		// A "<" with no later ">" ends the loop, and the rest of the text is kept as it is.
		while ( (startPosition > -1) && ( endPosition > 0) )
		{
			newText = newText + originalText.substring (lastEndPosition, startPosition);
			// The next "<" is searched for from the closing ">" onward, so text between tags is
			// kept.
			startPosition = originalText.indexOf("<", endPosition);
			lastEndPosition = endPosition + 1;
			endPosition = originalText.indexOf('>', startPosition + 1);
		}
		
		newText = newText + originalText.substring(lastEndPosition);
		
		_data.setText(newText);
	}

}
