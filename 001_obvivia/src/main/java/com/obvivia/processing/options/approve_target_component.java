package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;


/**
 * The <code>approve_target_component</code> is an option that approves the
 * cloned target entity when the target collection matches the
 * "target_prod_id" parameter.
 *
 *
 */
public class approve_target_component extends approve_after_edit {
    /**
     * Approves the target entity of a clone. A primary entity is approved
     * together with its descendants, any other entity on its own.
     * 
     * @param _data
     *            the option's object data
     * @throws ObviviaOptionNotFoundException
     */
    @Override
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
        CheckOptionProcessTypeSupport("approve_target_component", ProcessingOptionData.CLONE_PROCESS_TYPE, _data);
        CheckOptionEventSupport("approve_target_component", "clone_post", _data);
        CheckOptionParameters("approve_target_component", _data, 278532);

        // The option acts only when "target_prod_id" is set and equals the target collection's id;
        // an empty or missing parameter makes it a no-op.
        Double prodID = getProdID(_data, "target_prod_id");
        if (prodID != null && prodID.doubleValue() == _data.getTargetEditView().getId().doubleValue()) {
            Double entityId = _data.getTargetObviviaEntity().getId();
            // Only a target entity with a positive id whose status flag is "d" (any case) is
            // approved.
            if (entityId != null && entityId > 0 && _data.getTargetObviviaEntity().getStatusFlag().equalsIgnoreCase("d")) {
                Double primaryEntityId = _data.getTargetObviviaEntity().getPrimaryEntityId();
                if (primaryEntityId != null && primaryEntityId > 0) {
                    // An entity that is its own primary entity is approved with its descendants
                    // through the data service; any other entity is approved alone on the
                    // connection.
                    if (primaryEntityId.doubleValue() == entityId.doubleValue()) {
                        approve_after_load.ApprovePrimaryAndDescendants(entityId, _data.getDataService());
                    } else {
                        ApproveEntity(entityId, _data.getConnection());
                    }
                }
            }
        }
    }

    /**
     * Gets an id from the given parameter name from the given option data.
     * This method will pull out a Double value of the parameters value from the
     * parameter data type, such as attribute info.
     *
     * @param _data
     *            the option's object data
     * @param _argumentName
     *            the name of the parameter to get the id from
     * @return a Double value of the parameters value
     */
    protected Double getProdID(ProcessingOptionData _data, String _argumentName) {
        Double value = null;

        // Returns null when there are no parameters or the value is empty; a non-numeric value
        // throws NumberFormatException.
        ObviviaParameters params = _data.getProcessintOption().getParameters();
        if (params != null) {
            String temp = params.getParameterValueString(_argumentName);
            if (temp != null && temp.length() > 0) {
                value = new Double(temp);
            }
        }

        return value;
    }
}
