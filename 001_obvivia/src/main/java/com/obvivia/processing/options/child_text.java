/*
 * Sets the text to the text of a child of the processed entity. It walks every processing
 * parameter and looks only at each parameter's first old-style argument. When that argument is
 * named RULE_RELATION, the entity's children are loaded in skeletal form from the database. The
 * first child with that rule relation id supplies the text. Because the walk continues across
 * parameters, a later matching parameter overwrites the text set by an earlier one.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Enumeration;
import java.util.Vector;

import org.jdom.Attribute;

//*****************************************************************************
//				PUBLIC CLASSES
//*****************************************************************************

public class child_text extends BaseOption
{
	// constructor
	public child_text(  )
	{
		super(  );
	}
	//=======================================================================
	//	Override
	//=======================================================================
	public void fireProcessingOption( ProcessingOptionData _data ) throws ObviviaOptionNotFoundException
	{
        CheckOptionEventSupport( "child_text", "extract_component", _data );
        CheckOptionParameters( "child_text", _data, 1164 );

		ObviviaParameters params = _data.getProcessintOption().getParameters();

		if ( params != null )
		{
			Vector paramList = params.getParameters();

			if ( paramList != null )
			{
				Enumeration en = paramList.elements();

				if ( en != null )
				{
					while ( en.hasMoreElements() )
					{
						ObviviaParameter param = (ObviviaParameter) en.nextElement();

						if ( param != null )
						{
							Vector victor = null;

							try
							{
								// If the arguments cannot be read, victor stays null and this
								// parameter is skipped.
								victor = param.getOldStyleArgsAsAttributes();
							}
							catch ( ObviviaException e )
							{
							}

							if ( victor != null )
							{
								// An empty argument list stops the whole option, unlike a failed
								// read, which only skips one parameter.
								if ( victor.size() == 0 )
									throw new ObviviaOptionNotFoundException( "Could not find arguments for processing option while calling child_text.fireProcessingOption" );

								Attribute arg = (Attribute) victor.get( 0 );

								if ( arg != null )
								{
									// Only the first argument is checked; any other name skips the
									// parameter.
									if ( arg.getName().equalsIgnoreCase( "RULE_RELATION" ) )
									{
										// A non-numeric value throws NumberFormatException here,
										// which is not caught.
										Double ruleRelationId = new Double(arg.getValue() );
										// The entity's own id is the parent key for the children
										// lookup.
										Double parentEntityId = _data.getObviviaEntity().getId(  );

										ObviviaEntityFactory vef = new ObviviaEntityFactory( _data.getConnection(  ) );

										if ( vef != null )
										{
											try
											{
												// Children are fetched from the database on each
												// matching parameter, not taken from the entity in
												// memory.
												Vector children = vef.getEntityChildrenSkeletal( parentEntityId );
												if ( children != null )
												{
													for ( int nI = 0; nI < children.size(); nI++ )
													{
														ObviviaEntity child = (ObviviaEntity) children.get( nI );

														if ( child.getRuleRelationId().doubleValue() == ruleRelationId.doubleValue() )
														{
															String text = vef.getTextData( child );
															// The child's text is passed on as returned, even
															// when it is null or empty.
															_data.setText( text );
															// This break leaves only the children loop; the
															// while loop goes on to the next parameter.
															break;
														}
													}
												}
											}
											catch ( Exception e )
											{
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
	}
}
