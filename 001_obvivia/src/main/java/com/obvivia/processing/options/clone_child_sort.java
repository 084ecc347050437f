package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

/**
 *
 * clone_child_sort.java
 * <p>
 * Processing Option for sorting cloned children; firing it currently does nothing.
 *
 **/

public class clone_child_sort extends BaseOption
{

    /**
     * Firing does nothing, so configuring this option has no effect.
     */
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
    }

    private Vector getCollectionParameters(ObviviaParameters _params)
    {
        // send back a Vector which will include only the collection parameters
        Vector list = new Vector();
        // Keeps only parameters named "collection", in any case, in their original order; null
        // entries are skipped, and _params must not be null.
        for(int nI = 0; nI < _params.getParameters().size(); ++nI)
        {
            ObviviaParameter param = (ObviviaParameter)_params.getParameters().elementAt(nI);
            if (param != null)
            {
                if ( (param.getName() != null) && (param.getName().equalsIgnoreCase("collection") == true))
                {
                    list.add(param);
                }
            }
        }
        return list;
    }

}
