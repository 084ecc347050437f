/*
 * The empty fireProcessingOption here returns at once, so this option neither acts nor throws,
 * unlike BaseOption's throwing default.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

public class add_collection_group_comp  extends BaseOption
{
	public add_collection_group_comp()
	{
	}

	public void fireProcessingOption(ProcessingOptionData pVPOD)
										 throws ObviviaOptionNotFoundException {

  	}
}
