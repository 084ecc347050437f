/*
 * Overrides BaseOption's always-throwing fireProcessingOption with an empty body, so firing this
 * option has no effect at all.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

public class add_ptr_parents_as_children extends BaseOption
{
	public add_ptr_parents_as_children()
	{
	}

	public void fireProcessingOption(ProcessingOptionData pVPOD)
										 throws ObviviaOptionNotFoundException {

  	}
}
