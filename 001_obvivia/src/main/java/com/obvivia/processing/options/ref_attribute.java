/*
 * During attribute extraction, copies an attribute value from the entity the current element
 * points to onto the element. It finds the element's component in the extract view's edit view and
 * resolves the pointee entity id through DataUtilities. It then loads that entity and sets each
 * entity attribute whose name matches the current attribute's name, ignoring case. An
 * ObviviaException from these steps is written to debug output and the option returns normally.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.util.Enumeration;
import java.util.Hashtable;

public class ref_attribute extends BaseOption implements ProcOptInterface
{
	public ref_attribute() 
	{
	}

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
	{
		final String OPTION_NAME = "ref_attribute";
		CheckOptionEventSupport(OPTION_NAME,"extract_attribute",_data);
		CheckOptionParameters(OPTION_NAME,_data,(8845));

		try
		{
			// set referenced attribute in referenced element
			String attributeName = _data.getObviviaAttribute().getName();

			// must use extract view here
			ObviviaComponent component = (ObviviaComponent) _data.getExtractView().getEditView().findFromElement(_data.getElement());
			// If no component is found, the pointee id is null or the entity is null, the element
			// is left unchanged.
			if (component != null)
			{
				Double pointeeEntityId = DataUtilities.getPointeeEntityId(component, _data.getElement(), _data.getObviviaEntity(), _data.getDataService(), _data.getConnection());

				if (pointeeEntityId != null)
				{
					com.obvivia.design.ObviviaEntityFactory vef = new com.obvivia.design.ObviviaEntityFactory(_data.getConnection()); 
					if (vef != null)
					{
						ObviviaEntity pointeeEntity = vef.getEntityFromId(pointeeEntityId);
						if (pointeeEntity != null)
						{
							Hashtable hashAttributes = pointeeEntity.getAttributes();
							if (hashAttributes != null)
							{
								Enumeration enumeration = hashAttributes.elements();
								if (enumeration != null)
								{
									while (enumeration.hasMoreElements())
									{
										ObviviaEntityAttribute entityAttr = (ObviviaEntityAttribute) enumeration.nextElement();
										if (entityAttr != null)
										{
											// If several entity attributes match, each is set in
											// turn, and the last one in Hashtable enumeration
											// order wins. The XML attribute keeps the current
											// attribute's spelling, not the entity attribute's.
											if (entityAttr.getName().equalsIgnoreCase(attributeName) == true)
											{
												_data.getElement().setAttribute(attributeName, entityAttr.getValue());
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
		catch (ObviviaException ex)
		{
			_data.getDataService().debugOut(ex);
		}
	}
}
