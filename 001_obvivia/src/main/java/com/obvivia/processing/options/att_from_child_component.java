package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////////////////////
// WHAT DOES THIS CLASS DO?
//
// When a child of the entity, found by its rule relation id, has text
// equal to the name of the attribute being extracted, this class sets
// the given value as the text data.
// 
// ARGUMENTS FOR THE ATT_FROM_CHILD_COMPONENT:  
//
//    value="XXXX" The value to use.
//    child_rr="<id of rule relation used to find the node>"

public class att_from_child_component extends BaseOption {

    public att_from_child_component() {
        super();
    }

    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
        CheckOptionEventSupport(this.getClass().toString(), "extract_attribute", _data);
        CheckOptionParameters(this.getClass().toString(), _data, 9352);

        ObviviaParameters params = _data.getProcessintOption().getParameters();
        if (params == null)
            return;

        ObviviaAttribute va = _data.getObviviaAttribute();
        String childRRIdString = params.getParameterValueString("child_rr");
        String value = params.getParameterValueString("value");
        // Both "value" and "child_rr" must be non-empty, otherwise nothing is set.
        if (value == null || value.length() <= 0 || childRRIdString == null || childRRIdString.length() <= 0)
            return;

        // A non-numeric "child_rr" throws NumberFormatException here, before any child is read.
        Double rrID = new Double(childRRIdString);
        ObviviaEntity entity = _data.getObviviaEntity();
        Vector children = entity.getChildren();
        if (children == null)
            return;
        ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());

        for (int nI = 0; nI < children.size(); nI++) {
            ObviviaEntity child = (ObviviaEntity) children.get(nI);

            // Children are compared by rule relation id; the first matching child whose text
            // equals the attribute name wins and stops the search.
            if (child.getRuleRelationId().doubleValue() == rrID.doubleValue()) {
                // A failure while reading one child's text is swallowed so the remaining children
                // are still checked.
                try {
                    String text = vef.getTextData(child);
                    if (text == null)
                        continue;
                    if (text.equals(va.getName())) {
                        _data.setText(value);
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
