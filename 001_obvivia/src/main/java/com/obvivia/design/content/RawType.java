/*
 * A leaf item of the content tree: a named, identified item with an integer raw class, a data type
 * id, several string flags, an optional EditorTag and an ordered list of Rule objects.
 * GetAsXMLElement writes it as a JDOM element named RawType with one child per field, then the
 * editor tag's element, then one ObviviaRule element per rule. LoadFromXMLElement reads the same
 * layout back, building a new EditorTag and a new Rule for each nested element it finds.
 */
package com.obvivia.design.content;

import com.obvivia.design.ObviviaIdentifier;
import com.obvivia.utilities.DataUtilities;

import java.util.List;
import java.util.Vector;

import org.jdom.Element;

/**************
 A RawType is the lowest level content item in a content (tag set) tree
*/


public class RawType extends ObviviaIdentifier implements ObviviaXMLInterface {

  private String name;
	private String description;
	/**
	 * Held as a primitive int, so an unset class reads as 0.
	 */
	private int rawClass;
	private String useFlag;
  private String sgmlValidateFlag;
  private String globalChangeFlag;
  private String typeFlag;
  private String spellCheckFlag;
  private String textAllowedFlag;
	private Double dataTypeId;

  // rules against this pure (raw type)
  private Vector rules;

  private EditorTag editorTag;

	public RawType() {
		super();
		// rules starts as an empty Vector, so getRules returns an empty list, not null, for a new
		// RawType; editorTag stays null until set or loaded.
		rules = new Vector();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {

		return description;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	public int getRawClass() {
		return rawClass;
	}

	public void setRawClass(int rawClass) {
		this.rawClass = rawClass;
	}

	public String getUseFlag() {
		return useFlag;
	}

	public void setUseFlag(String useFlag) {
		this.useFlag = useFlag;
	}

  public String getSgmlValidateFlag() {
		return sgmlValidateFlag;
  }

  public void setSgmlValidateFlag(String sgmlValidateFlag) {
    this.sgmlValidateFlag = sgmlValidateFlag;
  }

  public String getGlobalChangeFlag() {
    return globalChangeFlag;
  }

  public void setGlobalChangeFlag( String globalChangeFlag ) {
    this.globalChangeFlag = globalChangeFlag;
  }

  public String getTypeFlag() {
    return typeFlag;
  }

  public void setTypeFlag( String typeFlag ) {
    this.typeFlag = typeFlag;
  }

  public String getSpellCheckFlag() {
		return spellCheckFlag;
	}

	public void setSpellCheckFlag(String spellCheckFlag) {
		this.spellCheckFlag = spellCheckFlag;
	}

  public String getTextAllowedFlag() {
    return textAllowedFlag;
  }

  public void setTextAllowedFlag(String textAllowedFlag) {
    this.textAllowedFlag = textAllowedFlag;
  }


  public Double getDataTypeId() {
    return dataTypeId;
  }

  public void setDataTypeId( Double dataTypeId ) {
    this.dataTypeId = dataTypeId;
  }


  /**
   * Gets rules
   *
   * @return Value of rules
   */
  public Vector getRules() {
    return rules;
  }

	/***************
		No big deal if you pass null _rule
	*****************************/
	public void addRule( Rule _rule ) {
		if( rules == null ) {
			rules = new Vector();
		}
    rules.add( _rule );
	}

  /************************************
  	Get raw type as XML element
  *********************/
  public Element GetAsXMLElement(){
    Element ele = new Element( "RawType");
    int nI;
    Element eleRule;
    Element eleEditorTag;
    Rule rule;

    DataUtilities.AddToElement( ele,"ID", getId());
    DataUtilities.AddToElement( ele,"Name", name);
    DataUtilities.AddToElement( ele,"Description", description);
    DataUtilities.AddToElement( ele,"DataTypeID", dataTypeId);
    // The int class is passed as a Double, so 4 becomes 4.0. LoadFromXMLElement reads RawClassID
    // back with Integer.parseInt, which accepts only plain integer text such as '4'.
    DataUtilities.AddToElement( ele,"RawClassID", new Double( rawClass ) );
    DataUtilities.AddToElement( ele,"GlobalChangeFlag", globalChangeFlag);
    DataUtilities.AddToElement( ele,"TypeFlag", typeFlag);
    DataUtilities.AddToElement( ele,"UseFlag", useFlag);
    DataUtilities.AddToElement( ele,"SGMLValidateFlag", sgmlValidateFlag);
    DataUtilities.AddToElement( ele,"SpellCheckFlag", spellCheckFlag);
    DataUtilities.AddToElement( ele,"TextAllowedFlag", textAllowedFlag);

    // The editor tag element is added before the rules, so a RawType element lists its field
    // children, then EditorTag, then each ObviviaRule in list order.
    if( editorTag != null )
    {
      eleEditorTag = editorTag.GetAsXMLElement();
      ele.addContent( eleEditorTag );
    }

    if( rules != null && rules.size() > 0 ) {
      for( nI = 0; nI < rules.size(); nI++ ) {
        rule = ( Rule )rules.get( nI );
        eleRule = rule.GetAsXMLElement();
        ele.addContent( eleRule );
      }
    }
    return ele;
  }

  /********************************
   Load raw type from xml element
   *******************************/
  public void LoadFromXMLElement( Element _element ) {
    List listRules;
    Element eleRule;
    Element eleEditorTag;
    Rule rule;
    String idString;
    String typeIdString;
    String rawClassIdString;
    int nI;

    // Any element not named RawType is ignored and this object is left unchanged.
    if( _element.getName().equals( "RawType" ) ) {
      idString = DataUtilities.GetChildElementCData( _element, "ID" );
      // ID and DataTypeID are parsed with new Double, and RawClassID with Integer.parseInt. Each
      // is skipped when the helper returns null. Non-numeric text throws NumberFormatException,
      // and the fields set before that point keep their new values.
      if( idString != null )
        setId( new Double( idString ) );
      setName(DataUtilities.GetChildElementCData( _element, "Name" ));
      setDescription(DataUtilities.GetChildElementCData( _element, "Description" ));
      typeIdString = DataUtilities.GetChildElementCData( _element, "DataTypeID" );
      if( typeIdString != null )
        setDataTypeId( new Double( typeIdString ));
      rawClassIdString = DataUtilities.GetChildElementCData( _element, "RawClassID" );
      if( rawClassIdString != null )
        setRawClass( Integer.parseInt( rawClassIdString ));
      setGlobalChangeFlag(DataUtilities.GetChildElementCData( _element, "GlobalChangeFlag" ));
      setTypeFlag(DataUtilities.GetChildElementCData( _element, "TypeFlag" ));
      setUseFlag(DataUtilities.GetChildElementCData( _element, "UseFlag" ));
      setSgmlValidateFlag(DataUtilities.GetChildElementCData( _element, "SGMLValidateFlag" ));
      setSpellCheckFlag(DataUtilities.GetChildElementCData( _element, "SpellCheckFlag" ));
      setTextAllowedFlag(DataUtilities.GetChildElementCData( _element, "TextAllowedFlag" ));

      // Only the first child named EditorTag is read. If there is none, an editor tag this object
      // already holds is kept.
      eleEditorTag = _element.getChild( "EditorTag" );

      if( eleEditorTag != null ) {
        editorTag = new EditorTag();
        editorTag.LoadFromXMLElement( eleEditorTag );
      }

      // Loaded rules are appended to the current list, so loading into a RawType that already has
      // rules, or loading twice, gives duplicates. Each loaded Rule's rawType back-reference is
      // not set here.
      listRules = _element.getChildren( "ObviviaRule" );
      if( listRules != null && listRules.size() > 0) {
          for( nI = 0; nI < listRules.size(); nI++ ) {
            eleRule = ( Element )listRules.get( nI );
            rule = new Rule();
            rule.LoadFromXMLElement( eleRule );
            this.addRule( rule );
          }
        }
      }
    }

  public EditorTag getEditorTag() {
    return editorTag;
  }

  public void setEditorTag(EditorTag editorTag) {
    this.editorTag = editorTag;
  }
}
