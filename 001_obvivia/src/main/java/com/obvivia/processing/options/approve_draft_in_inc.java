package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaApproveController;

/**
 *  Approves incomplete components.
 *
 *  conditions for execution :
 *      if event = clone_post, and
 *      target_prod_id = this entity's product id, and
 *      if entity id = primary entity id, and
 *      if entity status flag  = i
 *  functionality :
 *      approve
 */
public class approve_draft_in_inc extends BaseOption {
    /**
     *  Approves the descendants of an incomplete primary entity.
     *
     *@param  _data                               data for the processing option
     *@exception  ObviviaOptionNotFoundException   if data is incomplete
     */
    public void fireProcessingOption(ProcessingOptionData _data)
            throws ObviviaOptionNotFoundException {
        CheckOptionEventSupport("approve_draft_in_inc", "clone_post", _data);
        CheckOptionParameters("approve_draft_in_inc", _data, 16396);

        // When target_prod_id is absent, the product check is skipped and any product qualifies.
        Double targetProdSpecifier = getParameterDouble(_data,
                "target_prod_id");
        if (targetProdSpecifier != null) {
            if (targetProdSpecifier.doubleValue() !=
                    _data.getTargetObviviaEntity().getProductId().doubleValue()) {
                return;
            }
        }
        // Only the primary entity of the clone is processed; its descendants are approved through
        // it.
        if (_data.getTargetObviviaEntity().getId().doubleValue() !=
                _data.getTargetObviviaEntity().getPrimaryEntityId().doubleValue()) {
            return;
        }
        if (!_data.getTargetObviviaEntity().getStatusFlag().equalsIgnoreCase("i")) {
            return;
        }
        ObviviaApproveController vac = null;
        try {
            vac = new ObviviaApproveController(_data.getDataService(),
                    _data.getConnection());
            // Unlike approve_after_load, the primary's own status is not changed here, whatever
            // the counts.
            vac.ApproveDescendants(_data.getDataService().getUserName(),
                    _data.getTargetObviviaEntity().getId());
        } catch (Exception ex) {
            throw new ObviviaOptionNotFoundException(
                    "Error while approving descendants in " +
                    "approve_draft_in_inc.fireProcessingOption: " +
                    ex.getMessage()
                    );
        }
    }

}
