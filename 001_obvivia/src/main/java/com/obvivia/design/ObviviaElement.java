/*
 * Describes one element of a design. It holds its wrapper (which supplies its tag and end tag),
 * the parent wrapper, the child wrappers, placement, sequence and a linked component. Attributes
 * live in the inherited attributesByIdHash. They are used to match JDOM attributes by name and to
 * work out an element's client key from processing options attached to those attributes.
 * setClientKeyValue writes that key back onto the JDOM element as obvivia.clientKey.
 */
package com.obvivia.design;

import com.obvivia.processing.ObviviaProcessingOption;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

public class ObviviaElement extends ObviviaDesignItem implements Serializable {

	private Double ruleRelationId;
	/**
	 * -1 means unset for both class and sequence; print shows the sequence only when it is above
	 * zero.
	 */
	private int rawClassValue = -1;
	private String placementValue = null;
	private boolean topLevelFlag = false;
	private int sequenceValue = -1;

	private String wrapperTypeValue = null;

	private ObviviaElement parentElement = null;
	private ObviviaWrapper obviviaWrapper = null;
	private Vector childWrapperList = new Vector();
	private ObviviaWrapper parentObviviaWrapper = null;
	private ObviviaComponent component = null;

	public ObviviaElement() {
	}

	public ObviviaElement(Double _id) {
		this.setId(_id);
	}

	public Double getRuleRelationId() {
		return this.ruleRelationId;
	}

	public void setRuleRelationId(Double relationshipId) {
		this.ruleRelationId = relationshipId;
	}

	public int getRawClass() {
		return this.rawClassValue;
	}

	public void setRawClass(int rawClass) {
		this.rawClassValue = rawClass;
	}

	public String getPlacement() {
		return this.placementValue;
	}

	public void setPlacement(String placement) {
		// Trims the value, so a null placement is not accepted.
		this.placementValue = placement.trim();
	}

	public boolean isTopLevel() {
		return this.topLevelFlag;
	}

	public void setTopLevel(boolean topLevel) {
		this.topLevelFlag = topLevel;
	}

	public int getSequence() {
		return this.sequenceValue;
	}

	public void setSequence(int sequence) {
		this.sequenceValue = sequence;
	}

	public String getWrapperType() {
		return this.wrapperTypeValue;
	}

	public void setWrapperType(String wrapperType) {
		this.wrapperTypeValue = wrapperType;
	}

	public ObviviaElement getParent() {
		return this.parentElement;
	}

	public void setParent(ObviviaElement parent) {
		this.parentElement = parent;
	}

	public ObviviaWrapper getWrapper() {
		return this.obviviaWrapper;
	}

	public void setWrapper(ObviviaWrapper wrapper) {
		this.obviviaWrapper = wrapper;
	}

	public Vector getChildWrappers() {
		return this.childWrapperList;
	}

	public void setChildWrappers(Vector childWrappers) {
		this.childWrapperList = childWrappers;
	}

	public void addChildWrapper(ObviviaWrapper _child) {
		this.getChildWrappers().add(_child);
	}

	public ObviviaWrapper getParentWrapper() {
		return this.parentObviviaWrapper;
	}

	public void setParentWrapper(ObviviaWrapper parentWrapper) {
		this.parentObviviaWrapper = parentWrapper;
	}

	/**
	 * Writes an XML-like dump to standard output. It shows the element's properties, then its
	 * component, child wrappers, processing options and attributes, in that order.
	 */
	public void print() {
		ObviviaElement child = null;
		ObviviaWrapper childWrapper = null;
		ObviviaAttribute attribute = null;
		Enumeration enumAttributes = null;
    Double key = null;

    System.out.print("<ObviviaElement ");
		if (this.getId() != null) {
			System.out.print(" id = '" + this.getId() + "'");
		}
		if (this.getPlacement() != null) {
			System.out.print(" placement = '" + this.getPlacement() + "'");
		}
		if (this.isTopLevel() == true) {
			System.out.print(" topLevel = 'true'");
		} else {
			System.out.print(" topLevel = 'false'");
		}
		// The default sequence of -1, and a sequence of 0, are left out of the output.
		if (this.getSequence() > 0) {
			System.out.print(" sequence = '" + new Integer(this.getSequence()) + "'");
		}

		if (this.getWrapperType() != null) {
			System.out.print(" wrapperType = '" + this.getWrapperType() + "'");
		}

		if (this.getWrapper() != null) {
			System.out.print(" tag = '" + this.getWrapper().getTag() + "'");
		}

		if (this.getParentWrapper() != null) {
			System.out.print(" parentTag = '" + this.getParentWrapper().getTag() + "'");
		}
		System.out.println(">");

		if (this.getComponent() != null) {
			this.getComponent().print();
		}

		for (int i = 0; i < this.getChildWrappers().size(); i++) {
			childWrapper = (ObviviaWrapper)this.getChildWrappers().elementAt(i);
			childWrapper.print();
		}

		ObviviaProcessingOption option = null;
		Vector allOptions = this.getAllProcessingOptions();
		if (allOptions != null) {
			Enumeration en = allOptions.elements();
			if (en != null) {
				while (en.hasMoreElements()) {
					option = (ObviviaProcessingOption)en.nextElement();
					if (option != null) {
						option.print();
          }
				}
			}
		}

		enumAttributes = this.attributesByIdHash.keys();
		while (enumAttributes.hasMoreElements()) {
			key = (Double)enumAttributes.nextElement();
			attribute = (ObviviaAttribute)this.attributesByIdHash.get(key);
			attribute.print();
		}
		System.out.println("</ObviviaElement>");
	}

  public ObviviaComponent getComponent() {
    return this.component;
  }

  public boolean hasComponent() {
    return(this.component != null);
  }

  /**
   * Also points the component back at this element, so both sides stay linked; passing null clears
   * only this side.
   */
  public void setComponent(ObviviaComponent _component) {
    this.component = _component;
    if (this.component != null) {
      this.component.setObviviaElement(this);
    }
  }

  public String getName() {
    if (this.getWrapper() != null) {
      return this.getWrapper().getTag();
    }
    return null;
  }

  /**
   * Placement "i" marks an inline element; since setPlacement trims, " i " also counts.
   */
  public boolean isInline() {
    return ("i".equals(this.getPlacement()));
  }

  /**
   * Builds a key from the tags, for example "<para><b>" when there is a parent wrapper and "<b>"
   * when there is none. The wrapper must be set.
   */
  public String getWrapperKey() {
    String key = null;
    if (this.getParentWrapper() != null) {
      key = "<" + this.getParentWrapper().getTag() + ">" + "<" + this.getWrapper().getTag() + ">";
    } else {
      key = "<" + this.getWrapper().getTag() + ">";
    }
    return key;
  }

  /**
   * Matches by name only and returns the first attribute found in hash order, or null. _attribute
   * must be non-null.
   */
  public ObviviaAttribute find(Attribute _attribute) {
    ObviviaAttribute attribute = null;
    Enumeration en = this.attributesByIdHash.keys();
    Double id = null;
    while (en.hasMoreElements()) {
      id = (Double)en.nextElement();
      attribute = this.getAttribute(id);
      if (attribute != null) {
        if (_attribute.getName().equals(attribute.getName())){
          return attribute;
        }
      }
    }
    return null;
  }

  /**
   * An explicit obvivia.clientKey attribute on the element always wins when present and non-empty.
   */
  public String getClientKeyValueFromElement(Element _element) {
    // The fallback below runs only when this attribute is missing or empty.
    String retVal = _element.getAttributeValue("obvivia.clientKey");
    if (retVal == null || retVal.length() < 1) {
      if (this.attributesByIdHash != null) {
        Enumeration en = this.attributesByIdHash.elements();
        if (en != null) {
          ObviviaAttribute obviviaAttribute = null;
          // For each attribute, only its first option named client_key_load (in any case) is used.
          // The break ends just that attribute's option loop, so a later attribute with such an
          // option and a value on the element overwrites retVal. Which attribute wins then depends
          // on the hash order.
          while (en.hasMoreElements()) {
            obviviaAttribute = (ObviviaAttribute) en.nextElement();
            if (obviviaAttribute != null) {
              Vector victor = obviviaAttribute.getAllProcessingOptions();
              if (victor != null) {
                ObviviaProcessingOption option = null;
                for (int nI = 0; nI < victor.size(); nI++) {
                  option = (ObviviaProcessingOption) victor.get(nI);
                  if (option != null) {
                    if (option.getName() != null) {
                      if (option.getName().equalsIgnoreCase("client_key_load")) {
                        // user option
                        String clientKeyValue = _element.getAttributeValue(obviviaAttribute.
                            getName());
                        // If the element lacks this attribute, retVal is left as it was, but the
                        // break still stops the search for this attribute.
                        if (clientKeyValue != null) {
                          boolean excludeExtension = false;
                          // look for the exclusion
                          ObviviaParameters params = option.getParameters();
                          if (params != null) {
                          String exclude = params.
                                getParameterValueString("file_extension_exclude");
                            if (exclude != null) {
                              if (exclude.equalsIgnoreCase("yes")) {
                                excludeExtension = true;
                              }
                            }
                          }
                          if (excludeExtension) {
                            // Cuts at the last dot only, for example "scan.tar.gz" becomes
                            // "scan.tar", and a value with no dot is kept as it is.
                            int nDotIndex = clientKeyValue.lastIndexOf(".");
                            if (nDotIndex > -1) {
                              clientKeyValue = clientKeyValue.substring(0, nDotIndex);
                            }
                          }
                          retVal = clientKeyValue;
                        }
                        break;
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
    return retVal;
  }

  /**
   * Writes the key only when it is non-empty. When the key came from obvivia.clientKey itself, the
   * same value is written back.
   */
  public void setClientKeyValue(Element _element) {
    String value = this.getClientKeyValueFromElement(_element);
    if (value != null) {
      if (value.length() > 0) {
        _element.setAttribute("obvivia.clientKey", value);
      }
    }
  }


  /**
   * The capitalised name is part of this class's interface, so callers use it as spelled.
   */
  public boolean HasEndTag() {
    // returns true if this element has an end tag
    ObviviaWrapper wrapper = this.getWrapper();
    if (wrapper != null) {
      String endTag = wrapper.getEndTag();
      if (endTag != null) {
        if (endTag.length() > 0) {
          return true;
        }
      }
    }
    return false;
  }
}
