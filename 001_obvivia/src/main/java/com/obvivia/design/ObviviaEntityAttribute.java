/*
 * Holds one named attribute value with its sequence number, link id and an edit status taken from
 * the four status constants. Names of the form prefix:local are split at the first colon by the
 * two namespace helpers.
 */
package com.obvivia.design;

public class ObviviaEntityAttribute {
  private String name = null;
  private String value = null;
  private Double sequenceNo = null;
  private Double attributeLinkId = null;
  
  public  static int STATUSDELETE     = 1;
  public  static int STATUSCHANGED    = 2;
  public  static int STATUSUNCHANGED  = 3;
  public  static int STATUSADDED      = 4;

  private int status = STATUSUNCHANGED;

  /**
   * Both constructors start the status at STATUSUNCHANGED. This one needs non-null arguments,
   * because it copies both strings and unboxes both Doubles.
   */
  public ObviviaEntityAttribute(Double _attributeLinkId, Double _sequenceNo, String _attrName, String _attrValue){
	  this.name = new String(_attrName);
	  this.value = new String(_attrValue);
	  this.sequenceNo = new Double(_sequenceNo.doubleValue());
	  this.attributeLinkId = new Double(_attributeLinkId.doubleValue());
    status = STATUSUNCHANGED;
  }

  /**
   * Shares the other instance's immutable name, value and Double objects, but does not carry over
   * its status.
   */
  public ObviviaEntityAttribute(ObviviaEntityAttribute _other){
    this.name = _other.name;
    this.value = _other.value;
    this.sequenceNo = _other.sequenceNo;
    this.attributeLinkId = _other.attributeLinkId;
    status = STATUSUNCHANGED;
  }

  public String getName(){
    return name;
  }

  public String getValue(){
    return this.value;
  }

  public void setValue(String _value){
    this.value = _value;
  }

  public Double getSequenceNo(){
    return this.sequenceNo;
  }

  public void setAttributeLinkId(Double _newLinkID){
    this.attributeLinkId = _newLinkID;
  }

  public Double getAttributeLinkId(){
    return attributeLinkId;
  }

  public int getStatus(){
    return status;
  }

  public void setStatus(int _status){
    status = _status;
  }

  /**
   * Returns null when there is no colon or the colon is the first character, so "ns:tag" gives
   * "ns" and ":tag" gives null.
   */
  public String getNamespacePrefix(){
	  String prefix = null;
	  
	  if(this.name != null){
		  int nPos = this.name.indexOf(":");
		  if(nPos > 0){
			  prefix = this.name.substring(0, nPos);
			  return prefix;
		  }
	  }

	  return prefix;
  }

  /**
   * Splits at the first colon, so "a:b:c" gives "b:c" and ":tag" gives "tag". A name without a
   * colon comes back whole, and a null name gives null.
   */
  public String getNameWithoutNamespace(){
	  String newName = null;
	  
	  if(this.name != null){
		  int nPos = this.name.indexOf(":");
		  if(nPos > -1){
			  newName = this.name.substring(nPos + 1);
			  return newName;
		  }
		  else{
			  return this.name;
		  }
	  }

	  return newName;
  }
}
