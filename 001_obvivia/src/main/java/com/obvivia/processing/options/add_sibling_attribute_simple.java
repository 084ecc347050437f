package com.obvivia.processing.options;

import com.obvivia.design.SiblingAttributeInfo;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Parent;

/**
 *
 * Sets an attribute on all the siblings of an element, based on the parameters passed.
 *
 */

public class add_sibling_attribute_simple extends BaseOption implements ProcOptInterface
{

  /**
   * Only clone and load process types are accepted; in a load, pre_delete returns at once and
   * post_add and post_edit go to the element path below, while any other process type goes to the
   * entity path in the else branch.
   */
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
  {
    // Verify that we support this process type
    Vector supportedProcesses = new Vector(2);

    supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
    supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
    CheckOptionProcessTypeSupport("add_sibling_attribute_simple", supportedProcesses, _data);

    // The load path works on the loaded XML element and its edit view, and the other path works on
    // the in-memory ObviviaEntity tree instead.
    if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
    {
      // Make sure that we support this method being called during the specified event
      Vector supportedEvents = new Vector(3);
      supportedEvents.add("post_add");
      supportedEvents.add("post_edit");
      supportedEvents.add("pre_delete");

      CheckOptionEventSupport("add_sibling_attribute_simple", supportedEvents, _data);

      // Nothing to do for a pre-delete
      if (_data.getProcessintOption().getUsage().equalsIgnoreCase("pre_delete"))
      {
        return;
      }

      // Check to see that we have the required parameters
      if (_data.getProcessintOption().getUsage().equalsIgnoreCase("post_edit"))
      {
        // post edit parameters
        CheckOptionParameters("add_sibling_attribute_simple", _data, 109);
      }
      else
      {
        // post add parameters
        CheckOptionParameters("add_sibling_attribute_simple", _data, 45);

      }

      // This flag is set but never read afterwards; a parent marked as added simply skips the
      // sibling update.
      boolean isNewParent = false;
      Parent parent = _data.getElement().getParent();

      // The top level of a profile may not have a parent element
      if ((parent != null) && (parent instanceof Element))
      {
        Element parentElement = (org.jdom.Element) parent;

        Attribute attr = parentElement.getAttribute("obvivia.action");

        // A parent whose obvivia.action is "a" was just added, so nothing is updated for its
        // siblings here.
        if (attr != null && "a".equals(attr.getValue()))
        {
          isNewParent = true;
        }
        else
        {
          // Without a component mapped to the element, no sibling attributes can be resolved, so
          // nothing is changed.
          ObviviaComponent component = (ObviviaComponent) _data.getEditView().findFromElement(_data.getElement());
          if (component != null)
          {
            // Get the sibling attribute id and value parameters
            Double attributeId = getSiblingAttributeId(_data);
            String attributeToSetValue = getSiblingAttributeValue(_data);

            if (attributeId != null && attributeToSetValue != null)
            {
              // Iterate the siblings of the element looking for the attribute,
              // and set them accordingly

              List contents = parent.getContent();

              if (contents != null)
              {
                for (int nI = 0; nI < contents.size(); nI++)
                {
                  Content content = (Content) contents.get(nI);

                  if ((content != null) && (content instanceof Element))
                  {
                    Element childElement = (Element) content;

                    // The element that fired the option is skipped; only its siblings get the
                    // attribute value.
                    if (childElement != _data.getElement())
                    {
                      ObviviaComponent childComponent = (ObviviaComponent) _data.getEditView().findFromElement(childElement);

                      if (childComponent != null)
                      {
                        Hashtable hash = childComponent.getAttributesByIdHash();

                        if (hash != null)
                        {
                          Enumeration enumeration = hash.elements();

                          if (enumeration != null)
                          {
                            while (enumeration.hasMoreElements())
                            {
                              ObviviaAttribute obviviaAttribute = (ObviviaAttribute) enumeration.nextElement();

                              if (obviviaAttribute != null)
                              {
                                // Attribute ids are compared as double values, so two different
                                // Double instances holding the same id still match.
                                if (obviviaAttribute.getId().doubleValue() == attributeId.doubleValue())
                                {
                                  // Set the attribute to the value passed in the parameter
                                  childElement.setAttribute(obviviaAttribute.getName(), attributeToSetValue);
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

              // Insert the attribute into prod_entity_attribute for the siblings
              // that do not already have it
              try
              {
                PreparedStatement pstmt = null;

                // Exclude the rule relations of siblings that do not have this attribute
                Vector rrIDsToExclude = getExcludedRuleRelationIds(_data, component, attributeId);
                // Each sibling rule relation without the attribute adds an " AND rule_relation_id
                // <> id" term, so those siblings get no row in prod_entity_attribute and keep
                // their status flag.
                String excludeString = "";
                if (rrIDsToExclude != null || rrIDsToExclude.size() > 0)
                {
                  for (int nI = 0; nI < rrIDsToExclude.size(); nI++)
                  {
                    Double rrID = (Double) rrIDsToExclude.get(nI);
                    excludeString += " AND rule_relation_id <> " + rrID.toString() + " ";
                  }
                }
                // Now build the command text with the exclude_string inserted
                String cmd =
                    "INSERT INTO prod_entity_attribute "
                    + " (SELECT pe.entity_id, ?, 1, ?, ?, ? "
                    + " FROM prod_entity pe "
                    + " WHERE parent_entity_id = ? "
                    + excludeString
                    + " AND pe.entity_id NOT IN "
                    + " (SELECT pea.entity_id "
                    + " FROM prod_entity_attribute pea "
                    + " WHERE pea.entity_id = pe.entity_id "
                    + " AND pea.attribute_link_id = ?))";
                try
                {
                  pstmt = _data.getConnection().prepareStatement(cmd);
                  pstmt.setDouble(1, attributeId.doubleValue());
                  pstmt.setString(2, "yes");
                  pstmt.setTimestamp(3, _data.getDataService().getCreateDate());
                  pstmt.setString(4, "yes");
                  // The same attribute id binds both the inserted value and the NOT IN subquery,
                  // so a sibling that already has a row for it gets no duplicate.
                  pstmt.setDouble(5, DataUtilities.getEntityId(parentElement));
                  pstmt.setDouble(6, attributeId.doubleValue());
                  pstmt.executeUpdate();
                  pstmt.close();
                }
                catch (Exception e)
                {
                  // An insert failure is printed and the status update below is skipped.
                  System.out.println("Error while trying to insert into prod_entity_attribute: " + e.getMessage());
                  throw new ObviviaException("Error in add_sibling_attribute_simple: " + e.getMessage());
                }
                finally
                {
                  try
                  {
                    if (pstmt != null)
                    {
                      pstmt.close();
                    }
                  }
                  catch (SQLException sse)
                  {
                    throw new ObviviaException("Error in add_sibling_attribute_simple: " + sse.getMessage());
                  }
                }

                // Now set the status flag of the affected siblings to 'd'
                PreparedStatement pstmt2 = null;
                // The update reuses excludeString, so it touches the same siblings as the insert;
                // rows already flagged 'd' are skipped.
                String sqlChangeFlag = new String("UPDATE prod_entity SET entity_status_flag = 'd' "
                    + " WHERE parent_entity_id = ? "
                    + excludeString
                    + " AND entity_status_flag <> 'd' ");

                try
                {
                  pstmt2 = _data.getConnection().prepareStatement(sqlChangeFlag);
                  pstmt2.setDouble(1, DataUtilities.getEntityId(parentElement));
                  pstmt2.executeUpdate();
                  pstmt2.close();
                }
                catch (Exception e)
                {
                  System.out.println("Error while trying to insert into UPDATE prod_entity SET entity_status_flag = 'd': " + e.getMessage());
                }
                finally
                {
                  try
                  {
                    if (pstmt2 != null)
                    {
                      pstmt2.close();
                    }
                  }
                  catch (SQLException sse)
                  {
                    throw new ObviviaException("Error in add_sibling_attribute_simple: " + sse.getMessage());
                  }
                }

              }
              catch (ObviviaException ex)
              {
                // A failed insert or a failure to close a statement is logged through debugOut and
                // not passed to the caller.
                _data.getDataService().debugOut(ex);
              }
            }
          }
        }
      }

    }
    else
    {
      // Make sure that we support this method being called during the specified event
      Vector supportedEvents = new Vector(3);
      supportedEvents.add("post_add");
      supportedEvents.add("post_edit");
      supportedEvents.add("pre_delete");
      CheckOptionEventSupport("add_sibling_attribute_simple", supportedEvents, _data);

      // Check to see that we have the required parameters
      CheckOptionParameters("add_sibling_attribute_simple", _data, 172);

      // Get the attribute being referenced and the value contained
      Double attributeId = getSiblingAttributeId(_data);
      String attributeToSetValue = getSiblingAttributeValue(_data);
      // A missing sibling_attribute or value parameter makes the option do nothing.
      if (attributeId == null || attributeToSetValue == null)
      {
        return;
      }

      // Get the parent entity id
      Double parentEntityId = _data.getObviviaEntity().getParentEntityId();
      // An entity with no parent or a parent id of zero or less has no siblings to update.
      if (parentEntityId == null || parentEntityId <= 0)
      {
        return;
      }

      // Get the component mapped to our rule relation
      ObviviaComponent component = _data.getEditView().getMappedItem(_data.getObviviaEntity().getRuleRelationId());

      // Build the sibling attribute info for the sibling components
      // that have the attribute being sought
      Hashtable hash = buildSiblingAttributeInfo(_data, component, attributeId, _data.getObviviaEntity().getParentEntityId(), attributeToSetValue);
      // The map holds one SiblingAttributeInfo per sibling rule relation that has the attribute
      // (see buildSiblingAttributeInfo).
      if (hash != null)
      {
        Enumeration enumeration = hash.elements();

        Double entityId = _data.getObviviaEntity().getId();
        if (entityId != null && entityId > 0)
        {
          try
          {
            while (enumeration.hasMoreElements())
            {
              // Insert the attribute references into prod_entity_attribute

              com.obvivia.design.SiblingAttributeInfo info = (com.obvivia.design.SiblingAttributeInfo) enumeration.nextElement();
              // This writes the rows for one rule relation; the loop that follows brings the
              // in-memory sibling entities into line with those rows.
              _data.getDataService().getPersistProcessor().writeChildAttribute(info, entityId);

              // Now fix the objects in memory
              ObviviaEntity parent = _data.getObviviaEntity().getParentObviviaEntity();
              if (parent != null)
              {
                Vector siblings = _data.getObviviaEntity().getParentObviviaEntity().getChildren();
                if (siblings != null && siblings.size() > 0)
                {
                  for (int nI = 0; nI < siblings.size(); nI++)
                  {
                    ObviviaEntity sibling = (ObviviaEntity) siblings.get(nI);
                    // Make sure that we don't get ourself as a sibling in this list.
                    if (sibling.getStatus() != ObviviaEntity.STATUSADDED && sibling.getId().doubleValue() != _data.getObviviaEntity().getId().doubleValue())
                    {
                      if (sibling.getRuleRelationId().doubleValue() == info.getRuleRelationId().doubleValue())
                      {
                        ObviviaAttribute attr = sibling.getComponent().getAttribute(info.getAttributeId());
                        ObviviaEntityAttribute vea = new ObviviaEntityAttribute(info.getAttributeId(), new Double(attr.getSequence()), attr.getName(), info.getAttributeValue());

                        if (vea != null)
                        {
                          // Add it and set its mod status
                          if (sibling.getAttributes().containsKey(info.getAttributeId()))
                          {
                            vea.setStatus(ObviviaEntityAttribute.STATUSCHANGED);
                            sibling.addAttribute(vea);
                          }
                          else
                          {
                            vea.setStatus(ObviviaEntityAttribute.STATUSADDED);
                            sibling.addAttribute(vea);
                          }

                          // Mark an unchanged sibling as changed
                          if (sibling.getStatus() == ObviviaEntity.STATUSUNCHANGED)
                          {
                            sibling.setStatus(ObviviaEntity.STATUSCHANGED);
                          }
                        }
                      }
                    }
                  }
                }
              }

            }
          }
          catch (Exception ex)
          {
            // Any failure while writing or updating siblings is logged, and the remaining rule
            // relations are not processed.
            _data.getDataService().debugOut(ex);
          }
        }
      }
    }
  }

  /**
   * Returns the "sibling_attribute" parameter as a Double id, or null when there are no parameters
   * or the parameter is missing; a value that is not numeric throws NumberFormatException.
   */
  private Double getSiblingAttributeId(ProcessingOptionData _data)
  {
    Double attributeId = null;

    // Parameters
    ObviviaParameters params = _data.getProcessintOption().getParameters();

    if (params != null)
    {

      ObviviaParameter paramSA = params.getNewStyleParameterByName("sibling_attribute");

      if (paramSA != null)
      {
        attributeId = new Double(paramSA.getValue());
      }
    }

    return attributeId;
  }

  /**
   * Returns the "value" parameter text, or null when there are no parameters or the parameter is
   * missing.
   */
  private String getSiblingAttributeValue(ProcessingOptionData _data)
  {
    String attributeToSetValue = null;

    // Parameters
    ObviviaParameters params = _data.getProcessintOption().getParameters();

    if (params != null)
    {
      ObviviaParameter paramV = params.getNewStyleParameterByName("value");

      if (paramV != null)
      {
        attributeToSetValue = paramV.getValue();
      }
    }

    return attributeToSetValue;
  }

  @SuppressWarnings("unchecked")
  private Hashtable buildSiblingAttributeInfo(ProcessingOptionData _data, ObviviaComponent _component, Double _attributeId, Double _parentEntityId, String _attributeToSetValue)
  {
    Hashtable siblingAttributeUpdateHash = new Hashtable();

    Vector victor = _data.getEditView().getSiblingComponents(_component);
    for (int nI = 0; nI < victor.size(); nI++)
    {
      ObviviaComponent sibling = (ObviviaComponent) victor.elementAt(nI);

      if (sibling != null)
      {
        ObviviaAttribute attr = sibling.getAttribute(_attributeId);

        if (attr != null)
        {
          // One entry per rule_relation_id for this parent_entity_id
          String key = _parentEntityId.toString() + "." + sibling.getRuleRelationId().toString();

          SiblingAttributeInfo infoTest = (SiblingAttributeInfo) siblingAttributeUpdateHash.get(key);

          // When two sibling components share a rule relation, the first one found wins and later
          // ones add nothing.
          if (infoTest == null)
          {
            SiblingAttributeInfo info = new SiblingAttributeInfo();

            info.setAttributeId(_attributeId);
            info.setAttributeValue(_attributeToSetValue);
            info.setParentEntityId(_parentEntityId);
            info.setRuleRelationId(sibling.getRuleRelationId());

            siblingAttributeUpdateHash.put(key, info);
          }
        }
      }
    }

    return siblingAttributeUpdateHash;
  }

  /**
   * Lists the rule relation ids of sibling components that do not define _attributeId; the load
   * path uses them to leave those siblings out of both SQL statements.
   */
  private Vector getExcludedRuleRelationIds(ProcessingOptionData _data, ObviviaComponent _component, Double _attributeId)
  {
    Vector returnList = new Vector();

    Vector victor = _data.getEditView().getSiblingComponents(_component);
    for (int nI = 0; nI < victor.size(); nI++)
    {
      ObviviaComponent sibling = (ObviviaComponent) victor.elementAt(nI);

      if (sibling != null)
      {
        ObviviaAttribute attr = sibling.getAttribute(_attributeId);

        if (attr == null)
        {
          returnList.add(sibling.getRuleRelationId());
        }
      }
    }

    return returnList;
  }
}
