package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.processor.DeleteProcessor;

/**
 * Deletes an entity after being cloned
 * <p>Title: DeleteAfterClone</p>
 * <p>Description:  This class will delete an entity after being cloned if the delete_after_clone processing option is defined and used in the ruleset and no references to the entity remain.
 * <p>The delete_pointers argument is not supported by server clone; setting it to yes causes an exception.</p>
 */

public class delete_after_clone extends ancestor_as_attribute {

    /**
        * invoked in cases where a clone will be deleted after being copied to the target
        * @param _data incoming data <code>ProcessingOptionData</code> to be processed
        * @exception ObviviaOptionNotFoundException
        */
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

        //Check fo supported processing options
        CheckOptionProcessTypeSupport("delete_after_clone",
                                      ProcessingOptionData.CLONE_PROCESS_TYPE,
                                      _data);

        //Check for supported events
        CheckOptionEventSupport("delete_after_clone",
                                "clone_post",
                                _data);

        //check the processing option parameters
        CheckOptionParameters("delete_after_clone",
                              _data,
                              278700);

        //check to see if the the delete_pointer option is set. If so,
        //thow an exception. Server Clone doesn't support this option.
        if(getDeletePointers(_data) == true)
        {
        		// A delete_pointers value of "y", ignoring case, aborts the whole option before
        		// anything is deleted.
        		throw new ObviviaOptionNotFoundException("Server clone does not support the processing option delete_after_clone with the delete_pointers argument set to yes. your Obvivia administrator should turn off server clone or remove the argument");
        }

        //if we use prod_id processing option, validate it matches db
        Double targetProdID = getProdID(_data,"target_prod_id");

        //if the prod id returns null, it might be for the load and the id matches
        //if they don't match, we shouldn't be here anyway. i.e. delete.
        if (targetProdID != null && targetProdID.doubleValue() != _data.getTargetObviviaEntity().getProductId().doubleValue()) {
            // A mismatched target product skips deletion. When no target_prod_id is configured,
            // the deletion goes ahead.
            return;
        }

        DeleteProcessor deleteProcessor = null;

        Double refCheckEntity = null;

        try

        {

        		//instantiate a delete processor object
        		deleteProcessor = new DeleteProcessor(

        														_data.getEditView(), //pass the design view
        														_data.getConnection(), //pass the connection
        														_data.getDataService());

        }
        catch (Exception ex) {

        		//couldn't create the delete processor
        		throw new ObviviaOptionNotFoundException(

        														"Could not instantiate DeleteProcessor in delete_after_clone.fireProcessingOption: "+ex.getMessage());
        }

        //get the refcheck entity
        try {

        		// The reference check runs against the source entity, which is the one deleted
        		// below.
        		refCheckEntity = deleteProcessor.getRefCheckValue( _data.getObviviaEntity().getId() );
        }

        catch (Exception ex) {

        		//reference check failed
        		throw new ObviviaOptionNotFoundException(ex.getMessage());
        }

        //if the reference check is 0 delete the entity for good.
        if (refCheckEntity == null || refCheckEntity.doubleValue() ==0) {

        		// Deletion happens only when the reference value is null or zero, so an entity
        		// that is still referenced is kept.
        		deleteProcessor.deleteEntity(_data.getObviviaEntity());
        }
    }

    /**
   * Checks for the delete pointer processing argument. if specified, returns a bool
   * @param _data incoming data <code>ProcessingOptionData</code> to be processed
   * @return boolean
   */
    protected boolean getDeletePointers(ProcessingOptionData _data)
    {
	String value = null;

	//get the processing option parameters
	ObviviaParameters params = _data.getProcessintOption().getParameters();

	//if there were parameters
	if(params != null)
	{
	    //get the delete_pointers argument
	    value = params.getParameterValueString("delete_pointers");
	}

	//if the argument is set
	if(value != null && value.equalsIgnoreCase("y"))
	{
	    // Only the literal "y" counts; "yes" returns false.
	    return true;
	}

	return false;


    }

}
//EOF
