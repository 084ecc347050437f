package com.obvivia.processing.options;

import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaBaseController;
import com.obvivia.processing.ObviviaLoadController;
import com.obvivia.processing.processor.DeleteProcessor;
import com.obvivia.utilities.DataUtilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 *         This class is responsible for implementing the unlink_referenced_by
 *         ProcOptInterface. This option allows a referenced_by attribute to be
 *         unlinked from the entity when an object is deleted. This means these
 *         entities will not be deleted when the parent is deleted and the value
 *         will be preserved.
 */
public class unlink_referenced_by extends BaseOption {
	public void fireProcessingOption(ProcessingOptionData _data)
			throws ObviviaOptionNotFoundException {
		// Check usage
		CheckOptionEventSupport("unlink_referenced_by", "load_protect", _data);
		CheckOptionParameters("unlink_referenced_by", _data,
				29);

		// The unmatched children of this entity are looked up by its id in the controller's
		// parent-children hash.
		Double entityId = DataUtilities.getEntityId(_data.getElement());
		ObviviaComponent curComponent = _data.getLoadView().getEditView()
				.getMappedItem(
						DataUtilities.getRuleRelationId(_data.getElement()));

		Vector listUnlinkRuleRelationIDs = new Vector();

		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null) {
			Vector victor = params.getParameters();
			if (victor != null) {
				for (int nI = 0; nI < victor.size(); nI++) {
					ObviviaParameter workParameter = (ObviviaParameter) victor
							.get(nI);
					if (workParameter != null) {
						if (!workParameter.getName().equalsIgnoreCase(
								"child_component"))
							continue;
						// Only child_component parameters are collected. Their values must parse
						// as numbers or construction throws.
						listUnlinkRuleRelationIDs.add(new Double(
								workParameter.getValue()));
					}
				}
			}
		}

		ObviviaBaseController controller = _data.getDataService()
				.getController();
		// With any other kind of controller no unmatched-children table is available, so nothing
		// is unlinked.
		if (controller instanceof ObviviaLoadController) {
			ObviviaLoadController loadController = (ObviviaLoadController) controller;
			Hashtable hash = loadController.getParentChildrenMatchHash();
			Vector unmatchedChildren = (Vector) hash.get(entityId);
			if (unmatchedChildren != null) {
				for (int nI = 0; nI < unmatchedChildren.size(); nI++) {
					Object objEntity = unmatchedChildren.get(nI);
					if (objEntity == null)
						continue;

					ObviviaEntity unmatchedEntity = (ObviviaEntity) objEntity;

					// skip entities that are protected
					if (DeleteProcessor.isEntityProtected(unmatchedEntity,
							curComponent))
						continue;

					// with no child_component parameters every entity may be unlinked
					boolean okToUnlink = false;
					// With no child_component parameters, every unprotected unmatched child is
					// unlinked.
					if (listUnlinkRuleRelationIDs != null
							&& listUnlinkRuleRelationIDs.size() != 0) {
						for (int nJ = 0; nJ < listUnlinkRuleRelationIDs.size(); nJ++) {
							Double testRRID = (Double) listUnlinkRuleRelationIDs
									.get(nJ);
							// Rule relation ids are compared as double values, not as Double
							// objects.
							if (testRRID.doubleValue() == unmatchedEntity
									.getRuleRelationId().doubleValue()) {
								okToUnlink = true;
								break;
							}
						}
					} else {
						okToUnlink = true;
					}

					// ..if we're okay
					if (okToUnlink) {
						ObviviaEntityFactory vef = new ObviviaEntityFactory(_data
								.getConnection());
						// for each raw object of the entity, copy its text to a
						// new raw object and point the entities at the copy
						String sqlRawSelect = "SELECT rm.raw_id as rawid, rm.raw_type_id as rawType  FROM raw_material rm, raw_pointer rp  WHERE rm.raw_id = rp.raw_id  AND rp.entity_id = "
								+ unmatchedEntity.getId();
						Statement stmnt = null;
						ResultSet rs = null;
						try {
							stmnt = _data.getConnection().createStatement();
							rs = stmnt.executeQuery(sqlRawSelect);
							// Each raw object of the entity is copied to a new raw object.
							// Entities that pointed at the old raw object are then moved to the
							// copy and flagged 'i'. Because of this, deleting the parent no longer
							// reaches the shared value.
							while (rs.next()) {
								Double rawId = new Double(rs.getDouble(1));
								Double rawTypeId = new Double(rs.getDouble(2));
								// a placeholder entity used to read the text
								// of the raw object
								ObviviaEntity fakeEntity = new ObviviaEntity(
										new Double(0));
								fakeEntity.setRawID(rawId);

								// The placeholder entity only carries the raw id, so getTextData
								// reads that raw object's text.
								String text = vef.getTextData(fakeEntity);

								// create a new raw object, and store the
								// value back into the db
								Double newRawId = _data.getDataService()
										.getPersistProcessor()
										.storePointer(rawTypeId,
												new Double(0), text);

								// point the entities at the new raw object
								if (newRawId != null && newRawId > 0) {
									PreparedStatement pstmt = null;
									try {
										// Every entity sharing the old raw_id is repointed, not
										// only this one.
										String sqlUpdate = "UPDATE prod_entity SET raw_id = ?, entity_status_flag = 'i', entity_status_date = ? WHERE raw_id = ?";
										pstmt = _data.getConnection()
												.prepareStatement(sqlUpdate);
										pstmt.setDouble(1, newRawId);
										pstmt
												.setTimestamp(
														2,
														_data
																.getDataService()
																.getCreateDate());
										pstmt.setDouble(3, rawId);
										// If this update fails the error is passed on and the
										// option stops.
										pstmt.executeUpdate();// may change multiple rows
										pstmt.close();
									} catch (Exception ex) {
										throw ex;
									} finally {
										try {
											if (pstmt != null)
												pstmt.close();
										} catch (SQLException ex) {
										}
									}
								}
							}
							rs.close();
							stmnt.close();
						} catch (Exception ex) {
							// A failure in the query or the copy stops the option. Copies already
							// stored stay in place.
							throw new ObviviaOptionNotFoundException(
									"Error while trying to unlink pointers in unlink_referenced_by : "
											+ ex.getMessage());
						} finally {
							try {
								if (rs != null)
									rs.close();
							} catch (SQLException ex2) {
							}
							try {
								if (stmnt != null)
									stmnt.close();
							} catch (SQLException ex3) {
							}
						}
					}
				}
			}
		}
	}
}
