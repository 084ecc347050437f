package com.obvivia.processing;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaDesignFactory;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaUserCancelException;
import com.obvivia.processing.processor.DeleteProcessor;

import java.sql.Connection;

/**
 * deletes an entity and its descendants, reporting progress to a status entity in
 * prod_status_updates
 */
public class ObviviaDeleteController extends ObviviaBaseController {

	/**
	 * the ObviviaEntityFactory to use
	 */
	private ObviviaEntityFactory entityFactory = null;

	/**
	 * the ObviviaDesignFactory to use
	 */
	private ObviviaDesignFactory designFactory = null;

	/**
	 * the constructor
	 * @param _dataAPI  - the data service to use
	 * @param _connection - the db connection
	 * @throws ObviviaException
	 */
	public ObviviaDeleteController(DataService _dataAPI, Connection _connection) throws ObviviaException {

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
	 * the entry point to delete an entity
	 * @param _deleteId - the id of the status entity in prod_status_updates to track the progress
	 * @param _entityId - the entity Id to delete
	 * @param _user  - the user who is deleting the entity
	 * @return the id of the status entity
	 * @throws ObviviaException
	 */
	public double DeleteEntity(Double _deleteId, Double _entityId, String _user) throws ObviviaException {

		this.dataAPI.writeStatusMessageToDB(_deleteId,"Retrieving entity data",5);
		ObviviaEntity obviviaEntity = this.entityFactory.getEntityFromId(_entityId);
		if (this.dataAPI.checkForCancel(_deleteId)) {
			// the status is reset to 0 with the server message before the user-cancel exception is
			// thrown
			this.dataAPI.writeStatusMessageToDB(_deleteId,
			ObviviaDeleteController.getServerCancelError(), 0);
			throw new ObviviaUserCancelException(
			ObviviaDeleteController.getCancelError());
		}

		if (obviviaEntity == null) {
			throw new ObviviaException(new StringBuffer("Could not retrieve entity to delete. Entity ID = ").append(_entityId).toString());
		}
		

		this.dataAPI.writeStatusMessageToDB(_deleteId,"Retrieving edit view",10);
		ObviviaEditView editView = this.designFactory.createEditView(obviviaEntity.getProductId());
		if (this.dataAPI.checkForCancel(_deleteId)) {
			this.dataAPI.writeStatusMessageToDB(_deleteId,
			ObviviaDeleteController.getServerCancelError(), 0);
			throw new ObviviaUserCancelException(
			ObviviaDeleteController.getCancelError());
		}

		if (editView == null) {
			throw new ObviviaException(new StringBuffer("Could not retrieve edit view for product ID ").append(obviviaEntity.getProductId()).toString());
		}

		DeleteProcessor deleteProcessor = new DeleteProcessor(editView, this.connection, this.dataAPI);

		if (deleteProcessor == null) {
			throw new ObviviaException("Could not create DeleteProcessor object");
		}

		// from here the remaining progress, cancellation and deletion are handled by
		// deleteEntityAndDescendants
		deleteProcessor.deleteEntityAndDescendants(obviviaEntity, _deleteId);

		// returns the same status id that was passed in
		return _deleteId;
	}


	/**
	 * the error message if the server cancels the process
	 * @return the error message
	 */
	public static String getServerCancelError() {
		return "Server Delete cancelled at user's request!";
	}

	/**
	 * the error message if the user cancels the process
	 * @return the error message
	 */
	public static String getCancelError() {
		return "Delete cancelled at user's request!";
	}

	/**
	 * get the generic error message
	 * @return the error message
	 */
	public static String getGenericError() {
		return "Delete process could not complete";
	}
}
