/*
 * Moves extracted values into the data service's stored items, keyed by the raw text of the
 * option's first parameter. For extract_component, the key is cleared, then the current text is
 * stored under it, and the option's text is emptied. For extract_attribute, the entity's
 * attributes are searched for one named like the current attribute, and its value is stored under
 * the key.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class store_text extends BaseOption implements ProcOptInterface
{

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		Vector supportedEvents = new Vector(2);
		supportedEvents.add("extract_component");
		supportedEvents.add("extract_attribute");

		//Check usage
		CheckOptionEventSupport("store_text", supportedEvents, _data);

		if(_data.getProcessintOption().getUsage().equalsIgnoreCase("extract_component"))
		{
			CheckOptionParameters("store_text", _data, 1028);

			ObviviaParameters params = _data.getProcessintOption().getParameters();
			if(params != null)
			{
				Vector paramList = params.getParameters();
				if(paramList != null)
				{
					// Only the first parameter is read; any further parameters are ignored.
					ObviviaParameter param = (ObviviaParameter) paramList.get(0);
					if(param != null)
					{
						// Clearing first means a null or empty text leaves nothing stored under
						// the key, rather than a value left from an earlier call.
						_data.getDataService().clearStoredItem(param.getRaw());
						 if(_data.getText() != null)
						 {
							String textToStore = _data.getText();
							if (textToStore != null && textToStore.length() > 0)
							{
								_data.getDataService().addStoredItem(param.getRaw(), textToStore);
								// The text is emptied only after a non-empty value has been
								// stored, so later steps in the chain see an empty string.
								_data.setText("");
							}
						 }
					}
				}
			}

		}
		else if(_data.getProcessintOption().getUsage().equalsIgnoreCase("extract_attribute"))
		{
			CheckOptionParameters("store_text", _data, 8324);

			String attribName = _data.getObviviaAttribute().getName();

			ObviviaParameters params = _data.getProcessintOption().getParameters();
			if(params != null)
			{
				Vector paramList = params.getParameters();
				if(paramList != null)
				{
					ObviviaParameter param = (ObviviaParameter) paramList.get(0);
					if(param != null)
					{
						// Unlike the component path, the key is not cleared here, so when no
						// attribute matches, nothing is stored and nothing is removed.
						Hashtable hashAttributes = _data.getObviviaEntity().getAttributes();
						if(hashAttributes != null)
						{
							Enumeration enumeration = hashAttributes.elements();
							if(enumeration != null)
							{
								ObviviaEntityAttribute entityAttr = null;

								while (enumeration.hasMoreElements())
								{
									entityAttr = (ObviviaEntityAttribute) enumeration.nextElement();
									if(entityAttr != null)
									{
										// The name match ignores case, and the search stops at the
										// first match in the Hashtable's enumeration order.
										if(entityAttr.getName().equalsIgnoreCase(attribName))
										{
											_data.getDataService().addStoredItem(param.getRaw(), entityAttr.getValue());
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}

	}
}
