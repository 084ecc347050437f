/*
 * Reads a stored text item keyed by the first parameter's raw value, and chooses its parameter
 * check and its handling of empty items according to the option's usage.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

/**
 *	Retrieves text stored in the data service under the first parameter's
 *  raw value, sets it as the option's text and clears the stored item.
 *  Supports the extract_component and extract_attribute events.
 */
public class retrieve_text extends BaseOption implements ProcOptInterface
{
	 public void fireProcessingOption(ProcessingOptionData processingData)throws ObviviaOptionNotFoundException
	 {
	 	Vector supportedEvents = new Vector(2);
	 	supportedEvents.add("extract_component");
	 	supportedEvents.add("extract_attribute");
	 	
	 	// If the usage matches neither event name, neither branch below runs and the text is left
	 	// unchanged.
	 	CheckOptionEventSupport("retreive_text", supportedEvents, processingData);
	 	
	 	// For extract_component, any non-null stored item, even an empty one, replaces the text
	 	// before the item is cleared.
	 	if(processingData.getProcessintOption().getUsage().equalsIgnoreCase("extract_component"))
	 	{
		 	CheckOptionParameters("retreive_text", processingData, TEXT);
			ObviviaParameters params = processingData.getProcessintOption().getParameters();
			if(params != null)
			{
				Vector paramList = params.getParameters();
				if(paramList != null)
				{
					ObviviaParameter param = (ObviviaParameter)paramList.get(0);
					if(param != null)
					{
						// The item is cleared only after it is found, so a missing key leaves the
						// data service untouched.
						String text = processingData.getDataService().getStoredItem(param.getRaw());
						if(text != null)
						{
							processingData.getDataService().clearStoredItem(param.getRaw());
							processingData.setText(text);
						}
					}
				}
			}
	 	}
	 	else if(processingData.getProcessintOption().getUsage().equalsIgnoreCase("extract_attribute"))
	 	{
		 	CheckOptionParameters("retreive_text", processingData, 1028);
			ObviviaParameters params = processingData.getProcessintOption().getParameters();
			if(params != null)
			{
				Vector paramList = params.getParameters();
				if(paramList != null)
				{
					ObviviaParameter param = (ObviviaParameter)paramList.get(0);
					if(param != null)
					{
						String storedText = processingData.getDataService().getStoredItem(param.getRaw());
						if(storedText != null)
						{
							// An empty stored item is still cleared but leaves the existing text
							// as it was, unlike in the extract_component branch.
							if(storedText.length() > 0)
							{
								processingData.setText(storedText);
							}
							processingData.getDataService().clearStoredItem(param.getRaw());
						}
					}
				}
			}
	 	}
	 }
}
