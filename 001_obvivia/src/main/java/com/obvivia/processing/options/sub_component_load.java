/*
 * Always throws ObviviaOptionNotFoundException naming its class, so any processing chain that
 * fires this option stops here.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

public class sub_component_load extends BaseOption
{
	public void fireProcessingOption(ProcessingOptionData _data)
		throws ObviviaOptionNotFoundException
	{
		throw new ObviviaOptionNotFoundException("Processing option " + this.getClass().getName() +
				" has not been completed yet.");
	}
}
