package com.obvivia.processing.options;

import java.sql.CallableStatement;

/**
 * This class calls the CONVERT_LEGACY_CONREF stored procedure for the root entity of the loaded document.
 *
 * @package	com.obvivia.processing.options
 * @see		com.obvivia.exceptions.ObviviaOptionNotFoundException
 * @see		com.obvivia.processing.ProcessingOptionData
 */

public class convert_legacy_conrefs extends com.obvivia.processing.options.BaseOption {

	public convert_legacy_conrefs() {
		super();
	}

	/**
	 *
	 * Converts the legacy conrefs of the loaded document by calling the CONVERT_LEGACY_CONREF stored procedure.
	 *	Errors from the stored procedure are only written to the debug output.
	 *	@param _data	ProcessingOptionData object being processed
	 *	@throws	com.obvivia.exceptions.ObviviaOptionNotFoundException if the event or parameters are not supported
	 */


	public void fireProcessingOption(com.obvivia.processing.ProcessingOptionData _data) throws com.obvivia.exceptions.ObviviaOptionNotFoundException {

		//check to see if the event is supported, throws not found ...
		this.CheckOptionEventSupport("convert_legacy_conrefs", "load_entity_post", _data);

		//check the processing option parameters
		this.CheckOptionParameters("convert_legacy_conrefs", _data, 5);


		//get the entity id of the document's root element
		Double rootEntityID = com.obvivia.utilities.DataUtilities.getEntityId(_data.getElement().getDocument().getRootElement());

		// Ids that are null or not positive skip the call, so a document root without a stored
		// entity id is left alone.
		if (rootEntityID != null && rootEntityID.doubleValue() > 0) {

			CallableStatement pStmt = null;

			try {
				pStmt = _data.getConnection().prepareCall("{call CONVERT_LEGACY_CONREF ( ? )}");
				pStmt.setDouble(1,rootEntityID.doubleValue());
				pStmt.execute();
			}
			catch(Exception ex){
				// Failures are only logged, so the load continues even when the conversion fails.
				_data.getDataService().debugOut("Could not call stored procedure for check out. Error occurred while calling stored procedure - CONVERT_LEGACY_CONREF  "+ex.getMessage());
			}
			finally{
				// The statement is closed on every path, and close errors are ignored so they
				// cannot mask the outcome.
				try {if(pStmt != null) pStmt.close();} catch(Exception ex){}
			}
		}
	}
}
