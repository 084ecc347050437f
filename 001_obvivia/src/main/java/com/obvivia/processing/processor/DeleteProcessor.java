/*
 * Deletes repository entities and their rows in related tables over a JDBC connection, and decides
 * which entities two processing options shield from deletion. A delete runs top-down. For each
 * entity, deleteEntities first asks the database whether anything outside the delete still
 * references it. It then walks the entity's subtree with a hierarchical query, deepest level
 * first. For each node, deleteEntityRecords clears check-outs, workflow rows, attributes and
 * conref variants before the prod_entity row itself, firing pre_delete and post_delete events
 * around the work. The connection, edit view and data service given to the constructor are shared
 * by every call, and a nonzero delete id adds progress and cancel reporting through the data
 * service.
 */
package com.obvivia.processing.processor;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.exceptions.ObviviaUserCancelException;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.processing.ObviviaProcessorManager;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.utilities;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
* This class holds the logic for deleting entities and attributes.
 */
public class DeleteProcessor {
	/**
	 * Used for every SQL statement and handed to each ObviviaEntityFactory this class creates;
	 * nothing here commits, rolls back or closes it, so the caller owns its transaction.
	 */
	private Connection connection = null;
	private Element element = null;
	private ObviviaEditView editView = null;
	private DataService dataService = null;
	/**
	 * Built in the constructor with the same connection and data service; it fires the pre_delete,
	 * post_delete and attribute_delete events.
	 */
	private ObviviaProcessorManager processorManager = null;

	/**
	 * All three arguments are required because the delete paths query the connection, look up
	 * components in the edit view and log or report through the data service; a null argument
	 * throws before the processor manager is built.
	 */
	public DeleteProcessor(ObviviaEditView _editView, Connection _connection, DataService _dataService) throws ObviviaException {
		editView = _editView;
		connection = _connection;
		dataService = _dataService;
		if((editView == null) || (connection == null) || (dataService == null)) {
			throw new ObviviaException("Could not construct DeleteProcessor. One of the constructor parameters was null");
		}

		processorManager = new ObviviaProcessorManager();
		processorManager.setConnection(connection);
		processorManager.setDataService(dataService);
	}

	/**
	* Delete entity _entity and descendants from the repository.
	*/
	public void deleteEntityAndDescendants(ObviviaEntity _entity) throws ObviviaException {
			// A delete id of 0 turns off progress reporting and cancel checks, since every such
			// branch in deleteEntities requires the id to be greater than 0.
			deleteEntityAndDescendants(_entity, new Double(0));
	}
	/**
	* Delete entity _entity and descendants from the repository, reporting progress under _deleteId.
	*/
	public void deleteEntityAndDescendants(ObviviaEntity _entity, Double _deleteId) throws ObviviaException {
		Vector vec = new Vector(1);

		// A clone-protected entity is skipped without an exception, so the caller cannot tell from
		// this method whether anything was deleted.
		if( !isCloneProtected(_entity)) {
			vec.add(_entity);
			// The single-element list goes through the two-argument deleteEntities, which runs the
			// REFCHECK stored procedure check before deleting.
			deleteEntities(vec, _deleteId);
		}
	}
	/**
	Helper method to collect children into a vector
	*/
	private void collectDeletableChildren(Double _entityID, ObviviaComponent _parentComponent, Hashtable _dbChildren, Hashtable _xmlChildren, Vector _victor) {
		// _dbChildren maps a parent entity id to a Vector of its child entities; an id with no
		// entry ends the recursion at that level.
		Vector children = (Vector) _dbChildren.get(_entityID);
		if(children != null) {
			for(int i = 0; i < children.size(); i++) {
				ObviviaEntity child = (ObviviaEntity) children.get(i);
				// Protected children are skipped together with their whole subtree, since no
				// recursion happens for them.
				if(child != null && !isEntityProtected(child, _parentComponent)) {
					boolean okToDelete = false;
					if(_xmlChildren != null) {
						// A child whose id is absent from the XML map is marked for deletion, and
						// its own descendants are not visited or added separately.
						if(_xmlChildren.get(child.getId()) == null) {
							_victor.add(child);
							okToDelete = true;
						}
					} else {
						// With no XML map, every unprotected child is taken.
						_victor.add(child);
						okToDelete = true;
					}
					
					// Example: a child with id 7 is present in the XML, so it is kept, its
					// component is found from its rule relation id, and the search continues among
					// id 7's repository children.
					if(okToDelete == false) {
						// the child is kept, so look for deletable entities further down its subtree
						ObviviaComponent childComponent = editView.getMappedItem(child.getRuleRelationId());
						collectDeletableChildren(child.getId(), childComponent, _dbChildren, _xmlChildren, _victor);
					}
				}
			}
		}
	}

	/**
	Helper method to collect the unprotected repository descendants of an element that are no longer present in the XML.
	*/
	private Vector getDeletableDescendants(Element _parentElement) {
		Vector victor = new Vector();
	
		// Elements for which isAddedAction holds are skipped, leaving the result empty.
		if(!DataUtilities.isAddedAction(_parentElement)) {
			Double entityID = DataUtilities.getEntityId(_parentElement);
			// Without an entity id there is nothing in the repository to compare against; this
			// method always returns a vector, possibly empty, unlike getDeletableChildren.
			if(entityID != null) {
				Hashtable xmlHashEntities = new Hashtable();
				ElementFilter filter = new ElementFilter();
				// All descendant elements, not only direct children, are indexed by entity id, so
				// a repository entity still present anywhere below the element in the XML counts
				// as kept.
				Iterator descendants = _parentElement.getDescendants(filter);
				while(descendants.hasNext()) {
					Element child = (Element) descendants.next();
					if(child != null) {
						Double childEntityId = DataUtilities.getEntityId(child);
						if(childEntityId != null) {
							xmlHashEntities.put(childEntityId, child);
						}
					}
				}
		
				ObviviaEntityFactory factory = new ObviviaEntityFactory(connection);
				if(factory != null) {
					Hashtable dbChildren = null;
					// A failure loading children is swallowed and leaves dbChildren null, which
					// yields an empty result rather than an error.
					try {
						dbChildren = factory.getAllChildren(entityID, DataUtilities.isPrimary(_parentElement));
					} catch (Exception ex) { }
					// The parent's component supplies the load_protect option for its direct
					// children; deeper levels look up their own components during the recursion.
					ObviviaComponent parentComponent = (ObviviaComponent) editView.findFromElement(_parentElement);
					// move recursively down list until find all descendants not in XML
					if(dbChildren != null) {
						collectDeletableChildren(entityID, parentComponent, dbChildren, xmlHashEntities, victor);
					}
				}
			}
		}

		return victor;
	}

	/**
	Checks whether the parent's "clone_protect" option protects the given entity.
	*/
	private boolean isCloneProtected(ObviviaEntity _childEntity) {

		// An entity with no parent, or a parent id of 0 or less, is never clone-protected.
		if(_childEntity.getParentEntityId() == null || _childEntity.getParentEntityId() <= 0) {return false;}

		ObviviaEntityFactory vef = new ObviviaEntityFactory(connection);
		if(vef != null) {
			ObviviaEntity parentEntity = null;
			// Lookup errors are swallowed; a parent that cannot be loaded means the child is not
			// protected.
			try {
				parentEntity = vef.getEntityFromId(_childEntity.getParentEntityId());
			} catch (Exception ex) { }
			if(parentEntity != null) {
				ObviviaComponent parentComponent = editView.getMappedItem(parentEntity.getRuleRelationId());
				if(parentComponent != null) {
					// The option is read from the parent's component, found through the parent's
					// rule relation id, so the parent decides which kinds of child it shields.
					Vector options = parentComponent.getProcessingOptions("clone_protect"); 
					if(options != null) {
						Enumeration enumeration = options.elements();
						if(enumeration != null) {
							while(enumeration.hasMoreElements()) {
								ObviviaProcessingOption option = (ObviviaProcessingOption) enumeration.nextElement();
								if(option != null && option.getName() != null) {
									if(option.getName().equalsIgnoreCase("protect")) {
										Vector paramList = option.getParameters().getParameters();
										if(paramList != null) {
											if(paramList.size() > 0) {
												// Only the first parameter of a protect option is
												// examined.
												ObviviaParameter param = (ObviviaParameter) paramList.get(0);
												String value = param.getRaw();
												String testValue = utilities.toIntegerString(_childEntity.getRuleRelationId());
												if(testValue != null && value != null) {
													if(value != null) {
														// The raw value matches when it contains the letter
														// a in either case, which shields every child, or
														// when testValue occurs in it as a substring; for
														// example, value "12,15" with testValue "15" returns
														// true.
														if(value.indexOf("a") > -1 || value.indexOf("A") > -1 || value.indexOf(testValue) > -1) {
															return true;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	Checks whether the parent component's "load_protect" option protects the given entity.
	*/
	public static boolean isEntityProtected(ObviviaEntity _childEntity, ObviviaComponent _parentComponent) {
		// Uses the same matching rule as isCloneProtected, but reads the load_protect option from
		// the given parent component's ObviviaElement; a null component or element means nothing
		// is protected.
		if(_parentComponent != null) {
			ObviviaElement obviviaElement = _parentComponent.getObviviaElement();
			if(obviviaElement != null) {
				Vector options = obviviaElement.getProcessingOptions("load_protect");
				if(options != null) {
					Enumeration enumeration = options.elements();
					if(enumeration != null) {
						while(enumeration.hasMoreElements()) {
							ObviviaProcessingOption option = (ObviviaProcessingOption) enumeration.nextElement();
							if(option != null && option.getName() != null) {
								if(option.getName().equalsIgnoreCase("protect")) {
									Vector paramList = option.getParameters().getParameters();
									if(paramList != null) {
										if(paramList.size() > 0) {
											ObviviaParameter param = (ObviviaParameter) paramList.get(0);
											String value = param.getRaw();
											String testValue = utilities.toIntegerString(_childEntity.getRuleRelationId());
											if(testValue != null && value != null) {
												if(value != null) {
													if(value.indexOf("a") > -1 || value.indexOf("A") > -1 || value.indexOf(testValue) > -1) {
														return true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}

			}
		}
		return false;
	}


	/**
	Helper method to collect the unprotected repository children of an element that are no longer present in the XML.
	*/
	private Vector getDeletableChildren(Element _element) throws ObviviaException {
		// Returns null rather than an empty vector when nothing qualifies, so callers must check
		// for null.
		Vector victor = null;

		if(!DataUtilities.isAddedAction(_element)) {
			Double entityID = DataUtilities.getEntityId(_element);
			if(entityID != null) {
				// Only direct XML children are indexed, so a repository child that appears only
				// deeper in the XML still counts as missing; getDeletableDescendants indexes the
				// whole subtree instead.
				List xmlChildren = _element.getChildren();
				Hashtable xmlHashEntities = new Hashtable();
				for(int i = 0; i < xmlChildren.size(); i++) { // iterate through all children in XML entity
					Element child = (Element) xmlChildren.get(i);
					if(child != null) {
						Double childEntityId = DataUtilities.getEntityId(child);
						if(childEntityId != null) {
							xmlHashEntities.put(childEntityId, child);
						}
					}
				}
	
				ObviviaEntityFactory factory = new ObviviaEntityFactory(connection);
				if(factory != null) {
					Vector dbChildren = null;
					// This call sits outside any try block, so anything it throws reaches the
					// caller.
					dbChildren = factory.getEntityChildren(entityID);
					ObviviaComponent parentComponent = (ObviviaComponent) editView.findFromElement(_element);

					if(dbChildren != null) {
						Enumeration enumeration = dbChildren.elements();
						if(enumeration != null) {
							while(enumeration.hasMoreElements()) {
								ObviviaEntity childEntity = (ObviviaEntity) enumeration.nextElement();
								// Only direct repository children are examined; kept children are
								// not searched further.
								if(!isEntityProtected(childEntity, parentComponent)) {
									if(xmlHashEntities != null) {
										if(xmlHashEntities.get(childEntity.getId()) == null) {
											if(victor == null) {victor = new Vector();}
											victor.add(childEntity);
										} 
									} else {
										if(victor == null) {victor = new Vector();}
										victor.add(childEntity);
									}
								}
							}
						}
					}
				}
			}
		}

		return victor;
	}



	/**
	* checks to make sure no external components are referencing the entity being deleted.
	*/
	private void checkOtherPrimaryReferences(ObviviaEntity _entity) throws ObviviaException {
		// nCount acts as a found flag: one row is enough to block the delete.
		int nCount = 0;
		Statement stmnt = null;
		ResultSet rs = null;

		try {
			// The query finds entities whose raw_id matches a raw_pointer row recorded for the
			// entity being deleted, while their primary_entity_id differs from that entity's.
			String selectSql = new String( new StringBuffer("SELECT pointer.entity_id ")	
					.append(" FROM prod_entity pointer, raw_pointer rp, prod_entity pointee ")	
					.append(" WHERE rp.entity_id = pointee.entity_id ")	
					.append(" AND pointee.entity_id = ").append(_entity.getId())	
					.append(" AND pointee.primary_entity_id <> pointer.primary_entity_id ")	
					.append(" AND rp.raw_id = pointer.raw_id").toString());
			stmnt = connection.createStatement();
			rs = stmnt.executeQuery(selectSql);
			if(rs.next())	
				nCount = 1;	
		} catch (Exception ex) {
			throw new ObviviaException(new StringBuffer("SQL error in DeleteProcessor.refCheckOtherPrimaries: ").append(ex.getMessage()).toString());	
		} finally {
			// Closing in finally releases the cursor and statement even when the query throws;
			// close errors are ignored.
			if(rs != null)	
				try { rs.close();}	
				catch (Exception e) {}	
			if(stmnt != null)	
				try { stmnt.close();}	
				catch (Exception e) {}
		}

		// The blocking exception is thrown only after the resources above are released.
		if(nCount > 0)	
			throw new ObviviaException(new StringBuffer("Could not delete entity id ").append(_entity.getId()).append(" as it is pointed to by another component that is not being deleted").toString());	
	}

	/**
		Call the REFCHECK SP to make sure there are no reference conditions that could cause a delete to fail.
	*/
	private void checkPointerReferences(double _entityId) throws ObviviaException {
		double refId = 0;
		try {
			CallableStatement pStmt = null;
			// create call
			pStmt = connection.prepareCall("{call REFCHECK( ?, ?)}");
			pStmt.setDouble(1, _entityId); // function input parameter
			pStmt.registerOutParameter(2, java.sql.Types.NUMERIC); // set output parameter ?
			pStmt.execute();
			// get output
			refId = pStmt.getDouble(2); // get the function output value from DB
			pStmt.close();
		} catch (Exception ex) {
			throw new ObviviaException(new StringBuffer("Could not check pointer references. Error occurred while calling stored procedure - REFCHECK ").append(ex.getMessage()).toString());
		}

		// Example: REFCHECK returning 5021 for entity 300 gives "Could not delete entity id 300.0
		// as it is pointed to by this component 5021.0 that is not being deleted", since both
		// doubles are appended in their default form.
		if(refId != 0)
			throw new ObviviaException(new StringBuffer("Could not delete entity id ").append(_entityId).append(" as it is pointed to by this component ").append(refId).append(" that is not being deleted").toString());
	}

	/**
		Call the REFCHECK SP to make sure there are no reference conditions that could cause a delete to fail.
	*/
	public Double getRefCheckValue(double _entityId) throws ObviviaException {
		// Makes the same REFCHECK call as checkPointerReferences, but returns the output instead
		// of throwing, so a result of 0 means the procedure reported no reference.
		double refId = 0;
		try {
			CallableStatement pStmt = null;
			// create call
			pStmt = connection.prepareCall("{call REFCHECK( ?, ?)}");
			pStmt.setDouble(1, _entityId); // function input parameter
			pStmt.registerOutParameter(2, java.sql.Types.NUMERIC); // set output parameter ?
			pStmt.execute();
			// get output
			refId = pStmt.getDouble(2); // get the function output value from DB
			pStmt.close();
		} catch (Exception ex) {
			throw new ObviviaException(new StringBuffer("Could not check pointer references. Error occurred while calling stored procedure - REFCHECK ").append(ex.getMessage()).toString());
		}
	return new Double(refId);
	}

	/**
	  This deletes the Vector of entities passed in	from the repository.
	*/
	public void deleteEntities(Vector _deleteList, boolean _avoidSamePrimaryRefCheck) throws ObviviaException {
		// Delegates with a delete id of 0, so there are no progress messages or cancel checks.
		deleteEntities(_deleteList, new Double(0), _avoidSamePrimaryRefCheck);
	}

	/**
	  This deletes the Vector of entities passed in	from the repository.
	*/
	public void deleteEntities(Vector _deleteList, final Double _deleteId, boolean _avoidSamePrimaryRefCheck) throws ObviviaException {
		// Each entity is checked, has its subtree walked and is removed before the next one
		// starts, so an exception stops the loop with earlier entities already processed on the
		// connection and later ones untouched.
		Enumeration enumeration = _deleteList.elements();
		if(enumeration != null) {
			ObviviaEntityFactory factory = new ObviviaEntityFactory(connection);
			ObviviaEntity entity = null;
        	while(enumeration.hasMoreElements()) {
				entity = (ObviviaEntity) enumeration.nextElement();
				// The flag chooses the check: true runs the cross-primary query, false runs
				// REFCHECK; either one throws before any row of this entity is touched.
				if(_avoidSamePrimaryRefCheck) {
					checkOtherPrimaryReferences(entity);
				} else {
					checkPointerReferences(entity.getId());
				}
				try {
					// The START WITH / CONNECT BY query returns the entity and every descendant
					// with its depth in level; ORDER BY 1 DESC sorts by level, deepest first, so
					// children are deleted before their parents.
					String selectSql = new String( new StringBuffer( "SELECT level, entity_id, raw_id, rule_relation_id, prod_id ")	
							.append(" FROM prod_entity ")	
							.append(" START WITH entity_id = ").append(entity.getId())	
							.append(" CONNECT BY PRIOR entity_id = parent_entity_id ")	
							.append(" ORDER BY 1 DESC").toString());

					Statement stmnt = null;

					// a scrollable result set is needed to count the rows for progress reporting
					if(_deleteId > 0)	
						stmnt = connection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);	
					else	
						stmnt = connection.createStatement();	

					ResultSet rs = stmnt.executeQuery(selectSql);

					int nItemsTotal = 0;
					int nItemCount = 0;

					if(_deleteId > 0)	
					{
						// A cancel requested before any delete writes the server cancel message at
						// progress 0 and throws ObviviaUserCancelException.
						if(dataService.checkForCancel(_deleteId))	
						{	
							dataService.writeStatusMessageToDB(_deleteId, dataService.getController().getServerCancelError("Delete"), 0);
							throw new ObviviaUserCancelException(dataService.getController().getCancelError("Delete"));	
						}
						
						dataService.writeStatusMessageToDB(_deleteId, "Getting delete list", 15);	
						// The row count comes from jumping to the last row; beforeFirst rewinds so
						// the loop below still sees every row.
						rs.last();
						nItemsTotal = rs.getRow();
						rs.beforeFirst();
					}

					while(rs.next()) {
						nItemCount++;
						// Every tenth row checks for cancel and writes progress scaled from 15 to
						// 100: with 40 rows, row 20 reports 15 + (85 * 20) / 40 = 57 and row 40
						// reports 100. Rows deleted before a cancel are not restored here.
						if(_deleteId > 0 && nItemCount % 10 == 0)	
						{	
							if(dataService.checkForCancel(_deleteId))	
							{
								dataService.writeStatusMessageToDB(_deleteId, dataService.getController().getServerCancelError("Delete"), 0);
								throw new ObviviaUserCancelException(dataService.getController().getCancelError("Delete"));	
							}
							dataService.writeStatusMessageToDB(_deleteId, new StringBuffer("Deleting component ").append(nItemCount).append(" of ").append(nItemsTotal).toString(), 15 + (85 * nItemCount) / nItemsTotal);						
						}

						Double childEntityId = new Double(rs.getDouble("entity_id"));
						// The root entity is skipped here and deleted after the loop with its own
						// fields, so it is removed last, after every descendant.
						if(childEntityId.doubleValue() != entity.getId().doubleValue()) { 
							Double rawId = new Double(rs.getDouble("raw_id"));
							Double ruleRelationId = new Double(rs.getDouble("rule_relation_id"));
							Double prodId = new Double(rs.getDouble("prod_id"));
							// Each descendant is reloaded through the factory; a row whose entity
							// cannot be loaded is skipped.
							ObviviaEntity childEntity = factory.getEntityFromId(childEntityId);
							if(childEntity != null) {
								deleteEntityRecords(childEntity, rawId, prodId, ruleRelationId);
							}
						}


					}
					rs.close();
					stmnt.close();
				} catch (Exception ex) {
					// Errors are logged, ObviviaExceptions pass through unchanged, and anything
					// else is wrapped with the root entity id.
					dataService.debugOut(ex);
					if(ex instanceof ObviviaException) throw (ObviviaException) ex;
					throw new ObviviaException(new StringBuffer("Could not delete entity id ").append(entity.getId()).append(" ").append(ex.getMessage()).toString());
				}
				// Runs only when the subtree walk finished without an exception.
				deleteEntityRecords(entity, entity.getRawID(), entity.getProductId(), entity.getRuleRelationId());
			}
		}
	}

	/**
	  This deletes the Vector of entities passed in	from the repository.
	*/
	public void deleteEntities(Vector _deleteList, final Double _deleteId) throws ObviviaException {
		// This form uses the REFCHECK stored procedure rather than the cross-primary query.
		deleteEntities(_deleteList, _deleteId, false);
	}
	/**
	 deletes check outs.
	*/
	private void deleteCheckOuts(Double _entityId) {
		// delete check outs for this entity id
		String sqlDelete = new String( new StringBuffer( "DELETE FROM check_out " )	
				.append(" WHERE entity_id = ").append(_entityId).toString());
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			// Errors are logged and swallowed, so a failed check-out delete does not stop the
			// entity delete.
			stmt.executeUpdate(sqlDelete);
			stmt.close();
		}  catch (Exception ex) {
			dataService.debugOut(ex);
		}
	}

	/**
	 determines if there are any tasks for the entity in question
	*/
	private boolean hasTasks(Double _prodId, Double _ruleRelationId) {
		// A query error leaves nCount at 0, so the method answers false and the workflow cleanup
		// is skipped.
		int nCount = 0;
		String selectSql = null;
		Statement stmnt = null;
		ResultSet rs = null;

		try {
			// Tasks are counted through prod_rule_project, which links a product and rule relation
			// to projects; the entity's own id plays no part in this check.
			selectSql = new String( new StringBuffer("SELECT count(t.task_id) ")	 
					.append(" FROM task t, prod_rule_project prp ")	
					.append(" WHERE prp.project_id = t.project_id ")	
					.append(" AND prp.prod_id = ").append(_prodId)	
					.append(" AND prp.rule_relation_id = ").append(_ruleRelationId).toString());
			stmnt = connection.createStatement();
			rs = stmnt.executeQuery(selectSql);
			if(rs.next()) {
				nCount = rs.getInt(1);
			}
			rs.close();
			stmnt.close();
		} catch (Exception ex) {
			dataService.debugOut(ex);
		}
		return (nCount > 0);
	}

	/**
	Deletes workflow rows.
	*/
	private void deleteWorkflowRows(ObviviaEntity _entity) {
		// The workflow cleanup runs only when hasTasks finds a task for the entity's product and
		// rule relation.
		if(hasTasks(_entity.getProductId(), _entity.getRuleRelationId())) {
			Statement stmt = null;
			try {
				// The four deletes go from the leaf tables up. The first three find their rows
				// through this entity's workflow rows, and the first also goes through
				// task_instance, so task_instance_attribute must go before task_instance and
				// workflow must go last.
				stmt = connection.createStatement();
				// delete the task_instance_attribute
				String sqlDelete = new String( new StringBuffer(
						"DELETE\ttask_instance_attribute ") 
						.append(" WHERE\tinstance_id IN ")	
						.append(" (SELECT\tti.instance_id ")	
						.append("   FROM task_instance ti, workflow w ")	
						.append("   WHERE\tw.workflow_id = ti.workflow_id ")	
						.append("\t\tAND\tw.entity_id = ").append(_entity.getId()).append(")").toString());
						
				stmt.executeUpdate(sqlDelete);

				// delete the task_instance
				sqlDelete = new String( new StringBuffer("DELETE task_instance ") 
						.append(" WHERE\tworkflow_id IN ")	
						.append(" (SELECT workflow_id ")	
						.append("    FROM workflow ")	
						.append("    WHERE entity_id = ").append(_entity.getId()).append(")").toString());
				stmt.executeUpdate(sqlDelete);

				// delete the workflow_task
				sqlDelete = new String( new StringBuffer("DELETE workflow_task ") 
						.append(" WHERE\tworkflow_id IN ")	
						.append(" (SELECT workflow_id ")	
						.append("    FROM workflow ")	
						.append("    WHERE entity_id = ").append(_entity.getId()).append(")").toString());
				stmt.executeUpdate(sqlDelete);

				// delete the workflow
				sqlDelete = new String( new StringBuffer("DELETE workflow ") 
						.append(" WHERE\tentity_id = ").append(_entity.getId()).toString());
				stmt.executeUpdate(sqlDelete);

				stmt.close();
			} catch (Exception ex) {
				// An error at any step is logged and the remaining deletes in this method are
				// skipped.
				dataService.debugOut(ex);
			}
		}

	}

	/**
	deletes entity attributes.
	*/
	public void deleteAttribute(ObviviaEntityAttribute _attr, Double _entityId) {
		PreparedStatement stmt = null;
		try {
			String sqlDelete = new String("DELETE prod_entity_attribute " 
					+ " WHERE entity_id = ? AND attribute_link_id = ?"); 
			// The entity id and attribute link id are bound, so only that one attribute row is
			// removed.
			stmt = connection.prepareStatement(sqlDelete);
			if(stmt != null) {
				stmt.setDouble(1, _entityId);
				stmt.setDouble(2, _attr.getAttributeLinkId());
				stmt.executeUpdate();
				// An attribute named conref, in any case, also removes the variants rows with flag
				// 'c' that have this entity as source.
				if(_attr.getName().equalsIgnoreCase("conref")) {
					deleteConref(_entityId);
				}
			}
		} catch (Exception ex) {
			// Any error, including one in the conref cleanup, is logged and not thrown.
			dataService.debugOut(ex);
		} finally {
			if(stmt != null) {
				try { stmt.close(); } catch (Exception e) {}
			}
		}
	}

	/**
	deletes prod entity record
	*/
	private void deleteProdEntity(Double _entityId) {
		try {
			Statement stmt = connection.createStatement();
			String sqlDelete = new String( new StringBuffer("DELETE prod_entity ")	
					.append(" WHERE entity_id = ").append(_entityId).toString());
			stmt.executeUpdate(sqlDelete);
			stmt.close();
		} catch (Exception ex) {
			// Errors are only logged, so a failed delete of the entity row is not reported to the
			// caller.
			dataService.debugOut(ex);
		}
	}

	/**
	* Delete an attribute from an entity
	*/
	public void deleteEntityAttribute(ObviviaEntity _entity, ObviviaEntityAttribute _entityAttr, ObviviaComponent _component) throws ObviviaOptionNotFoundException {
		// Nothing happens when the attribute or entity is null; the event uses the attribute name
		// without namespace and fires only when a component is given.
		if(_entityAttr != null && _entity != null) {
			deleteAttribute(_entityAttr, _entity.getId());
			if(_component != null) {
				Attribute attr = new Attribute(_entityAttr.getNameWithoutNamespace(), _entityAttr.getValue());
				// The row is already deleted when the attribute_delete event fires.
				processorManager.fireAttributeEditViewEvent("attribute_delete", editView, attr, _component, _entity);
			}
		}
	}

	/**
	* Delete attributes from an entity
	*/
	private void deleteAttributesOf(ObviviaEntity _entity) throws ObviviaOptionNotFoundException {
		if(_entity != null) {
			// Each attribute in the entity's table is deleted in turn, and an attribute_delete
			// event fires for it under its full name when the edit view maps the entity's rule
			// relation id to a component.
			Hashtable hash = _entity.getAttributes();
			if(hash != null) {
				Enumeration enumeration = hash.elements();
                                if(enumeration != null) {
                                	while(enumeration.hasMoreElements()) {
						ObviviaEntityAttribute entityAttr = (ObviviaEntityAttribute) enumeration.nextElement();
						if(entityAttr != null) {
							deleteAttribute(entityAttr, _entity.getId());
							ObviviaComponent component = editView.getMappedItem(_entity.getRuleRelationId());
							if(component != null) {
								Attribute attr = new Attribute(entityAttr.getName(), entityAttr.getValue());
								processorManager.fireAttributeEditViewEvent("attribute_delete", editView, attr, component, _entity);
							}
						}
					}
				}
			}
		}
	}

	/**
	deletes entity records
	*/
	private void deleteEntityRecords(ObviviaEntity _entity, Double _rawId, Double _prodId, Double _ruleRelationId) throws ObviviaOptionNotFoundException {
		// The order matters: pre_delete fires while all rows still exist, the dependent rows go
		// next, prod_entity goes last, and then post_delete fires. The SQL steps log their errors
		// rather than throw, so later steps still run after an earlier one fails.
		processorManager.fireEntityEvent("pre_delete", editView, _entity);
		deleteCheckOuts(_entity.getId());
		deleteWorkflowRows(_entity);
		deleteAttributesOf(_entity);
		deleteConrefs(_entity.getId());
		deleteProdEntity(_entity.getId());
		processorManager.fireEntityEvent("post_delete", editView, _entity);
	}

	/**
	deletes entities	by ID
	*/
	public void deleteEntity(Double _entityId) throws ObviviaOptionNotFoundException {
		// Lookup errors are swallowed, and an id with no entity does nothing. Unlike
		// deleteEntities, this runs no reference check and does not touch descendants.
		ObviviaEntityFactory vef = new ObviviaEntityFactory(connection);
		if(vef != null) {
			ObviviaEntity entity = null;
			try {
				entity = vef.getEntityFromId(_entityId);
			} catch (Exception ex) { }
			if(entity != null) {
				deleteEntityRecords(entity, entity.getRawID(), entity.getProductId(), entity.getRuleRelationId());
			}
		}
	}

	/**
	deletes entities
	*/
	public void deleteEntity(ObviviaEntity _entity) throws ObviviaOptionNotFoundException {
		// Works like the by-id form but skips the lookup; a null entity does nothing.
		if(_entity != null) {
			deleteEntityRecords(_entity, _entity.getRawID(), _entity.getProductId(), _entity.getRuleRelationId());
		}
	}
	/**
	Marks the intended entity and its descendants with pending_flag = 'd'.
	*/
	public void markEntityAndDescendantsForDelete(Double _entityID)	
			throws ObviviaException	
	{	
		// Sets pending_flag to 'd' on the entity and on every descendant found by the hierarchical
		// query; no rows are removed.
		String updateSql = new String( new StringBuffer( "UPDATE prod_entity SET pending_flag = 'd' ")	
				.append(" WHERE entity_id in (SELECT entity_id ")	
				.append(" FROM prod_entity ")	
				.append(" START WITH entity_id = ").append(_entityID)	
				.append(" CONNECT BY PRIOR entity_id = parent_entity_id )").toString());	
		try {	
			Statement stmt = connection.createStatement();	
			stmt.executeUpdate(updateSql);
			stmt.close();
        	}	
        	catch (Exception ex) {	
           		throw new ObviviaException(new StringBuffer("Could not make entity draft ").append(ex.getMessage()).toString());	
       		}	
	}	

	/**
	Delete conreferences on delete condition
	*/
	public void deleteConrefs(Double entityID) {
			Statement stmnt = null;
            try {
                // A null id does nothing; otherwise, variants rows with action flag 'c' are
                // removed where the entity is either source or target. Errors are swallowed
                // without logging.
                if (entityID != null) {
                    String sqlDelete = new StringBuffer(
                        "DELETE FROM variants ").append(
                        " WHERE (variant_source_entity = ").append(
                        entityID).append(
                        " OR variant_target_entity =").append(
                        entityID).append(
                        ") ").append(
                        " AND variant_action_flag = 'c' ").toString();
                    stmnt = connection.createStatement();
                    stmnt.executeUpdate(sqlDelete);
                    stmnt.close();
                }
            } catch (Exception ex) {
            } finally {
				try {
					// The close in finally covers the case where executeUpdate throws; under JDBC,
					// closing an already closed statement has no effect.
					if (stmnt != null) { stmnt.close(); }
				} catch (Exception e) {}
			}
	}

	/**
	Deletes a conreference from the variants table.
	@Param _sourceEntityID entity ID of the source entity.
	*/
	public void deleteConref(Double _sourceEntityID) {
			Statement stmnt = null;
            try {
                // Only rows where the entity is the source are removed, so conrefs that name it as
                // target remain.
                if (_sourceEntityID != null) {
                    String sqlDelete =
                        new StringBuffer("DELETE FROM variants ").append(
                            " WHERE variant_source_entity = ").append(
                            _sourceEntityID).append(
                            " AND variant_action_flag = 'c' ").toString();
                    stmnt = connection.createStatement();
                    stmnt.executeUpdate(sqlDelete);
                    stmnt.close();
                }
            } catch (Exception ex) {
            } finally {
				try {
					if (stmnt != null) { stmnt.close(); }
				} catch (Exception e) {}
			}
	}


	/**
	Delete conreferences on delete condition
	*/
	public void deleteConref(Double _sourceEntityID, Double _targetEntityID) {
			Statement stmnt = null;
            try {
                // Both ids are required; the delete is narrowed to the one source and target pair
                // with flag 'c'.
                if (_sourceEntityID != null
                    && _targetEntityID != null) {
                    String sqlDelete =
                        new StringBuffer("DELETE FROM variants ").append(
                            " WHERE variant_source_entity = ").append(
                            _sourceEntityID).append(
                            " AND variant_action_flag = 'c' ").append(
                            " AND variant_target_entity =").append(
                            _targetEntityID).toString();

                    stmnt = connection.createStatement();
                    stmnt.executeUpdate(sqlDelete);
                    stmnt.close();
                }
            } catch (Exception ex) {
            } finally {
				try {
					if (stmnt != null) { stmnt.close(); }
				} catch (Exception e) {}
			}
	}
}
