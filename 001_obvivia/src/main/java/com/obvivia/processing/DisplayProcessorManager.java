/*
 * Builds the navigator display text and an XML fragment for an entity by running the processing
 * options registered on the entity's mapped component. GetEntityOutputXML calls
 * GetEntityDisplayText, which picks a text source by raw class and passes that text through
 * fireDisplayEvent. fireDisplayEvent instantiates each option by reflection through
 * makeProccessingOption and chains the options so each one receives the previous one's output. The
 * connection, data service and design factory are set up once in the constructor and shared by
 * every call. Pointer entities recurse into their target's display text.
 */
package com.obvivia.processing;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaDesignFactory;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Vector;

public class DisplayProcessorManager
{
   private Connection connection = null;
   private ObviviaDesignFactory designFactory = null;
   private DataService dataService = null;

  /**
   * Constructor for the DisplayProcessorManager object
   *
   * @param  _connection  The connection to use
   */
   public DisplayProcessorManager(Connection _connection)
   {
      connection = _connection;
      // If DataService construction throws, the exception is discarded and dataService stays null;
      // that null is what the design factory and every ProcessingOptionData then receive.
      try
      {
          dataService = new DataService( connection );
      }
      catch (Exception e)
      {
      }
      // The design factory is used only to build an edit view for a pointee that belongs to a
      // different product.
      designFactory = new ObviviaDesignFactory( connection, dataService );
   }

   /**
    * Create a processing option
    *
    * @param _option  The ProcessingOption data
    * @return The ProcessingOption 
    * @exception ObviviaOptionNotFoundException  thrown if the option cannot be created
    */
   public static ProcOptInterface makeProccessingOption(ObviviaProcessingOption _option) throws ObviviaOptionNotFoundException
   {
      // A null option yields null rather than an exception, and fireDisplayEvent skips a null
      // result.
      if (_option != null)
      {
         try
         {
            // The class is looked up by appending the option name to the options package, so an
            // option named X resolves to com.obvivia.processing.options.X.
            Class t = Class.forName("com.obvivia.processing.options." + _option.getName());
            // The class needs an accessible no-argument constructor. A class that does not
            // implement ProcOptInterface fails the cast, and the general catch below wraps that
            // failure.
            ProcOptInterface procOpt = (ProcOptInterface) t.newInstance();

            if (procOpt != null)
            {
               return (procOpt);
            }
         }
         catch (ClassNotFoundException cex)
         {
            // A missing class gets its own message; instantiation, access and cast failures all
            // fall to the next catch, which appends the cause's message.
            throw new ObviviaOptionNotFoundException("No such class for Processing Option " + _option.getName());
         }
         catch (Exception ex)
         {
            throw new ObviviaOptionNotFoundException("Error while calling makeProccessingOption for " + _option.getName() + " Message: " + ex.getMessage());
         }
      }
      return (null);
   }

   /**
    * Fire the processing options registered for a display event
    *
    * @param _eventName  The event name
    * @param _editView  The edit view
    * @param _entity  The entity
    * @param _text  The data associated with the event
    * @return The string
    * @exception ObviviaOptionNotFoundException  thrown if the option cannot be created
    */
   public String fireDisplayEvent(String _eventName, ObviviaEditView _editView, ObviviaEntity _entity, String _text) throws ObviviaOptionNotFoundException
   {
      // If the component or its option list is missing, the input text is returned unchanged.
      String retVal = _text;
      ObviviaComponent component = _editView.getMappedItem(_entity.getRuleRelationId());

      if (component != null)
      {
         // The options run in list order and are chained. For example, with input "abc", if the
         // first option sets the text to "ABC", the second option receives "ABC".
         Vector options = component.getProcessingOptions(_eventName);

         if (options != null)
         {
            Enumeration en = options.elements();
            if (en != null)
            {
               while (en.hasMoreElements())
               {
                  ObviviaProcessingOption option = (ObviviaProcessingOption) en.nextElement();

                  if (option != null)
                  {
                     ProcOptInterface procOpt = makeProccessingOption(option);
                     if (procOpt != null)
                     {
                        // A fresh data object carries the current text into each option; the
                        // option's result is read back from it afterwards.
                        ProcessingOptionData data = new ProcessingOptionData(option, _editView, _entity, _text, connection, dataService);
                        procOpt.fireProcessingOption(data);
                        retVal = data.getText();
                        // Reassigning _text is what feeds each option's output into the next
                        // option's data object.
                        _text = retVal;
                     }
                  }
               }
            }
         }
      }
      return (retVal);
   }

   /**
    * Access method for the Connection property
    *
    * @return The Connection value
    */
   public Connection getConnection()
   {
      return connection;
   }

   /**
    * Returns the tree display text for the Entity
    *
    * @param _editView  The editView
    * @param _obviviaEntity  The Entity
    * @param _vef  The EntityFactory
    * @param _isTop  Is the Entity at the top of the tree
    * @return The entityDisplayText value
    * @exception ObviviaException  thrown as required
    */
   public String GetEntityDisplayText(ObviviaEditView _editView, ObviviaEntity _obviviaEntity, ObviviaEntityFactory _vef, boolean _isTop) throws ObviviaException
   {
      String entityText = "";
      int rawClass = _obviviaEntity.getRawClass();
      ObviviaComponent comp = _editView.getMappedItem(_obviviaEntity.getRuleRelationId());

      // A raw class of 0 means the entity has none of its own, so the component's raw class is
      // used; the component is therefore required only in this case.
      if (rawClass == 0)
      {
         if (comp == null)
         {
            throw new ObviviaException("Unable to determine obvivia component in call to GetEntityDisplayText for rule relation : " + _obviviaEntity.getRuleRelationId());
         }
         rawClass = comp.getRawClass();
      }

      // Only a top-level entity with a positive parent id gets the component alias followed by ":
      // " as a prefix.
      if ((_isTop) && (_obviviaEntity.getParentEntityId() != null) && (_obviviaEntity.getParentEntityId() > 0))
      {
         entityText += _editView.getMappedItem(_obviviaEntity.getRuleRelationId()).getAliasName() + ": ";
      }

      // A no_display option for the navigator_display event suppresses the body, so only the
      // prefix, if any, is returned.
      if (comp != null && comp.getProcessingOption("no_display", "navigator_display") != null) {
         return entityText;
      }

      if (rawClass == ObviviaRawClass.MULTIMEDIA)
      {
         // The multimedia fields are loaded onto the entity before its description is read.
         _vef.populateMMInfo(_obviviaEntity);
         entityText += fireDisplayEvent("navigator_display", _editView, _obviviaEntity, _obviviaEntity.getMmDescription());
      }
      else if (rawClass == ObviviaRawClass.POINTER)
      {
         ObviviaEntity pointerEntity = _vef.getEntityFromId(_obviviaEntity.getId());
         if (pointerEntity != null)
         {
            // A null or non-positive pointee id leaves only the prefix, because no target text is
            // added.
            Double pointeeEntityId = _vef.getPointerData(pointerEntity);
            if (pointeeEntityId != null && pointeeEntityId > 0)
            {
               ObviviaEntity pointee = _vef.getEntityFromId(pointeeEntityId);
               if (pointee != null)
               {
                  ObviviaEditView ev = _editView;
                  // The product ids are compared as primitive doubles, not as Double references. A
                  // pointee in another product needs that product's edit view to map its rule
                  // relation.
                  if (!(pointee.getProductId().doubleValue() == _obviviaEntity.getProductId().doubleValue()))
                  {
                     ev = designFactory.createEditView(pointee.getProductId());
                  }
                  // The recursive call passes false, so the pointee gets no alias prefix, but its
                  // own display options still run.
                  String pointeeText = GetEntityDisplayText(ev, pointee, _vef, false);
                  // Only a top-level pointer runs its own navigator_display options on the pointee
                  // text; nested pointers pass the text through unchanged.
                  if (_isTop)
                  {
                     entityText += fireDisplayEvent("navigator_display", _editView, _obviviaEntity, pointeeText);
                  }
                  else
                  {
                     entityText += pointeeText;
                  }
               }
            }
         }
      }
      else
      {
         String text = _vef.getTextData(_obviviaEntity);
         if (text == null)
         {
            // Null text becomes empty so the options always receive a string.
            text = "";
         }
         entityText += fireDisplayEvent("navigator_display", _editView, _obviviaEntity, text);
      }

      return (entityText);
   }

   /**
    * Returns the XML description of the Entity
    *
    * @param _editView  The editView
    * @param _obviviaEntity The Entity
    * @return The entityOutputXML value
    * @exception ObviviaException   thrown if the component cannot be determined
    */
   public String GetEntityOutputXML(ObviviaEditView _editView, ObviviaEntity _obviviaEntity) throws ObviviaException
   {
      String output = "";
      // A new entity factory on the shared connection is created for each call.
      ObviviaEntityFactory vef = new ObviviaEntityFactory(connection);

      ObviviaComponent comp = _editView.getMappedItem(_obviviaEntity.getRuleRelationId());
      // The component is checked here because its alias and raw class are both read below, even
      // when the entity has its own raw class.
      if (comp == null)
      {
         throw new ObviviaException("Unable to determine obvivia component in call to GetEntityOutputXML for rule relation : " + _obviviaEntity.getRuleRelationId());
      }

      // Display text is computed first, so any exception it throws stops the call before any
      // output is built.
      String entityText = GetEntityDisplayText(_editView, _obviviaEntity, vef, true);

      // Text values are escaped for XML; clientKey and displaytext are wrapped in
      // CDATA.
      output += "<id>" + _obviviaEntity.getId() + "</id>";
      output += "<component>" + escapeXml(_editView.getMappedItem(_obviviaEntity.getRuleRelationId()).getAliasName()) + "</component>";
      output += "<ruleRelationId>" + _obviviaEntity.getRuleRelationId() + "</ruleRelationId>";
      output += "<rawId>" + _obviviaEntity.getRawID() + "</rawId>";
      output += "<statusFlag>" + _obviviaEntity.getStatusFlag() + "</statusFlag>";
      output += "<pendingFlag>" + _obviviaEntity.getPendingFlag() + "</pendingFlag>";
      output += "<parentEntityId>" + _obviviaEntity.getParentEntityId() + "</parentEntityId>";

      // The optional check-out elements are omitted entirely when their values are null.
      if (_obviviaEntity.getCheckOutDate() != null)
      {
         output += "<checkOutDate>" + _obviviaEntity.getCheckOutDate() + "</checkOutDate>";
      }
      
      if (_obviviaEntity.getCheckOutUser() != null)
      {
         output += "<checkOutUser>" + escapeXml(_obviviaEntity.getCheckOutUser()) + "</checkOutUser>";
      }

      // The client key is placed inside CDATA without escaping, and a null key becomes an empty
      // CDATA section.
      if (_obviviaEntity.getClientKey() == null)
      {
         output += "<clientKey><![CDATA[]]></clientKey>";
      }
      else
      {
         output += "<clientKey><![CDATA[" + _obviviaEntity.getClientKey() + "]]></clientKey>";
      }

      // The multimedia block is chosen by the component's raw class, not the entity's.
      if (comp.getRawClass() == ObviviaRawClass.MULTIMEDIA)
      {
         output += "<mm>";
         output += "<mmDescription>" + escapeXml(_obviviaEntity.getMmDescription()) + "</mmDescription>";
         output += "<mmExtension>" + escapeXml(_obviviaEntity.getMmExtension()) + "</mmExtension>";
         output += "<mmFilename>" + escapeXml(_obviviaEntity.getMmFilename()) + "</mmFilename>";
         output += "<mmStatusFla>" + _obviviaEntity.getMmStatusFlag() + "</mmStatusFla>";
         output += "</mm>";
      }

      if (entityText == null)
      {
         entityText = "";
      }

      // The display text goes into CDATA without escaping.
      output += "<displaytext><![CDATA[" + entityText + "]]></displaytext>";

      // The result is a run of sibling elements with no enclosing root element.
      return (output);
   }

   private static String escapeXml(Object _value)
   {
      String s = String.valueOf(_value);
      // The ampersand is replaced first so the entities added afterwards are not escaped again;
      // "a<b&c" becomes "a&lt;b&amp;c". Quotes are not changed, and String.valueOf turns null into
      // "null".
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

}
