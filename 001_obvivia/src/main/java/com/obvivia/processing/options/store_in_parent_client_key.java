/*
 * For a load_attribute event, and only after the usage and parameter checks pass, the value is
 * written onto the direct parent alone, not onto a further ancestor. The parent's obvivia.action
 * may also be changed to "c", so a single call can alter two attributes on that parent.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import org.jdom.Element;
import org.jdom.Parent;

/**
 * Load-attribute option that copies the current attribute's value into the parent element's
 * obvivia.clientKey.
 */
public class store_in_parent_client_key extends BaseOption {
    public void fireProcessingOption(ProcessingOptionData _data)
            throws ObviviaOptionNotFoundException {

        // Check usage
        CheckOptionEventSupport("store_in_parent_client_key", "load_attribute",
                _data);
        CheckOptionParameters("store_in_parent_client_key", _data,
                3);

        Parent rawParent = _data.getElement().getParent();
        // A root element's parent is a Document rather than an Element, so for a root element
        // nothing is written.
        if ((rawParent != null) && (rawParent instanceof Element)) {
            Element pElement = (Element) rawParent;
            pElement.setAttribute("obvivia.clientKey", _data.getAttribute()
                    .getValue());
            // The action becomes "c" only when DataUtilities reports the parent's action as
            // unchanged; any other action already set is kept.
            if (DataUtilities.isUnchangedAction(pElement))
                pElement.setAttribute("obvivia.action", "c");
        }
    }

}
