/*
 * An identified editor tag, holding a document type plus begin and end tag strings. It converts to
 * and from a JDOM element named EditorTag, whose DocumentType, BeginTag, EndTag and ID children
 * carry the values; RawType nests this element inside its own.
 */
package com.obvivia.design.content;

import com.obvivia.design.ObviviaIdentifier;
import com.obvivia.utilities.DataUtilities;

import org.jdom.Element;

public class EditorTag extends ObviviaIdentifier implements ObviviaXMLInterface {

	private String documentType;
	private String beginTag;
	private String endTag;

	public EditorTag() {
	}

	public String getDocumentType() {
		return documentType;
	}

	public void setDocumentType(String _documentType) {
		documentType = _documentType;
	}

	public String getBeginTag() {
		return beginTag;
	}

	public void setBeginTag(String beginTag) {
		this.beginTag = beginTag;
	}

	public String getEndTag() {
		return endTag;
	}

	public void setEndTag(String endTag) {
		this.endTag = endTag;
	}

  /************************************
  	Get editor tag as XML element
  *********************/
  public Element GetAsXMLElement(){
    Element ele = new Element( "EditorTag");

    DataUtilities.AddToElement( ele,"DocumentType", documentType);
    DataUtilities.AddToElement( ele,"BeginTag", beginTag);
    DataUtilities.AddToElement( ele,"EndTag", endTag);
    DataUtilities.AddToElement( ele,"ID", getId() );

    return ele;
  }

  /********************************
   Load editor tag from xml element
   *******************************/
  public void LoadFromXMLElement( Element _element ){
    // An element with any other name is ignored and leaves this object unchanged. Otherwise the
    // three strings are always overwritten with the helper's result, even when a child is absent.
    if( _element.getName().equals( "EditorTag" ) ){
      setDocumentType( DataUtilities.GetChildElementCData( _element, "DocumentType") );
      setBeginTag( DataUtilities.GetChildElementCData( _element, "BeginTag" ) );
      setEndTag( DataUtilities.GetChildElementCData( _element, "EndTag" ));
      String idString = DataUtilities.GetChildElementCData( _element, "ID" );
      // The id is left as it was when the helper returns null. Other text is parsed with new
      // Double, so '12' gives 12.0, and non-numeric text throws NumberFormatException.
      if( idString != null )
        setId( new Double( idString ) );
    }
  }


}
