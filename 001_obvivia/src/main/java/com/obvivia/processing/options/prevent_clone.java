/*
 * Sets a cloned child entity's status to ObviviaEntity.STATUSDELETE. The deletion can be limited
 * to one production or collection id, which is compared with the edit view's id. With no "att"
 * parameter the entity is always marked. Otherwise it is marked only when it has an attribute of
 * that name whose value equals the "value" parameter, or has that attribute at all if "value" is
 * empty.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Enumeration;
import java.util.Hashtable;

public class prevent_clone extends BaseOption implements ProcOptInterface
{
  // clone
  public prevent_clone() 
  {
  }

  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
  {
    final String OPTION_NAME = "prevent_clone";
    CheckOptionProcessTypeSupport(OPTION_NAME, ProcessingOptionData.CLONE_PROCESS_TYPE, _data);
    CheckOptionEventSupport(OPTION_NAME, "clone_child_accept", _data);
    CheckOptionParameters(OPTION_NAME, _data, (172));
    // get parameters
    ObviviaParameters params = _data.getProcessintOption().getParameters();
    if(params != null)
    {
      boolean   okToContinue = true;
      // Get scope information - exit if production is not one of the selected
      String 	 prodIdString   = params.getParameterValueString("target_prod_id");
      if ((prodIdString == null) || (prodIdString.length() < 1))
      {
        // fall back to the "target_collection_id" parameter
        prodIdString = params.getParameterValueString("target_collection_id");
      }
      // With neither scope parameter set, okToContinue stays true and the option acts on every
      // view. A non-numeric id throws from the Double constructor, and this method does not catch
      // it.
      if((prodIdString != null) && (prodIdString.length() > 0))
      {
        Double 	 prodId  = new Double(prodIdString);
        // The ids are compared as doubles, so "12" and "12.0" both match a view id of 12.
        if(prodId.doubleValue() != _data.getEditView().getId().doubleValue())
        {
          okToContinue = false;
        }
      }

      if(okToContinue)
      {
        String 	attributeString            = params.getParameterValueString("att");
        String 	attributeValueString       = params.getParameterValueString("value");

        // Remove a reference if it doesn't have an att
        if (attributeString == null)
        {
          _data.getObviviaEntity().setStatus( ObviviaEntity.STATUSDELETE );
        }
        else
        {
          // Do the attributes contain a match for the one we're looking for
          Hashtable attrHash = _data.getObviviaEntity().getAttributes();
          if (attrHash != null)
          {
            for (Enumeration enumeration = attrHash.elements(); enumeration.hasMoreElements();)
            {
              ObviviaEntityAttribute attr = (ObviviaEntityAttribute) enumeration.nextElement();
              // Names match exactly and case-sensitively. The loop breaks at the first name match
              // whether or not the value matched. Example: att "color" with value "red" against an
              // entity attribute color=blue marks nothing and ends the search.
              if (attr != null && attr.getName().compareTo(attributeString) == 0)
              {
                if (attributeValueString != null && attributeValueString.length() > 0)
                {
                  if (attr.getValue().compareTo(attributeValueString) == 0)
                  {
                    _data.getObviviaEntity().setStatus( ObviviaEntity.STATUSDELETE );
                  }
                }
                else // Found attribute in attr list and no attr value, so delete it
                {
                  _data.getObviviaEntity().setStatus( ObviviaEntity.STATUSDELETE );
                }
                break;
              }
            }
          }
        }
      }
    }
  }
}
