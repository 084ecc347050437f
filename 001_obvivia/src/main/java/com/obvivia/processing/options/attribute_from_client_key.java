/*
 * Copies the target entity's client key into one of its attributes after a clone, when the target
 * collection matches the optional "collection" parameter. fireProcessingOption checks the process
 * type, event and parameters, reads the client key and hands it to placeValue with the target
 * entity's component. placeValue either updates an existing non-empty attribute, only when the
 * inherited overwrite setting allows it, or adds the attribute from the component's definition,
 * and in both cases stores it through the data service against the target entity's id. Storage
 * failures are rethrown as ObviviaOptionNotFoundException.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Hashtable;

import org.jdom.Attribute;

public class attribute_from_client_key extends attribute_from_value 
{
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
        CheckOptionProcessTypeSupport("attribute_from_client_key", ProcessingOptionData.CLONE_PROCESS_TYPE, _data);
        CheckOptionEventSupport("attribute_from_client_key", "clone_post", _data);
        CheckOptionParameters("attribute_from_client_key", _data, 278700);
        
        Double collectionId = getCollectionId(_data);
        
        // A missing or empty collection parameter applies the option to every target collection;
        // for example "12" proceeds only when the target edit view id is 12.0.
        if (collectionId == null || collectionId.doubleValue() == _data.getTargetEditView().getId().doubleValue())
        {
            String value = _data.getTargetObviviaEntity().getClientKey();
            
            if (value != null && value.length() > 0)
            {
                placeValue(_data, _data.getTargetObviviaEntity().getComponent(), value);
            }
        }
    }

	protected void placeValue(ProcessingOptionData _data, ObviviaComponent _component, String _value)
			throws ObviviaOptionNotFoundException {
		Double attributeLinkId = getAttributeLinkId(_data);

		// An attribute link id that is null or not positive, a null component or an empty value
		// leaves the entity unchanged.
		if (attributeLinkId != null && attributeLinkId > 0 && _component != null && _value != null && _value.length() > 0) {
			boolean overwrite = getOverwrite(_data);
			ObviviaEntityAttribute ea = (ObviviaEntityAttribute) _data.getTargetObviviaEntity().getAttributes().get(attributeLinkId);

			// An existing attribute with a null or empty value is treated as absent and goes
			// through the add branch below.
			if (ea != null && ea.getValue() != null && ea.getValue().length() > 0) {
				if (!overwrite)
					return;
				ea.setValue(_value);
				try {
					Attribute attr = new Attribute(ea.getName(), _value);
					ObviviaAttribute va = _component.getAttributeByName(ea.getName());
					_data.getDataService().storeAttribute(_data.getConnection(), _data.getTargetObviviaEntity().getId(), attr, _component, va, false, true);
				} catch (Exception ex) {
					throw new ObviviaOptionNotFoundException("Error while trying to store attribute in method ancestor_as_attribute.fireProcessingOption : "
							+ ex.getMessage());
				}
			} else {
				// Get the attribute definition from the component
				ObviviaAttribute va = _component.getAttribute(attributeLinkId);
				// The link id has to name an attribute of the target's component; otherwise
				// nothing is added or stored.
				if (va == null) {
					return;
				}
				// The attribute is added to the target entity and stored against the target
				// entity's id, and the stored copy is read back from the target entity.
				_data.getTargetObviviaEntity().addAttribute(attributeLinkId, new Double(va.getSequence()), va.getName(), _value);

				Hashtable hash = _data.getTargetObviviaEntity().getAttributes();
				if (hash != null) {
					ea = (ObviviaEntityAttribute) hash.get(attributeLinkId);
					if (ea != null) {
						try {
							Attribute attr = new Attribute(ea.getName(), _value);
							ObviviaAttribute va2 = _component.getAttributeByName(ea.getName());
							// Unlike the update branch, the first boolean passed to storeAttribute
							// is true here.
							_data.getDataService().storeAttribute(_data.getConnection(), _data.getTargetObviviaEntity().getId(), attr, _component, va2, true, true);
						} catch (Exception ex) {
							throw new ObviviaOptionNotFoundException("Error while trying to store attribute in method ancestor_as_attribute.fireProcessingOption : "
									+ ex.getMessage());
						}
					}

				}
			}
		}
	}

    protected Double getCollectionId(ProcessingOptionData _data)
    {
        Double collectionId = null;
        
        ObviviaParameters params = _data.getProcessintOption().getParameters();
        if (params != null)
        {
            ObviviaParameter param = params.getNewStyleParameterByName("collection");
            if (param != null)
            {
                String collectionIdString = param.getValue();
                if (collectionIdString != null && collectionIdString.length() > 0)
                {
                    // A non-numeric value makes the Double constructor throw
                    // NumberFormatException, which is not caught here.
                    collectionId = new Double(collectionIdString);
                }
            }
        }
        
        return collectionId;
    }
}
