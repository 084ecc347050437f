package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Hashtable;
import java.util.Vector;

/******************************************************************************
 * This option removes a prefix delimited by the stated delimiter from an attribute. This is in the opposite
 * sense to attribute_from_value. The attribute value is taken as a string. The first part of the string
 * up to the delimiter is trimmed.
 * 
 * This removes the delimiter. 
 * 
 * Attributes: Attribute Name
 * Parameters: 
 * Param 1 : delimiter
 * 
 ******************************************************************************/
public class remove_attribute_prefix extends attribute_from_value 
{
	public remove_attribute_prefix()
	{
	}

  /**
   * Strips everything up to and including the first occurrence of the delimiter. For example,
   * "img:photo" with ":" gives "photo".
   */
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
  {
    Vector supportedProcesses = new Vector(2);
    supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
    supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
    CheckOptionProcessTypeSupport("remove_attribute_prefix", supportedProcesses, _data);

    Vector supportedEvents = new Vector(2);
    supportedEvents.add("post_add");
    supportedEvents.add("post_edit");
    CheckOptionEventSupport("remove_attribute_prefix", supportedEvents, _data);

		if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
		{
			CheckOptionParameters("remove_attribute_prefix", _data, 33);
			// get the attribute value
			ObviviaParameters params = _data.getProcessintOption().getParameters();
			
			Double attributeLinkId  = getAttributeLinkId(_data);
			// A null or non-positive link id means no attribute is configured, so nothing changes.
			if (attributeLinkId != null && attributeLinkId > 0)
			{
        String delimiter = params.getParameterValueString("delimiter");
				if (delimiter != null)
        {
					// get the obvivia element from the mapped item
					ObviviaComponent component = (ObviviaComponent)_data.getEditView().findFromElement(_data.getElement());
					if (component != null)
					{
						ObviviaAttribute obviviaAttribute = component.getAttribute(attributeLinkId);
						if (obviviaAttribute != null)
						{
  							
						String attrValue = _data.getElement().getAttributeValue(obviviaAttribute.getName());
							if (attrValue != null)
							{
								// indexOf finds the first match, so with "a:b:c" and ":" only "a:"
								// is removed, leaving "b:c".
								int nIndex = attrValue.indexOf(delimiter);
								if ( nIndex > -1 )
								{
									// trim the string
									if ( nIndex + 1 < attrValue.length() )
									{
										String newValue = attrValue.substring( nIndex + 1 );
                 	 	_data.getElement().setAttribute(obviviaAttribute.getName(), newValue );
									}
									else
										// don't leave an attribute with a null value
									  _data.getElement().removeAttribute( obviviaAttribute.getName() );
								}
              } 
            } 
          } 
        } 
      } 
    } 
		else  //else for the clone of the entity 
		{
			CheckOptionParameters("attribute_from_value", _data, 160);
			Double attributeLinkId  = getAttributeLinkId(_data);
			if (attributeLinkId != null && attributeLinkId > 0)
			{
				ObviviaEntityAttribute existingAttr = (ObviviaEntityAttribute) _data.getObviviaEntity().getAttributes().get(attributeLinkId);
        
				// if any, trim value
				if (existingAttr != null && existingAttr.getValue() != null && existingAttr.getValue().length() > 0)
        {
          ObviviaParameters params = _data.getProcessintOption().getParameters();
          String delimiter = params.getParameterValueString("delimiter");
					if (delimiter != null)
          {
						int nIndex = existingAttr.getValue().indexOf(delimiter);
						if (nIndex > -1)
						{
							// trim the string
							if (nIndex + 1 < existingAttr.getValue().length())
              {
								String newValue = existingAttr.getValue().substring(nIndex + 1);
								existingAttr.setValue(newValue);
              }
							else
              {
	              // don't leave an attribute with a null value
								Hashtable attrs = _data.getObviviaEntity().getAttributes();
								// In clone processing, removing the attribute from the entity's
								// attribute table plays the same role as removing it from the
								// element in load processing.
								attrs.remove(existingAttr.getAttributeLinkId());
              }
            }
          }
        }
      }
    }    

  }
}
