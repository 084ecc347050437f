/*
 * Handles the sequence_primary event for newly added records by stamping the root element with an
 * alphabetical tag and a primary sequence number. Both values come from helpers inherited from
 * sequence_alphabetical. Nothing happens when the element is not an added action or when there is
 * no load view.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaLoadView;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import org.jdom.Element;

public class last_record extends sequence_alphabetical
{

    public last_record() {}

    public void fireProcessingOption(ProcessingOptionData _data)
        throws ObviviaOptionNotFoundException
    {
        CheckOptionEventSupport("last_record", "sequence_primary", _data);
        CheckOptionParameters("last_record", _data, 29);
        Element rootElement = _data.getElement();
        if(DataUtilities.isAddedAction(rootElement))
        {
            ObviviaLoadView loadView = _data.getLoadView();
            if(loadView != null)
            {
                String alphaTag = GetAlphaTag(rootElement, loadView);
                // The tag is written as an XML attribute on the element itself, so later
                // processing of the same element can read it.
                rootElement.setAttribute("obvivia.primaryAlphaTag", alphaTag);
                Double seqNo = GetNextMaxPrimarySequenceNo(loadView, _data.getConnection());
                // The Double is written through toString, so a sequence of five is stored as the
                // text "5.0".
                rootElement.setAttribute("obvivia.primarySequenceNumber", seqNo.toString());
            }
        }
    }
}
