/*
 * Records a client-key-to-entity-id mapping in the data service's untracked-pointers hash for each
 * tag in an entity's text that carries a given attribute, using the attribute's quoted value as
 * the key. It runs only for clone and load processes at the validation event. A load reads the
 * text from the processing XML element and takes the id from that element. A clone fetches the
 * text through an ObviviaEntityFactory and uses the entity's own id. The tag and attribute names
 * come from the parameters named "tag" and "attribute_text".
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.utilities.DataUtilities;

import java.util.Vector;

import org.jdom.Element;

public class resolve_untracked_pointers extends BaseOption
{
	public void fireProcessingOption(ProcessingOptionData processingData)throws ObviviaOptionNotFoundException
	{
		Vector supportedProcesses = new Vector(2);
		supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
		supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
		CheckOptionProcessTypeSupport("resolve_untracked_pointers", supportedProcesses, processingData);
		CheckOptionEventSupport("resolve_untracked_pointers", "validation", processingData);
		ObviviaProcessingOption option = processingData.getProcessintOption();
		ObviviaParameters params = option.getParameters();
		// The parameters are checked before the text is fetched, so a missing parameter set throws
		// even when the entity has no text.
		if(params == null)
		{
			throw(new ObviviaOptionNotFoundException("resolve_untracked_pointers.fireProcessingOption could not find parameters for the processing option"));
		}

		String text = null;
		if(processingData.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
		{
			CheckOptionParameters("resolve_untracked_pointers", processingData, 13);
			Element element = processingData.getElement();
			text = DataUtilities.getTextFromElement(element);
		}
		else
		{
			CheckOptionParameters("resolve_untracked_pointers", processingData, 140);
			ObviviaEntity entity = processingData.getObviviaEntity();
			ObviviaEntityFactory vef = new ObviviaEntityFactory(processingData.getConnection());
			if(vef == null)
			{
				throw(new ObviviaOptionNotFoundException("Could not create ObviviaEntityFactory while calling resolve_untracked_pointers.fireProcessingOption"));
			}
			try
			{
				text = vef.getTextData(entity);
			}
			catch(ObviviaException ex)
			{
				// Factory failures are rethrown as ObviviaOptionNotFoundException with the same
				// message, since that is the only checked exception this method declares.
				throw(new ObviviaOptionNotFoundException(ex.getMessage()));
			}
		}
		
		// With null text nothing is scanned, nothing is recorded, and the named parameters are
		// never checked.
		if(text != null)
		{
			ObviviaParameter tagParam = params.getNewStyleParameterByName("tag");
			ObviviaParameter attributeText = params.getNewStyleParameterByName("attribute_text");
			if(tagParam == null || attributeText == null)
			{
				throw(new ObviviaOptionNotFoundException("resolve_untracked_pointers.fireProcessingOption could not find all parameters for the processing option"));
			}
			
			// Example: tag "link" with attribute_text "ref" searches for "<link" and " ref", so
			// <link ref="A1"> yields the client key "A1".
			String searchTag = "<"+tagParam.getValue();
			String searchAttrName = " "+attributeText.getValue();
			int nFoundTag = 0;
			while(nFoundTag > -1)
			{
				// The key is reset on each pass, so a tag without a usable attribute, or the final
				// pass where no tag is found, records nothing.
				String clientKey = new String();
				nFoundTag = text.indexOf(searchTag, nFoundTag);
				if(nFoundTag > -1)
				{
					int nFoundEnd = text.indexOf(">", nFoundTag);
					int nFoundAttrib = text.indexOf(searchAttrName, nFoundTag+2);
					// The attribute counts only when it appears before the tag's first closing
					// '>', which keeps the search inside this tag.
					if(nFoundAttrib > -1 && nFoundEnd > -1 && nFoundAttrib < nFoundEnd)
					{
						int nFoundQuote = text.indexOf("\"", nFoundAttrib);
						if(nFoundQuote > -1 && nFoundQuote < nFoundEnd)
						{
							int nEndQuote = text.indexOf("\"", nFoundQuote + 1);
							// Requiring at least one character between the quotes skips empty
							// values such as ref="".
							if(nEndQuote > -1 && nEndQuote < nFoundEnd && nEndQuote > nFoundQuote + 1)
							{
								clientKey = text.substring(nFoundQuote +1, nEndQuote);
							}
						}
					}
					// Advancing by one lets the next indexOf find the following tag rather than
					// this one again.
					nFoundTag++;
				}

				if(clientKey.length() > 0)
				{
					if(processingData.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
					{
						// During a load, a null id from the element means the key is dropped.
						Double entityId = DataUtilities.getEntityId(processingData.getElement());
						if(entityId != null)
						{
							processingData.getDataService().addToUntrackedPointersHash(clientKey, entityId);
						}
					}
					else
					{
						ObviviaEntity entity = processingData.getObviviaEntity();
						processingData.getDataService().addToUntrackedPointersHash(clientKey, entity.getId());
					}
				}
			}
		}
	}
}
