package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *  Excludes an entity that has no ancestor with the given rule relation id.
 */
public class ancestor_required extends BaseOption {

    /**
     *  Checks for an ancestor with the given rule relation id
     *
     *@param  _data                            data for the processing option
     *@exception  ObviviaOptionNotFoundException  if data is incomplete
     */
    public void fireProcessingOption(ProcessingOptionData _data)
            throws ObviviaOptionNotFoundException {
        CheckOptionEventSupport("ancestor_required", "extract_exclude", _data);
        CheckOptionParameters("ancestor_required", _data, 1160);

        // Any text already set means an earlier option excluded the entity, so the decision is
        // kept.
        String test = _data.getText();
        if (test != null) {
            if (test.length() > 0) {
                // exclusion cannot be changed if text already excluded
                return;
            }
        }
        String ancestorRRIDString = _data.getProcessintOption().getParameters().getParameterValueString("ancestor_component");
        if (ancestorRRIDString != null) {
            if (ancestorRRIDString.length() >= 1) {
                boolean found = HasAncestor(_data, ancestorRRIDString);
                if (!found) {
                    // Setting the text to "no" marks the entity as excluded; a missing or empty
                    // ancestor_component parameter excludes as well.
                    _data.setText("no");
                }
            } else {
                _data.setText("no");
            }
        } else {
            _data.setText("no");
        }
    }


    /**
     *  Checks the loaded parents first, then the database.
     *
     *@param  _data
     *@param  _ancestorRRIDString              rule relation id of the ancestor
     *@return                                  true if the ancestor was found
     *@exception  ObviviaOptionNotFoundException
     */
    protected boolean HasAncestor(ProcessingOptionData _data,
            String _ancestorRRIDString) throws ObviviaOptionNotFoundException {
        boolean found = false;
        ObviviaEntity entity = _data.getObviviaEntity();
        ObviviaEntity parentEntity = entity.getParentObviviaEntity();
        // A non-numeric parameter throws NumberFormatException here.
        double ancestorRRID = Double.parseDouble(_ancestorRRIDString);
        // Loaded parents are checked first, so the database is queried only when the in-memory
        // chain has no match.
        while (!found && parentEntity != null) {
            if (parentEntity.getRuleRelationId() == ancestorRRID) {
                found = true;
            } else {
                parentEntity = parentEntity.getParentObviviaEntity();
            }
        }
        if (!found) {
            found = HasAncestor(_data, entity.getId(), new Double(ancestorRRID));
        }
        return found;
    }


    /**
     *  Looks up the ancestor in the database.
     *
     *@param  _data
     *@param  _entityId
     *@param  _ancestorRRId
     *@return                                  true if the ancestor was found
     *@exception  ObviviaOptionNotFoundException  if the SQL fails
     */
    protected boolean HasAncestor(
            ProcessingOptionData _data, Double _entityId,
            Double _ancestorRRId) throws ObviviaOptionNotFoundException {
        boolean found = false;
        // The hierarchical query starts at the entity itself and climbs through parent_entity_id,
        // so the entity counts as its own ancestor here.
        String sqlSelect = new String("SELECT entity_id " +
                " FROM prod_entity " +
                " WHERE rule_relation_id = " + _ancestorRRId +
                " AND entity_id IN " +
                " ( SELECT entity_id " +
                " FROM prod_entity " +
                " START WITH entity_id = " + _entityId +
                " CONNECT BY PRIOR parent_entity_id = entity_id)");
        try {
            Statement stmt = _data.getConnection().createStatement();
            if (stmt != null) {
                boolean executed = stmt.execute(sqlSelect);
                if (executed) {
                    ResultSet results = stmt.getResultSet();
                    if (results.next()) {
                        found = true;
                    }
                    results.close();
                }
            }
            // When the statement could not be created this line is still reached, so a null
            // statement would throw here.
            stmt.close();

        } catch (SQLException ex) {
            throw new ObviviaOptionNotFoundException("Error while executing SQL in processing option " +
                    this.getClass().getName() + ": " + ex.getMessage());
        }

        return found;
    }

}
