package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.processing.processor.PersistProcessor;
import com.obvivia.utilities.DataUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;

/**
 * sequence_alphabetical.java
 * Sets the sequence of the element on entity add to be greater then or less then
 * the first similar element found within the entire document based on sort by alaphabetical
 * sequence
 *
 * Supported events: post_add, post_edit and sequence_primary
 *
 */
public class sequence_alphabetical extends BaseOption
{
    // Newly loaded sequences for new prod components start out at 1000000000

    protected  double increment = 1000000000;
    protected PersistProcessor persist = null;
    protected String thisAlphaTag = null;


    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
        // ProcessType can be CLONE_PROCESS_TYPE or LOAD_PROCESS_TYPE
        Vector supportedProcesses = new Vector(2);
        supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
        supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));

        CheckOptionProcessTypeSupport("sequence_alphabetical", supportedProcesses, _data);

        // Event can only be 'post_add', 'post_edit' or 'sequence_primary'
        Vector supportedEvents = new Vector(3);
        supportedEvents.add("post_add");
        supportedEvents.add("post_edit");
        supportedEvents.add("sequence_primary");

        CheckOptionEventSupport("sequence_alphabetical", supportedEvents, _data);

        // Both document load and cloning use this option for ordering primary elements
        //
        if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {
            // The parameter count differs between load (29) and clone (164).
            CheckOptionParameters("sequence_alphabetical", _data, 29);

            if (_data.getProcessintOption().getUsage().equalsIgnoreCase("post_add"))
            {
                // Nothing to do at add time, the primary sequence is set on the later events
                return;
            }

            Element rootElement = _data.getElement();
            if (!DataUtilities.isPrimary(rootElement))
            {
                throw new ObviviaOptionNotFoundException("The sequence_alphabetical processing option only supports primary components but was place on a <" + rootElement.getName() + "> element");
            }

            boolean isNew = DataUtilities.isAddedAction(rootElement);
            Double entityID = DataUtilities.getEntityId(rootElement);
            Double prodID = _data.getLoadView().getProductId();
            String fullText = DataUtilities.getTextFromElement(rootElement);

            // The text key match is tried first; the alpha tag search runs only when it returns
            // null.
            Double newSequence = GetSequenceFromTextKey(_data.getConnection(), fullText,prodID, entityID, isNew);

             // Get the alpha tag anyway for new components
            thisAlphaTag = new String(GetAlphaTag(_data.getElement(), _data.getLoadView()));

            // No text key match, fall back to the alpha tag
            if (newSequence == null)
            {
                newSequence = GetSequenceFromAlphaTag(_data.getConnection(), fullText, prodID, entityID, isNew,  thisAlphaTag);
            }

            if (newSequence != null)
            {
                // Set the sequence
                if (isNew) {
                    // New elements get their primarySequenceNumber set here
                    rootElement.setAttribute("obvivia.primarySequenceNumber", newSequence.toString());
                    // This stores the alpha tag on the instance field, which is shared state, so
                    // one instance must not run concurrently.
                    rootElement.setAttribute("obvivia.primaryAlphaTag", thisAlphaTag);
                }
                else {
                    // Existing components are updated in the database
                    try {
                        Double thisEntityId = DataUtilities.getEntityId(rootElement);
                        persist = new PersistProcessor(_data.getConnection());
                        persist.saveExistingPrimaryProdEntity(prodID, thisEntityId, newSequence, thisAlphaTag, 1.0);
                      }
                      catch (Exception ex) {
                            throw new ObviviaOptionNotFoundException(ex.getMessage());
                      }
                }
            }
        }
        else
        {
            CheckOptionParameters("sequence_alphabetical", _data, 164);

            ObviviaEntity rootObviviaEntity = _data.getObviviaEntity();
            // Only primaries qualify, meaning entities whose id equals their primary entity id.
            if (rootObviviaEntity.getId().doubleValue() != rootObviviaEntity.getPrimaryEntityId().doubleValue())
            {
                throw new ObviviaOptionNotFoundException("The sequence_alphabetical processing option only supports primary components");
            }

            boolean isNew = (rootObviviaEntity.getStatus() == ObviviaEntity.STATUSADDED);

            try
            {
                ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
                String fullText = vef.getTextData(rootObviviaEntity);

                Double newSequence = GetSequenceFromTextKey(_data.getConnection(), fullText,rootObviviaEntity.getProductId(), rootObviviaEntity.getId(), isNew);

                // Get the alpha tag anyway for new components
                thisAlphaTag = new String(GetAlphaTag(fullText));

                // No text key match, fall back to the alpha tag
                if (newSequence == null)
                {
                    newSequence = GetSequenceFromAlphaTag(_data.getConnection(), fullText, rootObviviaEntity.getProductId(), rootObviviaEntity.getId(), isNew,  thisAlphaTag);
                    }

                if (newSequence != null)
                {
                    persist = new PersistProcessor(_data.getConnection());
                    // In the clone path, new and existing entities are both written to the
                    // database.
                    persist.saveExistingPrimaryProdEntity(rootObviviaEntity.getProductId(), rootObviviaEntity.getId(), newSequence, thisAlphaTag, 1.0);
                    }
            }catch (Exception ex) {
                            throw new ObviviaOptionNotFoundException(ex.getMessage());
            }
        }

    }

    //
    // This walks the primary_prod_entity records with the given alpha tag in sequence order and compares
    // their text keys against the target element. The first greater one gets the new sequence placed
    // before it; on an equal text key the full texts are compared. If nothing is greater the sequence
    // is placed after the last record, and with no records at all the search is repeated over all alpha tags.
    //
    // TODO
    // A list of just the entityId's and primsequence#s wopuld prevent the need for so many lookups
    // Or a cursor that stops on the first greater than then steps back one
    //
    protected Double GetSequenceFromAlphaTag(Connection _connection, String _fullText, Double _prodID, Double _entityId,  boolean _isNew, String _alphaTagCriteria) throws ObviviaOptionNotFoundException
    {
        // The text key compared here is the first 30 characters of the full text. Records with a
        // null text key are skipped and do not update lastEntityId.
        Double sequence = null;
        boolean bAlphaTagMatch = false;

        // This is a temp copy of the full text of the selected key element
        String thistextKey;

        // TODO - determine the cutoff
        if (_fullText.length() > 30) {
            thistextKey = new String(_fullText.substring(0, 30));
        }
        else {
            thistextKey = new String(_fullText);
        }

        try
        {
                // Pull each primary sequence in sequence order for the alpha tag
                String selectSql = "SELECT ppe.primary_seq_no, rt.text_key, ppe.alpha_tag, pe.entity_id, pe.raw_id " +
                                      " FROM prod_entity pe, raw_text_index rt, primary_prod_entity ppe " +
                                      " WHERE rt.raw_id = pe.raw_id " +
                                      " AND ppe.prod_id = "+ _prodID +
                                      " AND ppe.alpha_tag like ? "  +
                                      " AND ppe.primary_entity_id = pe.entity_id " +
                                      " AND pe.entity_id <> " + _entityId +
                                      " ORDER BY ppe.primary_seq_no";

                // The product and entity ids are concatenated into the SQL and only the alpha tag
                // pattern is bound. The results are in sequence order, so the first record whose
                // key sorts higher marks the insertion point.
                PreparedStatement stmnt = _connection.prepareStatement(selectSql);
                stmnt.setString(1, _alphaTagCriteria);
                ResultSet rs = stmnt.executeQuery();

                Double lastEntityId = null;

                while (rs.next())
                {
                    bAlphaTagMatch = true;

                    // The text key of the compared record
                    String textIndex = rs.getString(2);

                    if (textIndex == null)
                    {
                        // continue
                    }
                    else {
                        Double targetEntityId = new Double(rs.getDouble(4));
                        lastEntityId = new Double(targetEntityId.doubleValue());
                        // String.compareTo is a case-sensitive comparison by UTF-16 code unit, not
                        // a locale collation.
                        if (textIndex.compareTo(thistextKey) > 0) {
                            sequence = SetSequenceBefore(_connection, targetEntityId, _prodID);
                            // break out
                            break;
                            }
                        else {
                                // If the textKeys are equal we need to compare rest of content
                                if (textIndex.compareTo(thistextKey) == 0)
                                {
                                    // This compares the full text of the target against the full text of the current
                                    ObviviaEntityFactory vef = new ObviviaEntityFactory(_connection);
                                    // This is the raw ID for the textkey thats the same as the targets partial match
                                    Double targetRawId = new Double(rs.getDouble(5));
                                    ObviviaEntity tempEntity = new ObviviaEntity(targetEntityId);
                                    tempEntity.setRawID(targetRawId);
                                    String rawText  =  vef.getTextData(tempEntity);

                                    // Only when the keys tie is the full stored text read and
                                    // compared. An equal or smaller text keeps the scan going.
                                    if (rawText.compareTo(_fullText) > 0)
                                    {
                                        sequence = SetSequenceBefore(_connection, targetEntityId, _prodID);
                                         break;
                                    }
                                }
                            }
                        }
                }

                rs.close();
                stmnt.close();

                // bAlphaTagMatch is set by any row, even one with a null key. If every row had a
                // null key, lastEntityId is null, and SetSequenceAfter is then called with that
                // null id.
                if  (sequence == null && bAlphaTagMatch) {
                    // Nothing greater was found for this alpha tag, so place it after the last one
                    sequence = SetSequenceAfter(_connection, lastEntityId, _prodID);
                }

                if  (sequence == null) {
                    // Nothing found over all alpha tags, start at the increment
                    if (_alphaTagCriteria.equalsIgnoreCase("%"))
                    {
                        sequence = new Double(increment);
                        return sequence;
                    }
                    else
                    {
                        // The search is repeated over all alpha tags when the given tag found
                        // nothing to place against.
                        sequence = GetSequenceFromAlphaTag(_connection, _fullText,_prodID, _entityId, _isNew ,"%");

                    }
                }

            }catch (Exception ex) {
                throw new ObviviaOptionNotFoundException(ex.getMessage());
            }

        return sequence;

    }

   // This uses the full text as a whole, not the first letter
    //
    // When a text_key matches for more than 1 character the full length will be used as the comparison
    // Input text   "I"
    // text_Key = "I", "IF", "IN"
    //
    // Input text = "If she is witty"
    // text_key = "IF", "IF", "IF", "IF"
    //
    // It is possible to locate in the displayed listof element for the user b based on a partial text key
    // however, if for some reason, the prod component MUST come after the selected item this will have an incorrect
    // outcome
    //
    // A primary that has an initial portion of it's text matched by the load text will list first
    //
    protected Double GetSequenceFromTextKey(Connection _connection, String _fullText, Double _productId, Double _entityId, boolean _isNew) throws ObviviaOptionNotFoundException
    {
        // The value of the sequence returned
        Double sequence = null;

        // The text key has eight characters at the most
        String textKey = new String(_fullText);

        if (textKey != null)
        {
            if (textKey.length() > 8)
            {
                // At most the first 8 characters are used as the prefix.
                textKey = textKey.substring(0, 8);
            }

           boolean bFoundMatch = false;
            // Shorten the compared prefix one character at a time until something matches
            for (int nI = textKey.length(); nI > 1; nI--)
            {
                // This value is used to LIKE any textKey that starts with this partial
                String subKey = (textKey.substring(0, nI)) + "%";
                try
                {
                    // This sql pulls the primary prod ref primary components

                        String selectSql = "SELECT pe.entity_id as entity, rt.text as fullText, " +
                                            " ppe.primary_seq_no as primarySeqNo " +
                                            " FROM primary_prod_entity ppe, prod_entity pe, raw_text rt, raw_text_index rti " +
                                            " WHERE ppe.primary_entity_id = pe.entity_id " +
                                            " AND pe.raw_id = rti.raw_id " +
                                            " AND	pe.raw_id = rt.raw_id " +
                                            " AND	rt.raw_seq_no = 1 " +
                                            " AND	pe.prod_id = " + _productId +
                                            " AND ppe.primary_entity_id <> " + _entityId +
                                            " AND	rti.text_key like ? " +
                                            " ORDER BY ppe.primary_seq_no";

                    PreparedStatement stmnt = _connection.prepareStatement(selectSql);
                    stmnt.setString(1, subKey);
                    ResultSet rs = stmnt.executeQuery();

                    Double lastEntityID = null;

                    while (rs.next())
                    {
                        bFoundMatch = true;
                        String searchText = rs.getString("fullText");
                        Double targetEntityId = new Double(rs.getDouble("entity"));
                        Double seqNo = new Double(rs.getDouble("primarySeqNo"));
                        lastEntityID = targetEntityId;

                        // The first stored text (raw_seq_no 1) that sorts higher than the input
                        // gives the insertion point; otherwise the new sequence goes after the
                        // last matched row.
                        if (searchText.compareTo(_fullText) > 0)
                        {
                            sequence = SetSequenceBefore(_connection, targetEntityId, _productId);
                            break;
                        }
                    }

                    rs.close();
                    stmnt.close();

                    if (sequence == null && lastEntityID != null)
                    {
                        sequence = SetSequenceAfter(_connection, lastEntityID, _productId);
                    }

                }catch (Exception ex) {
                    throw new ObviviaOptionNotFoundException(ex.getMessage());
                }

                // The first prefix length that returns any rows decides the result, even when that
                // result is null.
                if  (bFoundMatch)
                {
                    break;
                }
            }// for nI
        }


        return sequence;
    }

    //
    // TODO
    // convert to wide characters
    //
    protected String GetAlphaTag(String _fullText)
    {
        String alphaTag = "a";

        // Get the first letter of the element text
        String elementText = new String(_fullText);
        if (elementText != null) {
            if (elementText.length() > 0)
            {
                String lowerCase = elementText.toLowerCase();
                // Only the first character is taken, lowercased. It can be a digit, a symbol or a
                // markup character. An empty text gives "a".
                alphaTag = lowerCase.substring(0,1);
            }
        }

        return alphaTag;
    }

    //
    // This will find the first alphabetical character. With the non_sgml_alpha_tag option set,
    // markup tags and entities are skipped.
    //
    protected String GetAlphaTag(Element _element, ObviviaLoadView _loadView)
    {
        String alphaTag = "a";
        char thisChar;
        int nI;

        //TODO
        // convert to wide characters

        // Get the first letter of the element text
        String elementText = DataUtilities.getTextFromElement(_element);
        if (elementText != null)
        {
            if (elementText.length() > 0)
            {
                String lowerCase = elementText.toLowerCase();

                ObviviaProcessingOption nonSgmlOption = null;

                    // Having the option present switches on the markup-skipping scan; its value is
                    // not read.
                    nonSgmlOption = _loadView.getProcessingOption("non_sgml_alpha_tag", "load_alpha_tag");

                // Non sgml
                if (nonSgmlOption != null) {
                    int nCloseTag;
                    int nCloseEntity;

                    for (nI=0;  nI <  lowerCase.length(); nI++)
                    {
                        thisChar = lowerCase.charAt(nI);

                        // 97 to 122 are the ASCII codes for 'a' to 'z'. Accented and non-Latin
                        // letters are skipped, and with no match the tag stays "a".
                        if  ( (thisChar >= 97) && (thisChar <= 122))
                        {
                            alphaTag = String.valueOf(thisChar);
                            break;
                        }
                        else {

                            if (thisChar == '<')
                            {
                                nCloseTag = lowerCase.indexOf('>', nI);
                                if (nCloseTag == -1)
                                {
                                    // Serious parse error
                                    break;
                                }
                                else
                                {
                                    // skip the tag
                                    nI = nCloseTag;
                                }
                            }

                            if (thisChar == '&')
                            {
                                nCloseEntity = lowerCase.indexOf(';', nI);
                                if (nCloseEntity == -1)
                                {
                                    // Serious parse error
                                    // invalid
                                    break;
                                }
                                else
                                {
                                    // skip it then !
                                    nI = nCloseEntity;
                                }
                            }
                        }

                    }
                }
                else {
                    // Not non-sgml
                    alphaTag = lowerCase.substring(0,1);
                }
            }
        }

        return alphaTag;
    }


    protected Double GetNextMaxPrimarySequenceNo(ObviviaLoadView _loadView, Connection _connection) throws ObviviaOptionNotFoundException
    {
        double nTopSeqNo = 0;

        try
        {
            // TODO
            // this needs to be linear not just sequential primary_seq_no
            String selectSql = "SELECT max(primary_seq_no) as topseqno " +
                                " FROM primary_prod_entity " +
                                " WHERE prod_id = " + _loadView.getProductId();

            Statement stmnt = _connection.createStatement();
            ResultSet rs = stmnt.executeQuery(selectSql);

            if (rs.next())
            {
                nTopSeqNo  = rs.getDouble("topseqno");
            }

            rs.close();
            stmnt.close();

        }catch (Exception ex) {
            throw new ObviviaOptionNotFoundException(ex.getMessage());
        }

        // An empty product gives max() as SQL NULL, which getDouble reads as 0, so the result is
        // just the increment.
        return new Double(nTopSeqNo + increment);
    }


    protected Double SetSequenceBefore(Connection _connection, Double _targetEntityId, Double _prodID) throws ObviviaOptionNotFoundException
    {
        Double sequence = null;

        try{

            String selectSql = "SELECT primary_seq_no " +
                                " FROM primary_prod_entity " +
                                " WHERE primary_entity_id = " + _targetEntityId;

            Statement stmnt = _connection.createStatement();
            ResultSet rs = stmnt.executeQuery(selectSql);

            double seqAfter = 0;

            if (rs.next())
            {
                seqAfter  = rs.getDouble("primary_seq_no");
            }

            rs.close();
            stmnt.close();

            // A target with no row or a sequence of zero gives a null result, and the caller then
            // falls back to another search.
            if (seqAfter > 0) {
                selectSql = "SELECT primary_seq_no " +
                            " FROM primary_prod_entity " +
                            " WHERE prod_id = " + _prodID +
                            " AND primary_seq_no < " + seqAfter +
                            " ORDER BY primary_seq_no DESC";

                stmnt = _connection.createStatement();
                rs = stmnt.executeQuery(selectSql);

                double seqBefore = 0;

                // When no smaller sequence exists, seqBefore stays 0, which
                // DetermineSequenceBetween treats as case 3, placement before everything.
                if (rs.next())
                {
                    seqBefore  = rs.getDouble("primary_seq_no");
                }

                rs.close();
                stmnt.close();

                  sequence = DetermineSequenceBetween(_connection, _prodID, seqBefore, seqAfter);
            }

        }catch (Exception ex) {
            throw new ObviviaOptionNotFoundException(ex.getMessage());
        }

       return sequence;
    }

    protected Double SetSequenceAfter(Connection _connection, Double _targetEntityId, Double _prodId) throws ObviviaOptionNotFoundException
    {
        Double sequence = null;

        try{

            String selectSql = "SELECT primary_seq_no " +
                                " FROM primary_prod_entity " +
                                " WHERE primary_entity_id = " + _targetEntityId;

            Statement stmnt = _connection.createStatement();
            ResultSet rs = stmnt.executeQuery(selectSql);

            double seqBefore = 0;

            if (rs.next())
            {
                seqBefore  = rs.getDouble("primary_seq_no");
            }

            rs.close();
            stmnt.close();

            if (seqBefore > 0) {

                selectSql = "SELECT primary_seq_no " +
                            " FROM primary_prod_entity " +
                            " WHERE prod_id = " + _prodId + " AND primary_seq_no > " + seqBefore +
                            " ORDER BY primary_seq_no";

                stmnt = _connection.createStatement();
                rs = stmnt.executeQuery(selectSql);

                double seqAfter = 0;

                // When no larger sequence exists, seqAfter stays 0, which DetermineSequenceBetween
                // treats as case 2, one increment past the target.
                if (rs.next())
                {
                    seqAfter  = rs.getDouble("primary_seq_no");
                }

                rs.close();
                stmnt.close();

                sequence = DetermineSequenceBetween(_connection, _prodId, seqBefore, seqAfter);
            }

        }catch (Exception ex) {
            throw new ObviviaOptionNotFoundException(ex.getMessage());
        }

       return sequence;
    }


    //
    //   case 1 Neither the before nor the after is defined, start at the increment
    //   case 2 If the before has a valid sequenceno but no after then add the increment to it
    //   case 3 If after exists but not before use half of after
    //   case 4 Both exist - find the difference, divide by 2 and add to before
    //
    // When there is no more room the primaries are resequenced
    //
    protected Double DetermineSequenceBetween(Connection _connection, Double _prodId, double _seqBefore, double _seqAfter) throws ObviviaOptionNotFoundException
    {

        if (_seqBefore  > 0)  {

            if (_seqAfter > 0)  {
                // Case 4 if there is enough room inbetween
                // the difference between seqno before and seq no after divide by 2 add to seqBefore
                if (((_seqAfter - _seqBefore) / 2 ) > 4 )
                {
                    // The midpoint keeps the new value strictly between its neighbours, so
                    // repeated inserts halve the gap each time. With before 1000000000 and after
                    // 2000000000 this returns 1500000000.
                    return new Double(((_seqAfter - _seqBefore) / 2) + _seqBefore);
                }

                // Resequence
                return Resequence(_connection, _prodId, _seqBefore, _seqAfter);
            }

            // Case 2 - after this entity
            return new Double(_seqBefore + increment);
        }

        if (_seqAfter > 0) {
            // Case 3 - before all other entities
            if ((_seqAfter / 2 ) > 4)
            {
                  // With no record before, half of the first sequence is used. A first record at
                  // 1000000000 gives 500000000, which leaves room for further inserts in front of
                  // it.
                  return new Double(_seqAfter / 2);
            }
            // Resequence
            return Resequence(_connection, _prodId, _seqBefore, _seqAfter);
        }

        // Case 1
        // No sequences found so start off at the increment
        return new Double(increment);
    }


    /**
     * Every primary of the product is renumbered in steps of the increment (1000000000,
     * 2000000000, ...) in its current order. The before and after values are then remapped to
     * their new numbers and the gap is computed again.
     */
    protected Double Resequence(Connection _connection, Double _prodId, double _seqBefore, double _seqAfter) throws ObviviaOptionNotFoundException
    {
        // Get the entity ID that matches the before and the after
        // Use that to permit setting seq no before when the sequences actually change
        double entityBefore = 0;
        double entityAfter = 0;

        Hashtable primaryHash = new Hashtable();
        Vector sortedSeqNos = new Vector();

        try
        {
            // Read all primary components for the product
            String selectSql =
            "SELECT primary_seq_no, primary_entity_id "+
            " FROM primary_prod_entity " +
            " WHERE prod_id = " + _prodId +
            " ORDER BY primary_seq_no";

            Statement stmnt = _connection.createStatement();
            ResultSet rs = stmnt.executeQuery(selectSql);


            while (rs.next())
            {
                double seqno  = rs.getDouble("primary_seq_no");
                 double entityId  = rs.getDouble("primary_entity_id");
                // The old sequence number is the key, so two records sharing one sequence leave
                // only the last entity in the table, and that entity is updated twice.
                primaryHash.put(new Double(seqno), new Double(entityId));
                sortedSeqNos.add(new Double(seqno));

                // Exact double equality is used to locate the neighbours; both values come from
                // the same column, so they match exactly.
                if (seqno == _seqBefore)
                {
                    entityBefore = entityId;
                    }

                if (seqno == _seqAfter)
                {
                    entityAfter = entityId;
                    }
            }

            rs.close();
            stmnt.close();

            boolean bRenumberedBefore = (_seqBefore <= 0);
            boolean bRenumberedAfter = false;
            double seqNo = increment;

            // Renumber starting at the increment
            if (sortedSeqNos.size() > 0)
            {
                String sql_update = "UPDATE primary_prod_entity " +
                         " SET primary_seq_no = ? " +
                         " WHERE primary_entity_id = ? ";

                PreparedStatement pstmt = _connection.prepareStatement(sql_update);


                for (int nI = 0; nI < sortedSeqNos.size(); nI++)
                {
                    // The old sequence no
                    Double oldSeqNo = (Double)sortedSeqNos.get(nI);

                    // The entityId from the old seq
                    Double entityId = (Double)primaryHash.get(oldSeqNo);

                pstmt.setDouble(1, seqNo);
                    pstmt.setDouble(2, entityId.doubleValue());
                pstmt.executeUpdate();

                // Reset the before and after values to the new seqNo
                if (entityId == entityBefore)
                {
                    _seqBefore = seqNo;
                        bRenumberedBefore = true;
                        // Each flag is set when its entity is renumbered. When there was no
                        // before (case 3) the before flag starts out set.
                }

                if (entityId == entityAfter)
                {
                        _seqAfter = seqNo;
                        bRenumberedAfter = true;
                }

                    // Going into the next iteration need the new seq + increment as the base
                    seqNo += increment;

                }// for at resequence


                pstmt.close();
            }

            // The recursion ends because renumbered neighbours are one increment apart, which is
            // far more than the minimum gap.
            if (bRenumberedBefore && bRenumberedAfter)
            {
                // Do a recursive call now to get the real seq no between the previous and
                // subsequent  elements

                return DetermineSequenceBetween(_connection, _prodId, _seqBefore,  _seqAfter);
            }
            else
            {
                return null;
            }

        }catch (Exception ex) {
            throw new ObviviaOptionNotFoundException(ex.getMessage());
        }

    }// Resequence
}
