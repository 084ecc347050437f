package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 *
 * clone_pointee_child_sort.java
 * <p>
 * Processing Option for sorting cloned pointee children; firing it currently does nothing.
 *
 **/
public class clone_pointee_child_sort extends BaseOption
{

    /**
     * Firing does nothing, so configuring this option has no effect.
     */
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
    }

}
