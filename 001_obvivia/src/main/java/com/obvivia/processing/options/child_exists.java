/*
 * Acts as an exclusion test: it sets the text to "no" when prod_entity holds at least one entity
 * with a given rule relation under this entity or under its parent. The rule relation is the value
 * of the first "rule_relation" argument among the first parameter's old-style arguments. If an
 * earlier option already set text, or no such argument exists, the method does nothing. Query and
 * parse failures inside the try become ObviviaOptionNotFoundException.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Attribute;

public class child_exists extends BaseOption
{

	/**
	 * Test to see if a child exists based on the rule relation id
	 * @param _data ProcessingOptionData
	 */
	public void fireProcessingOption( ProcessingOptionData _data ) throws ObviviaOptionNotFoundException
	{
        CheckOptionEventSupport( getClass().getName(), "extract_exclude", _data );
        CheckOptionParameters( getClass().getName(), _data, 1160 );

		String test = _data.getText();
		// Non-empty text from an earlier option wins, and this test is skipped.
		if ( test != null && test.length() > 0 )
			return; // text was set by previously called option.

		Double parentEntityId = _data.getObviviaEntity().getParentEntityId();

		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if ( params != null )
		{
			Vector paramList = params.getParameters();

			if ( paramList != null )
			{
				ObviviaParameter param = (ObviviaParameter) paramList.get( 0 );	// only the first parameter is used

				if ( param != null )
				{
					try
					{
						Vector victor = param.getOldStyleArgsAsAttributes();

						String ruleRelationString = null;

						if ( victor != null )
						{
							for ( int nI = 0; nI < victor.size(); nI++ )
							{
								Attribute attr = (Attribute) victor.get( nI );

								// The name match ignores case, and the loop stops at the first
								// match.
								if ( attr.getName().equalsIgnoreCase( "rule_relation" ) )
								{
									ruleRelationString = attr.getValue();
									break;
								}
							}

							if ( ruleRelationString != null )
							{
								// A non-numeric value throws here, and the catch below wraps it.
								Double ruleRelationId = new Double( ruleRelationString );

								String sqlSelect = null;

								// With a positive parent id, the count also covers rows under the
								// parent, which include the entity's siblings. For example, parent
								// 10, entity 20 and rule relation 5 count rows with rule relation
								// 5 and parent 10 or 20.
								if ( parentEntityId != null && parentEntityId > 0 )
								{
									sqlSelect = new String( "SELECT count(entity_id) FROM prod_entity " +
																" WHERE rule_relation_id = " + ruleRelationId +
																" AND ( parent_entity_id = " + parentEntityId +
																" OR parent_entity_id = " + _data.getObviviaEntity().getId() + ")" );
								}
								else
								{
									sqlSelect = new String( "SELECT count(entity_id) FROM prod_entity " +
																" WHERE rule_relation_id = " + ruleRelationId +
																" AND parent_entity_id = " + _data.getObviviaEntity().getId() );
								}

								Statement stmt = _data.getConnection().createStatement();
								if ( stmt != null && stmt.execute( sqlSelect ) )
								{
									ResultSet results = stmt.getResultSet();

									if ( results.next() )
									{
										double dCount = results.getDouble( 1 );
										// A count of 0 leaves the text empty, so the entity is not
										// marked "no".
										if ( dCount > 0 )
										{
											// a matching child exists, so set the text to 'no'
											_data.setText( "no" );
										}
									}

									results.close();
								}

								stmt.close();
							}
						}
					}
					catch ( Exception ex )
					{
						// The cause is kept only as message text.
						throw new ObviviaOptionNotFoundException( "Error while calling child_exists.fireProcessingOption: " + ex.getMessage() );
					}
				}
			}
		}
	}

}
