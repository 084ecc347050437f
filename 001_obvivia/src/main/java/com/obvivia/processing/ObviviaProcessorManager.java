package com.obvivia.processing;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaExtractView;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.design.ObviviaWrapper;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.PassableString;
import com.obvivia.utilities.utilities;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Fires the processing options that a view, component, element or attribute holds for an event
 * of a load, extract, clone, delete or validation, and builds the load view's lookup entries for
 * language, change and generated child elements.
 */
public class ObviviaProcessorManager
{
   /**
    * Both stay null until set; each event's data takes whatever they hold when the event fires, so
    * set them before firing.
    */
   private Connection connection = null;
   private DataService dataService = null;

   /** Constructor for the ObviviaProcessorManager object */
   public ObviviaProcessorManager()
   {
   }

   /**
    * Sets the connection handed to every option fired
    *
    * @param _connection  The connection to use
    */
   public void setConnection(Connection _connection)
   {
      connection = _connection;
   }

   /**
    * Sets the data service handed to every option fired
    *
    * @param _dataService  The data service to use
    */
   public void setDataService(DataService _dataService)
   {
      dataService = _dataService;
   }

   /**
    * Create a processing option, as the display manager does
    *
    * @param _option  The ProcessingOption data
    * @return The ProcessingOption
    * @exception ObviviaOptionNotFoundException  thrown if the option cannot be created
    */
   public ProcOptInterface makeProccessingOption(ObviviaProcessingOption _option) throws ObviviaOptionNotFoundException
   {
      return DisplayProcessorManager.makeProccessingOption(_option);
   }

   /**
    * Fires the options in the order given, all on the one data object, so each option sees the
    * text, element and entity the previous one left in it.
    *
    * @param _options  The options held for the event, or null
    * @param _data  The data built for the event
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   private void fireOptions(Vector _options, ProcessingOptionData _data) throws ObviviaOptionNotFoundException
   {
      // No options for the event means nothing fires and the data is left untouched.
      if (_options != null)
      {
         // The vector's order is the firing order; a later option sees what an earlier one changed
         // in the shared data.
         for (int nI = 0; nI < _options.size(); nI++)
         {
            ObviviaProcessingOption option = (ObviviaProcessingOption) _options.get(nI);
            ProcOptInterface procOpt = makeProccessingOption(option);
            // An option that builds to null is passed over without error, unlike one that cannot
            // be built at all.
            if (procOpt != null)
            {
               // An option may decline an element of the load, so the check is made only where
               // a load view and an element are at hand.
               if (_data.getLoadView() != null && _data.getElement() != null
                   && !procOpt.DoesProcOptFire(dataService, option, _data.getLoadView(), _data.getElement()))
               {
                  // A declined option is skipped alone; the ones after it still get their own
                  // check.
                  continue;
               }
               // Set on each pass so the option being fired finds itself in the data; it replaces
               // the previous option's entry.
               _data.setProcessintOption(option);
               procOpt.fireProcessingOption(_data);
            }
         }
      }
   }

   /**
    * The options a design item holds for an event, or null when there is no item.
    */
   private Vector getOptions(ProcessingOptionUser _user, String _eventName)
   {
      if (_user == null)
      {
         // Callers read null as no options, so a missing design item fires nothing.
         return (null);
      }
      return (_user.getProcessingOptions(_eventName));
   }

   /**
    * The load view attribute of a component's element that matches the attribute by name; edit
    * view attributes carry no options of their own.
    */
   private ObviviaAttribute findElementAttribute(ObviviaComponent _component, Attribute _attribute)
   {
      // Any missing link gives null, and the caller then fires nothing.
      if (_component != null && _component.getObviviaElement() != null && _attribute != null)
      {
         return (_component.getObviviaElement().find(_attribute));
      }
      return (null);
   }

   /**
    * Fire the options of the edit view's primary component
    *
    * @param _eventName  The event name
    * @param _editView  The edit view
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void firePrimaryComponentEvent(String _eventName, ObviviaEditView _editView) throws ObviviaOptionNotFoundException
   {
      Vector options = getOptions(_editView.getRoot(), _eventName);
      if (options != null)
      {
         // This constructor takes no connection or data service, so both are set before firing.
         ProcessingOptionData data = new ProcessingOptionData(null, _editView);
         data.setConnection(connection);
         data.setDataService(dataService);
         fireOptions(options, data);
      }
   }

   /**
    * Fire the options of the component an element of the load maps to
    *
    * @param _eventName  The event name
    * @param _editView  The edit view
    * @param _element  The element
    * @param _originalRawId  The raw id the entity had before the load, or null
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireComponentEvent(String _eventName, ObviviaEditView _editView, Element _element, Double _originalRawId) throws ObviviaOptionNotFoundException
   {
      Vector options = getOptions((ObviviaComponent) _editView.findFromElement(_element), _eventName);
      if (options != null)
      {
         fireOptions(options, new ProcessingOptionData(null, _editView, _element, _originalRawId, connection, dataService));
      }
   }

   /**
    * Fire the options of the load view element an element of the load maps to
    *
    * @param _eventName  The event name
    * @param _loadView  The load view
    * @param _element  The element
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireElementEvent(String _eventName, ObviviaLoadView _loadView, Element _element) throws ObviviaOptionNotFoundException
   {
      if (_loadView != null)
      {
         Vector options = getOptions(_loadView.find(_element), _eventName);
         if (options != null)
         {
            fireOptions(options, new ProcessingOptionData(null, _loadView, _element, connection, dataService));
         }
      }
   }

   /**
    * Fire the options of an entity's component, as a delete does
    *
    * @param _eventName  The event name
    * @param _editView  The edit view
    * @param _entity  The entity
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireEntityEvent(String _eventName, ObviviaEditView _editView, ObviviaEntity _entity) throws ObviviaOptionNotFoundException
   {
      // The component is found by the entity's rule relation id; no mapping means no options.
      Vector options = getOptions(_editView.getMappedItem(_entity.getRuleRelationId()), _eventName);
      if (options != null)
      {
         fireOptions(options, new ProcessingOptionData(null, _editView, _entity, connection, dataService));
      }
   }

   /**
    * Fire the load view's own options on the root element of the load
    *
    * @param _eventName  The event name
    * @param _element  The root element
    * @param _loadView  The load view
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireLoadViewPrimaryEvent(String _eventName, Element _element, ObviviaLoadView _loadView) throws ObviviaOptionNotFoundException
   {
      Vector options = getOptions(_loadView, _eventName);
      if (options != null)
      {
         fireOptions(options, new ProcessingOptionData(null, _loadView, _element, connection, dataService));
      }
   }

   /**
    * Fire the options of the load view attribute an attribute of the load maps to
    *
    * @param _eventName  The event name
    * @param _loadView  The load view
    * @param _attribute  The attribute, on its element
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireAttributeLoadViewEvent(String _eventName, ObviviaLoadView _loadView, Attribute _attribute) throws ObviviaOptionNotFoundException
   {
      // The attribute's own element is looked up first; an element not in the load view fires
      // nothing.
      ObviviaElement obviviaElement = _loadView.find(_attribute.getParent());
      if (obviviaElement != null)
      {
         Vector options = getOptions(obviviaElement.find(_attribute), _eventName);
         if (options != null)
         {
            fireOptions(options, new ProcessingOptionData(null, _loadView, _attribute, connection, dataService));
         }
      }
   }

   /**
    * Fire the attribute options for an attribute stored by the load
    *
    * @param _eventName  The event name
    * @param _editView  The edit view
    * @param _attribute  The attribute, on its element
    * @param _oldAttribute  The attribute as it was stored, or null
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireAttributeEditViewEvent(String _eventName, ObviviaEditView _editView, Attribute _attribute, ObviviaEntityAttribute _oldAttribute) throws ObviviaOptionNotFoundException
   {
      // The component comes from the attribute's parent element, and the options from the load
      // view attribute of that component's element.
      ObviviaComponent component = (ObviviaComponent) _editView.findFromElement(_attribute.getParent());
      Vector options = getOptions(findElementAttribute(component, _attribute), _eventName);
      if (options != null)
      {
         // The entity is passed as null; the stored attribute travels with the data instead.
         fireOptions(options, new ProcessingOptionData(null, _editView, null, _attribute, _oldAttribute, connection, dataService));
      }
   }

   /**
    * Fire the attribute options for an attribute of an entity's component
    *
    * @param _eventName  The event name
    * @param _editView  The edit view
    * @param _attribute  The attribute
    * @param _component  The entity's component
    * @param _entity  The entity
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireAttributeEditViewEvent(String _eventName, ObviviaEditView _editView, Attribute _attribute, ObviviaComponent _component, ObviviaEntity _entity) throws ObviviaOptionNotFoundException
   {
      Vector options = getOptions(findElementAttribute(_component, _attribute), _eventName);
      if (options != null)
      {
         fireOptions(options, new ProcessingOptionData(null, _editView, _entity, _attribute, connection, dataService));
      }
   }

   /**
    * Fire the options of an extract view attribute; the value comes back in the text
    *
    * @param _eventName  The event name
    * @param _extractView  The extract view
    * @param _obviviaAttribute  The attribute of the view
    * @param _entity  The entity extracted
    * @param _text  The attribute value, in and out
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireAttributeExtractViewEvent(String _eventName, ObviviaExtractView _extractView, ObviviaAttribute _obviviaAttribute, ObviviaEntity _entity, PassableString _text) throws ObviviaOptionNotFoundException
   {
      Vector options = getOptions(_obviviaAttribute, _eventName);
      if (options != null)
      {
         ProcessingOptionData data = new ProcessingOptionData(null, _extractView, _entity, _obviviaAttribute, _text, connection, dataService);
         // Marked as an extract before any option runs.
         data.setProcessType(ProcessingOptionData.EXTRACT_PROCESS_TYPE);
         fireOptions(options, data);
         // Copied back once, after the last option, so the caller gets what the last one left in
         // the data.
         _text.setText(data.getText());
      }
   }

   /**
    * Fire the options of an extract view element; the result comes back in the text
    *
    * @param _eventName  The event name
    * @param _extractView  The extract view
    * @param _obviviaElement  The element of the view
    * @param _entity  The entity extracted
    * @param _text  The text, in and out
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireExtractEvent(String _eventName, ObviviaExtractView _extractView, ObviviaElement _obviviaElement, ObviviaEntity _entity, PassableString _text) throws ObviviaOptionNotFoundException
   {
      // Fires the element's own options; fireExtractViewEvent fires the view's options with the
      // same element.
      fireExtractTextEvent(getOptions(_obviviaElement, _eventName), _extractView, _obviviaElement, _entity, _text);
   }

   /**
    * Fire the extract view's own options; the result comes back in the text
    *
    * @param _eventName  The event name
    * @param _extractView  The extract view
    * @param _obviviaElement  The element of the view at the top of the extract
    * @param _entity  The entity extracted
    * @param _text  The text, in and out
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireExtractViewEvent(String _eventName, ObviviaExtractView _extractView, ObviviaElement _obviviaElement, ObviviaEntity _entity, PassableString _text) throws ObviviaOptionNotFoundException
   {
      fireExtractTextEvent(getOptions(_extractView, _eventName), _extractView, _obviviaElement, _entity, _text);
   }

   /**
    * Shared by the element and view events; no options leaves the caller's text unchanged.
    */
   private void fireExtractTextEvent(Vector _options, ObviviaExtractView _extractView, ObviviaElement _obviviaElement, ObviviaEntity _entity, PassableString _text) throws ObviviaOptionNotFoundException
   {
      if (_options != null)
      {
         ProcessingOptionData data = new ProcessingOptionData(null, _extractView, _obviviaElement, _entity, _text, connection, dataService);
         data.setProcessType(ProcessingOptionData.EXTRACT_PROCESS_TYPE);
         fireOptions(_options, data);
         _text.setText(data.getText());
      }
   }

   /**
    * Fire the options of an extract view element on a tag about to be written; the options change
    * the wrapper data in place
    *
    * @param _eventName  The event name
    * @param _extractView  The extract view
    * @param _obviviaElement  The element of the view
    * @param _entity  The entity the caller hands on (the parent of the tag's entity)
    * @param _wrapperData  The tag, its attributes and the text around it
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireExtractWrapperEvent(String _eventName, ObviviaExtractView _extractView, ObviviaElement _obviviaElement, ObviviaEntity _entity, WrapperData _wrapperData) throws ObviviaOptionNotFoundException
   {
      Vector options = getOptions(_obviviaElement, _eventName);
      if (options != null)
      {
         ProcessingOptionData data = new ProcessingOptionData(null, _extractView, _obviviaElement, _entity, _wrapperData, connection, dataService);
         data.setProcessType(ProcessingOptionData.EXTRACT_PROCESS_TYPE);
         // Nothing is copied back: the options change the wrapper data itself.
         fireOptions(options, data);
      }
   }

   /**
    * Fire the options of an entity's component in a clone or on an entity without elements
    *
    * @param _eventName  The event name
    * @param _editView  The edit view
    * @param _entity  The entity
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireCloneEntityEvent(String _eventName, ObviviaEditView _editView, ObviviaEntity _entity) throws ObviviaOptionNotFoundException
   {
      Vector options = getOptions(_editView.getMappedItem(_entity.getRuleRelationId()), _eventName);
      if (options != null)
      {
         ProcessingOptionData data = new ProcessingOptionData(null, _editView, _entity, connection, dataService);
         // Marked as a clone before any option runs.
         data.setProcessType(ProcessingOptionData.CLONE_PROCESS_TYPE);
         fireOptions(options, data);
      }
   }

   /**
    * Fire the options of a source entity's component as it is cloned into the target view
    *
    * @param _eventName  The event name
    * @param _sourceEditView  The edit view the entity comes from, which holds the options
    * @param _targetEditView  The edit view cloned into
    * @param _entity  The source entity
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireCloneEntityEvent(String _eventName, ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView, ObviviaEntity _entity) throws ObviviaOptionNotFoundException
   {
      // Options come from the source view, because the entity's rule relation id is mapped there.
      Vector options = getOptions(_sourceEditView.getMappedItem(_entity.getRuleRelationId()), _eventName);
      if (options != null)
      {
         // The options compare their target product parameters with the data's edit view, so
         // the view handed on is the one cloned into.
         ProcessingOptionData data = new ProcessingOptionData(null, _targetEditView, _entity, connection, dataService);
         data.setProcessType(ProcessingOptionData.CLONE_PROCESS_TYPE);
         fireOptions(options, data);
      }
   }

   /**
    * Fire the attribute options for an attribute written by a clone
    *
    * @param _eventName  The event name
    * @param _editView  The edit view
    * @param _entity  The entity
    * @param _attribute  The entity attribute
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void fireCloneEntityAttributeEvent(String _eventName, ObviviaEditView _editView, ObviviaEntity _entity, ObviviaEntityAttribute _attribute) throws ObviviaOptionNotFoundException
   {
      ObviviaComponent component = _editView.getMappedItem(_entity.getRuleRelationId());
      // The attribute options sit on the component's element, looked up by the attribute link id;
      // a component without an element fires nothing.
      if (component != null && component.getObviviaElement() != null)
      {
         Vector options = getOptions(component.getObviviaElement().getAttribute(_attribute.getAttributeLinkId()), _eventName);
         if (options != null)
         {
            ProcessingOptionData data = new ProcessingOptionData(null, _editView, _entity, _attribute, connection, dataService);
            data.setProcessType(ProcessingOptionData.CLONE_PROCESS_TYPE);
            fireOptions(options, data);
         }
      }
   }

   /**
    * Fire the options of the source entity's component once a clone is done
    *
    * @param _eventName  The event name
    * @param _sourceEditView  The source edit view, which holds the options
    * @param _targetEditView  The target edit view
    * @param _sourceEntity  The source entity
    * @param _targetEntity  The entity cloned
    * @exception ObviviaOptionNotFoundException  thrown if an option cannot be created or fails
    */
   public void firePostCloneEvent(String _eventName, ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView, ObviviaEntity _sourceEntity, ObviviaEntity _targetEntity) throws ObviviaOptionNotFoundException
   {
      Vector options = getOptions(_sourceEditView.getMappedItem(_sourceEntity.getRuleRelationId()), _eventName);
      if (options != null)
      {
         ProcessingOptionData data = new ProcessingOptionData(null, _sourceEditView, _targetEditView, _sourceEntity, _targetEntity, connection, dataService);
         data.setProcessType(ProcessingOptionData.CLONE_PROCESS_TYPE);
         fireOptions(options, data);
      }
   }

   /**
    * Gives each language component of the edit view's language table (filled by the lookup_data
    * options) an element in the load view, so change_language_component can find the tag to
    * rename an element to. The new element is shaped like the element whose attribute holds
    * change_language_component, preferably one of the language component's siblings.
    *
    * @param _loadView  The load view
    * @param _editView  The edit view
    */
   public void generateLoadViewLanguageElements(ObviviaLoadView _loadView, ObviviaEditView _editView)
   {
      if (_editView == null)
      {
         return;
      }
      // The language table's values are component ids, looked up in the edit view's map.
      Enumeration languages = _editView.getLanguageHash().elements();
      while (languages.hasMoreElements())
      {
         ObviviaComponent component = _editView.getMappedItem((Double) languages.nextElement());
         // A component without a wrapper has no tag to take, and one already in the load view
         // needs no second element, so reruns add nothing.
         if (component == null || component.getWrapper() == null || _loadView.find(component) != null)
         {
            continue;
         }
         ObviviaElement model = null;
         Enumeration en = _loadView.getMap().elements();
         while (en.hasMoreElements())
         {
            ObviviaElement holder = (ObviviaElement) en.nextElement();
            if (DataUtilities.doesAnyAttributeContainProcessingOption(holder, "change_language_component"))
            {
               // The first holder found is the fallback; any later holder whose component shares
               // the language component's parent rule replaces it, so the last such sibling wins.
               // Hashtable order decides which holder comes first.
               if (model == null || (holder.getComponent() != null && holder.getComponent().getParentRuleId() != null
                   && holder.getComponent().getParentRuleId().equals(component.getParentRuleId())))
               {
                  model = holder;
               }
            }
         }
         // With no element holding change_language_component anywhere, the language component gets
         // no element.
         if (model != null)
         {
            // The new element takes the model's parent wrapper, so it sits where the model sits.
            addGeneratedElement(_loadView, model, component.getWrapper(), model.getParentWrapper(), component);
         }
      }
   }

   /**
    * Gives each component that a change_load_component option may change an element to an element
    * in the load view under the tag the option writes, "obvivia.change.comp." and the component's
    * rule relation id, with its children's wrapper keys under that tag, so the load can track the
    * changed element and its children.
    *
    * @param _loadView  The load view
    */
   public void generateLoadViewChangeElements(ObviviaLoadView _loadView)
   {
      ObviviaEditView editView = _loadView.getEditView();
      // A load view without an edit view has no components to resolve, so nothing is added.
      if (editView == null)
      {
         return;
      }
      Enumeration en = _loadView.getMap().elements();
      while (en.hasMoreElements())
      {
         ObviviaElement holder = (ObviviaElement) en.nextElement();
         // Only load_component_pre options are read, and of those only change_load_component ones.
         Vector options = holder.getProcessingOptions("load_component_pre");
         for (int nI = 0; options != null && nI < options.size(); nI++)
         {
            ObviviaProcessingOption option = (ObviviaProcessingOption) options.get(nI);
            String componentId = getParameter(option, "change_load_component", "component");
            // The id must be numeric: new Double throws NumberFormatException out of this method
            // otherwise. An id with no mapped component is skipped.
            ObviviaComponent component = (componentId == null) ? null : editView.getMappedItem(new Double(componentId));
            if (component == null)
            {
               continue;
            }
            // The option picks the component with the same rule under the element's parent, so
            // every component of that rule may be the one.
            Vector candidates = editView.findComponentsByRuleID(component.getRuleId());
            for (int nJ = 0; nJ < candidates.size(); nJ++)
            {
               ObviviaComponent candidate = (ObviviaComponent) candidates.get(nJ);
               // A candidate with an element of its own is shaped like that element; otherwise
               // like the holder of the option.
               ObviviaElement model = (candidate.getObviviaElement() != null) ? candidate.getObviviaElement() : holder;
               ObviviaWrapper wrapper = new ObviviaWrapper();
               wrapper.setTag("obvivia.change.comp." + utilities.toIntegerString(candidate.getRuleRelationId()));
               // The holder's parent wrapper places the new element where the element to be
               // changed sits.
               addGeneratedElement(_loadView, model, wrapper, holder.getParentWrapper(), candidate);
            }
         }
      }
   }

   /**
    * Gives each child component that a generate_child_specific option adds on post_add an element
    * in the load view under its parent, so the option finds the tag to create and the load finds
    * the component of the new child.
    *
    * @param _loadView  The load view
    */
   public void generateLoadViewGenerateSpecificChildElements(ObviviaLoadView _loadView)
   {
      ObviviaEditView editView = _loadView.getEditView();
      if (editView == null)
      {
         return;
      }
      Enumeration en = editView.getMap().elements();
      while (en.hasMoreElements())
      {
         ObviviaComponent parent = (ObviviaComponent) en.nextElement();
         Vector options = parent.getProcessingOptions("post_add");
         for (int nI = 0; options != null && nI < options.size(); nI++)
         {
            String childId = getParameter((ObviviaProcessingOption) options.get(nI), "generate_child_specific", "child_component");
            ObviviaComponent child = (childId == null) ? null : editView.getMappedItem(new Double(childId));
            // Skipped when the child has no tag or already has an element, so a child named by
            // several parents gets one element.
            if (child != null && child.getWrapper() != null && _loadView.find(child) == null)
            {
               // The parent's element wrapper is preferred, so the child sits under the tag the
               // load view uses for the parent.
               ObviviaWrapper parentWrapper = (parent.getObviviaElement() != null) ? parent.getObviviaElement().getWrapper() : parent.getWrapper();
               addGeneratedElement(_loadView, null, child.getWrapper(), parentWrapper, child);
            }
         }
      }
   }

   /**
    * A parameter value of an option of the given name, or null when the option has another name or
    * the value is empty.
    */
   private String getParameter(ObviviaProcessingOption _option, String _optionName, String _parameterName)
   {
      // The name is matched ignoring case; an option without a name never matches.
      if (_option != null && _optionName.equalsIgnoreCase(_option.getName()))
      {
         ObviviaParameters params = _option.getParameters();
         String value = (params == null) ? null : params.getParameterValueString(_parameterName);
         // An empty value counts as no value, so callers never parse an empty id.
         if (value != null && value.length() > 0)
         {
            return (value);
         }
      }
      return (null);
   }

   /**
    * Adds an element for a component to the load view's wrapper map, under its wrapper key
    * "<parent tag><tag>", shaped like the model element when there is one; the element gets a
    * negative id of its own, so it never meets an element of the design. A key already taken keeps
    * its element. The wrapper keys of the model's children are added under the new tag as well.
    */
   private void addGeneratedElement(ObviviaLoadView _loadView, ObviviaElement _model, ObviviaWrapper _wrapper, ObviviaWrapper _parentWrapper, ObviviaComponent _component)
   {
      // The id is the negated counter, e.g. a counter of 7 gives -7.0.
      ObviviaElement element = new ObviviaElement(new Double(-_loadView.getUniqueCounter()));
      element.setWrapper(_wrapper);
      element.setParentWrapper(_parentWrapper);
      element.setRuleRelationId(_component.getRuleRelationId());
      if (_model != null)
      {
         if (_model.getPlacement() != null)
         {
            // Placement is copied only when the model has one, so a null never overwrites the new
            // element's own value.
            element.setPlacement(_model.getPlacement());
         }
         element.setSequence(_model.getSequence());
         element.setWrapperType(_model.getWrapperType());
         element.setRawClass(_model.getRawClass());
         element.setChildWrappers(_model.getChildWrappers());
         // The entries are copied into the element's own table; the attribute objects stay shared
         // with the model.
         element.getAttributesByIdHash().putAll(_model.getAttributesByIdHash());
      }
      // The component keeps its link to an element of the design when it has one.
      ObviviaElement ownElement = _component.getObviviaElement();
      // The component's element was read before this call and is put back after it, so the design
      // link outlives the call; a component without one is left as the call sets it.
      element.setComponent(_component);
      if (ownElement != null)
      {
         _component.setObviviaElement(ownElement);
      }

      Hashtable wrapperMap = _loadView.getWrapperMap();
      String key = element.getWrapperKey();
      // When the key is taken and no element holds the component yet, the id is appended, so a key
      // of <a><b> and id -7.0 is stored as <a><b>-7.0.
      if (!wrapperMap.containsKey(key))
      {
         wrapperMap.put(key, element);
      }
      else if (_loadView.find(_component) == null)
      {
         // The tag is the model's own: the element is kept under a key no lookup of a tag builds,
         // where the search by component still finds it.
         wrapperMap.put(key + element.getId(), element);
      }

      // Child keys are copied only when the new tag differs from the model's name; with the same
      // tag they would already be there.
      if (_model != null && _model.getWrapper() != null && !_model.getName().equals(_wrapper.getTag()))
      {
         // The model's name stands as its tag here; a model named item gives the prefix <item><.
         String prefix = "<" + _model.getName() + "><";
         // The keys are copied first, since the loop puts into the map it walks.
         Enumeration keys = new Vector(wrapperMap.keySet()).elements();
         while (keys.hasMoreElements())
         {
            String childKey = (String) keys.nextElement();
            if (childKey.startsWith(prefix))
            {
               // Drops all but the closing > of the model's tag: with tag lang, <item><name>
               // becomes <lang><name>.
               String newKey = "<" + _wrapper.getTag() + childKey.substring(prefix.length() - 2);
               // A key already there keeps its element; the new key points at the same child
               // element as the old one.
               if (!wrapperMap.containsKey(newKey))
               {
                  wrapperMap.put(newKey, wrapperMap.get(childKey));
               }
            }
         }
      }
   }
}
