/*
 * Adds fixed text around a begin or end tag during the extract_wrapper event, and can be limited
 * to entities that have a given ancestor or grandparent. It extends ancestor_required to reuse its
 * HasAncestor lookup, which checks the loaded parent chain first and then the database. The text
 * is joined to what the wrapper already holds, so several such options stack.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 * <OL>
 * <LI>  appends text before or after a start tag or an end tag
 * </OL>
 */
public class append_text_to_tag extends ancestor_required {

    /**
     * This replaces ancestor_required's version, so no exclusion is set here; a failed ancestor or
     * grandparent test just leaves the wrapper alone.
     */
    public void fireProcessingOption(ProcessingOptionData _data)
             throws ObviviaOptionNotFoundException {
        CheckOptionEventSupport(
                this.getClass().getName(), "extract_wrapper", _data);
        CheckOptionParameters(
                this.getClass().getName(), _data, 131200);
        ObviviaParameters params = _data.getProcessintOption().getParameters();
        if (params != null) {
            // Without this parameter the ancestor test is skipped.
            String ancestorRRIdString = params.getParameterValueString("ancestor_component");
            if (ancestorRRIdString != null) {
                if (!HasAncestor(_data, ancestorRRIdString)) {
                    return;
                }
            }
            // The grandparent is taken only from the loaded parents, with no database lookup,
            // unlike the ancestor test above.
            String grandParentRRIdString = params.getParameterValueString("grandparent_component");
            if (grandParentRRIdString != null) {
                boolean found = false;
                ObviviaEntity entity = _data.getObviviaEntity();
                if (entity != null) {
                    ObviviaEntity parentEntity = entity.getParentObviviaEntity();
                    if (parentEntity != null) {
                        ObviviaEntity grandParentEntity = parentEntity.getParentObviviaEntity();
                        if (grandParentEntity != null) {
                            if (grandParentEntity.getRuleRelationId() == Double
                                    .parseDouble(grandParentRRIdString)) {
                                found = true;
                            }
                        }
                    }
                }
                if (!found) {
                    return;
                }
            }
            String position = params.getParameterValueString("position");
            String beginOrEnd = params.getParameterValueString("tag");
            String text = params.getParameterValueString("text");
            // All three parameters must be present, otherwise nothing changes.
            if ((text != null) && (position != null) && (beginOrEnd != null)) {
                if (beginOrEnd.equalsIgnoreCase("begin")) {
                    if (_data.getWrapperData().getIsBeforeTag()) {
                        // Any position other than before, ignoring case, is treated as after.
                        if (position.equalsIgnoreCase("before")) {
                            // New before text goes in front: existing "B" and text "A" give "AB".
                            // After text goes at the end: existing "X" and text "Y" give "XY".
                            _data.getWrapperData().setBeforeText(
                                    text + _data.getWrapperData().getBeforeText());
                        } else {
                            _data.getWrapperData().setAfterText(
                                    _data.getWrapperData().getAfterText() + text);
                        }
                    }
                } else {
                    // Any tag value other than begin acts on the end tag pass.
                    if (!_data.getWrapperData().getIsBeforeTag()) {
                        if (position.equalsIgnoreCase("before")) {
                            _data.getWrapperData().setBeforeText(
                                    text + _data.getWrapperData().getBeforeText());
                        } else {
                            _data.getWrapperData().setAfterText(
                                    _data.getWrapperData().getAfterText() + text);
                        }

                    }
                }
            }
        }
    }
}
