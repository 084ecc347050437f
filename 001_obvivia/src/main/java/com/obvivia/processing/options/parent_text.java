package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/** OBVIVIA parent_text tag display option.
 *
 *
 */
public class parent_text extends BaseOption {
            /**
         *
         * @param _data
         * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException
         * This will map the parent component and return the text content.
         */
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
         //Make sure we support this event

         CheckOptionEventSupport("parent_text","extract_component", _data);
         // Replaces the extracted text with the parent component's text. Without a parent, nothing
         // happens.
         CheckOptionParameters("parent_text", _data, 1164);

         ObviviaEntity parent = _data.getObviviaEntity().getParentObviviaEntity();
        if (parent != null)
        {
            //Get an entity factory so we can read the parent's text.
            ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
            if (vef != null)
            {
                try
                {
                    //Get the text of the parent.
                    String text = vef.getTextData(parent);
                    _data.setText(text);
                }catch(Exception ex)
                {
                    // Failures are only logged and not rethrown, so extraction continues with the
                    // original text.
                    _data.getDataService().debugOut(
                            "Error calling parent_text processing option: " + ex.getMessage());
                }
            }


        }
    }
}
