package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * This will check whether an entity with the same rule relation and client key exists in any of the listed collections
 * and if so the value listed will be set as the text.<BR>
 * <BR>
 * <B>"collection"</B> - This is the id of 1-n collections to be checked, multiple collecitons may be added.<BR>
 * <B>"value"</B> - This is the value that will be set if one of the listed collecitons is found.<BR>
 */
public class flag_reused_components extends BaseOption {

	 /**
	 * This will check whether an entity with the same rule relation and client key exists in any of the listed collections
	 * and if so the value listed will be set as the text.
	 *
	 * @param _data The <CODE>ProcessingOptionData</CODE object to be processed.
	 * @see com.obvivia.processing.ProcessingOption
	 */
	public void fireProcessingOption(ProcessingOptionData _data)  throws  ObviviaOptionNotFoundException {
		 CheckOptionEventSupport(this.getClass().toString(), "extract_attribute", _data);
		 CheckOptionParameters(this.getClass().toString(), _data, 1152);
		 
		 Vector vCollections = getCollectionList(_data);
		 ObviviaParameters vParameters = _data.getProcessintOption().getParameters();
		 if (vCollections != null) {
			// Assumes the option has parameters; vParameters is not checked for null here, unlike
			// in getCollectionList.
			String sValue = vParameters.getParameterValueString("value");
			if (sValue != null && sValue.length() > 0) {
				
			    String sClientKey = _data.getObviviaEntity().getClientKey();
			    Double dRuleRelation = _data.getObviviaEntity().getRuleRelationId();
			    
			    // Generate select statement to see if any of the collection ids exists for this client key and rule relation
			    
			    String sSQL = new String(new StringBuffer("SELECT COUNT(*) as cnt FROM\tprod_entity  WHERE rule_relation_id = ").append(dRuleRelation).append(" AND client_key = ? AND (").toString());
			    // With collections 12 and 15 this builds "( prod_id = 12.0 OR prod_id = 15.0)",
			    // since Double.toString adds ".0".
			    for (int nI=0; nI < vCollections.size(); nI++) {
			        Double dCollectionID = (Double)vCollections.get(nI);
			        if (nI == 0)
			            sSQL = new StringBuffer(sSQL).append(" prod_id = ").append(dCollectionID.toString()).toString();
			        else
			            sSQL = new StringBuffer(sSQL).append(" OR prod_id = ").append(dCollectionID.toString()).toString();
			    }
			    sSQL = new StringBuffer(sSQL).append(")").toString();
			    
			    
			    try {
			        PreparedStatement stStatement = _data.getConnection().prepareStatement(sSQL);
			        if (stStatement != null) {
			            stStatement.setString(1, sClientKey);
			            // execute returns true for a SELECT, so the result set branch is the
			            // expected path.
			            boolean bSearch = stStatement.execute();
			            if (bSearch) {
			                ResultSet rResults = stStatement.getResultSet();
				            if (rResults.next()) {
				                double nCount = rResults.getDouble("cnt");
				                // Any matching row in any listed collection sets the text; zero
				                // matches leave it unchanged.
				                if (nCount > 0)
				                    _data.setText(sValue);
				            }
				            rResults.close();
			            }
		            }
			        // This close is skipped when an earlier statement throws, because it sits
			        // inside the try.
			        stStatement.close();
		        }
			    catch (Exception e) {
			        // Errors leave the text unchanged
			    }
			}
			
		 }
		 
	}
	
	/**
	 * This will extract all of the collection parameters.  These parameters will have the same name as the fixed parameter "<B>collection</B>"
	 * then it will be added to the vector with the id value as a <CODE>Double</CODE>.
	 *
	 * @param _data The <CODE>ProcessingOptionData</CODE object to be processed.
	 * @return The <CODE>Vector</CODE containing these id values, or null if none are listed.
	 */
	protected Vector getCollectionList(ProcessingOptionData _data) {
		Vector vCollections = null;
		ObviviaParameters vpParameters = _data.getProcessintOption().getParameters();
		if (vpParameters != null) {
		    Vector vParameters = vpParameters.getParameters();
			if (vParameters != null) {
				for (int nI=0; nI < vParameters.size(); nI++) {
					ObviviaParameter vParameter = (ObviviaParameter)vParameters.get(nI);
					// Every parameter named "collection", in any case, adds one id; a non-numeric
					// value throws NumberFormatException out of this method.
					if (vParameter.getName().equalsIgnoreCase("collection")) {
						if (vCollections == null)
							vCollections = new Vector(1);
						vCollections.add(new Double(vParameter.getValue()));
					}
				}
			}
		}
		// Returns null rather than an empty vector when no collection is listed, so the option
		// does nothing.
		return(vCollections);
	}
}
