/*
 * Orders primary components by their multimedia description during a document load, reusing the
 * sequence placement helpers and the shared thisAlphaTag field of sequence_alphabetical.
 * fireProcessingOption checks the process type, event and parameters, skips post_add, and then
 * calls GetSequenceFromMMDescription. That method fills thisAlphaTag and, for added elements, the
 * obvivia.primarySequenceNumber attribute. Added elements then also get the alpha tag attribute,
 * while existing components are saved through PersistProcessor. A clone process passes the type
 * check but then does nothing here.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.processor.PersistProcessor;
import com.obvivia.utilities.DataUtilities;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Element;

public class sequence_alphabetical_mm_desc extends sequence_alphabetical
{

    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
        // ProcessType can be CLONE_PROCESS_TYPE or LOAD_PROCESS_TYPE
        Vector supportedProcesses = new Vector(2);
        supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
        supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));

        CheckOptionProcessTypeSupport("sequence_alphabetical_mm_desc", supportedProcesses, _data);

        // Only document load is handled here
        //
        if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {

            // Event can only be 'post_add', 'post_edit' or 'sequence_primary'
            Vector supportedEvents = new Vector(3);
            supportedEvents.add("post_add");
            supportedEvents.add("post_edit");
            supportedEvents.add("sequence_primary");

            CheckOptionEventSupport("sequence_alphabetical_mm_desc", supportedEvents, _data);

            CheckOptionParameters("sequence_alphabetical_mm_desc", _data, 29);

            if (_data.getProcessintOption().getUsage().equalsIgnoreCase("post_add"))
            {
                // There is no value for the prod sequence no at add time so don't return one
                return;
            }


            Element rootElement = _data.getElement();
            // Non-primary elements are rejected before any database work is done.
            if (!DataUtilities.isPrimary(rootElement))
            {
                throw new ObviviaOptionNotFoundException("The sequence_alphabetical_mm_desc processing option only supports primary components");
            }

            boolean isNew = DataUtilities.isAddedAction(rootElement);

            // Requires mm_desc to be defined for all primary components when this option is set
            Double newSequence =  GetSequenceFromMMDescription(_data, isNew);

            if (newSequence == null)
            {
                throw new ObviviaOptionNotFoundException("The sequence_alphabetical_mm_desc processing option was set but there is no multimedia description");
            }

            // thisAlphaTag was set by GetSequenceFromMMDescription, so that call has to come
            // before either branch uses the field.
            if (isNew)
            {
                // The sequence attribute of new components is already set by GetSequenceFromMMDescription
                rootElement.setAttribute("obvivia.primaryAlphaTag", thisAlphaTag);

            }
            else
            {
                try
                {
                    // Existing components are updated in the database
                    Double prodID = _data.getLoadView().getProductId();
                    // The entity id is read from the element because an existing component already
                    // has a database row for the persist step to update.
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

    /**
     * Places the element's description among the other primaries of the same product, read in
     * description order. The first row whose description is greater gets the new sequence placed
     * before it. If none is greater, the sequence goes after the last row, and with no rows it
     * starts at increment. For example, with rows "apple" and "cherry" and a description of
     * "banana", the loop stops at "cherry", and the sequence falls between the sequence numbers of
     * apple and cherry.
     */
    protected Double GetSequenceFromMMDescription(ProcessingOptionData _data, boolean _isNew) throws ObviviaOptionNotFoundException{

        Double sequence = null;

            Element rootElement = _data.getElement();

            String mmDesc = DataUtilities.getMMDescriptionFromElement(rootElement);

            if (mmDesc == null || mmDesc.length() == 0)
            {
                // Not allowed with this option
                throw new ObviviaOptionNotFoundException("The sequence_alphabetical_mm_desc processing option was set but there is no multimedia description");
            }
            else {

                // Use only the first character for the alpha tag
                thisAlphaTag = new String(mmDesc.substring(0, 1));
                thisAlphaTag = thisAlphaTag.toLowerCase();

                Double entityID = DataUtilities.getEntityId(rootElement);
                Double prodID = _data.getLoadView().getProductId();

            try
            {
                // The element's own entity is left out, so an existing component is never compared
                // with itself. Ordering by description rather than by sequence number lets the
                // loop stop at the alphabetical successor.
                String selectSql = "SELECT pe.entity_id as entity, mm.mm_description as description " +
                                    " FROM primary_prod_entity ppe, prod_entity pe, mm " +
                                    " WHERE ppe.primary_entity_id = pe.entity_id " +
                                    " AND pe.raw_id = mm.raw_id " +
                                    " AND	ppe.prod_id = " + prodID +
                                    " AND ppe.primary_entity_id <> " + entityID +
                                    " ORDER BY mm.mm_description";

                Statement stmnt = _data.getConnection().createStatement();
                ResultSet rs = stmnt.executeQuery(selectSql);

                Double lastEntityID = null;

                while (rs.next())
                {

                    String searchText = rs.getString("description");
                    Double targetEntityId = new Double(rs.getDouble("entity"));

                    lastEntityID = targetEntityId;

                    // A row with a null description throws a NullPointerException here, which is
                    // rethrown below as ObviviaOptionNotFoundException.
                    if (searchText.compareTo(mmDesc) > 0)
                    {
                        sequence = SetSequenceBefore(_data.getConnection(), targetEntityId, prodID);

                        if (_isNew)
                        {

                            rootElement.setAttribute("obvivia.primarySequenceNumber", sequence.toString());
                        }

                        break;
                    }
                }

                rs.close();
                stmnt.close();

                // When no description was greater, lastEntityID holds the alphabetically last row,
                // and the new sequence is placed after that row's sequence number.
                if (sequence == null && lastEntityID != null)
                {
                    sequence = SetSequenceAfter(_data.getConnection(), lastEntityID, prodID);
                    if (_isNew)
                    {

                        rootElement.setAttribute("obvivia.primarySequenceNumber", sequence.toString());
                    }
                }

            }catch (Exception ex) {
                throw new ObviviaOptionNotFoundException(ex.getMessage());
            }

            // This case is reached when the product has no other primary with a description, so
            // the sequence starts at increment, 1000000000.
            if (sequence == null)
            {
                // Nothing to compare against, start at the increment
                sequence = new Double(increment);
                if (_isNew)
                {

                    rootElement.setAttribute("obvivia.primarySequenceNumber", sequence.toString());
                    return sequence;
                }
            }

            return sequence;
        }
    }
}
