/*
 * Keeps the components of an edit view in the map it inherits, keyed by component id, and answers
 * lookups over it. Lookups work by exact key, by rule id, by the parent rule id on each component,
 * or by language. Parent, child and sibling links are not stored. They are rebuilt on each call by
 * scanning every mapped component and comparing one component's rule id with another's parent rule
 * id. When a parsed element's rule relation id is not a key in this view's map, findFromElement
 * asks the load view instead.
 */
package com.obvivia.design;

import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.utilities.DataUtilities;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;

public class ObviviaEditView extends ObviviaDesign implements Serializable {

	/**
	 * Set only through setRoot; isRoot compares against it by reference.
	 */
	private ObviviaComponent rootComponent = null;
	/**
	 * The fallback that findFromElement queries when this view's map has no key for an element's
	 * rule relation id.
	 */
	private ObviviaDesign loadView = null;
	private ObviviaDesign extractView = null;

	/**
	 * Maps a language string to a rule relation id stored as a Double; findLanguageComponent reads
	 * it, and callers fill it through getLanguageHash.
	 */
	private Hashtable languageHash = new Hashtable();
	private Hashtable occurenceRuleTypesHash = new Hashtable();

  private String viewName;
	private String viewAbbreviation;

	public ObviviaEditView() {
	}

	public ObviviaEditView(Double _id) {
		this.setId(_id);
	}

	/**
	 * The product id is the view's own id, so setting the id also changes this value.
	 */
	public Double getProductId() {
		return this.getId();
	}

	public void setLoadView(ObviviaDesign _load) {
		this.loadView = _load;
	}

	public ObviviaDesign getLoadView() {
		return this.loadView;
	}

	public void setExtractView(ObviviaDesign _extract) {
		this.extractView = _extract;
	}

	public ObviviaDesign getExtractView() {
		return this.extractView;
	}

	public ObviviaComponent getRoot() {
		return this.rootComponent;
	}

	public void setRoot(ObviviaComponent _root) {
		this.rootComponent = _root;
	}

	/**
	 * Uses reference identity, so an equal but separate component gives false; with no root set,
	 * only a null argument gives true.
	 */
	public boolean isRoot(ObviviaComponent _item) {
		ObviviaComponent root = null;
		root = this.getRoot();

		if (_item == root) {
			return true;
		}
		return false;
	}

	/**
	 * The key is the component's own id, and a second component with the same id replaces the
	 * first.
	 */
	public void addToMap(ObviviaComponent _item) {
		this.getMap().put(_item.getId(), _item);
	}

	public ObviviaComponent getMappedItem(Double _key) {
		if (_key == null) {
			return null;
		}
		return (ObviviaComponent) this.getMap().get(_key);
	}

  /**
   * Returns every mapped component whose rule id equals the argument, or an empty Vector if none
   * does. Components with no rule id are skipped, and the argument must be non-null because
   * compareTo is called with it.
   */
  public Vector findComponentsByRuleID(Double _childRuleID) {
    Vector victor = new Vector();
    ObviviaComponent testComponent = null;
    Double testChildRuleId = null;
    Enumeration en = this.getMap().elements();
    while (en.hasMoreElements()) {
      testComponent = (ObviviaComponent) en.nextElement();
      if (testComponent == null) {
        continue; // not interested, grab the next
      }
      testChildRuleId = testComponent.getRuleId();
      if (testChildRuleId == null) {
        continue;
      }
      if (testChildRuleId.compareTo(_childRuleID) == 0) {
        victor.add(testComponent);
      }
    }
    return victor;
  }

	/**
	 * Returns one component whose rule id and parent rule id both match, or null. When several
	 * match, the first one met in the map's enumeration order wins, and that order is not defined.
	 */
	public ObviviaComponent findComponentByRuleIDs(Double _parentRuleID, Double _childRuleID) {
		ObviviaComponent foundComponent = null;
		ObviviaComponent testComponent = null;
		Double testChildRuleId = null;
		Enumeration en = this.getMap().elements();
		while (en.hasMoreElements()) {
			testComponent = (ObviviaComponent) en.nextElement();
			if (testComponent == null) {
				continue; // not interested, grab the next
			}
			testChildRuleId = testComponent.getRuleId();
			if (testChildRuleId == null) {
				continue;
			}
			if (testChildRuleId.compareTo(_childRuleID) == 0) {
				// might be the one they want
				// check parent rule
				Double testParentdRuleId = testComponent.getParentRuleId();
				// A component with no parent rule id can never match, even when its rule id does.
				if (testParentdRuleId != null) {
					if (testParentdRuleId.compareTo(_parentRuleID) == 0) {
						foundComponent = testComponent;
						break;
					}
				}
			}
		}
		return foundComponent;
	}

	/**
	 * Writes an XML-like dump to standard output: the view's id, each mapped item, then each
	 * processing option. Every map value must be an ObviviaDesignItem for the cast to succeed.
	 */
	public void print() {
		ObviviaDesignItem parent = null;
		Double id = null;
		ObviviaProcessingOption processingOption = null;
		Enumeration en = this.getMap().keys();
		Enumeration enumAll = null;
		ObviviaProcessingOption option = null;

		System.out.println("<ObviviaEditView id='" + this.getId() + "'>");
		while (en.hasMoreElements()) {
			id = (Double) en.nextElement();
			parent = (ObviviaDesignItem) this.getMap().get(id);
			parent.print();
		}

		Vector allOptions = this.getAllProcessingOptions();
		if (allOptions != null) {
			enumAll = allOptions.elements();
			if (enumAll != null) {
				while (enumAll.hasMoreElements()) {
					option = (ObviviaProcessingOption) enumAll.nextElement();
					option.print();
				}
			}
		}

		System.out.println("</ObviviaEditView>");
	}

  /**
   * Tries this view's map first, using the element's rule relation id as the key. If that finds
   * nothing, it asks the load view and returns the component of the ObviviaElement found there, or
   * null.
   */
  public Object findFromElement(Object _element) {
    /*
     check to see if the view has the rule RRID mapped.
     */
    ObviviaComponent component = null;
    if (_element != null) {
      if (_element instanceof Element) {
        Double rrID = DataUtilities.getRuleRelationId((Element)_element);
        if (rrID != null) {
          // Only positive ids are looked up; zero or a negative id goes straight to the fallback.
          if (rrID.doubleValue() > 0) {
            component = getMappedItem(rrID);
            if (component != null) {
              return component;
            }
          }
        }
      }
    }

    /*
     the RRID is not mapped to this view, so fall back to the load view
     and take the component of the element found there.
     */
    if (this.loadView != null) {
       // The fallback also runs when the argument is not a JDOM Element, and the load view's
       // result must be an ObviviaElement or null for this cast.
       ObviviaElement obviviaElement = (ObviviaElement)loadView.findFromElement(_element);
       if (obviviaElement != null) {
         component = obviviaElement.getComponent();
       }
    }
    return component;
  }

  /**
   * Parents are the mapped components whose rule id equals the child's parent rule id. For
   * example, a child with parent rule id 7 yields every component whose rule id is 7.
   */
  public Vector getParentComponents(ObviviaComponent _child) {
    Vector parents = new Vector();
    ObviviaComponent testParent = null;
    Double testRuleId = null;
    if (_child != null) {
      Double parentRuleId = _child.getParentRuleId();
      if (parentRuleId != null) {
        Enumeration en = this.getMap().elements();
        while (en.hasMoreElements()) {
          testParent = (ObviviaComponent) en.nextElement();
          if (testParent == null) {
            continue;
          }
          testRuleId = testParent.getRuleId();
          if (testRuleId == null) {
            continue;
          }
          if (parentRuleId.compareTo(testRuleId) == 0) {
            parents.add(testParent);
          }
        }
      }
    }
    return parents;
  }

  /**
   * Uses only the first parent found, which is arbitrary when several exist. It returns every
   * component whose parent rule id equals that parent's rule id, so a mapped argument appears in
   * its own result. For example, parent A has rule id 7 and B and C have parent rule id 7; then
   * the siblings of B are [B, C].
   */
  public Vector getSiblingComponents(ObviviaComponent _sibling) {
    Vector victor = new Vector();
    ObviviaComponent testSibling = null;
    Double testRuleId = null;
    if (_sibling != null) {
      Vector parents = getParentComponents(_sibling);
      if (parents != null && !parents.isEmpty()) {
        ObviviaComponent parentComponent = (ObviviaComponent)parents.get(0);
        if (parentComponent != null) {
          Double parentRuleId = parentComponent.getRuleId();
          if (parentRuleId != null) {
            Enumeration en = this.getMap().elements();
            while (en.hasMoreElements()) {
              testSibling = (ObviviaComponent) en.nextElement();
              if (testSibling == null) {
                continue;
              }
              testRuleId = testSibling.getParentRuleId();
              if (testRuleId == null) {
                continue;
              }
              if (parentRuleId.compareTo(testRuleId) == 0) {
                victor.add(testSibling);
              }
            }
          }
        }
      }
    }
    return victor;
  }

  /**
   * Finds the parent by exact map key, then checks its children's rule relation ids by numeric
   * value. The result is false if the parent id is not mapped.
   */
  public boolean isParentChild(Double _parentRRID, Double _childRRID) {
    boolean isParentChild = false;
    ObviviaComponent parentComponent = getMappedItem(_parentRRID);
    if (parentComponent != null) {
      Vector victor = getChildComponents(parentComponent);
      if (victor != null) {
        ObviviaComponent childComponent = null;
        for (int nI = 0; nI < victor.size(); nI++) {
           childComponent = (ObviviaComponent) victor.get(nI);
           if(childComponent.getRuleRelationId().doubleValue() == _childRRID.doubleValue()) {
             isParentChild = true;
             break;
           }
        }
      }
    }
    return isParentChild;
  }

	/**
	 * Mirrors getParentComponents in reverse: the children are the components whose parent rule id
	 * equals the parent's rule id.
	 */
	public Vector getChildComponents(ObviviaComponent _parent) {
    Vector victor = new Vector();
    ObviviaComponent testChild = null;
    Double testRuleId = null;
    if (_parent != null) {
			Double parentRuleId = _parent.getRuleId();
			if (parentRuleId != null) {
        Enumeration en = this.getMap().elements();
        while (en.hasMoreElements()) {
          testChild = (ObviviaComponent) en.nextElement();
          if (testChild == null) {
            continue;
          }
          testRuleId = testChild.getParentRuleId();
          if (testRuleId == null) {
            continue;
          }
          if (parentRuleId.compareTo(testRuleId) == 0) {
            victor.add(testChild);
          }
        }
      }
		}
    return victor;
	}

  /**
   * Two lookups: first the language to a rule relation id, then that id to the mapped component.
   */
  public ObviviaComponent findLanguageComponent(String _language) {
    ObviviaComponent component = null;
    // Hashtable rejects a null key, so _language must be non-null.
    Double ruleRelationId = (Double) this.languageHash.get(_language);
    if (ruleRelationId != null) {
      component = this.getMappedItem(ruleRelationId);
    }
    return component;
  }

	/**
	 * Returns the live table, so changes made by callers affect later findLanguageComponent calls.
	 */
	public Hashtable getLanguageHash() {
		return this.languageHash;
	}

	public Hashtable getOccurenceRuleTypesHash() {
		return this.occurenceRuleTypesHash;
	}

  public String getName() {
    return this.viewName;
  }

  public void setName(String name) {
    this.viewName = name;
  }

  public String getAbbreviation() {
    return this.viewAbbreviation;
  }

  public void setAbbreviation(String abbreviation) {
    this.viewAbbreviation = abbreviation;
  }
}
