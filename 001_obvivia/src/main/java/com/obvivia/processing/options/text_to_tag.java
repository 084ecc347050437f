package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 * This class is repsonsible for implementing the text_to_tag ProcOptInterface
 * There's no tag equivalent server-side, so this option always fails.
 */
public class text_to_tag extends BaseOption
{
	public void fireProcessingOption(ProcessingOptionData _data)
		throws ObviviaOptionNotFoundException
	{
		// Always throws, so this option stops the chain every time it is configured.
		throw new ObviviaOptionNotFoundException("This option is not supported in server-side extract: " +  this.getClass().toString());

	}
}
