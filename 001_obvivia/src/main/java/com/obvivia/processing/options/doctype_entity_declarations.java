package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.CharSetUtilities;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Finds a multimedia entity of the given component under the same primary entity. Its contents are
 * inserted as the internal subset of the DOCTYPE declaration in the text.
 */
public class doctype_entity_declarations extends BaseOption {
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException{
		CheckOptionEventSupport(getClass().toString(), "extract_doctype", _data);
		CheckOptionParameters(getClass().toString(), _data, 1160);

		Double primaryEntityId = _data.getObviviaEntity().getPrimaryEntityId(); //if there, will be an XML entity below root
		String sqlSelect;
		String regExp;
		RE re;
		REMatch rem;

		String text = _data.getText();
		// With empty text, nothing is done.
		if (0 < text.length()) { //if there's a text to add parameters...
			ObviviaParameters params = _data.getProcessintOption().getParameters();
			if (null != params) { //if there's parameters...
				String rrIdString = params.getParameterValueString("component");
				if (null != rrIdString) { //if a rule relation was specified for the XML entity...
					Double rrId = new Double(rrIdString);
					// A value that is not a number throws NumberFormatException, which is not
					// wrapped.
					if (0 < rrId) { //if a rule relation id was parsed...
						// Any exception inside this block is dropped, so the text stays as it was.
						try {
							Double blobEntityId = null;
							// Only the first row is used. The query has no ORDER BY, so when there
							// are several matches the choice is left to the database.
							sqlSelect = new String(
								new StringBuffer("SELECT entity_id")
								.append(" FROM prod_entity")
							.append("  WHERE rule_relation_id")
								.append(" = ").append(rrId)
								.append(" AND primary_entity_id")
								.append(" = ").append(primaryEntityId).toString());
							Statement stmt = _data.getConnection().createStatement();
							if( (null != stmt) && (stmt.execute(sqlSelect)) ) { //if an XML blob was found...
								ResultSet results = stmt.getResultSet();
								while (results.next()) {
									blobEntityId = new Double(results.getDouble("entity_id"));
									break; //but only get the first one
								} //loop thru blobs
								results.close();
							} //if blobs were found
							stmt.close();
							if ( (null != blobEntityId) && (0 < blobEntityId) ) { //if a blob was found...
								ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
								ObviviaEntity blobEntity = vef.getEntityFromId(blobEntityId);
								if (null != blobEntity) { //if the blob was retrieved...
									byte[] bytes = vef.getMultimediaData(blobEntity);
									if ( (null != bytes) && (0 < bytes.length) ) { //if the blob was retrieved from the database...
										/* Obtain the appropriate character set. */
										String charset = CharSetUtilities.DetermineCharset(bytes);
										String entityDeclarations = new String(bytes, charset);
										if (charset.equalsIgnoreCase("utf-8")) { //if an UTF-8 encoded file...
											int firstRealCharacter = entityDeclarations.indexOf("<");
											// Drops anything before the first "<", such as a
											// decoded byte order mark. If "<" is at 0 or missing,
											// the text is kept whole.
											if (0 < firstRealCharacter) { //skip the BOM bytes
												entityDeclarations = entityDeclarations.substring(firstRealCharacter);
											}
										}
										if ( (null != entityDeclarations) && (0 < entityDeclarations.length()) ) { //if a byte string was retrieved from the database...
											// The match stops just before ">". For example,
											// "<!DOCTYPE html>" becomes "<!DOCTYPE html [decls]>".
											regExp = "<!DOCTYPE[^>]{1,}";
											re = new RE(regExp);
											rem = re.getMatch(text);
											if (null != rem) { //if a doctype was matched...
												int nEnd = rem.getEndIndex();
												int nLen = text.length();
												// Requires at least one character after the match. A
												// DOCTYPE without a closing ">" at the end of the
												// text is left unchanged.
												if ( (-1 < nEnd) && (nEnd < nLen) ) { //if matched a doctype...
													text = new StringBuffer(text.substring(0, nEnd))
														.append(" [")
														.append(entityDeclarations)
														.append("]")
														.append(text.substring(nEnd)).toString();
													_data.setText(text);
												} //if matched doctype
											} //if a doctype was matched
										} //if a byte string was retrieved from the database
									} //if blob was retrieved from the database
								} //if blob was retrieved
							} //if blob was found
						} catch(Exception e) {
						}
					} //if a rule relation id was parsed
				} //if rule relation was specified
			} //if there's parameters
		} //if there's a text to process
	}//end-fireProcessingOption
}
