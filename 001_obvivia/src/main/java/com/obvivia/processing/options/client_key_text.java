package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 * client_key_text.java
 *
 *
 * Defines a Processing Option dealing with retrieving the Entity Client Key as a value
 * Used with the following Events:
 * ObviviaEntity
 *      extract_component               - will extract the text from a component and store in the ProcessingOptionData to be used later
 *
 *
 * <br/>Specific Behavior
 *      This will set the text of the processing data to the entity clientKey value
 *       Parameters
 *              -none -
 *
 * <br/>Exceptions/Warnings
 *      ID - Description
 *
 * @see BaseOption
 *
 *
 **/


public  class client_key_text extends BaseOption
{

    /**
     *
     * Defines the execution of this option
     * Sets the text of the processing data to the client key of the entity, if it has one <br>
     * See BaseOptions for more details
     *
     * {@link com.obvivia.processing.options.BaseOption}
     *
     **/
     public  void  	fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
      {
          // - check arguments

			CheckOptionEventSupport("client_key_text","extract_component", _data);
            // The entity is assumed to be non-null.
            CheckOptionParameters("client_key_text", _data, 1152);

             ObviviaEntity   entity = _data.getObviviaEntity();
             String clientKey = entity.getClientKey();
             if ((clientKey != null) && (clientKey.length() > 0))
             {
                 // The text is set only when a key exists; otherwise any text already in the
                 // processing data is kept.
                 _data.setText(_data.getObviviaEntity().getClientKey());
             }

      }


}
