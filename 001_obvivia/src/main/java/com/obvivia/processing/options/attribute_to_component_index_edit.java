package com.obvivia.processing.options;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Base of the options that keep an index product in step with an attribute: the attribute's
 * value is the text of a primary entity of the index product, and under that primary a child
 * points at the entity carrying the attribute.
 *
 * @see delete_attribute_index
 */
public class attribute_to_component_index_edit extends BaseOption {

	/**
	 * Finds the primary entity of the index product whose full stored text equals the given text.
	 *
	 * @param _connection - the connection to use
	 * @param _dataService - the data service, for the text comparison and error output
	 * @param _prodId - the id of the index product
	 * @param _text - the text to match
	 * @return the id of the matching primary entity, or null if there is none
	 */
	protected Double findMatchingPrimary(Connection _connection, DataService _dataService, String _prodId, String _text) {
		// Stays null unless a primary's text matches, and also when the lookup fails.
		Double primaryEntityId = null;
		String sql = new StringBuffer("SELECT pe.entity_id AS id, pe.raw_id AS rawId ")
			.append(" FROM prod_entity pe ")
			.append(" WHERE pe.prod_id = ? ")
			.append(" AND (pe.parent_entity_id IS NULL OR pe.parent_entity_id = 0) ")
			.append(" AND pe.raw_id IS NOT NULL ")
			.append(" ORDER BY pe.entity_id").toString();
		try {
			PreparedStatement stmt = _connection.prepareStatement(sql);
			// A non-numeric _prodId throws here, inside the try, so the caller gets null just as
			// for "no match".
			stmt.setDouble(1, Double.parseDouble(_prodId));
			ResultSet results = stmt.executeQuery();
			// The test stops at the first match, so ordering by entity_id makes the lowest-id
			// primary win when several have equal text. No further row is read once one matched.
			while (primaryEntityId == null && results.next()) {
				if (_dataService.getPersistProcessor().isFullRawTextMatch(results.getDouble("rawId"), _text))
					primaryEntityId = new Double(results.getDouble("id"));
			}
			results.close();
			stmt.close();
		}
		catch (Exception ex) {
			// Failures are only reported. Callers cannot tell a failed lookup from a missing
			// primary.
			_dataService.debugOut(ex);
		}
		return primaryEntityId;
	}

	/**
	 * Finds the child of an index primary that points at the given entity.
	 *
	 * @param _connection - the connection to use
	 * @param _dataService - the data service, for error output
	 * @param _prodId - the id of the index product
	 * @param _entity - the entity the index child points at
	 * @param _primaryEntityId - the index primary the child is under
	 * @return the id of the matching child entity, or null if there is none
	 */
	protected Double findMatchingChild(Connection _connection, DataService _dataService, Double _prodId, ObviviaEntity _entity, Double _primaryEntityId) {
		Double childEntityId = null;
		String sql = new StringBuffer("SELECT pe.entity_id AS id ")
			.append(" FROM prod_entity pe, raw_pointer rp ")
			.append(" WHERE pe.prod_id = ? ")
			.append(" AND pe.parent_entity_id = ? ")
			.append(" AND rp.raw_id = pe.raw_id ")
			.append(" AND rp.entity_id = ?").toString();
		try {
			PreparedStatement stmt = _connection.prepareStatement(sql);
			// All three ids are unboxed. A null one throws, is caught below and yields null.
			stmt.setDouble(1, _prodId.doubleValue());
			stmt.setDouble(2, _primaryEntityId.doubleValue());
			stmt.setDouble(3, _entity.getId().doubleValue());
			ResultSet results = stmt.executeQuery();
			// Only the first row is used. Without an ORDER BY, which child comes back when several
			// point at the entity is not fixed.
			if (results.next())
				childEntityId = new Double(results.getDouble("id"));
			results.close();
			stmt.close();
		}
		catch (Exception ex) {
			_dataService.debugOut(ex);
		}
		return childEntityId;
	}
}
