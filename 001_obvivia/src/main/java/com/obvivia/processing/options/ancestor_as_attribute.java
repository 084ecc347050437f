package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import org.jdom.Attribute;

/**
 *  Stores the text of an ancestor as the value of the target attribute on
 *  the target entity, adding the attribute if it is not present yet.
 *
 * parameters required:
 *
 * prod_id
 * target_att_id
 * anc_rr
 */
public class ancestor_as_attribute extends attribute_from_id {
    /**
     *  Stores the text of the ancestor given by anc_rr as the value of the
     *  target attribute, adding or changing the attribute.
     *
     *@param  _data   Object with data relevant to the processing option.
     *@throws  ObviviaOptionNotFoundException
     *                       This is thrown for the first failed parameter
     *      check.
     */

    public void fireProcessingOption(ProcessingOptionData _data)
            throws ObviviaOptionNotFoundException {
        // The option only runs for clone processing; the check throws for any other process type
        // before anything is read.
        CheckOptionProcessTypeSupport("ancestor_as_attribute",
                ProcessingOptionData.CLONE_PROCESS_TYPE, _data);
        CheckOptionEventSupport("ancestor_as_attribute", "clone_post", _data);
        // The number is the parameter check code passed to the base class; it is not used anywhere
        // else in this method.
        CheckOptionParameters("ancestor_as_attribute", _data, 278540);

        Double prodID = getProdID(_data, "prod_id");
        // Only entities cloned into the edit view whose id equals prod_id are handled; a missing
        // prod_id also skips the option without error.
        if (prodID == null ||
                prodID.doubleValue() !=
                _data.getTargetEditView().getId().doubleValue()) {
            return;
        }
        // The component is looked up by the target entity's rule relation id, so the attribute
        // name must belong to that component's definition.
        ObviviaComponent component = _data.getTargetEditView().getMappedItem(
                _data.getTargetObviviaEntity().getRuleRelationId()
                );
        if (component != null) {
            String attributeName = getAttributeName(_data, "target_att_id");
            if (attributeName != null) {
                if (attributeName.length() > 0) {
                    ObviviaAttribute va = component.getAttributeByName(
                            attributeName
                            );
                    if (va != null) {
                        String value = null;
                        // The anc_rr parameter is read with the same name lookup used for
                        // target_att_id and then parsed as a number.
                        String ancestorRuleRelationIdString =
                                getAttributeName(_data, "anc_rr");
                        if (ancestorRuleRelationIdString != null) {
                            if (ancestorRuleRelationIdString.length() > 0) {
                                try {
                                    value = getAncestorText(_data,
                                            _data.getTargetObviviaEntity(),
                                            new Double(
                                            ancestorRuleRelationIdString
                                            )
                                            );
                                } catch (Exception ex) {
                                    // A non-numeric anc_rr surfaces here as a
                                    // NumberFormatException wrapped in this exception, as does any
                                    // lookup failure.
                                    throw new ObviviaOptionNotFoundException(
                                            "Error while trying to get ancestor text" +
                                            " in method ancestor_as_attribute.fireProcessingOption : " +
                                            ex.getMessage()
                                            );
                                }
                            }
                        }
                        // An empty or missing ancestor text leaves the attribute untouched rather
                        // than writing an empty value.
                        if (value != null) {
                            if (value.length() > 0) {
                                // The existing attribute is looked up on the target entity, keyed
                                // by the attribute definition id, and the result is added to the
                                // target entity.
                                ObviviaEntityAttribute vea = (
                                        ObviviaEntityAttribute) _data.
                                        getTargetObviviaEntity().getAttributes().get(
                                        va.getId()
                                        );
                                if (vea == null) {
                                    // A new attribute gets 1.0 as its second constructor value.
                                    vea = new ObviviaEntityAttribute(
                                            va.getId(),
                                            new Double(1.0D),
                                            va.getName(),
                                            value
                                            );
                                    vea.setStatus(
                                            ObviviaEntityAttribute.STATUSADDED
                                            );
                                } else {
                                    vea.setValue(value);
                                    vea.setStatus(
                                            ObviviaEntityAttribute.STATUSCHANGED
                                            );
                                }
                                if (vea != null) {
                                    Attribute attr = new Attribute(
                                            va.getName(), value);
                                    // The entity attribute is added to the target before storing
                                    // so the in-memory entity matches what is written.
                                    _data.getTargetObviviaEntity().addAttribute(vea);
                                    try {
                                        // The flag tells the store call whether to insert (status
                                        // added) or update the existing row.
                                        _data.getDataService().storeAttribute(
                                                _data.getConnection(),
                                                _data.getTargetObviviaEntity().getId(),
                                                attr, component, va,
                                                (vea.getStatus() ==
                                                ObviviaEntityAttribute.STATUSADDED),
                                                true);
                                    } catch (Exception ex) {
                                        throw new ObviviaOptionNotFoundException(
                                                "Error while trying to store attribute" +
                                                " in method ancestor_as_attribute.fireProcessingOption : " +
                                                ex.getMessage()
                                                );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     *  Reads a product id from the named parameter.
     *
     *@param  _data
     *@param  _argumentName
     *@return  the product id, or null if the parameter is missing or empty
     */
    protected Double getProdID(ProcessingOptionData _data,
            String _argumentName) {
        Double value = null;
        ObviviaParameters params = _data.getProcessintOption().getParameters();
        if (params != null) {
            String temp = params.getParameterValueString(_argumentName);
            if (temp != null) {
                if (temp.length() > 0) {
                    // A value that is not a number throws NumberFormatException to the caller.
                    value = new Double(temp);
                }
            }
        }
        return value;
    }


    /**
     *  Walks up the ancestors of the entity and returns the text of the
     *  topmost one with the given rule relation id.
     *
     *@param  _data
     *@param  _obviviaEntity
     *@param  _ancestorRuleRelationId
     *@return  the ancestor text, or null if no such ancestor was found
     *@exception  ObviviaException
     */
    protected String getAncestorText(ProcessingOptionData _data,
            ObviviaEntity _obviviaEntity,
            Double _ancestorRuleRelationId) throws ObviviaException {
        String text = null;
        ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection()
                );
        if (vef != null) {
            Double parentEntityId = _obviviaEntity.getParentEntityId();
            // The walk stops at a null or non-positive parent id, or when a parent cannot be
            // loaded.
            while (parentEntityId != null && parentEntityId > 0) {
                ObviviaEntity parentEntity = vef.getEntityFromId(parentEntityId
                        );
                if (parentEntity != null) {
                    // The parent id is advanced before matching, so the loop keeps climbing after
                    // a match; a later match overwrites the text, leaving the topmost one.
                    parentEntityId = parentEntity.getParentEntityId();
                    Double ancestorRuleRelationId = parentEntity.getRuleRelationId(
                            );
                    if (ancestorRuleRelationId != null) {
                        if (ancestorRuleRelationId.doubleValue() ==
                                _ancestorRuleRelationId.doubleValue()) {
                            text = vef.getTextData(parentEntity);
                        }
                    }
                } else {
                    parentEntityId = null;
                }
            }
        }
        return text;
    }

}
