/*
 * Approves a loaded primary entity and its descendants at the load_entity_post or load_post event,
 * when the primary is still a draft. The primary id comes from the XML element and its status from
 * prod_entity. A status of d hands over to the static ApprovePrimaryAndDescendants, which
 * approve_after_edit also calls. That method runs ObviviaApproveController over the descendants,
 * then sets the primary to 'a' only when the controller reports no checked-out, failed, incomplete
 * or pending entities.
 */
package com.obvivia.processing.options;

import com.obvivia.database.DataService;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaApproveController;
import com.obvivia.utilities.DataUtilities;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

/**
 *   Approves Entity during load.
 */
public class approve_after_load extends BaseOption {

    /**
     *  Approves a draft primary entity and its descendants after loading.
     *
     *@param  _data    data for the processing option
     *@throws  ObviviaOptionNotFoundException  This is thrown for the first failed parameter
     *      check.
     *
     */
    public void fireProcessingOption(ProcessingOptionData _data)
            throws ObviviaOptionNotFoundException {
        Vector supportedEvents = new Vector(2);
        supportedEvents.add("load_entity_post");
        supportedEvents.add("load_post");
        // Either of the two load events is accepted.
        CheckOptionEventSupport(
                "approve_after_load", supportedEvents, _data);
        CheckOptionParameters(
                "approve_after_load", _data, 21);
        Double primaryEntityId = new Double(DataUtilities.getPrimaryEntityId(_data.getElement())
                );
        // The id is written as Double text, for example WHERE entity_id = 1234.0.
        String sql = new StringBuffer("SELECT entity_status_flag FROM prod_entity ")
                .append(" WHERE entity_id = ").
                append(primaryEntityId).
                toString();

        Statement select = null;
        ResultSet results = null;
        // Starting empty means that when no row is found the primary is not approved.
        String primaryStatusFlag = "";

        try {
            select = _data.getDataService().getConnection().
                    createStatement();
            if (select.execute(sql)) {
                results = select.getResultSet();
                // we're supposed to have only one
                if (results.next()) {
                    primaryStatusFlag = results.getString(1);
                }
                results.close();
            }
            select.close();
        } catch (Exception ex) {
            throw new ObviviaOptionNotFoundException("SQL error in processing option approve_after_load:" +
                    ex.getMessage()
                    );
        }
        // Case is ignored, so d and D both count as draft.
        if (primaryStatusFlag.equalsIgnoreCase("d")) {
            ApprovePrimaryAndDescendants(primaryEntityId,
                    _data.getDataService());
        }

    }

    /**
     *  Approves the descendants of the primary entity and, if none of them
     *  is left unapproved, the primary entity itself.
     *
     *@param  _primaryEntityId
     *@param  _dataAPI
     *@exception  ObviviaOptionNotFoundException  if approving fails
     */
    public static void ApprovePrimaryAndDescendants(Double _primaryEntityId,
            DataService _dataAPI)
            throws ObviviaOptionNotFoundException {
        ObviviaApproveController vac = null;
        try {
            vac = new ObviviaApproveController(_dataAPI, _dataAPI.getConnection());
            vac.ApproveDescendants(
                    _dataAPI.getUserName(), _primaryEntityId);
        } catch (Exception ex) {
            // A failure in the constructor or in ApproveDescendants is wrapped here, and the
            // primary entity's status is left unchanged.
            throw new ObviviaOptionNotFoundException(
                    "Could not create ObviviaApproveController object : " +
                    ex.getMessage()
                    );
        }
        if (vac != null) {
            // All four counters must be zero; for example, a single pending descendant keeps the
            // primary entity's status as it is.
            if (vac.getCheckedOutCount() == 0 &&
                    vac.getFailedCount() == 0 &&
                    vac.getIncompleteCount() == 0 &&
                    vac.getPendingCount() == 0
                    ) {
                String cmd = new String(
                        "UPDATE prod_entity SET entity_status_flag = 'a' " +
                        "WHERE entity_id = " + _primaryEntityId
                        );
                try {
                    // The update runs on the data service's connection, the same one given to the
                    // controller.
                    Statement stmt = _dataAPI.getConnection().
                            createStatement();
                    stmt.execute(cmd);
                    stmt.close();
                } catch (Exception ex) {
                    throw new ObviviaOptionNotFoundException(
                            "SQL error in processing option approve_after_load : " +
                            ex.getMessage()
                            );
                }
            }
        }
    }
}
