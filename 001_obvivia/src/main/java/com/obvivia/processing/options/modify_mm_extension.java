/*
 * Sets the multimedia extension of the entity being cloned to the raw text of the option's first
 * parameter, once the base class checks for process type, event and parameters have been passed. A
 * missing parameter list, parameter, text or entity ends the method at that step with no change.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

public class modify_mm_extension extends BaseOption
{
    /**
     * This will set the extension of the multi-media file from the first parameter.
     * @param _data
     */
    @Override
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
        //Check support to exit early, should we find the option is not supported.
         CheckOptionProcessTypeSupport("modify_mm_extension",ProcessingOptionData.CLONE_PROCESS_TYPE, _data);
         CheckOptionEventSupport("modify_mm_extension","clone_component", _data);
         CheckOptionParameters("modify_mm_extension",_data,172);

        ObviviaParameters params = _data.getProcessintOption().getParameters();
         if (params != null)
         {
            //Get the single parameter
            Vector parameters = params.getParameters();
            // Only the parameter at index 0 is read, and any further parameters are ignored.
            if (parameters != null && parameters.size() > 0)
            {
		        ObviviaParameter param =  (ObviviaParameter)parameters.get(0);
                if (param != null)
                {
                    // The raw form of the parameter is taken here, not the named-value lookup that
                    // other options use.
                    String extension = param.getRaw();
                    // An empty string counts as absent, so it cannot clear an extension that is
                    // already set.
                    if (extension != null && extension.length() > 0)
                    {
                        ObviviaEntity entity = _data.getObviviaEntity();
                        if (entity != null)
                        {
                            entity.setMmExtension(extension);
                        }
                    }
                }
            }
         }
    }

}
