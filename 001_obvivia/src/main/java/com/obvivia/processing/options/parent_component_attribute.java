package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Hashtable;

/*
 * This processing option will get the value from a parent component attribute.
 */
public class parent_component_attribute extends BaseOption
{
    /**
     * Copies an attribute value from the parent entity into the extracted attribute text.
     */
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
        //Check support to exit early, should we find the option is not supported.
        CheckOptionEventSupport(this.getClass().toString(),"extract_attribute", _data);
        CheckOptionParameters(this.getClass().toString(),_data,9344);

        ObviviaAttribute va = _data.getObviviaAttribute();  //The attribute where this option is placed.
        ObviviaParameters params = _data.getProcessintOption().getParameters();

        //Check for name parameter.
        String attributeLinkIdString = params.getParameterValueString("attribute name");
        // An id of zero stands for no parameter given. A non-numeric parameter throws
        // NumberFormatException here.
        Double attrLinkId = new Double(0);
        if (attributeLinkIdString != null  && attributeLinkIdString.length() > 0)
        {    //But it is possible to specify the attribute ID as a parameter.
            attrLinkId = new Double(attributeLinkIdString);
        }

        // An explicit "0" parameter also falls back to the id of the attribute carrying this
        // option.
        if (attrLinkId.doubleValue() == 0)
        {    //Else it is the same as the attribute specifying.
            //Get the attribute id from the specifying attribute.
            attrLinkId = va.getId();
        }

        //Get the parent entity.
        ObviviaEntity parentEntity = _data.getObviviaEntity().getParentObviviaEntity();
        if (parentEntity != null)
        {
            //Get the attribute off the parent entity.
            Hashtable hash = parentEntity.getAttributes();
            // The attribute table is keyed by Double id, so the lookup needs a Double. When the
            // parent has no such attribute, the text is left unchanged.
            ObviviaEntityAttribute vea = (ObviviaEntityAttribute) hash.get(attrLinkId);
            if (vea != null)
            {
                //Get the attribute value
                _data.setText(vea.getValue());
            }
        }
    }

}
