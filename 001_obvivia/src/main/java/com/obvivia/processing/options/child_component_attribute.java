package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

/**
 * Sets this component's text to an attribute value taken from a child with the given rule
 * relation.
 */
public class child_component_attribute extends BaseOption
{

	/**
	 * Method fireProcessingOption. Set the text of this component to the attribute value on one of it's children.
	 * @param ProcessingOptionData _data - The processing data
	 * @throws ObviviaOptionNotFoundException
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
        CheckOptionEventSupport( getClass().toString(), "extract_attribute", _data );
        CheckOptionParameters( getClass().toString(), _data, 1160 );

        ObviviaParameters params = _data.getProcessintOption().getParameters();

        if ( params != null )
        {
            String attributeLinkIdString    = params.getParameterValueString( "attribute name" );
            String childComponentRRIdString = params.getParameterValueString( "child_component" );

            if ( attributeLinkIdString != null && attributeLinkIdString.length() > 0 && childComponentRRIdString != null && childComponentRRIdString.length() > 0 )
            {
                // Attributes are keyed by a Double, so the lookup key must be a Double, not the
                // raw string.
                Double  attrLinkId = new Double( attributeLinkIdString );
                double  childRRId  = Double.parseDouble( childComponentRRIdString );

                ObviviaEntityFactory vef = new ObviviaEntityFactory( _data.getConnection() );
                ObviviaEntity        entity = _data.getObviviaEntity();
                Vector              children = entity.getChildren();

                if ( children != null )
                {
                    for ( int nI = 0; nI < children.size(); nI++ )
                    {
                        ObviviaEntity child = (ObviviaEntity) children.get( nI );

                        // Several children may match; the first one holding the attribute wins.
                        if ( child.getRuleRelationId().doubleValue() == childRRId )
                        {
                            // The method puts the attribute array on the Attributes hashtable in the Entity parameter.
                            try
                            {
                                // A failure here is ignored, and the lookup below then sees
                                // whatever attributes the child already has.
                                vef.populateAttributes( child );
                            }
                            catch( Exception ex )
                            {
                                // not worried if the entity has no attributes. Just means it is not worth the effort.
                            }

                            // Time to see if we have one of those attributes that we were interested in.
                            ObviviaEntityAttribute vea = (ObviviaEntityAttribute) child.getAttributes().get( attrLinkId );
                            if ( vea != null )
                            {
                                _data.setText( vea.getValue() );
                                // Stops at the first hit so later matching children cannot
                                // overwrite the text.
                                return;
                            }

                        }
                    }
                }
            }
        }

    }

}
