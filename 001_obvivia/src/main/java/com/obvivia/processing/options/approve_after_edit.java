/*
 * Approves a draft entity at the post_edit event, for either the load or the clone process. In a
 * load, the entity is found from the XML element and its draft status is read from prod_entity; a
 * primary entity is only marked on the element. In a clone, the status comes from the entity held
 * in the option data, and a primary entity is approved with its descendants through the inherited
 * ApprovePrimaryAndDescendants. In both branches a non-primary draft entity is set to 'a' through
 * ApproveEntity, and IsEntityDraft supplies the database status check for the load branch.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

/**
 *   Approves Entity after editing the element.
 */
public class approve_after_edit extends approve_after_load {

    /**
     *  Approves a draft entity after it was edited.
     *
     *@param  _data    data for the processing option
     *@throws  ObviviaOptionNotFoundException  This is thrown for the first failed parameter
     *      check.
     *
     */
    public void fireProcessingOption(ProcessingOptionData _data)
            throws ObviviaOptionNotFoundException {
        Vector supportedProcesses = new Vector(2);
        supportedProcesses.add(
                new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
        supportedProcesses.add(
                new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
        // Either process type is accepted; the branch below then picks the parameter check and the
        // source of the entity data.
        CheckOptionProcessTypeSupport(
                "approve_after_edit", supportedProcesses, _data);
        CheckOptionEventSupport(
                "approve_after_edit", "post_edit", _data);
        if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {
            CheckOptionParameters(
                    "approve_after_edit", _data, 13);
            // Only elements reported as changed are considered, so an unchanged element is left as
            // it is.
            if (DataUtilities.isChangedAction(_data.getElement())) {
                Double entityId = DataUtilities.getEntityId(_data.getElement());
                if (entityId != null) {
                    if (entityId > 0) {
                        // The draft test reads the database, not the element.
                        if (IsEntityDraft(_data.getConnection(), entityId)) {
                            Double primaryEntityId = new Double(
                                    DataUtilities.getPrimaryEntityId(_data.
                                    getElement()));
                            if (primaryEntityId != null) {
                                if (primaryEntityId > 0) {
                                    // a primary entity is only marked for approval,
                                    // other entities are approved directly
                                    if (primaryEntityId.doubleValue() ==
                                            entityId.doubleValue()) {
                                        _data.getElement().setAttribute(
                                                "obvivia.setprimaryapproved",
                                                "yes");
                                    } else {
                                        // A non-primary entity is set to 'a' right away, on the
                                        // option's connection.
                                        ApproveEntity(
                                                entityId, _data.
                                                getConnection());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            CheckOptionParameters(
                    "approve_after_edit", _data, 164);
            // The clone branch reads id, status and primary id from the in-memory entity instead
            // of the database.
            Double entityId = _data.getObviviaEntity().getId();
            if (entityId != null) {
                if (entityId > 0) {
                    String statusFlag = _data.getObviviaEntity().getStatusFlag();
                    // Only a status of d, in either case, is approved.
                    if (statusFlag.equalsIgnoreCase("d")) {
                        Double primaryEntityId = _data.getObviviaEntity().getPrimaryEntityId();
                        if (primaryEntityId != null) {
                            if (primaryEntityId > 0) {
                                // a primary entity is approved together with its descendants
                                if (primaryEntityId.doubleValue() ==
                                        entityId.doubleValue()) {
                                    // This goes through the data service's connection, while
                                    // ApproveEntity uses the option's connection.
                                    ApprovePrimaryAndDescendants(
                                            entityId, _data.getDataService()
                                            );
                                } else {
                                    ApproveEntity(
                                            entityId,
                                            _data.getConnection());
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     *  Checks whether the entity has the draft status.
     *
     *@param  _connection
     *@param  _entityId
     *@return                                 true if the status flag is "d"
     *@exception  ObviviaOptionNotFoundException  if the SQL fails
     */
    protected boolean IsEntityDraft(Connection _connection, Double _entityId)
            throws ObviviaOptionNotFoundException {

        // The id is put into the SQL as Double text, so 1234 becomes WHERE entity_id = 1234.0.
        String sql = new StringBuffer("SELECT entity_status_flag FROM prod_entity ")
                .append(" WHERE entity_id = ").
                append(_entityId).
                toString();

        Statement select = null;
        ResultSet results = null;
        // Starting empty means that a missing row yields false.
        String statusFlag = "";

        try {
            select = _connection.createStatement();
            if (select.execute(sql)) {
                results = select.getResultSet();
                // we're supposed to have only one
                if (results.next()) {
                    // A NULL column gives null here, and the checks below also turn that into
                    // false.
                    statusFlag = results.getString(1);
                }
                results.close();
            }
            select.close();
        } catch (Exception ex) {
            // Any failure in creating, running or reading the query is reported as this option's
            // exception.
            throw new ObviviaOptionNotFoundException("SQL error in processing option approve_after_edit:" +
                    ex.getMessage()
                    );
        }

        if (statusFlag != null) {
            if (statusFlag.length() > 0) {
                if (statusFlag.equalsIgnoreCase("d")) {
                    return true;
                }
            }
        }
        return false;

    }


    /**
     *  Sets the status of the entity to approved.
     *
     *@param  _entityId
     *@param  _connection
     *@exception  ObviviaOptionNotFoundException  if the update fails
     */
    public void ApproveEntity(Double _entityId, Connection _connection)
            throws ObviviaOptionNotFoundException {
        // A null or non-positive id sends no statement.
        if (_entityId != null) {
            if (_entityId > 0) {
                String sql = new String("UPDATE prod_entity SET entity_status_flag = 'a'" +
                        " WHERE entity_id = " + _entityId
                        );
                try {
                    Statement stmt = _connection.createStatement();
                    // The update count is not checked, so an id that matches no row passes without
                    // notice.
                    stmt.executeUpdate(sql);
                    stmt.close();
                } catch (Exception ex) {
                    throw new ObviviaOptionNotFoundException(
                            "Could not approve entity in processing option approve_after_edit:" +
                            ex.getMessage());
                }
            }
        }
    }
}
