package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Attribute;

/**
 * If the component_exists processing option is supported and a component with the configured rule relation
 *	exists under the entity's primary entity, the text is set to "no" so the component is suppressed from output.
 *
 * @package	com.obvivia.processing.options
 * @see		com.obvivia.design.ObviviaParameters
 */

public class component_exists extends BaseOption {

	/**
	 * Suppresses the component by setting the text to "no" when prod_entity already holds a row
	 * with the configured rule relation under the entity's primary entity. Text that is already
	 * set is left untouched.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

		// check for support of the event ---
		this.CheckOptionEventSupport(this.getClass().getName(),
									 "extract_exclude",
									  _data);

		// check processing parameters
		this.CheckOptionParameters(this.getClass().getName(),
								   _data,
								   1160);

		// Any non-empty text, including "no" set earlier, skips the database check entirely.
		String test = _data.getText();

		//if text is already set there is nothing to test
		if (test == null || test.length() <= 0) {

			//first get the primary_id
			Double primaryEntityId = _data.getObviviaEntity().getPrimaryEntityId();

			//if we have a primary id and the processing option has parameters to check
			if (primaryEntityId != null) {

				ObviviaParameters params = _data.getProcessintOption().getParameters();

				if (params != null) {

					//Get the first parameter
					Vector paramList = params.getParameters();

					if (paramList != null) {

						// Only the first parameter is read, and an empty vector makes get(0) throw
						// before the try block can wrap the error.
						ObviviaParameter param = (ObviviaParameter) paramList.get(0);

						if (param != null) {

							try {

								//Make a Double of the rule relation id parameter after retrieving the old-style arguments
								Vector oldArgs = param.getOldStyleArgsAsAttributes();
								String ruleRelationString = null;
								if (oldArgs != null) {

									for (int index = 0; index < oldArgs.size(); index++) {

										Attribute attr = (Attribute) oldArgs.get(index);

										// The name is matched without regard to case, and the
										// first rule_relation attribute wins.
										if (attr.getName().equalsIgnoreCase("rule_relation")) {

											ruleRelationString = attr.getValue();
											break;

										}
									}
									//check for null
									if (ruleRelationString != null) {

										// A non-numeric rule_relation value throws
										// NumberFormatException, which is rethrown below as
										// ObviviaOptionNotFoundException.
										Double ruleRelationId = new Double(ruleRelationString);

										//prepare the SQL Statement to test to see if a rule_relation_id exists for this primary_id/child id
										String sqlSelect = new String(new StringBuffer("SELECT count(entity_id) ").append("FROM prod_entity ")
												.append(" WHERE rule_relation_id = ")
												.append(ruleRelationId)
												.append(" AND primary_entity_id = ")
												.append(primaryEntityId)
												.toString());

										//create the statement on the connection---
										Statement stmt = _data.getConnection().createStatement();

										// execute returns true only when a result set is produced,
										// and a count query always yields one row.
										if (stmt != null && stmt.execute(sqlSelect)) {

											ResultSet results = stmt.getResultSet();

											if (results.next()) {

												// count returns zero rather than no row when nothing
												// matches, so only a count above zero suppresses the
												// component.
												double dCount = results.getDouble(1);

												//if we have at least 1 entry for this rule_relation_id and primary_entity_id we can supress this component
												if (dCount > 0) {

													//if we found a count we can suppress this component(delete it before it is output to file
													_data.setText("no");
												}
											}
											//close the result set
											results.close();
										}
										//close the statement
										stmt.close();
									}
								}
							}
							catch (Exception ex) {
								// Any SQL or parse failure surfaces as an option exception
								// carrying only the message, and the statement is then left open.
								throw new ObviviaOptionNotFoundException("Error while calling component_exists.fireProcessingOption: " + ex.getMessage());
							}
						}
					}
				}
			}
		}
	}
}
