/*
 * Finds an ancestor of the current entity by rule relation id and copies its text into the option
 * data, for the extract_attribute event. Each option parameter is taken in turn: its first
 * old-style argument is parsed as a rule relation id. The parent chain is then climbed by loading
 * each parent through an ObviviaEntityFactory until one matches. The first match ends the whole
 * method, so the result comes from the nearest matching ancestor for the first parameter that
 * finds one.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Enumeration;
import java.util.Vector;

import org.jdom.Attribute;

/**
 *  Finds the text of a given Ancestor Rule Relation Id
 */
public class ancestor_text extends BaseOption
         implements ProcOptInterface {

    /**
     *  Finds the text of a given Ancestor Rule Relation Id
     *
     *@param  _data                            data for the processing option
     *@exception  ObviviaOptionNotFoundException  if data is incomplete
     */
    public void fireProcessingOption(ProcessingOptionData _data)
            throws ObviviaOptionNotFoundException {
        // These checks run before any parameter is read or any entity is loaded.
        CheckOptionEventSupport("ancestor_text", "extract_attribute", _data);
        CheckOptionParameters("ancestor_text", _data, 9344);

        // Only ObviviaException is caught and logged; parse errors and runtime exceptions still
        // propagate.
        try {
            // A missing parameter set leaves the text untouched.
            ObviviaParameters params = _data.getProcessintOption().getParameters();
            if (params != null) {
                Vector paramList = params.getParameters();
                if (paramList != null) {
                    Enumeration enumeration = paramList.elements();
                    if (enumeration != null) {
                        while (enumeration.hasMoreElements()) {
                            ObviviaParameter param = (ObviviaParameter) enumeration.nextElement();
                            if (param != null) {
                                Vector victor = null;
                                try {
                                    // If reading this parameter's arguments fails, the error is
                                    // logged and victor stays null, so this parameter is skipped
                                    // and the loop goes on to the next one.
                                    victor = param.getOldStyleArgsAsAttributes();
                                } catch (ObviviaException ex) {
                                    _data.getDataService().debugOut(ex);
                                }
                                if (victor != null) {
                                    // Only the first argument is read; its value is the rule
                                    // relation id to look for.
                                    Attribute arg = (Attribute) victor.get(0);
                                    if (arg != null) {
                                        String ruleRelationIdString = arg.getValue();
                                        if (ruleRelationIdString != null) {
                                            double ruleRelationId = Double.parseDouble(ruleRelationIdString);
                                            // A new factory is made for each parameter, and it
                                            // uses the option's connection for every parent
                                            // lookup.
                                            ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
                                            if (vef != null) {
                                                Double parentEntityId = _data.getObviviaEntity().getParentEntityId();
                                                // The walk stops at the root, where the parent id is
                                                // null or not positive. Example: looking for 3, with
                                                // parent 12 (rule relation 5) whose own parent is 7
                                                // (rule relation 3), entity 12 is loaded and
                                                // skipped, then 7 is loaded and matches.
                                                while (parentEntityId != null && parentEntityId > 0) {
                                                    ObviviaEntity parentEntity = vef.getEntityFromId(parentEntityId);
                                                    if (parentEntity != null) {
                                                        // The next parent id is taken before the comparison,
                                                        // so the walk can go on if this ancestor does not
                                                        // match.
                                                        parentEntityId = parentEntity.getParentEntityId();
                                                        Double ancestorRuleRelationId = parentEntity.getRuleRelationId();
                                                        if (ancestorRuleRelationId != null) {
                                                            if (ancestorRuleRelationId.doubleValue() == ruleRelationId) {
                                                                String text = vef.getTextData(parentEntity);
                                                                if (text != null) {
                                                                    if (text.length() > 0) {
                                                                        _data.setText(text);
                                                                    }
                                                                }
                                                                // Returning here ends the option for all parameters,
                                                                // even when the ancestor's text was null or empty
                                                                // and so was not set. The search never goes higher
                                                                // than the nearest match.
                                                                return;
                                                            }
                                                        }
                                                    } else {
                                                        // An id that loads no entity ends the walk for this
                                                        // parameter, and the next parameter is tried.
                                                        parentEntityId = null;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (ObviviaException ex) {
            // An ObviviaException from the factory skips any remaining parameters, and the text is
            // left as it was.
            _data.getDataService().debugOut(ex);
        }
    }
}
