/*
 * Deletes one stored attribute row for an entity during the post_edit event of a clone or load.
 * The attribute link id comes from the "attribute name" parameter; the entity id comes from the
 * loaded element for a load and from the entity being processed for a clone. Each process type
 * passes its own number to CheckOptionParameters.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////////////////////
// WHAT DOES THIS CLASS DO?
//
// This class deletes a specific attribute.
//
// ARGUMENTS FOR THE ATTRIBUTE_DELETE:
//
// Attribute Name: the id of the attribute to delete

public class attribute_delete extends BaseOption implements ProcOptInterface {
	public attribute_delete() {
		super();
	}

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		Vector supportedProcesses = new Vector(2);
		supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
		supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));

		CheckOptionProcessTypeSupport("attribute_delete", supportedProcesses, _data);
		CheckOptionEventSupport("attribute_delete", "post_edit", _data);

		if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {
			CheckOptionParameters("attribute_delete", _data, 13);

			String attributeIdString = getAttributeIdString(_data);
			// Nothing is deleted when the parameter is missing or when the entity id is null or
			// not positive.
			if (attributeIdString != null) {
				Double entityId = DataUtilities.getEntityId(_data.getElement());
				if (entityId != null && entityId > 0) {
					deleteAttribute(_data.getConnection(), entityId, attributeIdString);
				}
			}

		} else {
			CheckOptionParameters("attribute_delete", _data, 164);

			String attributeIdString = getAttributeIdString(_data);
			if (attributeIdString != null) {
				Double entityId = _data.getObviviaEntity().getId();
				if (entityId != null && entityId > 0) {
					deleteAttribute(_data.getConnection(), entityId, attributeIdString);

				}
			}
		}
	}

	private String getAttributeIdString(ProcessingOptionData _data) {
		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null) {
			ObviviaParameter param = params.getNewStyleParameterByName("attribute name");
			if (param != null) {
				return param.getValue();
			}
		}

		return null;
	}

	private void deleteAttribute(Connection _connection, Double _entityId, String _attrIdString) {
		// Both the entity id and the link id are bound as statement parameters; the link id is
		// bound as the raw parameter string.
		String sqlDelete = "DELETE prod_entity_attribute WHERE entity_id = ? AND attribute_link_id = ?";
		PreparedStatement stmnt = null;

		// Any exception from preparing or executing the statement is swallowed, so a failed delete
		// still lets the option return normally; the finally block closes the statement even when
		// execution fails.
		try {
			stmnt = _connection.prepareStatement(sqlDelete);
			stmnt.setDouble(1, _entityId.doubleValue());
			stmnt.setString(2, _attrIdString);
			stmnt.executeUpdate();
			stmnt.close();
		} catch (Exception ex) {
		} finally {
			try {
				if (stmnt != null) {
					stmnt.close();
				}
			} catch (SQLException sqlEx) {
			}
		}
	}

}
