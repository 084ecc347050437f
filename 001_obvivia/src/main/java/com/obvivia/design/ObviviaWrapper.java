/*
 * An identified wrapper holding a start tag and an end tag, both null until set.
 */
package com.obvivia.design;

import java.io.Serializable;

public class ObviviaWrapper extends ObviviaIdentifier implements Serializable {

	private String tag;
	private String endTag;

	public ObviviaWrapper() {

		tag = null;
		endTag = null;
	}

	public ObviviaWrapper(Double _id ) {
		super();

		tag = null;
		endTag = null;
		super.setId( _id );
	}


	public String getTag() {

		return tag;
	}


	public void setTag( String tag ) {

		this.tag = tag;
	}

	public void print() {

		// Only the id and start tag are printed, as one self-closing element; the end tag is left
		// out.
		System.out.println( "<ObviviaWrapper id='" + getId() + "' tag='" + getTag() + "'/>" );
  }

  public String getEndTag() {
    return endTag;
  }

  public void setEndTag(String endTag) {
    this.endTag = endTag;
  }

}
