package com.obvivia.processing.options;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.api.ObviviaLoadAPI;
import com.obvivia.design.PointerInfo;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaDocumentFactory;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.utilities.DataUtilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Processing option that loads the element into another collection's load view only when the
 * configured attribute condition holds. The target pointee must match by client key and by the
 * entity id that this element's entity points to. On success the element gains "pointee."-prefixed
 * copies of the attributes of the loaded document.
 */
public class load_other_collection_subcomponent extends load_other_product
{
  // Loads a client key based pointee from another collection when the configured
  // attribute condition on the element is met.

  public void fireProcessingOption(ProcessingOptionData _data)
      throws ObviviaOptionNotFoundException
  {
    // The option name passed to both checks is the simple class name. For a class named a.b.C that
    // is "C". It is taken from the runtime class, so a subclass is checked under its own name.
    CheckOptionEventSupport(this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1), "load_component", _data);
    CheckOptionParameters(this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1), _data, 29);

    ObviviaProcessingOption processingOption = _data.getProcessintOption();
    ObviviaParameters parameters = processingOption.getParameters();

    // When there are no parameters the option does nothing and throws nothing.
    if (parameters != null)
    {
      boolean doLoadOtherProduct = false;

      ObviviaLoadView loadView = _data.getLoadView();
      Element element = _data.getElement();

      // The element must be known to the current load view. If it is not, nothing is loaded.
      ObviviaElement obviviaElement = loadView.find(element);

      if (obviviaElement != null)
      {
        ObviviaParameter attributeNameParameter = parameters.getNewStyleParameterByName("attribute name");
        ObviviaParameter attributeValueParameter = parameters.getNewStyleParameterByName("value");

        // The "attribute name" parameter holds a numeric attribute id, not a name. The id is
        // resolved to a name through the view's element.
        if ((attributeNameParameter != null) && (attributeNameParameter.getValue() != null) && (attributeNameParameter.getValue().length() > 0))
        {
          String attributeIdString = attributeNameParameter.getValue();
          if ((attributeIdString != null) && (attributeIdString.length() > 0))
          {
            // A non-numeric id throws NumberFormatException here, not
            // ObviviaOptionNotFoundException.
            Double dAttributeId = new Double(attributeIdString);
            ObviviaAttribute obviviaAttr = obviviaElement.getAttribute(dAttributeId);
            if (obviviaAttr != null)
            {
              // The condition applies only when the element actually carries the resolved
              // attribute. If it is absent, doLoadOtherProduct stays false.
              Attribute attr = _data.getElement().getAttribute(obviviaAttr.getName());
              if (attr != null)
              {
                String processOptionAttributeValue = "";

                if ((attributeValueParameter != null) && (attributeValueParameter.getValue() != null) && (attributeValueParameter.getValue().length() > 0))
                {
                  processOptionAttributeValue = attributeValueParameter.getValue();
                }

                // at this point we have the attr, we have to check the values

                String elementAttributeValue = _data.getElement().getAttributeValue(attr.getName());
                // With a configured value, the element's value must equal it ignoring case. For
                // example, "Yes" matches "YES". Without a configured value, any non-empty element
                // value is enough.
                if ((processOptionAttributeValue != null) && (processOptionAttributeValue.length() > 0))
                {
                  // there has to be a match

                  if ((elementAttributeValue != null) && (elementAttributeValue.length() > 0))
                  {
                    if (elementAttributeValue.equalsIgnoreCase(processOptionAttributeValue))
                    {
                      // a match was made
                      doLoadOtherProduct = true;
                    }
                  }
                }
                else
                {
                  // there just has to be a value, or not, as we are no interested
                  if ((elementAttributeValue != null) && (elementAttributeValue.length() > 0))
                  {
                    doLoadOtherProduct = true;
                  }
                }
              }
            }
          }
        }

        // Every parameter named "version", in any letter case, is a candidate load view id. All
        // are collected in order, not only the first.
        if (doLoadOtherProduct)
        {
          Vector loadViewIds = new Vector();

          Vector allParameters = parameters.getParameters();
          if (allParameters != null)
          {
            for (int nI = 0; nI < allParameters.size(); nI++)
            {
              final ObviviaParameter versionParameter = (ObviviaParameter)allParameters.get(nI);
              if ((versionParameter != null) && (versionParameter.getName().equalsIgnoreCase("version")))
              {
                // A version value that is not numeric throws NumberFormatException here.
                loadViewIds.add(new Double(versionParameter.getValue()));
              }
            }
          }

          if (loadViewIds.size() > 0)
          {

            Double entityId = null;
            Double pointeeRuleRelationId = null;
            // By default the pointer info comes from the component of the matched view element.
            ObviviaComponent changedComponent = obviviaElement.getComponent();

            ObviviaLoadView subLoadView = null;

            // get the pointer info for that component
            if (_data.getElement().getName().startsWith("obvivia.change.comp."))
            {
              // get the mapped component of the change
              String ruleRelationIdString = _data.getElement().getAttributeValue("obvivia.ruleRelationId");
              // For change elements the component is instead looked up from obvivia.ruleRelationId
              // in the edit view. This attribute must be present and numeric, or parsing throws.
              Double ruleRelationId = new Double(Double.parseDouble(ruleRelationIdString));
              changedComponent = _data.getLoadView().getEditView().getMappedItem(ruleRelationId);
            }

            // Only raw class 1 components are handled, and the code treats these as pointees.
            // Other components fall through without loading.
            if (changedComponent.getRawClass() == ObviviaRawClass.POINTER) // we have to be a pointee
            {
              // get the client key off the element, we are going to need the client key to match on too

              String clientKeyString = _data.getElement().getAttributeValue("obvivia.clientKey");
              // The client key is part of the database match. Without one, nothing is loaded.
              if ((clientKeyString != null) && (clientKeyString.length() > 0))
              {

                Vector pointerInfo = changedComponent.getPointerInfoList();
                if (pointerInfo != null)
                {
                  // we need to get a client key based poiner

                  for (int nI = 0; nI < pointerInfo.size(); nI++)
                  {
                    PointerInfo pointeeInfo = (PointerInfo) pointerInfo.get(nI);

                    // Only pointers whose link criteria are "ck", compared ignoring case, are
                    // used. The first pointer and view pair that yields an entity ends all three
                    // loops.
                    if (pointeeInfo.getLinkCriteria().equalsIgnoreCase("ck"))
                    {
                      // ok we have a match
                      // we need the entity id for that particular pointee so that we can look up the target entity
                      // in the other collection product view, using the pointeeProductId as a part of the search criteria

                      Double pointeeProductId = pointeeInfo.getPointeeProductId();

                      // first need to get the load view

                      for (int nJ = 0; nJ < loadViewIds.size(); nJ++)
                      {
                        Double anotherViewId = (Double) loadViewIds.get(nJ);

                        // Ids of zero or less are skipped. A failure to fetch a view aborts the
                        // whole option instead of trying the next id.
                        if ((anotherViewId != null) && (anotherViewId > 0))
                        {
                          ObviviaLoadView testLoadView = null;
                          try
                          {
                            testLoadView = _data.getDataService().getLoadView(_data.getConnection(), anotherViewId);
                          }
                          catch (Exception ex)
                          {
                            throw new ObviviaOptionNotFoundException("Error while trying to get a load view in processing option load_other_collection_subcomponent : " + ex.getMessage());
                          }

                          if (testLoadView != null)
                          {
                            // does it represent the same product?

                            Double productId = testLoadView.getEditView().getId();

                            // The candidate view must belong to the same product as the pointee.
                            // Otherwise the next version id is tried.
                            if ((productId != null) && (productId.doubleValue() == pointeeProductId.doubleValue()))
                            {
                              // this is probably the one we have been looking for who's pointee exists in the collection
                              // load view so we should be ok, but we have to be sure of this by looking up in the
                              // database

                              pointeeRuleRelationId = pointeeInfo.getPointeeRuleRelationId();

                              // pointeeRuleRelationId keeps the last value assigned even when no
                              // entity is found. It is read later only together with a non-null
                              // entityId.
                              if ((pointeeRuleRelationId != null) && (pointeeRuleRelationId > 0))
                              {
                                // we are in business

                                try
                                {
                                  // obvivia.entityId must be present and numeric. Otherwise the
                                  // lookup fails and is rethrown as ObviviaOptionNotFoundException.
                                  // Only the first row of the result is used.
                                  Attribute attribute = _data.getElement().getAttribute("obvivia.entityId");

                                  String dynamicEntityIdSQL = "select rp.entity_id from raw_pointer rp, prod_entity pe where pe.raw_id = rp.raw_id and pe.entity_id = ?";

                                  PreparedStatement stat = _data.getConnection().prepareStatement(dynamicEntityIdSQL);
                                  stat.setDouble(1, Double.parseDouble(attribute.getValue()));
                                  ResultSet rsET = stat.executeQuery();

                                  Double testPointeeEntityId = null;

                                  if (rsET.next())
                                  {
                                    testPointeeEntityId = new Double(rsET.getDouble("entity_id"));
                                  }

                                  rsET.close();
                                  stat.close();

                                  if (testPointeeEntityId != null)
                                  {
                                    // great we get to try to see if we have a pointee that matches from the client key
                                    String pointeeSQL = new String("SELECT entity_id FROM prod_entity " + " WHERE rule_relation_id = " + pointeeRuleRelationId + " AND prod_id = " + pointeeProductId + " AND client_key = ?");
                                    PreparedStatement statement = _data.getConnection().prepareStatement(pointeeSQL);
                                    statement.setString(1, clientKeyString);
                                    ResultSet resultSet = statement.executeQuery();

                                    while (resultSet.next())
                                    {
                                      Double targetId = new Double(resultSet.getDouble("entity_id"));
                                      if (targetId.compareTo(testPointeeEntityId) == 0)
                                      {
                                        entityId = targetId;
                                        break;
                                      }
                                    }

                                    resultSet.close();
                                    statement.close();
                                  }
                                }
                                catch (Exception testEx)
                                {
                                  throw new ObviviaOptionNotFoundException("Error while trying to find matching pointee in database in processing option load_other_collection_subcomponent : " + testEx.getMessage());
                                }

                                // Both entityId and subLoadView are set together, which the load
                                // step below requires.
                                if (entityId != null)
                                {
                                  subLoadView = testLoadView;
                                  break;
                                }
                              }
                            }
                          }
                        }

                        if (entityId != null)
                        {
                          break;
                        }
                      }
                    }

                    if (entityId != null)
                    {
                      break;
                    }
                  }

                  // The load runs on a separate ObviviaLoadAPI over the same connection. The
                  // attachment and blob hashes are shared with it so that its results can be
                  // handed back.
                  if ((entityId != null) && (subLoadView != null))
                  {
                    // we can do the super load
                    ObviviaLoadAPI loadAPI = null;
                    try
                    {
                      loadAPI = new ObviviaLoadAPI(_data.getConnection());

                      if (loadAPI != null)
                      {
                        // we need to get the additional attachment info  and blob info across
                        loadAPI.dataAPI.setHashAttachments(_data.getDataService().getHashAttachments()); // attachment related
                        loadAPI.dataAPI.setEntityBlobHash(_data.getDataService().getEntityBlobHash());

                        com.obvivia.processing.ObviviaLoadController loadController = new com.obvivia.processing.ObviviaLoadController(loadAPI.dataAPI, loadAPI.connection);

                        if (loadController != null)
                        {
                          loadAPI.dataAPI.setDebugMode(_data.getDataService().getDebugMode());

                          // Load id 0 is given to the nested controller.
                          loadController.setLoadId(new Double(0.00));

                          // we need to build up our own little init document.  We need to add a an folder tag to that document

                          Element pointeeDocElement = null;

                          // Lets figure out what we need to do for an original tagname, the check for this attribute

                          String originalTagNameString = _data.getElement().getAttributeValue("obvivia.original.tagname");
                          if ((originalTagNameString != null) && (originalTagNameString.length() > 0))
                          {
                            // The obvivia.original.tagname attribute, when present and non-empty,
                            // overrides the element name as the root tag.
                            pointeeDocElement = new Element(originalTagNameString);
                          }
                          else
                          {
                            pointeeDocElement = new Element(_data.getElement().getName());
                          }

                          // now we move the stuff from our passed in element over to this document element

                          List allContent = _data.getElement().getContent();
                          // Each pass detaches the current first child, so reading index 0 walks
                          // every child. The element is left empty afterwards, because its content
                          // moves to the new root.
                          int size = allContent.size() - 1;

                          for (int nI = 0; nI <= size; nI++)
                          {
                            Content contentItem = _data.getElement().getContent(0);
                            contentItem.detach();
                            pointeeDocElement.addContent(contentItem);
                          }

                          // we have to add the attributes here as well to the new document

                          List attributes = _data.getElement().getAttributes();
                          for (int nJ = 0; nJ < attributes.size(); nJ++)
                          {
                            Attribute attribute = (Attribute) attributes.get(nJ);
                            if (attribute != null)
                            {
                              // Attributes are copied by name and value only, and their namespace
                              // is dropped.
                              Attribute newAttribute = new Attribute(attribute.getName(), attribute.getValue());
                              pointeeDocElement = pointeeDocElement.setAttribute(newAttribute);
                            }
                          }

                          // The element is looked up first under the pointee's rule relation id.
                          // If that fails, the view's wrapper elements are searched for one with
                          // the same rule relation id. When neither matches, no load runs and
                          // the content is moved back to the element.
                          ObviviaElement ve = subLoadView.find(pointeeDocElement, pointeeRuleRelationId);

                          // This is not going to work because we can have an element that is contained with an folder. We need to try something a little different, we need to check for parts in a folder

                          if (ve == null)
                          {
                            // we don't have an exact element, but we can exclusice or inclusion do folder stuff

                            Collection wrapperMap = subLoadView.getWrapperMap().values(); // holds all of the folder (for example) components in the collection

                            // we need to iterate over that

                            Iterator wrapperIterator = wrapperMap.iterator();
                            while (wrapperIterator.hasNext())
                            {
                              // we have an element
                              ObviviaElement vElement = (ObviviaElement) wrapperIterator.next();
                              Double testRRID = vElement.getRuleRelationId();
                              if (testRRID.doubleValue() == pointeeRuleRelationId.doubleValue())
                              {
                                ve = vElement;
                                break;
                              }
                            }
                          }

                          if (ve == null)
                          {
                            _data.getElement().addContent(pointeeDocElement.removeContent());
                          }

                          if (ve != null)
                          {

                            ObviviaDocumentFactory vdf = new ObviviaDocumentFactory(loadAPI.dataAPI);

                            if (vdf != null)
                            {
                              com.obvivia.design.ObviviaDocument obviviaDoc = vdf.createEmptyDocument(pointeeDocElement.getName(), ve.getName(), subLoadView.getSystemId(), subLoadView.getPublicId());
                              // we need to strip any obvivia attributes from this
                              DataUtilities.StripObviviaAttributes(pointeeDocElement);

                              Document doc = new Document(pointeeDocElement);
                              obviviaDoc.setDocument(doc);  // we have a document to attach to the load.

                              // The load id set here is the id of the target collection's load
                              // view.
                              obviviaDoc.setLoadId(subLoadView.getId()); // the load id of the load view for the collection

                              // The top-level component is tied to the matched pointee entity, so
                              // the load targets that entity.
                              loadAPI.dataAPI.prepareTopLevelComponent(obviviaDoc, subLoadView, entityId);

                              loadController.setLoadOtherProduct(true);

                              final com.obvivia.processing.ObviviaLoadController originalLoadController = (com.obvivia.processing.ObviviaLoadController) _data.getDataService().getController();

                              // use the controller version of load to do the load for that set of components

                              loadController.load(subLoadView, obviviaDoc, _data.getDataService().getUserName(), false, false); // need the user name

                              // we need to add the pointee info for the pointed at, we do this by grabbing the entity id out of the pointee and that is all that is needed
                              // attributes from the original document are really not meaningfull, but we might as well put in pointee info

                              List pointeeAttributes = pointeeDocElement.getAttributes();
                              // These attributes are read after stripping and after the load. Only
                              // attributes left or added by then are copied back with the
                              // "pointee." prefix.
                              for (int nJ = 0; nJ < pointeeAttributes.size(); nJ++)
                              {
                                Attribute attribute = (Attribute) pointeeAttributes.get(nJ);
                                if (attribute != null)
                                {
                                  StringBuffer buffer = new StringBuffer("pointee.");
                                  buffer.append(attribute.getName());
                                  Attribute newAttribute = new Attribute(buffer.toString(), attribute.getValue());
                                  _data.setElement(_data.getElement().setAttribute(newAttribute));
                                }
                              }
                            }
                          }
                        }

                        // get the hash attachments and blob info back from the other collection load, do the attachments and blobs get added into the xml?  If they do, we keep them, if they are in another place, we don't, nothing to do

                        _data.getDataService().setHashAttachments(loadAPI.dataAPI.getHashAttachments()); // attachment related
                        // need to add similar logic for the blobs too

                      }
                    }
                    catch (Exception ex)
                    {
                      // Only the message survives; the cause and stack trace are lost.
                      throw new ObviviaOptionNotFoundException(ex.getMessage());
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
