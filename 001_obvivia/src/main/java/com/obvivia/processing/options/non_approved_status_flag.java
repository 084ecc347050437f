package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Hashtable;

/**
 * This will output INCOMPLETE for I and DRAFT for D.
 */
public class non_approved_status_flag extends BaseOption
{

    /**
     * Maps the status flag to a display value, case-insensitively: "i" gives INCOMPLETE, "d" gives
     * DRAFT.
     */
    @Override
	public void fireProcessingOption(ProcessingOptionData _data)
            throws ObviviaOptionNotFoundException
    {
        //Make sure we support this event
        CheckOptionEventSupport("non_approved_status_flag","extract_attribute", _data);
        CheckOptionParameters("non_approved_status_flag",_data,1152);

        // Stays empty for any other flag, and then the text is left untouched.
        String attributeValue = new String("");

        //Check status flag.
        if (_data.getObviviaEntity().getStatusFlag() != null)
        {
            if (_data.getObviviaEntity().getStatusFlag().equalsIgnoreCase(
                    "i"))
            {
               attributeValue = "INCOMPLETE";
            }
            else if (_data.getObviviaEntity().getStatusFlag().equalsIgnoreCase(
                    "d"))
            {
                attributeValue = "DRAFT";
                //For a draft, the TEXT parameter replaces DRAFT when the attribute
                //named by the ATTRIBUTE NAME parameter has a value on the entity.
                ObviviaParameters params = _data.getProcessintOption().getParameters();
                if (params != null)
                {
                    // Both the TEXT and ATTRIBUTE NAME parameters must be present; if either is
                    // missing, DRAFT is kept.
                    ObviviaParameter paramText = params.getNewStyleParameterByName("TEXT");
                    if (paramText != null && paramText.getValue() != null)
                    {
                        ObviviaParameter paramAttrId = params.getNewStyleParameterByName("ATTRIBUTE NAME");
                        if (paramAttrId != null && paramAttrId.getValue() != null)
                        {
                            Hashtable hash = _data.getObviviaEntity().getAttributes();
                            if (hash != null)
                            {
                                // The ATTRIBUTE NAME value is read as a number, because entity
                                // attributes are keyed by Double id. A value that is not numeric
                                // throws NumberFormatException.
                                ObviviaEntityAttribute attr = 
                                    (ObviviaEntityAttribute)hash.get(new Double(paramAttrId.getValue()));
                                if (attr != null && attr.getValue() != null && attr.getValue().length() > 0)
                                {
                                    //The attribute has a value, so use the configured text.
                                    attributeValue = paramText.getValue();
                                }
                            }
                        }
                    }
                }
            }

            // Text is only replaced when a value was produced, so a null flag or an unknown flag
            // leaves the original text.
            if (attributeValue.length() > 0)
                _data.setText(attributeValue);
        }
    }
}
