/*
 * Deletes one attribute value from the matching entity in another collection during the post_edit
 * event of a clone or load. The attribute link comes from the inherited getAttributeLinkId, and
 * the target collection comes from the "collection" parameter. The client key and rule relation
 * are read from the element on a load and from the entity otherwise. The key is then trimmed at an
 * optional delimiter, and a single DELETE finds the matching entity by collection, rule relation
 * and key prefix.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.sql.PreparedStatement;
import java.util.Vector;

public class delete_parallel_collection_attribute extends attribute_from_value {
	@Override
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException{
		Vector supportedProcesses = new Vector(2);
		supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
		supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
		CheckOptionProcessTypeSupport("delete_parallel_collection_attribute", supportedProcesses, _data);
		CheckOptionEventSupport("delete_parallel_collection_attribute", "post_edit", _data);
		CheckOptionParameters("delete_parallel_collection_attribute", _data, 36);

		Double attributeLinkId = getAttributeLinkId(_data);
		String collectionIdString = _data.getProcessintOption().getParameters().getParameterValueString("collection");
		Double collectionId = null;
		if(collectionIdString != null && collectionIdString.length() > 0){
			// A non-numeric parameter throws NumberFormatException out of this method, because
			// this parse sits outside the try block.
			collectionId = new Double(collectionIdString);		
			if(collectionId != null && collectionId.doubleValue() > 0){
				if(attributeLinkId != null && attributeLinkId.doubleValue() > 0){
					Double ruleRelationId = null;
					String clientKey = null;
					// Load runs take the key and rule relation from the element; every other run
					// that gets past the checks takes them from the entity.
					if(_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE){
						CheckOptionParameters("delete_parallel_collection_attribute", _data, ELEMENT);
						clientKey = DataUtilities.getClientKey(_data.getElement());
						ruleRelationId = DataUtilities.getRuleRelationId(_data.getElement());
					}
					else{
						CheckOptionParameters("delete_parallel_collection_attribute", _data, 128);
						clientKey = _data.getObviviaEntity().getClientKey();
						ruleRelationId = _data.getObviviaEntity().getRuleRelationId();				
					} //end-if-else LOAD_PROCESS_TYPE
					if(clientKey != null && clientKey.length() > 0 && ruleRelationId != null && ruleRelationId.doubleValue() > 0){	
						String shortClientKey = clientKey;
						
						/* Keep the key short by cutting off any suffix that starts at the delimiter. */
						String delimeter = _data.getProcessintOption().getParameters().getParameterValueString("ignore_suffixes_delimiter");
						if ((delimeter != null) && (delimeter.length() > 0)) { //if a delimiter was specified...
							int nPos = shortClientKey.indexOf(delimeter); //...look for it in the key...
							// A delimiter at index 0 would leave an empty key, so only a later
							// match trims; for key "ABC-01" with delimiter "-", nPos is 3 and the
							// key becomes "ABC".
							if (0 < nPos) { //if the delimiter was found...
								shortClientKey = shortClientKey.substring(0, nPos); //...cut the suffix
							}
						}				

						// The prefix length is built into the SQL and the prefix is bound as a
						// parameter, so "ABC" gives SUBSTR(client_key, 1, 3) = ?; several matching
						// entities make the statement fail, and none deletes nothing.
						String sql = new StringBuffer("DELETE FROM prod_entity_attribute WHERE ")
							.append("attribute_link_id = ").append(attributeLinkId)
							.append(" AND entity_id = ")
							.append(" ( SELECT entity_id")
							.append(" FROM prod_entity")
							.append(" WHERE prod_id = ").append(collectionId)
							.append(" AND rule_relation_id = ").append(ruleRelationId)
							.append(" AND SUBSTR( client_key, 1, ").append(shortClientKey.length()).append(") = ?)").toString();
						try{
							PreparedStatement stmt = _data.getDataService().getConnection().prepareStatement(sql);
							stmt.setString(1, shortClientKey);
							stmt.executeUpdate();
							stmt.close();
						}
						catch(Exception ex){
							throw new ObviviaOptionNotFoundException(new StringBuffer("Error while trying to delete attribute in delete_parallel_collection_attribute : ").append(ex.getMessage()).toString());
						}
					} //end-if clientKey and ruleRelationId
				} //end-if attributeLinkId
			} // end-if collectionId		
		} //end-if collectionIdString
	} //end fireProcessingOption
}
