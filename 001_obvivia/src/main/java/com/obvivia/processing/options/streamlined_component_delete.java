package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 * This class is responsible for implementing the streamlined_component_delete ProcOptInterface.
 * The option currently does nothing.
 */
public class streamlined_component_delete extends BaseOption
{
	/**
	 * Accepts any event and parameters and has no effect.
	 */
	public void fireProcessingOption(ProcessingOptionData _data)
		throws ObviviaOptionNotFoundException
	{
	}
}
