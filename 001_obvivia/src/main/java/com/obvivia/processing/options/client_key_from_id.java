package com.obvivia.processing.options;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.utilities;

import java.util.List;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Parent;

/**
 * client_key_from_id.java
 *
 *
 * Defines a Processing Option dealing with writing client_key to the ObviviaEntity
 * Used with the following Events:
 * Element
 *      post_add      - the element has been added - all its attributes have been read in and set - so you have access to entity id
 *
 *
 * <br/>Options Type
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
 *       This adds the entity id prefaced with the value sent in the prefix parameter
 *       If there is an existing client key (clone or load) the option will behave as follows->
 *       If overwrite is not Y and a client key exists, it is kept (on load it is still replaced when a sibling element
 *       with the same name has the same client key), if Y, overwrite the existing client key. If a client key does not already exist it will be created
 *       Parameter must be passed in order to overwrite the original client key value.
 *
 *
 * <br/>Exceptions/Warnings
 *       * ObviviaOptionNotFoundException - the client key could not be written
 *
 **/

public  class client_key_from_id extends BaseOption implements ProcOptInterface
{

    /**
     *
     * Defines the execution of this option
     * Based on the process - this option reads the entity id from the element (load) or from the entity (clone)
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
            // The option runs only for clone and load processes and only on post_add, when the
            // entity id is already set on the element; the checks below throw otherwise.
            supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
            supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
            CheckOptionProcessTypeSupport("client_key_from_id",supportedProcesses, _data);
	        CheckOptionEventSupport("client_key_from_id","post_add", _data);

            // Both start empty so a missing prefix parameter yields just the id, for example
            // prefix "DOC-" and id "42" give "DOC-42".
            String prefix = "";
            String newValue = "";
            if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
            {
                // The load branch validates parameters against 53 and the clone branch against
                // 164, so each process type is checked against its own parameter mask.
                CheckOptionParameters("client_key_from_id", _data, 53);
                boolean okToOverWrite = getOverWrite(_data);
                prefix = getPrefix(_data);
                // On load the id comes from the element attribute; when it is null or empty
                // nothing is written and no error is raised.
                String id = _data.getElement().getAttributeValue("obvivia.entityId");
                if ((id != null) && (id.length() > 0))
                {
                    // Only elements the load view can resolve are touched; an unknown element is
                    // skipped silently.
                    ObviviaElement   obviviaElement = _data.getLoadView().find(_data.getElement());
                    if(obviviaElement != null)
                    {
                         newValue = new String(prefix + id);
                         try {
                         if(okToOverWrite)
                         {
                             // The attribute is set before the write because the element overload
                             // of writeClientKey reads the key and id back from the element.
                             _data.getElement().setAttribute("obvivia.clientKey", newValue);
                             writeClientKey(_data.getDataService(), _data.getElement());
                         }
                         else
                         {
                            // Copies the entity's stored client key onto the element first, so the
                            // empty check below sees the existing key rather than just the loaded
                            // attribute.
                            obviviaElement.setClientKeyValue(_data.getElement());
                            String originalValue = _data.getElement().getAttributeValue("obvivia.clientKey");
                            if ((originalValue == null) || (originalValue.length() < 1))
                            {
                                _data.getElement().setAttribute("obvivia.clientKey", newValue);
                                writeClientKey(_data.getDataService(), _data.getElement());
                            }
                            else
                            {
                                // key already set and not suppose to overwrite
                                // but if there is more than 1 element at the same level with
                                // the same key, we must reset it
                                Element myElement = _data.getElement();
                                // A detached element or a document root has no Element parent, so
                                // the duplicate check is skipped and the existing key is kept.
                                Parent parent = myElement.getParent();
                                if (parent != null && parent instanceof Element)
                                {
                                    Element parentElement = (Element) parent;
                                    List children = parentElement.getChildren();
                                    if(children != null)
                                    {
                                        int nMatchCount = 0;
                                        for(int nI = 0; nI < children.size(); ++nI)
                                        {
                                            // The cast assumes getChildren returns only Element
                                            // objects.
                                            Element sibling = (Element) children.get(nI);
                                            // if this element is at this level
                                            if (sibling.getName().compareTo(myElement.getName()) == 0)
                                            {
                                                String siblingClientKey = sibling.getAttributeValue("obvivia.clientKey");
                                                if ((siblingClientKey != null) && (siblingClientKey.length() > 0))
                                                {
                                                    if (siblingClientKey.compareTo(originalValue) == 0)
                                                    {
                                                        ++nMatchCount;
                                                    }
                                                }
                                            }
                                        }
                                        // The element itself is among the children, so a count of
                                        // 1 is just this element; 2 or more means a real
                                        // duplicate.
                                        if (nMatchCount > 1)
                                        {
                                            // at least 2 siblings had the same client key
                                            // need to overwrite it
                                            _data.getElement().setAttribute("obvivia.clientKey", newValue);
                                            writeClientKey(_data.getDataService(), _data.getElement());
                                        }
                                    }
                                }
                            }
                         }
                         }
                         catch (ObviviaException ex)
                         {
                            // Any write failure is rethrown as ObviviaOptionNotFoundException,
                            // keeping only the message.
                            throw new ObviviaOptionNotFoundException("Error while writing client key in client_key_from_id : " + ex.getMessage());
                         }
                    }
                }
            }
            else
            {
                CheckOptionParameters("client_key_from_id", _data, 164);
                boolean okToOverWrite = getOverWrite(_data);
                prefix = getPrefix(_data);
                // THIS IS COMING FROM A CLONE PROCESS SO WE CAN KNOW HOW TO OVERWRITE OR NOT !!!!
                ObviviaParameters params = _data.getProcessintOption().getParameters();
                if(params != null)
                {
                    // The clone parameter can only turn overwrite off, never on: "n" always
                    // disables it, "p" disables it only for entities whose clone status is
                    // CLONESTATUSDIFFPRIMARY.
                    String  listType = params.getParameterValueString("clone");
                    if(listType != null)
                    {
                        if(listType.equalsIgnoreCase("n"))
                        {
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

                // On clone the id comes from the entity rather than the element and is turned into
                // an integer string before it is prefixed.
                String id = utilities.toIntegerString(_data.getObviviaEntity().getId());
                if ((id != null) && (id.length() > 0))
                {
                         newValue = new String(prefix + id);
                         try {
                         if(okToOverWrite)
                         {
                             // Writes straight to the database; on clone no element attribute is
                             // updated.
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
                            throw new ObviviaOptionNotFoundException("Error while writing client key in client_key_from_id : " + ex.getMessage());
                         }
                }
            }

       }

          /**
             * writeClientKey
             *
             * Writes the client key to the prod entity table
             *
             */
          protected void writeClientKey(DataService  _dataService, Element _element) throws ObviviaException
          {
              // Both values are read from the element, so the obvivia.clientKey attribute must be
              // set before this call.
              String clientKey = DataUtilities.getClientKey(_element);
              Double entityId = DataUtilities.getEntityId(_element);
              writeClientKey(_dataService, entityId, clientKey);
          }

          /**
           * writeClientKey
           *
           * Writes the client key to the prod entity table
           *
           */
        protected void writeClientKey(DataService  _dataService, Double _obviviaEntityId, String _newValue) throws ObviviaException
        {
            // An empty key, a missing id, a missing data service or a missing persist processor
            // makes this a silent no-op, so an empty client key is never written.
            if ((_dataService != null) && (_newValue != null) && (_newValue.length() > 0) && (_obviviaEntityId != null))
            {
                if (_dataService.getPersistProcessor() != null)
                {
                    _dataService.getPersistProcessor().updateProdEntityWithNewClientKey(_obviviaEntityId, _newValue);
                }
            }
	    }

        protected String getPrefix(ProcessingOptionData _data)
        {
            String result = null;
            ObviviaParameters params = _data.getProcessintOption().getParameters();
            if (params != null)
            {
                result = params.getParameterValueString("prefix");
            }
            // Never returns null, so callers can concatenate the result directly.
            if (result == null)
            {
                result = new String("");
            }
            return result;
        }

        protected boolean getOverWrite(ProcessingOptionData _data)
        {
            boolean result = false;
            ObviviaParameters params = _data.getProcessintOption().getParameters();
            if (params != null)
            {
                String  overwrite = params.getParameterValueString("overwrite");
                if (overwrite != null)
                {
                    // Only "y", in any case, enables overwrite; "yes" or a missing value leaves it
                    // false.
                    if (overwrite.equalsIgnoreCase("y"))
                    {
                        result = true;
                    }
                }
            }
            return result;
        }
}
