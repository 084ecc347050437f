package com.obvivia.processing.options;

import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
*
 * This class is responsible for implementing the sub_component processing opions for extracting
 * the doctype of the component.
 */
public class sub_comp_extract_doctype extends BaseOption
{
	public void fireProcessingOption(ProcessingOptionData _data)
		throws ObviviaOptionNotFoundException
	{
		CheckOptionEventSupport(getClass().toString(), "extract_doctype", _data);
		CheckOptionParameters(getClass().toString(), _data,33792);

		//only sub components (elements with a parent) get the document_type parameter as their doctype
		ObviviaElement parent = _data.getObviviaElement().getParent();
		// Only elements that have a parent get the override, so top-level components keep their
		// doctype.
		if (parent != null)
		{
			ObviviaParameters params = _data.getProcessintOption().getParameters();
			if(params != null)
			{
				String newDT = params.getParameterValueString("document_type");
				// A missing or empty document_type leaves the current text unchanged.
				if(newDT != null && newDT.length() > 0)
				{
					_data.setText(newDT);
				}
			}
		}
	}

}
