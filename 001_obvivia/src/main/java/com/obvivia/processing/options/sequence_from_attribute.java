package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 * sequence_from_attribute.java
 * Sets the sequence to the value of the attribute when it is a positive number.
 *
 */
public class sequence_from_attribute extends BaseOption
{

    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
        // Only load_attribute processing is supported by this option
        // all others throw not found exception
        //
        CheckOptionEventSupport("sequence_from_attribute", "load_attribute", _data);

        CheckOptionParameters("sequence_from_attribute", _data, 3);

        //Just for simple load
        //
        String value = _data.getAttribute().getValue();
        if (value == null)
        {
            return;
        }

        // Has to be a number - no testing just translate it the sequence attribute
        if (Double.parseDouble(value) > 0) {
            _data.getElement().setAttribute("obvivia.sequence", value);
        }
    }
}
