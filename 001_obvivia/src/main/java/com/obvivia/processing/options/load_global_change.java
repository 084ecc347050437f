/*
 * Propagates a changed raw record to entities in other collections that still point at the
 * element's original raw id, as part of a global change transaction. It acts only on
 * load_pre_edit, when the root element carries a global change transaction id and the element's
 * raw id really differs from its original. When the load view defines inline children, the stored
 * inline rows of the old raw record must match the new inline children one to one by sequence
 * number and rule, or nothing happens. Each target found through global_change is either logged as
 * not applied or moved to the new raw id, logged as applied and given a post_edit clone event.
 * recordGlobalChange adds at most one record per target entity to the data service's shared global
 * change list.
 */
package com.obvivia.processing.options;

import com.obvivia.design.GlobalChangeRecord;
import com.obvivia.design.RawInlineRecord;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaWrapper;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.SequenceIdGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.jdom.Element;

public class load_global_change extends BaseOption
{

    public load_global_change() {}

    public void fireProcessingOption(ProcessingOptionData _data)
        throws ObviviaOptionNotFoundException
    {
        CheckOptionEventSupport("load_global_change", "load_pre_edit", _data);
        CheckOptionParameters("load_global_change", _data, 29);
        Element rootElement = DataUtilities.getRoot(_data.getElement());
        if(rootElement != null)
        {
            // The transaction id is read from the document root, not from the element, and without
            // it the option does nothing.
            String transIdString = rootElement.getAttributeValue("obvivia.globalchangetransid");
            if(transIdString != null && transIdString.length() > 0)
            {
                String originalRawIDString = _data.getElement().getAttributeValue("obvivia.original.rawid");
                String rawIDString = _data.getElement().getAttributeValue("obvivia.rawid");
                // Original and current raw ids that are equal, ignoring case, mean the raw record
                // did not change, so there is nothing to propagate.
                if(originalRawIDString != null && rawIDString != null && rawIDString.length() > 0 && originalRawIDString.compareToIgnoreCase(rawIDString) == 0)
                    return;
                // These are load-view definitions of child elements placed inline, not XML
                // children, and the returned vector is never null.
                Vector inlineChldrenObviviaElements = getInlineChildren(_data.getLoadView(), _data.getElement());
                TreeMap oldInlineMap = null;
                if(inlineChldrenObviviaElements != null && inlineChldrenObviviaElements.size() > 0)
                {
                    // Keyed by inline sequence number, built from the raw_inline rows whose parent
                    // is the element's old raw id.
                    oldInlineMap = getOldInlineMap(_data.getElement(), _data.getConnection());
                    // If the old raw record has no inline rows but the incoming element has inline
                    // children, the structures differ and the option stops; if neither side has
                    // any, processing continues.
                    if(oldInlineMap == null || oldInlineMap.size() == 0)
                    {
                        if(DataUtilities.hasInlineChildren(_data.getElement()))
                            return;
                    } else
                    if(oldInlineMap != null)
                    {
                        Vector inlineChildElements = getInlineChildElements(_data.getElement());
                        // The counts must match exactly before the rows are compared one by one.
                        if(inlineChildElements == null || inlineChildElements.size() != oldInlineMap.size())
                            return;
                        // Each old row needs a new child with the same sequence number whose
                        // mapped component has the same rule id, and child order does not matter.
                        // Old rows {1: rule 7, 2: rule 9} match children with sequence numbers 1
                        // and 2 mapped to rules 7 and 9. A child with sequence 2 mapped to rule 8
                        // makes the option return without changing anything.
                        Iterator itrKeys = oldInlineMap.keySet().iterator();
                        do
                        {
                            if(!itrKeys.hasNext())
                                break;
                            Integer oldSeq = (Integer)itrKeys.next();
                            RawInlineRecord rec = (RawInlineRecord)oldInlineMap.get(oldSeq);
                            Double oldRuleId = rec.getRuleId();
                            boolean bFound = false;
                            int nI = 0;
                            do
                            {
                                if(nI >= inlineChildElements.size())
                                    break;
                                Element newChild = (Element)inlineChildElements.get(nI);
                                int nNewSeqNo = DataUtilities.getInlineSequence(newChild);
                                if(nNewSeqNo == oldSeq.intValue())
                                {
                                    ObviviaComponent newComponent = _data.getEditView().getMappedItem(DataUtilities.getRuleRelationId(newChild));
                                    if(newComponent.getRuleId().doubleValue() == oldRuleId.doubleValue())
                                    {
                                        bFound = true;
                                        break;
                                    }
                                }
                                nI++;
                            } while(true);
                            if(!bFound)
                                return;
                        } while(true);
                    }
                }
                try
                {
                    // Client key matching is enabled only when the client_key_match parameter
                    // equals "required", ignoring case.
                    boolean requiresClientKeyMatch = false;
                    String clientKeyMatchString = _data.getProcessintOption().getParameters().getParameterValueString("client_key_match");
                    if(clientKeyMatchString != null && clientKeyMatchString.equalsIgnoreCase("required"))
                        requiresClientKeyMatch = true;
                    // The query selects entities in other collections that are listed in
                    // global_change for this edit view's id and this element's rule relation, with
                    // edit_flag not 'n'. A change_rule_relation_id of 0 accepts any rule relation
                    // in the target collection. The target must still carry the original raw id
                    // and must not be the source entity. Columns are entity id, target collection
                    // id, rule relation id and client key.
                    StringBuffer selectChangesSql = new StringBuffer("SELECT pe.entity_id, gc.change_prod_id, pe.rule_relation_id, pe.client_key ");
                    selectChangesSql.append(" FROM global_change gc, prod_entity pe, prod_rule_relation prr ");
                    selectChangesSql.append(" WHERE gc.prod_id = ");
                    selectChangesSql.append(_data.getLoadView().getEditView().getId());
                    selectChangesSql.append(" AND gc.rule_relation_id = ");
                    selectChangesSql.append(DataUtilities.getRuleRelationId(_data.getElement()));
                    selectChangesSql.append(" AND gc.edit_flag <> 'n'");
                    selectChangesSql.append(" AND (prr.rule_relation_id = gc.change_rule_relation_id OR gc.change_rule_relation_id = 0) ");
                    selectChangesSql.append(" AND prr.prod_id = gc.change_prod_id ");
                    selectChangesSql.append(" AND pe.prod_id =  gc.change_prod_id ");
                    selectChangesSql.append(" AND pe.rule_relation_id = prr.rule_relation_id ");
                    selectChangesSql.append(" AND pe.raw_id = ?");
                    selectChangesSql.append(" AND pe.entity_id <> ");
                    selectChangesSql.append(DataUtilities.getEntityId(_data.getElement()));
                    PreparedStatement stmnt = _data.getConnection().prepareStatement(selectChangesSql.toString());
                    // Binding the original raw id finds the targets that have not yet moved to the
                    // new raw record.
                    stmnt.setString(1, originalRawIDString);
                    ResultSet rs = stmnt.executeQuery();
                    do
                    {
                        if(!rs.next())
                            break;
                        Double targetentityId = new Double(rs.getDouble(1));
                        Double targetCollectionId = new Double(rs.getDouble(2));
                        Double targetRuleRelationId = new Double(rs.getDouble(3));
                        // ResultSet.getDouble returns 0 for SQL NULL, so rows with a null or zero
                        // collection id or rule relation id are skipped.
                        if(targetCollectionId != null && targetCollectionId.doubleValue() > 0.0D && targetRuleRelationId != null && targetRuleRelationId.doubleValue() > 0.0D)
                        {
                            ObviviaEditView targetEditView = _data.getDataService().getEditView(targetCollectionId);
                            if(targetEditView != null)
                            {
                                ObviviaComponent targetComponent = targetEditView.getMappedItem(targetRuleRelationId);
                                if(targetComponent != null)
                                {
                                    String globalChangeFlag = targetComponent.getGlobalChangeFlag();
                                    // A target component whose global change flag is "i", in any
                                    // case, is skipped with no log record at all.
                                    if(!globalChangeFlag.equalsIgnoreCase("i"))
                                    {
                                        String checkoutUser = "";
                                        // Ancestors are checked first, and descendants are checked
                                        // only when the ancestor check returns an empty string.
                                        try
                                        {
                                            checkoutUser = _data.getDataService().getController().getAncestorCheckOutUser(targetentityId);
                                            if(checkoutUser.length() == 0)
                                                checkoutUser = _data.getDataService().getController().getDescendantChildCheckOutUser(targetentityId);
                                        }
                                        catch(Exception ex)
                                        {
                                            // This exception is raised inside the outer try, so
                                            // the outer catch wraps it again with its own prefix.
                                            throw new ObviviaOptionNotFoundException((new StringBuffer("Error while trying to get checkout info in load_global_change : ")).append(ex.getMessage()).toString());
                                        }
                                        // A target checked out by a different user (names compared
                                        // ignoring case) is logged as not applied and left
                                        // unchanged.
                                        if(checkoutUser != null && checkoutUser.length() > 0 && !checkoutUser.equalsIgnoreCase(_data.getDataService().getUserName()))
                                        {
                                            recordGlobalChange(_data, targetentityId, checkoutUser, transIdString, "", "n", originalRawIDString);
                                            continue;
                                        }
                                        if(requiresClientKeyMatch)
                                        {
                                            String targetClientKey = rs.getString(4);
                                            // With matching required, a target with no client key,
                                            // or one whose key differs from the source element's
                                            // key ignoring case, is logged as not applied.
                                            if(targetClientKey == null || targetClientKey.length() == 0)
                                            {
                                                recordGlobalChange(_data, targetentityId, checkoutUser, transIdString, "", "n", originalRawIDString);
                                                continue;
                                            }
                                            String sourceClientKey = DataUtilities.getClientKey(_data.getElement());
                                            if(sourceClientKey == null || !sourceClientKey.equalsIgnoreCase(targetClientKey))
                                            {
                                                recordGlobalChange(_data, targetentityId, checkoutUser, transIdString, "", "n", originalRawIDString);
                                                continue;
                                            }
                                        }
                                        // Flag "l" logs the target as not applied even when every
                                        // earlier check passed.
                                        if(globalChangeFlag.equalsIgnoreCase("l"))
                                        {
                                            recordGlobalChange(_data, targetentityId, checkoutUser, transIdString, "", "n", originalRawIDString);
                                        } else
                                        {
                                            // The target is moved to the new raw id and stamped
                                            // with the current user and create date, and only then
                                            // logged as applied with this user's name.
                                            _data.getDataService().getPersistProcessor().updateProdEntityWithNewRawId_Draft_User_Date(targetentityId, DataUtilities.getRawId(_data.getElement()), _data.getDataService().getUserName(), _data.getDataService().getCreateDate());
                                            recordGlobalChange(_data, targetentityId, checkoutUser, transIdString, _data.getDataService().getUserName(), "y", originalRawIDString);
                                            if(inlineChldrenObviviaElements != null && oldInlineMap != null && inlineChldrenObviviaElements.size() == oldInlineMap.size() && oldInlineMap.size() > 0)
                                            {
                                                for(int nI = 0; nI < inlineChldrenObviviaElements.size(); nI++)
                                                {
                                                    Element childElement = (Element)inlineChldrenObviviaElements.get(nI);
                                                    int seqno = DataUtilities.getInlineSequence(childElement);
                                                    if(seqno > 0)
                                                    {
                                                        RawInlineRecord oldInlineRec = (RawInlineRecord)oldInlineMap.get(new Integer(seqno));
                                                        double newRawInlineId = _data.getDataService().getPersistProcessor().getRawInline(oldInlineRec.getRuleId(), DataUtilities.getRawId(_data.getElement()), seqno);
                                                        if(newRawInlineId > 0.0D)
                                                            _data.getDataService().getPersistProcessor().updateChildProdEntityWithNewRawInlineId(targetentityId, oldInlineRec.getRawInlineId(), new Double(newRawInlineId));
                                                    }
                                                }

                                            }
                                            // The target entity is reloaded by id and a post_edit
                                            // clone event is fired for it against the target
                                            // collection's edit view.
                                            ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
                                            if(vef != null)
                                            {
                                                ObviviaEntity targetEntity = vef.getEntityFromId(targetentityId);
                                                if(targetEntity != null)
                                                    _data.getDataService().getController().getManager().fireCloneEntityEvent("post_edit", targetEditView, targetEntity);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } while(true);
                    rs.close();
                    stmnt.close();
                }
                catch(Exception ex)
                {
                    // Every failure in the query loop, including errors already wrapped by inner
                    // blocks, reaches the caller with this prefix.
                    throw new ObviviaOptionNotFoundException((new StringBuffer("Error while trying to get change entity info in load_global_change : ")).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Returns an empty vector when the load view has no definition for the element or the
     * definition has no child wrappers.
     */
    private Vector getInlineChildren(ObviviaLoadView _loadView, Element _element)
    {
        Vector inlineChildren = new Vector();
        ObviviaElement obviviaElement = _loadView.find(_element);
        if(obviviaElement != null)
        {
            Vector listChildWrappers = obviviaElement.getChildWrappers();
            if(listChildWrappers != null)
            {
                for(int nI = 0; nI < listChildWrappers.size(); nI++)
                {
                    ObviviaWrapper childWrapper = (ObviviaWrapper)listChildWrappers.get(nI);
                    if(childWrapper != null)
                    {
                        // The lookup key joins parent and child tags in angle brackets, so parent
                        // tag "order" and child tag "line" give "<order><line>".
                        String key = (new StringBuffer("<")).append(obviviaElement.getWrapper().getTag()).append(">").append("<").append(childWrapper.getTag()).append(">").toString();
                        ObviviaElement childElement = _loadView.find(key);
                        // Only children whose placement is "i", ignoring case, count as inline.
                        if(childElement != null && childElement.getPlacement().equalsIgnoreCase("i"))
                            inlineChildren.add(childElement);
                    }
                }

            }
        }
        return inlineChildren;
    }

    /**
     * Only direct XML children are examined, and a child counts as inline only when its inline
     * sequence number is above zero.
     */
    private Vector getInlineChildElements(Element _element)
    {
        Vector inlineChildren = new Vector();
        Iterator itr = _element.getChildren().iterator();
        while(itr.hasNext()) 
        {
            Element childElement = (Element)itr.next();
            if(childElement != null)
            {
                int nSeq = DataUtilities.getInlineSequence(childElement);
                if(nSeq > 0)
                    inlineChildren.add(childElement);
            }
        }
        return inlineChildren;
    }

    /**
     * A TreeMap keeps the sequence numbers in ascending order. Two rows with the same sequence
     * leave only the later one, and no rows give an empty map.
     */
    private TreeMap getOldInlineMap(Element _element, Connection _connection)
        throws ObviviaOptionNotFoundException
    {
        TreeMap map = new TreeMap();
        try
        {
            StringBuffer selectInlineSql = new StringBuffer("SELECT rule_id, inline_seq_no, raw_inline_id ");
            selectInlineSql.append(" FROM raw_inline ");
            selectInlineSql.append(" WHERE parent_raw_id = ");
            // The old raw id is appended as text, not bound as a parameter.
            selectInlineSql.append(DataUtilities.getOldRawId(_element));
            Statement stmnt = _connection.createStatement();
            ResultSet rs = stmnt.executeQuery(selectInlineSql.toString());
            do
            {
                if(!rs.next())
                    break;
                Double rule = new Double(rs.getDouble(1));
                Integer seq = new Integer(rs.getInt(2));
                Double rawInlineId = new Double(rs.getDouble(3));
                RawInlineRecord rec = new RawInlineRecord();
                rec.setParentRawId(DataUtilities.getOldRawId(_element));
                rec.setSeqNo(seq);
                rec.setRuleId(rule);
                rec.setRawInlineId(rawInlineId);
                map.put(seq, rec);
            } while(true);
            rs.close();
            stmnt.close();
        }
        catch(Exception ex)
        {
            // Any SQL or conversion error is rethrown with this prefix and the original message.
            throw new ObviviaOptionNotFoundException((new StringBuffer("Error while trying to get inline info in load_global_change : ")).append(ex.getMessage()).toString());
        }
        return map;
    }

    /**
     * Adds a record only when the target is neither already in the in-memory list nor already
     * logged in global_change_log for this transaction. This keeps each target recorded at most
     * once per transaction. _changeApplied is "y" or "n" as passed by the callers.
     */
    private void recordGlobalChange(ProcessingOptionData _data, Double _targetEntityId, String _checkoutUser, String _transIdString, String _changeUserName, String _changeApplied, String originalRawIDString)
        throws ObviviaOptionNotFoundException
    {
        boolean alreadyInList = false;
        Vector changeList = _data.getDataService().GetGlobalChangeList();
        for(int nI = 0; nI < changeList.size(); nI++)
        {
            GlobalChangeRecord gcd = (GlobalChangeRecord)changeList.get(nI);
            if(gcd.getTargetEntityID().doubleValue() != _targetEntityId.doubleValue())
                continue;
            alreadyInList = true;
            break;
        }

        // Starting at 1 means that if the count query returns no row, the target is treated as
        // already logged and nothing is added.
        int nCount = 1;
        if(!alreadyInList)
            try
            {
                StringBuffer selectChangeBuffer = new StringBuffer("SELECT count(*) ");
                selectChangeBuffer.append(" FROM global_change_log ");
                selectChangeBuffer.append(" WHERE transaction_id = ?");
                selectChangeBuffer.append(" AND target_entity_id = ");
                selectChangeBuffer.append(_targetEntityId);
                PreparedStatement stmnt = _data.getConnection().prepareStatement(selectChangeBuffer.toString());
                stmnt.setString(1, _transIdString);
                ResultSet rs = stmnt.executeQuery();
                if(rs.next())
                    nCount = rs.getInt(1);
                rs.close();
                stmnt.close();
            }
            catch(Exception ex)
            {
                throw new ObviviaOptionNotFoundException((new StringBuffer("Error while trying to get global change transation info in load_global_change : ")).append(ex.getMessage()).toString());
            }
        if(nCount == 0 && !alreadyInList)
        {
            GlobalChangeRecord gcd = new GlobalChangeRecord();
            gcd.setChangeApplied(_changeApplied);
            gcd.setCheckoutUser(_checkoutUser);
            gcd.setChangeUserName(_changeUserName);
            gcd.setCreateDate(_data.getDataService().getCreateDate());
            gcd.setElement(_data.getElement());
            // The original raw id and the transaction id are parsed with the Double constructor,
            // so non-numeric text throws NumberFormatException here.
            gcd.setOldRawID(new Double(originalRawIDString));
            gcd.setSourceEntityID(DataUtilities.getEntityId(_data.getElement()));
            gcd.setSourceUserName(_data.getDataService().getUserName());
            gcd.setTargetEntityID(_targetEntityId);
            gcd.setTransactionID(new Double(_transIdString));
            changeList.add(gcd);
        }
    }

    /**
     * Inserts one prod_entity_version row with version_reason 'u' under a fresh id from
     * seq_prod_entity_version_id, and does nothing when that id is not positive.
     */
    private void writeVersion(ProcessingOptionData _data, Double _entityId, Double _descendantEntityId)
        throws ObviviaOptionNotFoundException
    {
        double transId = 0.0D;
        SequenceIdGenerator idGen = new SequenceIdGenerator();
        transId = idGen.getSequenceId("seq_prod_entity_version_id", _data.getConnection());
        if(transId > 0.0D)
        {
            String sqlInsert = "INSERT INTO prod_entity_version  (transaction_id, entity_id, create_date, create_username, version_reason, descendant_entity_id) " + " values ( ?, ? , ?, ?, 'u',  ? )";
            try
            {
                PreparedStatement pStmt = _data.getConnection().prepareCall(sqlInsert);
                if(pStmt != null)
                {
                    pStmt.setDouble(1, transId);
                    pStmt.setDouble(2, _entityId.doubleValue());
                    pStmt.setTimestamp(3, _data.getDataService().getCreateDate());
                    pStmt.setString(4, _data.getDataService().getUserName());
                    // A missing descendant id, or one below 1, is stored as SQL NULL.
                    if(_descendantEntityId == null || _descendantEntityId.doubleValue() < 1.0D)
                        pStmt.setNull(5, java.sql.Types.DOUBLE);
                    else
                        pStmt.setDouble(5, _descendantEntityId.doubleValue());
                    pStmt.execute();
                    pStmt.close();
                }
            }
            catch(Exception sqlEx)
            {
                // Errors while preparing or running the insert are rethrown with this prefix.
                throw new ObviviaOptionNotFoundException((new StringBuffer("Error while trying write version information in load_global_change.WriteVersion : ")).append(sqlEx.getMessage()).toString());
            }
        }
    }
}
