package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Parent;

/**
 * Sets the specified attribute on the ancestor of this relationship to a timestamp.
 * Parameter 1 (attribute name ) attribute link id of the attribute to set
 * Parameter 2 (rule relation id of the ancestor component )
 */
public class update_ancestor_attribute extends BaseOption {

  /**
   * Fails fast through the Check calls unless the process type is clone or load and the usage
   * event is post_add, post_edit or pre_delete; only then are the parameters read.
   */
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

    Vector supportedProcesses = new Vector (2);
    supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
    supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
    CheckOptionProcessTypeSupport("update_ancestor_attribute", supportedProcesses, _data);
    
    Vector supportedEvents = new Vector (3);
    supportedEvents.add("post_add");
    supportedEvents.add("post_edit");
    supportedEvents.add("pre_delete");
    CheckOptionEventSupport("update_ancestor_attribute", supportedEvents, _data);
    
    ObviviaParameters prmsObj = _data.getProcessintOption().getParameters();
    // A missing parameter set, or either named parameter being absent, makes the option a silent
    // no-op rather than an error.
    if (prmsObj == null) return;
    
    ObviviaParameter paramAttr = prmsObj.getNewStyleParameterByName("attribute name");
    ObviviaParameter paramAncestor = prmsObj.getNewStyleParameterByName("ancestor_component");
    if (paramAttr == null || paramAncestor == null) return;
    
    // Both values must parse as numbers; a non-numeric parameter raises NumberFormatException,
    // which is not wrapped in ObviviaOptionNotFoundException.
    Double ancestorRuleRelationId = new Double(paramAncestor.getValue());
    Double ancestorAttributeLinkId = new Double(paramAttr.getValue());
    
    String attrValue = "";
    
    // When loading, the way the ancestor is found depends on the event:
    // post_add and post_edit walk up the element tree, other events query the database.
    if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {
      // Only post_add and post_edit walk the element tree; any other load event falls through to
      // the database query on the entity id.
      String event = _data.getProcessintOption().getUsage();
      if (event.equalsIgnoreCase("post_add") ||
          event.equalsIgnoreCase("post_edit") ) {
        // Set the attribute on the ancestor component
        CheckOptionParameters("update_ancestor_attribute", _data, 37);
        Element ancestorElement = null;
        Element tempElement = null;
        Parent parent = _data.getElement().getParent();
        // Walks up through non-Element parents such as the document and stops at the first
        // ancestor whose obvivia.ruleRelationId equals the parameter, so the nearest match wins.
        while ((ancestorElement == null) && (parent != null)) {
          if (parent instanceof Element == false) { parent = parent.getParent(); continue; }
          tempElement = (Element) parent;
          String rridString = tempElement.getAttributeValue("obvivia.ruleRelationId");
          if (rridString != null && rridString.length() > 0) {
          // A non-numeric obvivia.ruleRelationId value throws NumberFormatException out of the
          // loop.
          Double rrid = new Double(rridString);
          if (rrid.doubleValue() == ancestorRuleRelationId.doubleValue()) {
           ancestorElement = tempElement;
           break;
         }
        }
        parent = parent.getParent();
      } // end of while loop

      // When no ancestor carries the rule relation id, nothing is written and no error is raised.
      if (ancestorElement != null) {
        // Set the attribute on this ancestor element
        attrValue = buildTimestamp();
        try  {
          _data.getDataService().getPersistProcessor().
          writeAttribute(
                          DataUtilities.getEntityId(ancestorElement),
                          ancestorAttributeLinkId,
                          attrValue,
                          _data.getDataService().getCreateDate());
        } catch (Exception ex) {
          throw new ObviviaOptionNotFoundException("Error while trying to write attribute in update_ancestor_attribute: " + ex.getMessage());
        }
      }
    } else {
      CheckOptionParameters("update_ancestor_attribute", _data, 164);
      // Null or non-positive means no ancestor of that rule relation was found, and the write is
      // skipped.
      Double ancestorEntityId = GetAncestorEntityId(_data, _data.getObviviaEntity().getId(), ancestorRuleRelationId);
      // Update the attribute on this ancestor.
      if (ancestorEntityId != null && ancestorEntityId > 0) {
        attrValue = buildTimestamp();
        try  {
          _data.getDataService().getPersistProcessor().
              writeAttribute(ancestorEntityId,
                             ancestorAttributeLinkId,
                             attrValue,
                             _data.getDataService().getCreateDate());
        }
        catch (Exception ex) {
          throw new ObviviaOptionNotFoundException("Error while trying to write attribute in update_ancestor_attribute: " + ex.getMessage());
        }
      }
    }

  } else {
        // Set the attribute on the ancestor component
        CheckOptionParameters("update_ancestor_attribute", _data, 164);
        Double ancestorEntityId = GetAncestorEntityId(_data, _data.getObviviaEntity().getId(), ancestorRuleRelationId);
        // Update the attribute on this ancestor.
        if (ancestorEntityId != null && ancestorEntityId > 0) {
          attrValue = buildTimestamp();
          try  {
            _data.getDataService().getPersistProcessor().
                                        writeAttribute(
                                          ancestorEntityId,
                                          ancestorAttributeLinkId,
                                          attrValue,
                                          _data.getDataService().getCreateDate());
          } catch (Exception ex) {
            throw new ObviviaOptionNotFoundException("Error while trying to write attribute in update_ancestor_attribute: " + ex.getMessage());
          }
        }
    }

    return;
    
  }

  // Can return a null entity ID
  protected Double GetAncestorEntityId( ProcessingOptionData _data, Double _entityId, Double _ancestorRRId)
           throws ObviviaOptionNotFoundException {
    Double ancestorEntityId=null;
    String sqlSelect = new String(
        "SELECT entity_id " +
        " FROM prod_entity " +
        " WHERE rule_relation_id = " + _ancestorRRId + " AND entity_id IN " +
        " ( SELECT entity_id " +
        " FROM prod_entity " +
        " START WITH entity_id = " + _entityId +
        " CONNECT BY PRIOR parent_entity_id = entity_id)");
    try {
      // The statement and result set are closed only on the success path; an SQLException skips
      // the close calls.
      Statement stmt = _data.getConnection().createStatement();
      if (stmt != null && stmt.execute(sqlSelect)) {
        ResultSet results = stmt.getResultSet();
        if (results.next()) {
          // The id column is read as a double, so a database NULL comes back as 0.0, which callers
          // treat as not found.
          ancestorEntityId = new Double(results.getDouble(1));
        }
        results.close();
      }
      stmt.close();
    } catch (SQLException ex) {
      throw new ObviviaOptionNotFoundException("Error while executing SQL in processing option " + this.getClass().getName() + ": " + ex.getMessage());
    }
    return ancestorEntityId;
  }

  /**
   *  Method to build a timestamp for this attr value.
   */
  private String buildTimestamp() {

    DecimalFormat twoDigitFormat = new DecimalFormat("00");
    DecimalFormat fourDigitFormat = new DecimalFormat("0000");
    Calendar rightNow = Calendar.getInstance();

    // Returned value has the form MMddyyyyHHmmss

    return new StringBuffer(twoDigitFormat.format(rightNow.get(Calendar.MONTH) + 1))
             .append(twoDigitFormat.format(rightNow.get(Calendar.DAY_OF_MONTH)))
             .append(fourDigitFormat.format(rightNow.get(Calendar.YEAR)))
             .append(twoDigitFormat.format(rightNow.get(Calendar.HOUR_OF_DAY)))
             .append(twoDigitFormat.format(rightNow.get(Calendar.MINUTE)))
             .append(twoDigitFormat.format(rightNow.get(Calendar.SECOND))).toString();
  }
  
}
