package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 * Keyword option with an empty body, so firing it never changes the processing data.
 */
public class no_bracket_attach extends BaseOption
{
    /**
     * @param _data
     * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException
     * This is a placeholder for the no-bracket-attach keyword; it does nothing.
     */
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
    }
}
