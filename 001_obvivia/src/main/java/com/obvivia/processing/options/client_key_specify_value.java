package com.obvivia.processing.options;

import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

/**
 * client_key_specify_value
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
 * <br/>Options
 *          value  - Required
 *          overwrite - Optional - set to yes to force an overwrite of the existing client key with the value passed in
 *
 * <br/>Specific Behavior
 *       This writes the value that was passed in the Value parameter if it is not empty <br/>
       See BaseOptions for more details
 *
 * <br/>Exceptions/Warnings
 *
 *
 * {@link com.obvivia.processing.options.BaseOption}
 **/

public  class client_key_specify_value extends client_key_from_id
{

    /**
     *
     * Defines the execution of this option
     * Writes the value parameter as the client key of the element (load) or of the entity (clone)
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
            CheckOptionProcessTypeSupport("client_key_specify_value",supportedProcesses, _data);
	        CheckOptionEventSupport("client_key_specify_value","post_add", _data);
            // Validates parameters against 36 for both process types before the branch-specific
            // checks below.
            CheckOptionParameters("client_key_specify_value", _data, 36);

            String someValue = "";
            boolean okToOverwrite = false;
            ObviviaParameters params = _data.getProcessintOption().getParameters();
            if (params != null)
            {
                String value = params.getParameterValueString("value");
                String overwrite = params.getParameterValueString("overwrite");
                // An empty or missing value parameter leaves someValue empty, and then the option
                // does nothing.
                if ((value != null) && (value.length() > 0))
                {
                    someValue = value;
                }

                // Only "yes", in any case, enables overwrite, which differs from the "y" used by
                // getOverWrite.
                if ((overwrite != null) && (overwrite.equalsIgnoreCase("yes")))
                {
                    okToOverwrite = true;
                }

            }
            String newValue = someValue;

            if ((someValue != null) && (someValue.length() > 0))
            {
                if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
                {
                     // The branch checks are reported under the name client_key_from_id rather
                     // than this option's name.
                     CheckOptionParameters("client_key_from_id", _data, 17);
                     ObviviaElement   obviviaElement = _data.getLoadView().find(_data.getElement());
                     if(obviviaElement != null)
                     {
                         try {
                              if(okToOverwrite)
                               {
                               _data.getElement().setAttribute("obvivia.clientKey", newValue);
                               writeClientKey(_data.getDataService(), _data.getElement());
                               }
                               else
                               {
                                // load the existing client key into the element
                                obviviaElement.setClientKeyValue(_data.getElement());
                                String originalValue = _data.getElement().getAttributeValue("obvivia.clientKey");
                                // Without overwrite, only an empty existing key is replaced, and
                                // no sibling duplicates are checked.
                                if ((originalValue == null) || (originalValue.length() < 1))
                                {
                                 _data.getElement().setAttribute("obvivia.clientKey", newValue);
                                 writeClientKey(_data.getDataService(), _data.getElement());
                                }
                               }
                         }
                         catch (ObviviaException ex)
                         {
                                throw new ObviviaOptionNotFoundException("Error while writing client key in client_key_specify_value : " + ex.getMessage());
                         }
                    }
                }
                else
                {
                   // The clone branch is checked against 128 and reads no "clone" parameter, so
                   // its overwrite flag comes only from the overwrite parameter.
                   CheckOptionParameters("client_key_from_id", _data, 128);
                        try {
                         if(okToOverwrite)
                         {
                            writeClientKey(_data.getDataService(), _data.getObviviaEntity().getId(), newValue);
                         }
                         else
                         {
                            // if there is no client key then set it
                            String clientKey = _data.getObviviaEntity().getClientKey();
                            if ((clientKey == null) || (clientKey.length() == 0))
                            {
                                writeClientKey(_data.getDataService(), _data.getObviviaEntity().getId(), newValue);
                            }
                         }
                         }
                         catch (Exception ex)
                         {
                            throw new ObviviaOptionNotFoundException("Error while writing client key in client_key_specify_value : " + ex.getMessage());
                         }
                }
           }

       }
}
