package com.obvivia.processing;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaDesignFactory;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaCheckOutException;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaSimultaneousLoadException;
import com.obvivia.processing.processor.DeleteProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * the controller for the approval process.
 */
public class ObviviaApproveController extends ObviviaBaseController {

	/**
	 * the ObviviaEntityFactory to use
	 */
	private ObviviaEntityFactory entityFactory = null;

	/**
	 * the ObviviaDesignFactory to use
	 */
	private ObviviaDesignFactory designFactory = null;

	/**
	 * the number of checked out entities that were encountered
	 */
	private double checkedOutCount = 0;

	/**
	 * the total number of entities to check
	 */
	private double totalChecked = 0;

	/**
	 * the number of incomplete entities processed so far
	 */
	private double incompleteCount = 0;

	/**
	 * the number of approved entities processed so far
	 */
	private double approvedCount = 0;

	/**
	 * the number of pending entities encountered
	 */
	private double pendingCount = 0;

	/**
	 * the number of failed entities during approval
	 */
	private double failedCount = 0;

	/**
	 * attribute link id used to determine if pending or not
	 */
	private Double attributeLinkId = null;

	/**
	 * the first incomplete entity encountered
	 */
	private Double firstIncomplete = null;

	/**
	 * the DeleteProcessor used to remove entities who are pending delete or have been deleted
	 */
	private DeleteProcessor deleteProcessor = null;
	
	/**
	 * the status entity ID in prod_status_updates
	 */
	private double approveId = 0;
	
	/**
	 * the number of unapproved descendants found, used as the denominator for the progress
	 * percentage; it stays 0 until ApproveDescendants has loaded them
	 */
	private double totalDescendants = 0;
	
	/**
	 * running count of entities visited, including those skipped, deleted or checked out, so it
	 * reaches totalDescendants at the end of the loop
	 */
	private double processedCount = 0;
	
	public double getTotalChecked() {
		return totalChecked;
	}
	
	/**
	 * get the id of the status entity used to notify the user how the server side process is doing
	 * @return the approve id
	 */
	public double getApproveId() {
		return approveId;
	}
	
	/**
	 * set the id of the status entity used to notify the user how the server side process is doing
	 * @param _approveId  - the approve id
	 */
	public void setApproveId(double _approveId) {
		approveId = _approveId;
	}
	
	/**
	 * the constructor
	 * @param _dataAPI  - the data service
	 * @param _connection - the connection to use
	 * @throws ObviviaException
	 */
	public ObviviaApproveController(DataService _dataAPI, Connection _connection) throws ObviviaException {
		if ((_dataAPI != null) && (_connection != null)) {

			this.initialize(_dataAPI, _connection);

			this.entityFactory = new ObviviaEntityFactory(this.connection);

			if (this.entityFactory == null) {
				throw new ObviviaException("Could not create ObviviaEntityFactrory object");
			}

			this.designFactory = new ObviviaDesignFactory(this.connection, this.dataAPI);

			if (this.designFactory == null) {
				throw new ObviviaException("Could not create ObviviaDesignFactory object");
			}
		}
		else {
			throw new ObviviaException("Data service or datbase connection was null");
		}

		return;
	}

	/**
	 * classify one skeletal descendant: count it if incomplete, skip it if an ancestor is checked
	 * out to another user, delete it if pending delete, otherwise approve it unless it carries the
	 * pending attribute
	 */
	private void processEntity(ObviviaEntity ent) {
		this.processedCount++;
		// progress is written only every 100th entity to limit status writes; processedCount is at
		// least 100 here, so totalDescendants is nonzero
		if (processedCount % 100 == 0) {
			double percent = (processedCount *  100)/totalDescendants;

			//change the range from 0 - 100 to 10 - 100
			percent = percent + 10;
			if (percent > 99) {
				percent = 99;
			}
			
			this.dataAPI.writeStatusMessageToDB(new Double(approveId), new StringBuffer("Approving ")
			.append((int) processedCount).append(" of ").append((int)totalDescendants).append(" unapproved components.").toString(), (int)percent);
		}
		// an incomplete entity is still checked and may be deleted, but it is never approved
		// because only status "d" leads to approval
		if (ent.getStatusFlag().equalsIgnoreCase("i")) {
			if (this.firstIncomplete == null) {
				this.firstIncomplete = ent.getId();
				this.dataAPI.debugOut(new StringBuffer("First Incomplete is ").append((int)this.firstIncomplete.doubleValue()).toString());
				

			}
			this.incompleteCount++;
		}
		try {
			// ancestors are checked, the entity itself included, because the CONNECT BY query
			// starts at this id
			String checkedOutUser = getAncestorCheckOutUser(ent.getId());
			// a checkout by the current user or by the server process does not block approval
			if ((checkedOutUser != null) && (checkedOutUser.length() > 0) && (!checkedOutUser.equalsIgnoreCase(this.currentUser)) && (!checkedOutUser.equalsIgnoreCase("VASONTSERVERPROCESS"))) {
				this.checkedOutCount++;
				// this increments checkedOutCount, and the catch below increments it again, so one
				// blocked entity counts twice
				throw new ObviviaCheckOutException("");
			}
			if (ent.getPendingFlag().equalsIgnoreCase("d")) {
				// delete the entity
				this.deleteProcessor.deleteEntity(ent.getId());
			}
			else if (ent.getStatusFlag().equalsIgnoreCase("d") && !ent.getPendingFlag().equalsIgnoreCase("d")) {
				if (this.hasAttributeValue(ent)) {
					this.pendingCount++;
				}
				else if (this.dataAPI.getPersistProcessor().updateProdEntityWithNewStatusFlag(ent.getId(), "a", this.dataAPI.getCreateDate())) {
					this.approvedCount++;
				}
				else {
					this.failedCount++;
				}
			}
		}
		catch (ObviviaCheckOutException ex) {

			System.out.println(new StringBuffer("EntityID ").append(ent.getId()).append(" was checked out to someone else - do nothing").toString());
			this.checkedOutCount++;
		}
		catch (ObviviaSimultaneousLoadException slex) {

			// skip this entity
		}
		catch (ObviviaException ex) {
		}
	}
	/**
	 * recursive approval over a parent id to children map; children are handled before their
	 * parent, so a parent is approved only after its subtree has been visited
	 */
	private void approveChildren(Hashtable _hash, Double _parentID, String _indent) {
		Vector v = (Vector)_hash.get(_parentID);
		
		if (v != null) {
			String newIndent = new StringBuffer("   ").append(_indent).toString();
			for (int nI = 0; nI < v.size(); nI++) {
				this.processedCount++;
				if (processedCount % 100 == 0) {
					double percent = (processedCount *  100)/totalDescendants;
		
					//change the range from 0 - 100 to 10 - 100
					percent = percent + 10;
					if (percent > 99) {
						percent = 99;
					}
					
					this.dataAPI.writeStatusMessageToDB(new Double(approveId), new StringBuffer("Approving ")
					.append((int) processedCount).append(" of ").append((int)totalDescendants).append(" descendants").toString(), (int)percent);
				}

				ObviviaEntity ent = (ObviviaEntity)v.get(nI);
				if (ent.getStatusFlag().equalsIgnoreCase("i")) {
					if (this.firstIncomplete == null) {
						this.firstIncomplete = ent.getId();
					}
					this.incompleteCount++;
				}
				try {
					String checkedOutUser = ent.getCheckOutUser();
					if ((checkedOutUser != null) && (checkedOutUser.length() > 0) && (!checkedOutUser.equalsIgnoreCase(this.currentUser)) && (!checkedOutUser.equalsIgnoreCase("VASONTSERVERPROCESS"))) {
						this.checkedOutCount++;
						throw new ObviviaCheckOutException("");
					}
					if (ent.getPendingFlag().equalsIgnoreCase("d")) {
						// delete the entity
						this.deleteProcessor.deleteEntity(ent.getId());
					}
					else {
						// a pending-delete entity is deleted without visiting its children, so
						// their counts are never touched
						this.approveChildren(_hash, ent.getId(), newIndent);
						if (ent.getStatusFlag().equalsIgnoreCase("d") && (!ent.getPendingFlag().equalsIgnoreCase("d"))) {
							if (this.hasAttributeValue(ent)) {
								this.pendingCount++;
							}
							else if (this.dataAPI.getPersistProcessor().updateProdEntityWithNewStatusFlag(ent.getId(), "a", this.dataAPI.getCreateDate())) {
								this.approvedCount++;
							}
							else {
								this.failedCount++;
							}
						}
					}

				}
				catch (ObviviaCheckOutException ex) {
					System.out.println(new StringBuffer(String.valueOf(_indent)).append("EntityID ").append(ent.getId()).append(" was checked out to someone else - do nothing").toString());
					this.checkedOutCount++;
				}
				catch (ObviviaSimultaneousLoadException slex) {
					// skip this entity
				}
				catch (ObviviaException ex) {
				}
			}
		}
	}

	/**
	 * debug output of the subtree under _parentID, indented three spaces per level
	 */
	private void printHierarchy(Hashtable _hash, Double _parentID, String _indent) {
		Vector v = (Vector)_hash.get(_parentID);
		if (v != null) {
			String newIndent = new StringBuffer("   ").append(_indent).toString();
			for (int nI = 0; nI < v.size(); nI++) {
				ObviviaEntity ent = (ObviviaEntity)v.get(nI);
				System.out.println(new StringBuffer(String.valueOf(_indent)).append("EntityID = ").append(ent.getId()).toString());
				this.printHierarchy(_hash, ent.getId(), newIndent);
			}
		}

	}

	/**
	 * approve all unapproved descendants of the parent
	 * @param _user  - the userid that owns the entities
	 * @param _parentEntityId - the starting point to approve
	 * @throws ObviviaException
	 */
	public void ApproveDescendants(String _user, Double _parentEntityId) throws ObviviaException {
		this.setCurrentUser(_user);
		this.dataAPI.setUserName(_user);
		ObviviaEntity entity = this.entityFactory.getEntityFromId(_parentEntityId);
		if (entity == null) {
			throw new ObviviaException("Could not create Parent Entity object");
		}

		ObviviaEditView editView = this.dataAPI.getEditView(entity.getProductId());

		if (editView == null) {
			throw new ObviviaException(new StringBuffer("Could not retrieve edit view for Source Entity ID ").append(_parentEntityId).toString());
		}

		try {
			this.deleteProcessor = new DeleteProcessor(editView, this.connection, this.dataAPI);
		}
		catch (Exception ex) {
			throw new ObviviaException(new StringBuffer("Could not create DeleteProcessor ").append(ex.getMessage()).toString());
		}

		ObviviaComponent component = editView.getMappedItem(entity.getRuleRelationId());
		if (component == null) {
			throw new ObviviaException(new StringBuffer("Could not retrieve component for rule relation ID ").append(entity.getRuleRelationId()).toString());
		}

		ObviviaProcessingOption option = component.getProcessingOption("approve_descendants", "navigator_popup");

		if (option != null) {
			ObviviaParameters params = option.getParameters();
			if (params != null) {
				ObviviaParameter paramName = params.getNewStyleParameterByName("attribute name");
				if (paramName != null) {
					String attrIdString = paramName.getValue();
					if (attrIdString != null && attrIdString.length() > 0) {
						// the option value is parsed as a number; a non-numeric value throws
						// NumberFormatException out of this method
						this.attributeLinkId = new Double(attrIdString);
					}
				}
			}
		}
		// 2 percent marks the fetch; 10 percent after it is the base that processEntity adds to
		this.dataAPI.writeStatusMessageToDB(new Double(approveId), "Getting all descendants", 2);
		
		// whether the starting entity is its own primary entity changes how the descendant query
		// selects rows
		boolean isPrimary = (entity.getPrimaryEntityId().doubleValue() == _parentEntityId.doubleValue());
		
		// attributeLinkId may be null here when the component has no approve option or no
		// "attribute name" parameter
		Vector descendants = this.entityFactory.getAllUnapprovedDescendantsSkeletal(_parentEntityId, isPrimary, attributeLinkId);
		
		// a null result leaves every count at 0 and writes no further progress
		if (descendants != null) {
			totalDescendants = descendants.size();
			totalChecked = totalDescendants;
			this.dataAPI.writeStatusMessageToDB(new Double(approveId), new StringBuffer("Approving ")
			.append((int) totalDescendants).append(" descendants").toString(), 10);
			

			for (int nI = 0; nI < descendants.size(); nI++) {

				ObviviaEntity ent = (ObviviaEntity)descendants.elementAt(nI);
				processEntity(ent);
	
			}
		}
	}

	/**
	 * get the id of the first incomplete entity
	 * @return the entity id
	 */
	public Double getFirstIncomplete() {
		if (firstIncomplete == null) {
			return new Double(0);
		}
		return this.firstIncomplete;
	}

	/**
	 * get the number of checked out entities encountered
	 * @return the checked out count
	 */
	public double getCheckedOutCount() {
		return this.checkedOutCount;
	}

	/**
	 * get the number of approved entities
	 * @return the approved count
	 */
	public double getApprovedCount() {
		return this.approvedCount;
	}

	/**
	 * get the number of entities that are pending
	 * @return the pending count
	 */
	public double getPendingCount() {
		return this.pendingCount;
	}

	/**
	 * get the incomplete entity count
	 * @return the incomplete count
	 */
	public double getIncompleteCount() {
		return this.incompleteCount;
	}

	/**
	 * get the failed entity count
	 * @return the failed count
	 */
	public double getFailedCount() {
		return this.failedCount;
	}

	/**
	 * determine if the entity has a value for the attribute that marks it as pending
	 * @param _entity  - the entity to check
	 * @return true if the entity is pending.  false otherwise.
	 */
	private boolean hasAttributeValue(ObviviaEntity _entity) {
		// a null attributeLinkId means no pending attribute is configured, so nothing is treated
		// as pending
		boolean retVal = false;

		if (this.attributeLinkId != null) {
			String selectSql = null;

			// the ids are concatenated into the SQL, so they print as Double values such as 123.0
			selectSql = new String(new StringBuffer("SELECT count(varchar2_var) FROM prod_entity_attribute  WHERE entity_id = ").append(_entity.getId()).append(" AND attribute_link_id = ").append(this.attributeLinkId).toString());

			Statement stmnt = null;
			ResultSet rs = null;
			try {

				stmnt = this.dataAPI.getConnection().createStatement();
				if ( stmnt != null 
					&& stmnt.execute(selectSql) ) {

					rs = stmnt.getResultSet();
					if (rs.next()) {
						int count = rs.getInt(1);
						if (count > 0) {
							retVal = true;
						}
					}
				}
			}
			catch ( SQLException ex ) {
				this.dataAPI.debugOut(new StringBuffer("Error in ObviviaApproveController.isPending: ").append(ex.getMessage()).toString());
			}
			finally {
				try {
					if ( rs != null ) {
						rs.close();
					}
				}
				catch ( SQLException sqlEx ) {}
				try {
					if ( stmnt != null ) {
						stmnt.close();
					}
				}
				catch ( SQLException sqlEx ) {}
			}
		}

		return retVal;
	}
}
