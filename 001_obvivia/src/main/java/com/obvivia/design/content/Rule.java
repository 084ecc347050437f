/*
 * A named rule with a custom id, an icon name and a build-data-window string. It converts to and
 * from a JDOM element named ObviviaRule, with children Name, RuleIconName, BuildDataWindow,
 * CustomRuleID and ID. RawType nests one such element per rule inside its own element.
 */
package com.obvivia.design.content;

import com.obvivia.design.ObviviaIdentifier;
import com.obvivia.utilities.DataUtilities;

import org.jdom.Element;

public class Rule extends ObviviaIdentifier implements ObviviaXMLInterface {

	/**
	 * Back-reference to the owning RawType. It is not written to or read from XML, and neither
	 * RawType.addRule nor RawType.LoadFromXMLElement sets it.
	 */
	private RawType rawType;
	private String ruleName;
  private String ruleCustomId;
  private String ruleIconName;
  private String buildDataWindow;

	public RawType getRawType() {
		return rawType;
	}

	public void setRawType(RawType rawType) {
		this.rawType = rawType;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleCustomId() {
		return ruleCustomId;
	}

	public void setRuleCustomId(String ruleCustomId) {
		this.ruleCustomId = ruleCustomId;
	}

  public String getRuleIconName() {
    return ruleIconName;
	}

  public void setRuleIconName( String ruleIconName ) {
    this.ruleIconName = ruleIconName;
 }

  public String getBuildDataWindow() {
    return buildDataWindow;
  }

  public void setBuildDataWindow( String buildDataWindow ) {
    this.buildDataWindow = buildDataWindow;
  }


  /************************************
  	Get rule as XML element
  *********************/
  public Element GetAsXMLElement(){
    Element ele = new Element( "ObviviaRule");

    DataUtilities.AddToElement( ele,"Name",ruleName);
    DataUtilities.AddToElement( ele,"RuleIconName", ruleIconName);
    DataUtilities.AddToElement( ele,"BuildDataWindow", buildDataWindow);
    DataUtilities.AddToElement( ele,"CustomRuleID", ruleCustomId);
    DataUtilities.AddToElement( ele,"ID", getId() );

    return ele;
  }

  /********************************
   Load rule from xml element
   *******************************/
  public void LoadFromXMLElement( Element _element ){
    // An element with another name is ignored. ID is set only when the helper returns non-null
    // text and is parsed with new Double. Non-numeric text throws NumberFormatException after the
    // name and build data window have already been set.
    if( _element.getName().equals( "ObviviaRule" ) ){
      setRuleName( DataUtilities.GetChildElementCData( _element, "Name") );
      setBuildDataWindow( DataUtilities.GetChildElementCData( _element, "BuildDataWindow" ) );
      String idString = DataUtilities.GetChildElementCData( _element, "ID" );
      if( idString != null )
        setId( new Double( idString ) );
      setRuleCustomId( DataUtilities.GetChildElementCData( _element, "CustomRuleID" ));
      setRuleIconName( DataUtilities.GetChildElementCData( _element, "RuleIconName" ));
    }
  }

}
