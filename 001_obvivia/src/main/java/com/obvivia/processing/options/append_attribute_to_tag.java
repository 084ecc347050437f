/*
 * Writes prefix, attribute value and suffix into the before or after text of a wrapper tag during
 * the extract_wrapper event. The "tag" parameter picks which pass acts: "begin" acts when the
 * wrapper reports a before tag, and any other value acts when it does not. The "attribute name"
 * parameter holds the numeric id of the entity attribute whose value is used. The "position"
 * parameter decides whether the result goes to the before text or the after text, and the result
 * replaces whatever that slot held.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Hashtable;

/**
 * <OL>
 * <LI>  Appends the value of an attribute to a begin or end tag in a document
 * </OL>
 */
public class append_attribute_to_tag extends BaseOption {

    /**
     *  Appends the value of an attribute to a begin or end tag in a document
     *
     *@param  _data                               defines all objects needed
     *@exception  ObviviaOptionNotFoundException
     */

    public void fireProcessingOption(ProcessingOptionData _data)
             throws ObviviaOptionNotFoundException {
        // Using the runtime class name lets a subclass report its own name in the checks.
        CheckOptionEventSupport(
                this.getClass().getName(), "extract_wrapper", _data);
        CheckOptionParameters(
                this.getClass().getName(), _data, 131200);
        ObviviaParameters params = _data.getProcessintOption().getParameters();
        if (params != null) {
            // Stays false unless the current wrapper pass matches the requested tag; while it is
            // false the option does nothing.
            boolean okToChange = false;
            String beginOrEnd = params.getParameterValueString("tag");
            // Matching ignores case, and any value other than begin is treated as the end tag.
            if (beginOrEnd.equalsIgnoreCase("begin")) {
                if (_data.getWrapperData().getIsBeforeTag()) {
                    okToChange = true;
                }
            } else {
                if (_data.getWrapperData().getIsBeforeTag() == false) {
                    okToChange = true;
                }
            }
            if (okToChange) {
                // Despite its name, this parameter holds an attribute id, which is parsed as a
                // number below.
                ObviviaParameter paramName =
                        params.getNewStyleParameterByName("attribute name");
                if (paramName != null) {
                    String attrIdString = paramName.getValue();
                    if (attrIdString != null) {
                        if (attrIdString.length() > 0) {
                            // A non-numeric value makes this constructor throw
                            // NumberFormatException.
                            Double attributeLinkId =
                                    new Double(attrIdString);
                            if (attributeLinkId != null) {
                                // Ids of zero or less are ignored.
                                if (attributeLinkId > 0) {
                                    Hashtable attrHash =
                                    _data.getObviviaEntity().
                                            getAttributes();
                                    if (attrHash != null) {
                                        // The attribute table is keyed by Double id, and Double
                                        // equality compares values, so parameter texts "12" and
                                        // "12.0" both find the attribute with id 12.0.
                                        ObviviaEntityAttribute entityAttr =
                                                (ObviviaEntityAttribute)
                                                attrHash.get(
                                                attributeLinkId);
                                        if (entityAttr != null) {
                                            String position =
                                                    params.
                                                    getParameterValueString("position");
                                            String prefix =
                                                    params.
                                                    getParameterValueString("prefix");
                                            String suffix =
                                                    params.
                                                    getParameterValueString("suffix");
                                            // Position is required. Prefix and suffix are
                                            // optional, and a missing one adds nothing.
                                            if (position != null) {
                                                // Example: prefix "[", value "A4" and suffix "]"
                                                // give "[A4]"; a null attribute value gives just
                                                // "[]".
                                                String text = "";
                                                if (prefix != null) {
                                                    text += prefix;
                                                }
                                                if (entityAttr.getValue() != null) {
                                                    text += entityAttr.getValue();
                                                }
                                                if (suffix != null) {
                                                    text += suffix;
                                                }
                                                if (position.
                                                        equalsIgnoreCase(
                                                        "before")) {
                                                    // This replaces any before text already set for the
                                                    // tag instead of adding to it.
                                                    _data.getWrapperData().
                                                            setBeforeText(
                                                            text);
                                                } else {
                                                    // A position other than before or after leaves the
                                                    // wrapper unchanged.
                                                    if (position.
                                                            equalsIgnoreCase(
                                                            "after")) {
                                                        _data.getWrapperData().
                                                                setAfterText(
                                                                text);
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
        }
    }
}
