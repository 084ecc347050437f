package com.obvivia.processing.options;

import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.util.Vector;

/**
 * client_key_from_mm_desc.java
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
 *       Parameters
 *                 "overwrite"
 *                 "prefix"
 *                 "clone"  - clone process only: "n" never overwrites, "p" does not overwrite entities with clone status CLONESTATUSDIFFPRIMARY
 *       This adds the multimedia description prefaced with the value sent in the prefix parameter
 *       If overwrite param is Y, overwrite the client key with this value, otherwise only an empty client key is set. Default = N
 *       Parameter must be passed in order to overwrite the original client key value.
 *
 *
 * <br/>Exceptions/Warnings
 *       * ObviviaOptionNotFoundException - the client key could not be written
 *
 **/

public  class client_key_from_mm_desc  extends client_key_from_id
{

    /**
     *
     * Defines the execution of this option
     * Based on the process - this option reads the multimedia description from the element (load) or from the entity (clone)
     * and writes it as a client key <br>
     * See BaseOptions for more details
     *
     * {@link com.obvivia.processing.options.BaseOption}
     *
     **/
      public  void  	fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
       {
           // - check arguments

            Vector supportedProcesses = new Vector(2);
            // Restricted to clone and load processes on post_add, the same as the parent option.
            supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
            supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
            CheckOptionProcessTypeSupport("client_key_from_mm_desc",supportedProcesses, _data);
	        CheckOptionEventSupport("client_key_from_mm_desc","post_add", _data);

            if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
            {
                CheckOptionParameters("client_key_from_mm_desc", _data, 53);
                boolean okToOverWrite = getOverWrite(_data);
                String mmDescription = DataUtilities.getMMDescriptionFromElement(_data.getElement());
                String prefix = getPrefix(_data);
                // Built before the null check, so a null description would give the text "null"
                // here; it is only used once the description is known to be non-empty.
                String newValue = prefix + mmDescription;
                if ((mmDescription != null) && (mmDescription.length() > 0))
                {
                    // An element the load view cannot resolve is skipped without error.
                    ObviviaElement   obviviaElement = _data.getLoadView().find(_data.getElement());
                    if(obviviaElement != null)
                    {
                         try {
                         if (okToOverWrite)
                         {
                             _data.getElement().setAttribute("obvivia.clientKey", newValue);
                             writeClientKey(_data.getDataService(), _data.getElement());
                         }
                         else
                         {
                            // load the existing client key into the element
                            obviviaElement.setClientKeyValue(_data.getElement());
                            // Without overwrite, only an empty stored key is replaced; unlike
                            // client_key_from_id, sibling duplicates are not checked.
                            String originalValue = _data.getElement().getAttributeValue("obvivia.clientKey");
                            if ((originalValue == null) || (originalValue.length() < 1))
                            {
                                _data.getElement().setAttribute("obvivia.clientKey", newValue);
                                writeClientKey(_data.getDataService(), _data.getElement());
                            }
                         }
                         }
                         catch (ObviviaException ex)
                         {
                            throw new ObviviaOptionNotFoundException("Error while writing client key in client_key_from_mm_desc : " + ex.getMessage());
                         }
                    }
                }
            }
            else
            {
                CheckOptionParameters("client_key_from_mm_desc", _data, 164);
                boolean okToOverWrite = getOverWrite(_data);
                String prefix = getPrefix(_data);

                // THIS IS COMING FROM A CLONE PROCESS SO WE CAN KNOW HOW TO OVERWRITE OR NOT !!!!
                ObviviaParameters params = _data.getProcessintOption().getParameters();
                if(params != null)
                {
                    String  listType = params.getParameterValueString("clone");
                    if(listType != null)
                    {
                        if(listType.equalsIgnoreCase("n"))
                        {
                            // The clone parameter can only clear the overwrite flag.
                            okToOverWrite = false;
                        }
                        else if (listType.equalsIgnoreCase("p"))
                        {
                            if(_data.getObviviaEntity().getCloneStatus() == ObviviaEntity.CLONESTATUSDIFFPRIMARY)
                            {
                                okToOverWrite = false;
                            }
                        }
                    }

                }


                try
                {
                    // Fills the multimedia fields of the entity from the database before they are
                    // read; the description is empty until this runs.
                    ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
                    if (vef != null)
                    {
                        vef.populateMMInfo(_data.getObviviaEntity());
                    }
                    String mmDescription = _data.getObviviaEntity().getMmDescription();
                    // An entity with no multimedia description gets no client key written.
                    if ((mmDescription != null) && (mmDescription.length() > 0))
                    {
                         if(okToOverWrite)
                         {
                             writeClientKey(_data.getDataService(), _data.getObviviaEntity().getId(), prefix + mmDescription);
                         }
                         else
                         {
                            // if there is no client key then set it
                            String clientKey = _data.getObviviaEntity().getClientKey();
                            if ((clientKey == null) || (clientKey.length() == 0))
                            {
                                writeClientKey(_data.getDataService(), _data.getObviviaEntity().getId(), prefix + mmDescription);
                            }
                         }
                    }

                }
                catch (Exception ex)
                {
                    // Every exception, including database errors from populateMMInfo, is reported
                    // as ObviviaOptionNotFoundException.
                    throw new ObviviaOptionNotFoundException("Error while writing client key in client_key_from_mm_desc : " + ex.getMessage());
                }
            }

       }



}
