package com.obvivia.processing.options;

import com.obvivia.api.ObviviaLoadAPI;
import com.obvivia.database.DataService;
import com.obvivia.design.PointerInfo;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaDocumentFactory;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.utilities.DataUtilities;

import java.sql.Connection;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Loads the element as a top-level document into the load view named by the "version" parameter.
 * It then returns any excluded content to the element and records pointee info on it.
 */
public class load_other_product extends BaseOption implements ProcOptInterface
{
  // Loads the element into the load view of another product and copies the
  // resulting pointee info back onto the element.
  public void fireProcessingOption(ProcessingOptionData _data)
      throws ObviviaOptionNotFoundException
  {
    CheckOptionEventSupport(this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1), "load_component", _data);
    CheckOptionParameters(this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1), _data, 29);

    doOtherProductLoad(_data.getProcessintOption(), _data.getLoadView(), _data.getElement(), _data.getConnection(), _data.getDataService());

  }

  /**
   * The content of _element is moved into the new document. Afterwards _element gains excluded
   * elements and "pointee."-prefixed attributes. Any failure is rethrown as
   * ObviviaOptionNotFoundException carrying only the message.
   */
  protected void doOtherProductLoad(ObviviaProcessingOption _processingOption, ObviviaLoadView _loadView, Element _element, Connection _connection, DataService _dataService) throws ObviviaOptionNotFoundException
  {
    ObviviaParameters parameters = _processingOption.getParameters();
    if (parameters != null)
    {
      ObviviaParameter versionParameter = parameters.getNewStyleParameterByName("version");
      if (versionParameter != null)
      {
        String versionIdString = versionParameter.getValue();
        if ((versionIdString != null) && (versionIdString.length() > 0))
        {
          // Only the first "version" parameter is used, and it serves as both the view id and the
          // document load id. A non-numeric value throws NumberFormatException before the try
          // block.
          Double dVersionId = new Double(versionIdString);

          // we can do the super load

          ObviviaLoadAPI loadAPI = null;
          try
          {
            loadAPI = new ObviviaLoadAPI(_connection);

            if (loadAPI != null)
            {

              // The counter is passed into the nested load and copied back afterwards, so nested
              // loads share a single count.
              loadAPI.dataAPI.setOtherCollectionLoadCounter(_dataService.getOtherCollectionLoadCounter());

              // we need to get the additional attachment info across

              loadAPI.dataAPI.setHashAttachments(_dataService.getHashAttachments()); // attachment related
              loadAPI.dataAPI.setEntityBlobHash(_dataService.getEntityBlobHash());

              com.obvivia.processing.ObviviaLoadController loadController = new com.obvivia.processing.ObviviaLoadController(loadAPI.dataAPI, loadAPI.connection);

              if (loadController != null)
              {

                loadAPI.dataAPI.setDebugMode(_dataService.getDebugMode());

                // Load id 0 is given to the nested controller.
                loadController.setLoadId(Double.valueOf("0"));

                ObviviaLoadView loadView = _dataService.getLoadView(_connection, dVersionId);

                // we need to build up our own little init document.  We need to add a an folder tag to that document

                Element pointeeDocElement = null;

                // Lets figure out what we need to do for an original tagname, the check for this attribute

                final String originalTagNameString = _element.getAttributeValue("obvivia.original.tagname");
                if ((originalTagNameString != null) && (originalTagNameString.length() > 0))
                {
                  pointeeDocElement = new Element(originalTagNameString);
                }
                else
                {
                  pointeeDocElement = new Element(_element.getName());
                }

                // now we move the stuff from our passed in element over to this document element

                final List allContent = _element.getContent();

                if ((allContent != null) && (allContent.size() > 0))
                {
                  // All children are snapshotted before detaching them. Detaching while adding by
                  // index would shift the live list and skip every other child.
                  final Vector contentHolder = new Vector(allContent.size());

                  for (int nI = 0; nI < allContent.size(); nI++)
                  {
                    contentHolder.add(nI, _element.getContent(nI));
                  }

                  while (_element.getContent().size() > 0)
                  {
                    final Content content = (Content) _element.getContent().get(0);
                    content.detach();
                  }

                  for (int nI = 0; nI < contentHolder.size(); nI++)
                  {
                    final Content content = (Content) contentHolder.get(nI);
                    pointeeDocElement.addContent(content);
                  }
                }

                // we have to add the attributes here as well to the new document

                final List attributes = _element.getAttributes();

                for (int nJ = 0; nJ < attributes.size(); nJ++)
                {
                  final Attribute attribute = (Attribute) attributes.get(nJ);
                  if (attribute != null)
                  {
                    final Namespace nameSpace = attribute.getNamespace();
                    Attribute newAttribute = null;

                    // Here the namespace is kept, unlike in load_other_collection_subcomponent.
                    if (nameSpace != null)
                    {
                      newAttribute = new Attribute(attribute.getName(), attribute.getValue(), nameSpace);
                    }
                    else
                    {
                      newAttribute = new Attribute(attribute.getName(), attribute.getValue());
                    }
                    pointeeDocElement = pointeeDocElement.setAttribute(newAttribute);
                  }
                }

                // make sure the root component supports the sequence primary event

                CheckForSequencePrimaryEvent(pointeeDocElement, loadView);

                ObviviaElement ve = loadView.find(pointeeDocElement, true);

                if (ve != null)
                {
                  ObviviaDocumentFactory vdf = new ObviviaDocumentFactory(loadAPI.dataAPI);

                  if (vdf != null)
                  {
                    com.obvivia.design.ObviviaDocument obviviaDoc = vdf.createEmptyDocument(pointeeDocElement.getName(), ve.getName(), loadView.getSystemId(), loadView.getPublicId());

                    // we need to strip any obvivia attributes from this

                    DataUtilities.StripObviviaAttributes(pointeeDocElement);

                    // need to set some attribute to identify that this has to eventually promote the element

                    pointeeDocElement.setAttribute("obvivia.load_other_product", "yes");  // need to use token, but here will do for now

                    final Document doc = new Document(pointeeDocElement);

                    obviviaDoc.setDocument(doc);  // we have a document to attach to the load.

                    obviviaDoc.setLoadId(dVersionId); // the load id of the load view for the collection

                    // Entity 0 is passed here, unlike the subcomponent option, which passes a
                    // matched entity.
                    loadAPI.dataAPI.prepareTopLevelComponent(obviviaDoc, loadView, new Double(0.00));

                    loadController.setLoadOtherProduct(true);

                    final com.obvivia.processing.ObviviaLoadController originalLoadController = (com.obvivia.processing.ObviviaLoadController) _dataService.getController();


                    loadAPI.dataAPI.setBaseLoadImageId(_dataService.getBaseLoadImageId());

                    // use the controller version of load to do the load for that set of components

                    loadController.load(loadView, obviviaDoc, _dataService.getUserName(), false, false); // need the user name

                    // we need to add the result of the branch load to the main load
                    // the main load at this point has excluded that new content, what we
                    // need to do is to read the content back in to the parent elements at this point

                    Vector excludedElements = loadController.getExcludedElements();
                    // Elements the nested load excluded are appended back onto _element, in the
                    // caller's view. The parent controller then tracks them and promotes their
                    // untracked children as though they had been loaded normally.
                    if (excludedElements != null)
                    {
                      for (int nI = 0; nI < excludedElements.size(); nI++)
                      {
                        Element excludedElement = (Element) excludedElements.get(nI);
                        if (excludedElement != null)
                        {
                          // this is where we add back the excluded element, and do the other steps we would do for a normal element/component add

                          DataUtilities.StripObviviaAttributes(excludedElement);

                          _element.addContent(excludedElement);

                          final com.obvivia.processing.ObviviaLoadController parentLoadController = (com.obvivia.processing.ObviviaLoadController) _dataService.getController();

                          if (parentLoadController != null)
                          {
                            parentLoadController.DetermineTrackedElements(_loadView, excludedElement, _element.getName());
                            parentLoadController.PromoteUntrackedChildren(_loadView, excludedElement);
                          }
                        }
                      }
                    }

                    // we need to add the pointee info for the pointed at, we do this by grabbing the entity id out of the pointee and that is all that is needed
                    // attributes from the original document are really not meaningfull, but we might as well put in pointee info

                    List pointeeAttributes = pointeeDocElement.getAttributes();
                    for (int nJ = 0; nJ < pointeeAttributes.size(); nJ++)
                    {
                      Attribute attribute = (Attribute) pointeeAttributes.get(nJ);
                      if (attribute != null)
                      {
                        StringBuffer buffer = new StringBuffer("pointee.");
                        buffer.append(attribute.getName());
                        Attribute newAttribute = new Attribute(buffer.toString(), attribute.getValue());
                        _element = _element.setAttribute(newAttribute);
                      }
                    }

                    // set the pointee client key and pointee rrid if these are still not set

                    if (_element.getAttributeValue("pointee.obvivia.clientKey") == null)
                    {
                      // lets get the pointee's client key and set that on

                      String pointeeEntityIdString = _element.getAttributeValue("pointee.obvivia.entityId");

                      if ((pointeeEntityIdString != null) && (pointeeEntityIdString.length() > 0))
                      {
                        Double pointeeEntityId = new Double(pointeeEntityIdString);
                        ObviviaEntityFactory vef = new ObviviaEntityFactory(_connection);
                        ObviviaEntity pointeeObviviaEntity = vef.getEntityFromId(pointeeEntityId);
                        if (pointeeObviviaEntity != null)
                        {
                          // we can set the pointee's client key
                          _element.setAttribute("pointee.obvivia.clientKey", pointeeObviviaEntity.getClientKey());
                        }
                      }
                    }

                    // we are going to need to check to see if the pointee criteria is a client key.  This travels in the obviviaAttributes (we don't have access to the calling component in the super load)

                    String pointeeRRIDString = _element.getAttributeValue("pointee.obvivia.ruleRelationId");
                    // For a pointer with "ck" criteria whose rule relation id matches, the
                    // element's own client key is replaced by the pointee's. The loop stops at the
                    // first matching rule relation id, whatever its criteria.
                    if ((pointeeRRIDString != null) && (pointeeRRIDString.length() > 0))
                    {
                      // the change callback is going to use the component
                      final ObviviaComponent vc = (ObviviaComponent) _loadView.getEditView().findFromElement(_element);
                      if (vc != null)
                      {
                        Vector pointees = vc.getPointerInfoList();
                        if (pointees != null)
                        {
                          for (int nI = 0; nI < pointees.size(); nI++)
                          {
                            PointerInfo pointerInfo = (PointerInfo) pointees.get(nI);
                            if (pointerInfo != null)
                            {
                              // we have one we might care about
                              if (pointerInfo.getPointeeRuleRelationId().doubleValue() == Double.parseDouble(pointeeRRIDString))
                              {
                                // get the polinker criteria, we are only interested in client key for this stuff
                                if (pointerInfo.getLinkCriteria().equalsIgnoreCase("ck"))
                                {
                                  // we are going to need the value of the pointee client key

                                  String pointeeClientKeyString = _element.getAttributeValue("pointee.obvivia.clientKey");

                                  if ((pointeeClientKeyString != null) && (pointeeClientKeyString.length() > 0))
                                  {
                                    // we are just going to set the client key as the pointee client key
                                    _element.setAttribute("obvivia.clientKey", pointeeClientKeyString);
                                  }
                                }
                                break;
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }

              // get the hash attachments and blob info back from the other collection load, do the attachments and blobs get added into the xml?  If they do, we keep them, if they are in another place, we don't, nothing to do

              _dataService.setHashAttachments(loadAPI.dataAPI.getHashAttachments()); // attachment related
              // need to add similar logic for the blobs too

              _dataService.setOtherCollectionLoadCounter(loadAPI.dataAPI.getOtherCollectionLoadCounter());

            }
          }
          catch (Exception ex)
          {
            throw new ObviviaOptionNotFoundException(ex.getMessage());
          }
        }
      }
    }
  }

  /**
   * Rejects a root that is missing from the view, has no component, has parent components, or has
   * no sequence_primary processing option.
   */
  protected void CheckForSequencePrimaryEvent(Element _rootElement, ObviviaLoadView _loadView) throws ObviviaOptionNotFoundException
  {

    // we can only do this if the component of this element has some way to generate the sequence primary event

    ObviviaElement rootObviviaEle = _loadView.find(_rootElement, true);
    if (rootObviviaEle == null)
    {
      throw new ObviviaOptionNotFoundException("During call to load_other_product, " + _rootElement.getName() + " does not have a matching element in load view #" + _loadView.getId());
    }
    else
    {
      ObviviaComponent rootComponent = rootObviviaEle.getComponent();
      if (rootComponent != null)
      {
        // we have a component to check

        // the component must be a primary component

        if (_loadView.getEditView().getParentComponents(rootComponent).size() == 0)
        {
          Vector processingOptions = rootComponent.getProcessingOptions("sequence_primary"); // this goes hand in hand with sequence_alphabetical, sequence_alphabetical_mm_desc and last_record
          if ((processingOptions != null) && (processingOptions.size() > 0))
          {
            // we are all set
          }
          else
          {
            throw new ObviviaOptionNotFoundException("During call to load_other_product, " + _rootElement.getName() + " does " + "not support the sequence_primary event. Component must have last_record, " + "sequence_alphabetical, or sequence_alphabetical_mm_desc processing option");
          }
        }
        else
        {
          throw new ObviviaOptionNotFoundException("During call to load_other_product, " + _rootElement.getName() + " must be a primary component but is not.");
        }
      }
      else
      {
        throw new ObviviaOptionNotFoundException("Could not determine the component for element " + _rootElement.getName() + " during call to load_other_product");
      }
    }
  }
}
