package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

/**
 * client_key_prefix.java
 *
 *
 * Defines a Processing Option dealing with writing client_key to the ObviviaEntity
 * Used with the following Events:
 * Element
 *      post_add      - the element has been added - all its attributes have been read in and set - so you have access to entity id
 *
 *
 * <br/>Option Type
 *      Allowed Process Types - Clone/Load
 *      Allowed element types - n/a
 *
 * <br/>Validations
 *      * n/a
 *
 * <br/>Specific Behavior
 *       extends client key from id and just prefixes the existing client key with the prefix parameter if it exists.
 *       See BaseOptions for more details
 *
 * <br/>Exceptions/Warnings
 *       * ObviviaOptionNotFoundException - the client key could not be written
 *
 *
 **/

public  class client_key_prefix extends client_key_from_id
{

    /**
     *
     * Defines the execution of this option
     * Prefixes the existing client key of the element (load) or of the entity (clone) with the prefix parameter <br>
     * See BaseOptions for more details
     *
     * {@link com.obvivia.processing.options.BaseOption}
     *
     **/
      public  void  	fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
       {
           // - check arguments

            Vector supportedProcesses = new Vector(2);
            supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
            supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
            CheckOptionProcessTypeSupport("client_key_prefix",supportedProcesses, _data);
	        CheckOptionEventSupport("client_key_prefix","post_add", _data);

            String prefix = "";
            String newValue = "";
            // The prefix is read before the process-type branch because both branches use it.
            prefix = getPrefix(_data);
            if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
            {
                CheckOptionParameters("client_key_prefix", _data, 53);
                // Prefixes whatever key is already on the element and never reads the entity id,
                // so an element without a key is left alone.
                String originalClientKey = _data.getElement().getAttributeValue("obvivia.clientKey");
                if ((originalClientKey != null) && (originalClientKey.length() > 0))
                {
                    // Each run prepends the prefix again, so firing the option twice gives "PP"
                    // followed by the key.
                    newValue = new String(prefix + originalClientKey);
                    try {
                         _data.getElement().setAttribute("obvivia.clientKey", newValue);
                         writeClientKey(_data.getDataService(), _data.getElement());
                         }
                         catch (ObviviaException ex)
                         {
                            throw new ObviviaOptionNotFoundException("Error while writing client key in client_key_prefix : " + ex.getMessage());
                         }
                }
            }
            else
            {
                CheckOptionParameters("client_key_prefix", _data, 164);
                ObviviaEntity entity = _data.getObviviaEntity();
                if (entity != null)
                {
                    String clientKey = _data.getObviviaEntity().getClientKey();
                    if ((clientKey != null) && (clientKey.length() > 0))
                    {
                        newValue = new String(prefix + clientKey);
                        try {
                            // Only the stored key is updated here; the entity object still holds
                            // the old key.
                            writeClientKey(_data.getDataService(), _data.getObviviaEntity().getId(), newValue);
                         }
                         catch (ObviviaException ex)
                         {
                            throw new ObviviaOptionNotFoundException("Error while writing client key in client_key_prefix : " + ex.getMessage());
                         }
                    }
                }
            }

       }



}
