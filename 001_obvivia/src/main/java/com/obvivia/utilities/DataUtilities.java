/*
 * Reads and writes the "obvivia." bookkeeping attributes on JDOM elements during a file load, and
 * rebuilds element content as markup text by undoing the internal markers left in it.
 * getTextFromElement drives the text path: CDATA sections get their line feeds normalized and
 * compacted-empty markers removed, text nodes pass through the pound-entity, internal-entity,
 * flagged-comment and whitespace-marker passes, and entity references, processing instructions and
 * comments are written back out. getRoot is shared by the file name and encoding accessors, which
 * keep document-wide values on the topmost element. getPointeeEntityId combines element attributes
 * and text with DataService lookups. Every method is static and no state is kept between calls.
 */
package com.obvivia.utilities;

import com.obvivia.database.DataService;
import com.obvivia.design.PointerInfo;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaLoadView;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Parent;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;

/**
 * Class DataUtilities
 *
 *	This is a collection of miscellaneous methods that make life easier for processing
 *  the JDOM structure while loading files.
 * 
 */
public class DataUtilities {

	/**
	 * Only an Element parent is returned, so for a root element, whose parent is the Document, or
	 * for a detached element, the result is null.
	 */
	public static Element getParentElement(Element _element) {
		Element parentElement = null;
		Parent parent = _element.getParent();
		if (parent != null && parent instanceof Element) {		
			parentElement = (Element)parent;
		}
		return parentElement;
	}

	/**
	 * Returns 0 when the element, its Element parent or the parent's "obvivia.entityId" is
	 * missing, so 0 stands for "no parent entity". A value that is not numeric makes the Double
	 * constructor throw NumberFormatException.
	 */
	public static double getParentEntityId(Element _element) {
		double parentEntityId = 0;
		if (_element != null) {
			Element parentElement = getParentElement(_element);
			if (parentElement != null) {
				String parentEntityIdString = parentElement.getAttributeValue("obvivia.entityId");
				if (parentEntityIdString != null) {
					parentEntityId = new Double(parentEntityIdString).doubleValue();
				}
			}
		}
		return parentEntityId;
	}

	/**
	 * The default is 1, not 0: an element without "obvivia.sequence" yields 1.0, while "3" yields
	 * 3.0.
	 */
	public static double getSequenceNumber(Element _element) {
		double sequence = 1;
		if (_element != null) {
			String sequenceString = _element.getAttributeValue("obvivia.sequence");
			if (sequenceString != null) {
				sequence = new Double(sequenceString).doubleValue();
			}
		}
		return sequence;
	}

	/**
	 * Unlike the double-returning getters, this returns null when the attribute is absent, so a
	 * caller can tell a missing id from a zero one.
	 */
	public static Double getRuleRelationId(Element _element) {
		Double rrId = null;
		if (_element != null) {
			String rrIdString = _element.getAttributeValue("obvivia.ruleRelationId");
			if (rrIdString != null) {
				rrId = new Double(rrIdString);
			}
		}
		return rrId;
	}	

	/**
	 * Returns null when "obvivia.rawid" is absent; a non-numeric value throws
	 * NumberFormatException.
	 */
	public static Double getRawId(Element _element) {
		Double rawid = null;
		if (_element != null) {
			String rawIdString = _element.getAttributeValue("obvivia.rawid");
			if (rawIdString != null) {
				rawid = new Double(rawIdString);
			}
		}
		return rawid;
	}	

	/**
	 * Reads "obvivia.oldrawid" by the same rule as getRawId, with null for a missing attribute.
	 */
	public static Double getOldRawId(Element _element) {
		Double rawid = null;
		if (_element != null) {
			String rawIdString = _element.getAttributeValue("obvivia.oldrawid");
			if (rawIdString != null) {
				rawid = new Double(rawIdString);
			}
		}
		return rawid;
	}	

	/**
	 * Returns 0 when the attribute or the element is missing. getPointeeEntityId passes this value
	 * on to its lookups.
	 */
	public static double getPrimaryEntityId(Element _element) {
		double primaryEntityId = 0;
		if (_element != null) {
			String primaryEntityIdString = _element.getAttributeValue("obvivia.primaryEntityId");
			if (primaryEntityIdString != null) {
				primaryEntityId = new Double(primaryEntityIdString).doubleValue();
			}
		}
		return primaryEntityId;
	}

	/**
	 * Both attributes must be present. They are compared as numbers, so "5" and "5.0" count as the
	 * same entity, and a non-numeric value throws.
	 */
	public static boolean isPrimary(Element _element) {
		if (_element != null) {			
			String entityId = _element.getAttributeValue("obvivia.entityId");
			String primaryEntityId = _element.getAttributeValue("obvivia.primaryEntityId");
			if (entityId != null && primaryEntityId != null) {
				if (Double.parseDouble(entityId) == Double.parseDouble(primaryEntityId)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String getClientKey(Element _element) {
		if (_element != null) {
			return _element.getAttributeValue("obvivia.clientKey");
		}
		return null;
	}

	/**
	 * Only presence is tested: any non-empty value, whatever it says, gives true, and a missing or
	 * empty attribute gives false.
	 */
	public static boolean hasInlineChildren(Element _element) {
		if (_element != null) {
			String inline = _element.getAttributeValue("obvivia.inlineparent");
			if (inline != null && inline.length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0 when the attribute is missing or empty. Integer.parseInt is used, so a value such
	 * as "1.5" throws NumberFormatException.
	 */
	public static int getInlineSequence(Element _element) {
		if (_element != null) {
			String inlineSequence = _element.getAttributeValue("obvivia.inline.sequence");
			if (inlineSequence != null && inlineSequence.length() > 0) {
				return Integer.parseInt(inlineSequence);
			}
		}
		return 0;
	}

	/**
	 * This method and the three after it each compare "obvivia.action" with a single letter,
	 * ignoring case: "p", "c", "n" and "a". A missing attribute or any other value makes all four
	 * return false, so an element can be in none of these states.
	 */
	public static boolean isProtectedAction(Element _element) {
		if (_element != null) {
			String status = _element.getAttributeValue("obvivia.action");
			if (status != null) {
				if (status.equalsIgnoreCase("p")) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isChangedAction(Element _element) {
		if (_element != null) {
			String status = _element.getAttributeValue("obvivia.action");
			if (status != null) {
				if (status.equalsIgnoreCase("c")) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isUnchangedAction(Element _element) {
		if (_element != null) {
			String status = _element.getAttributeValue("obvivia.action");
			if (status != null) {
				if (status.equalsIgnoreCase("n")) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isAddedAction(Element _element) {
		if (_element != null) {
			String status = _element.getAttributeValue("obvivia.action");
			if (status != null) {
				if (status.equalsIgnoreCase("a")) {
					return true;
				}
			}
		}
		return false;
	}		

	/**
	 * The loop runs backward because detach removes each node from the live list that getContent
	 * returns; going from the end keeps the indexes of the nodes not yet visited valid. In JDOM,
	 * CDATA is a subclass of Text, so CDATA sections are removed as well and only child elements
	 * remain.
	 */
	public static void removeTextFromElement(Element _ele) {
		Content content;
		List contents = _ele.getContent();
		if (contents != null) {
			int nOriginalCount = contents.size();
			if (nOriginalCount > 0) {
				for (int nI = nOriginalCount - 1; nI >= 0; nI--) {
					content = (Content)contents.get(nI);
					if (content != null) {
						if (content instanceof Text || content instanceof ProcessingInstruction ||
							content instanceof Comment || content instanceof EntityRef) {
							content.detach();
						}							
					}
				}
			}
		}
	}

	/**
	 * A string with no marker comes back unchanged. The string is used directly through indexOf,
	 * so a null argument is not accepted.
	 */
	public static String removeWhiteSpaceMarkers(String _xml) {
		int startPosition;
        for (startPosition = _xml.indexOf("obviviaWhiteSpace"); startPosition > -1;
			 startPosition = _xml.indexOf("obviviaWhiteSpace")) {
			// Each marker is cut as 17 characters, the length of "obviviaWhiteSpace", so
			// only the marker goes and the text on both sides is kept. The loop searches from the
			// start of the string again after every removal.
			_xml = _xml.substring(0, startPosition) + _xml.substring(startPosition + 17);
		}
		return _xml;
	}

	public static String replaceInternalPoundEntity(String _xml) {
		int startPosition, endPosition;        
        startPosition = _xml.indexOf("obviviaPound");
        // When no marker exists, startPosition is -1 and the "***" search starts at 0, but the
        // loop still does not run because it also requires startPosition > -1.
        endPosition = _xml.indexOf("***", startPosition + 1);
        // The loop stops once no "***" follows a "obviviaPound" marker, so a marker with no
        // terminator stays in the string. The 12 skipped characters are the marker itself; for
        // example "obviviaPound160***" becomes "&#160;".
        for (;startPosition > -1 && endPosition > -1;
			 startPosition = _xml.indexOf("obviviaPound"), 
             endPosition = _xml.indexOf("***", startPosition + 1)) {
            // Whatever lies between the marker and "***" becomes the body of the numeric character
            // reference as it stands; it is not checked to be digits.
            _xml = _xml.substring(0, startPosition) + "&#" +
					_xml.substring(startPosition + 12, endPosition) + ";" +
					_xml.substring(endPosition + 3);
		}
		return _xml;
	}

	/**
	 * Each "Obvivia.dquote" (14 characters) becomes a double quote; for example "aObvivia.dquoteb"
	 * becomes a"b. The search restarts from the beginning after every replacement.
	 */
	public static String convertCommentQuotes(String _xml) {
		int startPosition;
        for (startPosition = _xml.indexOf("Obvivia.dquote"); startPosition > -1;
			 startPosition = _xml.indexOf("Obvivia.dquote")) {
			_xml = _xml.substring(0, startPosition) + "\"" +
					_xml.substring(startPosition + 14);
		}
		return _xml;
	}

	/**
	 * Each "Obvivia.lessthan" marker, 16 characters long, becomes "<"; the restarted search cannot
	 * loop forever because "<" contains no marker.
	 */
	public static String convertCommentLessThan(String _xml) {
		int startPosition;
        for (startPosition = _xml.indexOf("Obvivia.lessthan"); startPosition > -1;
			 startPosition = _xml.indexOf("Obvivia.lessthan")) {
			_xml = _xml.substring(0, startPosition) + "<" +
					_xml.substring(startPosition + 16);
		}
		return _xml;
	}

	/**
	 * Each "Obvivia.greaterthan" marker, 19 characters long, becomes ">", by the same
	 * restart-from-the-start loop as the other two marker converters.
	 */
	public static String convertCommentGreaterThan(String _xml) {
		int startPosition;
        for (startPosition = _xml.indexOf("Obvivia.greaterthan"); startPosition > -1;
			 startPosition = _xml.indexOf("Obvivia.greaterthan")) {
			_xml = _xml.substring(0, startPosition) + ">" +
					_xml.substring(startPosition + 19);
		}
		return _xml;
	}	

	/**
	 * Restores one comment that was flagged as an element with a "comment" attribute, trying three
	 * forms in turn, then recurses for the next one. The regular expression is anchored at both
	 * ends, so it only matches when the whole input is a single self-closing flagged element
	 * ending in '--"/>'.
	 */
	public static String convertFlaggedComments(String _xml) {
		int startPosition;
		int endPosition;
		String original = _xml;
		startPosition = _xml.indexOf("Obvivia.comment comment=\"");
		if (startPosition > -1) {
			try {
				String regExp = "^(<Obvivia\\.comment).*(--\"/>)$";
			    RE re = new RE(regExp);
			    REMatch rem = re.getMatch(_xml);
			    if (rem != null) {
			        int nStart = rem.getStartIndex();
			        int nEnd = rem.getEndIndex();
			        // Because of the anchors the match starts at index 0, which is why the fixed
			        // offset 26 below can be used. For example '<Obvivia.comment
			        // comment="!--xObvivia.dquotey--"/>' becomes <!--x"y-->.
			        if (nStart > -1 && nEnd > -1 && nStart < nEnd) {
				        // The 26 skipped characters are "<Obvivia.comment comment=\"" and nEnd - 3
				        // drops the closing "\"/>". The matched text is wrapped in angle brackets
				        // again and its quote, less-than and greater-than markers are restored.
				        _xml = "<" + _xml.substring(26, nEnd - 3) + ">";
				        _xml = convertCommentGreaterThan(convertCommentLessThan(convertCommentQuotes(_xml)));
			        }
                }
				else {
					// This handles the form with an explicit closing tag. The 25 skipped
					// characters are "Obvivia.comment comment=\"" without the leading "<".
					endPosition = _xml.indexOf("\"></Obvivia.comment>", startPosition + 1);
					if (endPosition > startPosition && startPosition > -1) {
						// In this branch only the attribute value is kept and wrapped in angle
						// brackets; text before startPosition or after the closing tag is not
						// carried into the result.
						_xml = "<" + _xml.substring(startPosition + 25, endPosition) + ">";
						_xml = convertCommentGreaterThan(convertCommentLessThan(convertCommentQuotes(_xml)));
					}
					else {
						// This last form handles a flagged comment inside longer text. The "<"
						// before the marker is kept from the prefix and the ">" of '--"/>' is kept
						// from the suffix, so 'a<Obvivia.comment comment="!--x--"/>b' becomes
						// a<!--x-->b.
						endPosition = _xml.indexOf("--\"/>", startPosition + 1);
						if (endPosition > startPosition && startPosition > -1) {
							String revised = "";
							if (startPosition > 0)
								revised = _xml.substring(0, startPosition);
							revised = revised + _xml.substring(startPosition + 25, endPosition) + "--";
							if (endPosition < _xml.length() - 4)
								revised = revised + _xml.substring(endPosition + 4);
							_xml = revised;
					        _xml = convertCommentGreaterThan(convertCommentLessThan(convertCommentQuotes(_xml)));
				        }
                    }
                }
            } catch (Exception e) {
			  // leave the text as it is if it cannot be converted
            }
        }
        // Each pass converts only one flagged comment, so this recursion repeats until no marker
        // is left. A pass that converts nothing ends the recursion.
        int nNextComment = _xml.indexOf("Obvivia.comment comment=\"");        
        if (nNextComment > -1 && !_xml.equals(original)) {
        	return convertFlaggedComments(_xml);
        }
		return _xml;
	}

	/**
	 * Unlike replaceInternalPoundEntity, which produces numeric references, this produces named
	 * references from the text between the marker and "***".
	 */
	public static String replaceInternalEntity(String _xml) {
		int startPosition, endPosition;
        startPosition = _xml.indexOf("obviviaInternalEntity");
        endPosition = _xml.indexOf("***", startPosition + 1);
        // Only the start position is checked here. The 21 skipped characters are the length of
        // "obviviaInternalEntity"; for example "obviviaInternalEntityamp***" becomes "&amp;".
        for (;startPosition > -1; startPosition = _xml.indexOf("obviviaInternalEntity"), endPosition = _xml.indexOf("***", startPosition + 1) ) {
            _xml = _xml.substring(0, startPosition) + "&" +
					_xml.substring(startPosition + 21, endPosition) + ";" +
					_xml.substring(endPosition + 3);
		}
		return _xml;
	}

	/**
	 * Concatenates only the element's own text nodes, each passed through the same four marker
	 * passes as in getTextFromElement; child elements, comments, processing instructions and
	 * entity references add nothing. Since CDATA is a subclass of Text in JDOM, CDATA content also
	 * takes this text path here, without a CDATA wrapper. A node holding only a line feed is
	 * skipped, but a node such as "\r\n" or "\n " is kept.
	 */
	public static String getJustTextFromElement(Element _ele) {
		Content content;
		StringBuffer text = new StringBuffer();
		String temp;
		char oneChar;
		List list = _ele.getContent();

		for (int i = 0; i < list.size(); i++) {
			// Adding text from each span...
			content = (Content)list.get(i);
			if (content instanceof Text) {
				temp = content.getValue();
				//	skip a text node that is only a line feed
				if (temp != null) {
					if (temp.length() == 1) {
						oneChar = temp.charAt(0);
						if (oneChar == 10) {
							continue;
						}
                    }
                }
				temp = replaceInternalPoundEntity(temp);
				temp = replaceInternalEntity(temp);
				temp = convertFlaggedComments(temp);
				temp = removeWhiteSpaceMarkers(temp);
				text.append(temp);
			}
		}
		return text.toString();
	}

	/**
	 * Rebuilds the element's direct content as markup text, in content order, handling CDATA,
	 * text, entity references, processing instructions and comments; child elements add nothing.
	 */
	public static String getTextFromElement(Element _ele) {
		Content content;
		StringBuffer text = new StringBuffer();
		String temp;
		char oneChar;
		List list = _ele.getContent();
		char[] crlf = new char[2];
		int nI;
		crlf[0] = 13;
		crlf[1] = 10;
		String revised;

		for (int i = 0; i < list.size(); i++) {
			// Adding text from each span...
			content = (Content)list.get(i);
			// CDATA must be tested before Text because CDATA is a subclass of Text in JDOM; with
			// the order reversed, CDATA would lose its "<![CDATA[" wrapper and get the text passes
			// instead.
			if (content instanceof CDATA) {
				// Only the internal-entity pass and, below, the whitespace-marker pass run on
				// CDATA; pound entities and flagged comments are left as they are inside it.
				temp = "<![CDATA[" + replaceInternalEntity(content.getValue()) + "]]>";
				revised = "";
				// Each line feed becomes carriage return plus line feed, except one that is
				// directly followed by a carriage return, which is copied alone. For example
				// "a\nb" becomes "a\r\nb".
				for (nI = 0; nI < temp.length(); nI++) {
					if (temp.charAt(nI) == 10) {
						if (nI == temp.length() - 1 || temp.charAt(nI + 1) != 13) {
							revised = revised + crlf[0];
							revised = revised + crlf[1];
                        } else {
							revised = revised + temp.charAt(nI);
                        }
                    } else {
						revised = revised + temp.charAt(nI);
                    }
                }
				temp = revised;
				temp = removeWhiteSpaceMarkers(temp);
				// Each pass deletes one occurrence, where 30 is the length of the yes-form
				// including its leading space. Looping again from the start removes every
				// occurrence.
				int nFound = temp.indexOf(" obvivia.compacted.empty=\"yes\"");
				while (nFound > -1) {
					if (nFound > 0) {
						if (nFound + 30 < temp.length()) {
							temp = temp.substring(0, nFound) + temp.substring(nFound + 30);
                        } else {
							temp = temp.substring(0, nFound);
                        }
                    } else {
						temp = temp.substring(30);
                    }
					nFound = temp.indexOf(" obvivia.compacted.empty=\"yes\"");
                }
				// This is the same removal for the no-form, whose length with the leading space is
				// 29.
				nFound = temp.indexOf(" obvivia.compacted.empty=\"no\"");
				while (nFound > -1) {
					if (nFound > 0) {
						if (nFound + 29 < temp.length()) {
							temp = temp.substring(0, nFound) + temp.substring(nFound + 29);
                        } else {
							temp = temp.substring(0, nFound);
                        }
                    } else {
						temp = temp.substring(29);
                    }
					nFound = temp.indexOf(" obvivia.compacted.empty=\"no\"");
                }
				text.append(temp);
            } else {
				// Reached only for content that is not CDATA, so a Text here is always a plain
				// text node.
				if (content instanceof Text) {
					temp = content.getValue();
					//	skip a text node that is only a line feed
					if (temp != null) {
						if (temp.length() == 1) {
							oneChar = temp.charAt(0);
							if (oneChar == 10) {
								continue;
							}
                        }
                    }
					temp = replaceInternalPoundEntity(temp);                    
					temp = replaceInternalEntity(temp);
					temp = convertFlaggedComments(temp);
					temp = removeWhiteSpaceMarkers(temp);
					text.append(temp);
                }				
				// An entity reference is written back as "&name;", for example a reference named
				// nbsp gives "&nbsp;".
				if (content instanceof EntityRef) {
					EntityRef ref = (EntityRef) content;
					temp = ref.getName();
					text.append("&");
					text.append(temp);
					text.append(";");
                }
				// Both helpers return an empty string for content not of their own type, so
				// calling both for every non-CDATA node appends only the one that matches.
				text.append(GetProcessingInstructionFromContentAsText(content));
				text.append(GetCommentFromContentAsText(content));
            }
		}
		return text.toString();
	}

	/**
	 * The file name is kept on the root element, so every element in the same tree gives the same
	 * result; null when the attribute or element is missing.
	 */
	public static String getFileNameFromElement(Element _element) {
		String fileName = null;
		if (_element != null) {
			Element root = getRoot(_element);
			if (root != null) {
				fileName = root.getAttributeValue("obvivia.fileName");
			}
		}
		return fileName;
	}

	/**
	 * These four multimedia getters read from the element itself, not from the root as
	 * getFileNameFromElement does, and return null when the attribute is missing.
	 */
	public static String getMMExtensionFromElement(Element _element) {
		String mmExt = null;
		if (_element != null) {
			mmExt = _element.getAttributeValue("obvivia.mmExtension");
		}
		return mmExt;
	}


	public static String getMMDescriptionFromElement(Element _element) {
		String mmDesc = null;
		if (_element != null) {
			mmDesc = _element.getAttributeValue("obvivia.mmDescription");
		}
		return mmDesc;
	}


	public static String getMMExternalFilenameFromElement(Element _element) {
		String mmFilename = null;
		if (_element != null) {
			mmFilename = _element.getAttributeValue("obvivia.externalFilename");
		}
		return mmFilename;
	}


	public static String getMMPathnameFromElement(Element _element) {
		String mmPathname = null;
		if (_element != null) {
			mmPathname = _element.getAttributeValue("obvivia.mmPathname");
		}
		return mmPathname;
	}	

	/**
	 * Returns null when "obvivia.entityId" is missing, whereas getParentEntityId gives 0 for the
	 * same situation on the parent.
	 */
	public static Double getEntityId(Element _element) {
		Double entityId = null;
		if (_element != null) {
			String temp = _element.getAttributeValue("obvivia.entityId");
			if (temp != null) {
				entityId = new Double(temp);
			}
		}
		return entityId;
	}

	/**
	 * Climbs while the parent is an Element and stops at a Document parent or no parent. A
	 * parentless element is its own root, and null gives null.
	 */
	public static Element getRoot(Element _element) {
		Element root = _element;
		if (_element != null) {		
			Parent parent = _element.getParent();
			while (parent != null) {				
				if (parent instanceof Element) {		
					root = (Element)parent;					
					parent = root.getParent();
				}
				else {
					parent = null;
				}
			}
		}
		return root;
	}

	/**
	 * getEncoding and setEncoding share the root's "obvivia.encoding", so an encoding set through
	 * any element is seen from every element of the same tree.
	 */
	public static String getEncoding(Element _element) {
		Element root = getRoot(_element);
		if (root != null) {
			return root.getAttributeValue("obvivia.encoding");
		}
		return null;
	}

	/**
	 * A null encoding is ignored, so this method cannot remove an encoding once set.
	 */
	public static void setEncoding(Element _element, String _encoding) {
		if (_encoding != null) {
			Element root = getRoot(_element);
			if (root != null) {
				root.setAttribute("obvivia.encoding", _encoding);
			}
		}
	}

	/**
	 * Tries the component's PointerInfo entries in list order and returns the first non-null
	 * entity id found. Link criteria "ck" looks the pointee up by the entity's client key, skipped
	 * when that key is null, and "rt" by the element's rebuilt text from getTextFromElement; both
	 * pass the element's primary entity id, which is 0 when absent. Other criteria are passed
	 * over. A lookup that throws is written to debugOut and the next entry is tried, so the result
	 * is null when no entry matches.
	 */
	public static Double getPointeeEntityId(ObviviaComponent _component, Element _element, ObviviaEntity _entity, DataService _dataAPI, Connection _connection) {
		Vector pointees = _component.getPointerInfoList();
		Double pointeeEntityId = null;
		if (pointees != null) {
			PointerInfo pointerInfo;
			for (int nI = 0; nI < pointees.size(); nI++) {
				pointerInfo = (PointerInfo)pointees.get(nI);
				if (pointerInfo != null) {
					String linkCriteria = pointerInfo.getLinkCriteria();
					if (linkCriteria != null) {
						if (linkCriteria.equalsIgnoreCase("ck")) {
							String clientKey = _entity.getClientKey();
							if (clientKey != null) {
								try {
									pointeeEntityId = _dataAPI.getEntityIdOfPointeeByClientKey(_connection, clientKey, getPrimaryEntityId(_element), pointerInfo);
								} catch (Exception ex) {
									_dataAPI.debugOut(ex);
								}
								if (pointeeEntityId != null) {
									return pointeeEntityId;
								}
							}
						}
						else if (linkCriteria.equalsIgnoreCase("rt")) {
							try {
								pointeeEntityId = _dataAPI.getEntityIdOfPointeeByRawText(_connection, getTextFromElement(_element), getPrimaryEntityId(_element), pointerInfo);
							} catch (Exception ex) {
								_dataAPI.debugOut(ex);
							}
							if (pointeeEntityId != null) {
								return pointeeEntityId;
							}
						}
					}
				}
			}
		}
		return pointeeEntityId;
	}
	
	/**
	 * Only the presence of "obvivia.tracked" counts; its value is not read.
	 */
	public static boolean isElementTracked(Element _element) {
		Attribute attr = _element.getAttribute("obvivia.tracked");
		if (attr == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * This form does not read "obvivia.tracked": the element counts as tracked when its entity id
	 * is greater than 0, or, failing that, when the design view finds a matching design element.
	 * An entity id of "0" therefore falls through to the design lookup.
	 */
	public static boolean isElementTracked(ObviviaLoadView _design, Element _element) {
		Double entityId = getEntityId(_element);
		if (entityId != null && entityId.doubleValue() > 0) {
			return true;
		}

		ObviviaElement myDesignElement = _design.find(_element);
		if (myDesignElement != null) {
			return true;
		}

		return false;
	}

	/**
	 * For example "it's" becomes "it&apos;s". The three branches only differ in whether there is
	 * text before or after the apostrophe.
	 */
	public static String replaceApostropheWithEntity(String _text) {
		String temp = _text;
		int nFound = temp.indexOf("'");
		while (nFound > -1) {
			if (nFound == 0) {
				// Every apostrophe becomes "&apos;". The search then starts again from the
				// beginning, which is safe because the entity text contains no apostrophe.
				temp = "&apos;" + temp.substring(1);
            }
			else if (nFound == temp.length() - 1) {
				temp = temp.substring(0, nFound) + "&apos;";
            }
            else {
				temp = temp.substring(0, nFound) + "&apos;" + temp.substring(nFound + 1);
            }
			nFound = temp.indexOf("'");
        }
		return temp;
	}

	/**
	 * True only when the element returns a non-null, non-empty vector of attributes carrying the
	 * option.
	 */
	public static boolean doesAnyAttributeContainProcessingOption(ObviviaElement _obviviaElement, String _option) {
		boolean contains = false;
		Vector victor = _obviviaElement.getAttributesWithProcessingOption(_option);
		if (victor != null && victor.size() > 0) {
			contains = true;
		}
		return contains;
	}

	
	/**
	 * Keeps the toString text from the first "<" found at or after index 2 up to, but not
	 * including, its last character, then runs the marker passes. Content that is not a processing
	 * instruction, or text with no such "<", gives an empty string.
	 */
	public static String GetProcessingInstructionFromContentAsText(Content _content) {
		String text = new String("");
        if (_content != null && _content instanceof ProcessingInstruction) {
			ProcessingInstruction pi = (ProcessingInstruction) _content;
			if (pi != null) {
				String tempPI = pi.toString();
				int nSecondLT = tempPI.indexOf("<", 2);
				if (nSecondLT > 0) {
					text = text + tempPI.substring(nSecondLT, tempPI.length() - 1);
					text = replaceInternalPoundEntity(text);
					text = removeWhiteSpaceMarkers(text);
					text = replaceInternalEntity(text);
				}
			}
		}
		return text;
	}


	/**
	 * Wraps the comment text in "<!--" and "-->" before the marker passes; any other content type
	 * gives an empty string.
	 */
	public static String GetCommentFromContentAsText(Content _content) {
		String text = new String("");
        if (_content != null && _content instanceof Comment) {
			Comment comment = (Comment) _content;
			if (comment != null) {
				text = text + "<!--";
				text = text + comment.getText();
				text = text + "-->";
				text = replaceInternalPoundEntity(text);
				text = removeWhiteSpaceMarkers(text);
				text = replaceInternalEntity(text);
			}
		}
		return text;
	}	

	/**
	 * An exception without a message gives "Error : null" on the first line, because string
	 * concatenation writes a null reference as "null".
	 */
	public static String GetCompleteErrorString(Exception e) {
		String cr = System.getProperty("line.separator");
		String errorString = new String("Error : " + e.getMessage() +
		cr + cr + cr + "Stack trace:" + cr + cr);	

		// Java only does message, which is a one-liner.  Need stack trace for debugging errors that
		// aren't planned for.   Here, we use StringWriter/PrintWriter to get this info.
		StringWriter sw = new StringWriter(3000);
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		pw.flush();
		sw.flush();
		errorString += sw.getBuffer().toString();

		return errorString;
	}	

	/**
	 * Each line feed is handled by the character after it: before a space, "<" or ">" the line
	 * feed is simply dropped; before a carriage return both are replaced by one space; otherwise
	 * it becomes a space. For example "a\nb" gives "a b", "a\n<b" gives "a<b" and "a\n\rb" gives
	 * "a b". A line feed at index 0 is always dropped with no space. A carriage return in front of
	 * the line feed is not looked at, so "a\r\nb" gives "a\r b".
	 */
	public static String cleanUpCarraigeReturns(String _text) {
		String newString = _text;

		int nFoundCR = newString.indexOf('\n');
		
		while (nFoundCR > -1) {
			String replaceWith = " ";
			int nCharsToRemove = 1;
			int nStartToRemoveAt = nFoundCR;
			// See if next char is a cr as well.  If so, we are removing 2 characters instead of 1...
			if (nFoundCR < newString.length() - 1) {
				char nextChar = newString.charAt(nFoundCR + 1);
				switch (nextChar) {
					case ' ' :
					case '<' :
					case '>' : 
						// Just remove said character...
						replaceWith = "";
						break;
					case 13 : 
						// Have crln...
						nCharsToRemove = 2;
						break;
				}
			}
			StringBuffer buf = new StringBuffer(newString.length() + replaceWith.length() + 2);
			if (nFoundCR > 0) {
				buf.append(newString.substring(0, nStartToRemoveAt));		// Don't include carraige return...
				buf.append(replaceWith);
				buf.append(newString.substring(nStartToRemoveAt + nCharsToRemove));
			}
			else {
				buf.append(newString.substring(nFoundCR + nCharsToRemove));
			}
			newString = buf.toString();		// Set up for next time around
			nFoundCR = newString.indexOf('\n');
		}
		return newString;
	}		


	/**
	 * Removes only the listed attributes, from this element and then from every descendant element
	 * depth first; removing an attribute that is not there has no effect.
	 */
	public static void StripObviviaAttributes(Element _element) {
		_element.removeAttribute("obvivia.entityId");
		_element.removeAttribute("obvivia.primaryEntityId");
		_element.removeAttribute("obvivia.dupflag");
		_element.removeAttribute("obvivia.rawid");
		_element.removeAttribute("obvivia.action");
		_element.removeAttribute("obvivia.prevent_update_descendants");
		_element.removeAttribute("obvivia.primarySequenceNumber");
		_element.removeAttribute("obvivia.primaryAlphaTag");
		_element.removeAttribute("obvivia.sequence");
		_element.removeAttribute("obvivia.clientKey");
		_element.removeAttribute("obvivia.prune");
		_element.removeAttribute("obvivia.ruleRelationId");
		_element.removeAttribute("obvivia.rematch");
		_element.removeAttribute("obvivia.mmDescription");
		_element.removeAttribute("obvivia.pointer");
		_element.removeAttribute("obvivia.load_other_product");
		_element.removeAttribute("obvivia.imageId");
		_element.removeAttribute("obvivia.duplicate.found");
		_element.removeAttribute("obvivia.currentstatus");
		_element.removeAttribute("obvivia.pointer");
		_element.removeAttribute("obvivia.fileName");
		_element.removeAttribute("obvivia.incomplete");
		_element.removeAttribute("obvivia.rematch");
		_element.removeAttribute("obvivia.original.tagname");
		_element.removeAttribute("obvivia.excluded");
		_element.removeAttribute("obvivia.tracked");
		_element.removeAttribute("obvivia.globalchangetransid");
		_element.removeAttribute("obvivia.prevent_update_descendants");
		_element.removeAttribute("obvivia.externalFilename");
		_element.removeAttribute("obvivia.entity.replace");
		_element.removeAttribute("obvivia.subload.imageId");
		_element.removeAttribute("obvivia.subcomponentload");
		_element.removeAttribute("obvivia.inlineparent");
		_element.removeAttribute("obvivia.inline.sequence");
		_element.removeAttribute("obvivia.excluded");
		_element.removeAttribute("obvivia.compacted.empty");
		_element.removeAttribute("obvivia.encoding");

		// Only attributes change during the recursion, so the live child list keeps its size and
		// indexes while it is walked.
		List list = _element.getChildren();
		for (int nI = 0; nI < list.size(); nI++) {
			Element childElement = (Element) list.get(nI);
		
			StripObviviaAttributes(childElement);
		}
	}		

	/**
	 * Adds a child only when the data is non-null and non-empty, with the data stored as a CDATA
	 * section so markup characters in it are kept as text.
	 */
	public static void AddToElement(Element _ele, String _TagName, String _data) {
		Element eleNew;

		if (_data != null && _data.length() > 0) {
			eleNew = new Element(_TagName);		
			CDATA cdata = new CDATA(_data);

			eleNew.addContent(cdata);
			_ele.addContent(eleNew);
		}
	}

	/**
	 * The Double is stored as plain text from toString, so 5 is written as "5.0"; null adds
	 * nothing.
	 */
	public static void AddToElement(Element _ele, String _TagName, Double _data) {
		Element eleNew;

		if (_data != null) {
			eleNew = new Element(_TagName);		
			eleNew.addContent(_data.toString());

			_ele.addContent(eleNew);
		}
	}

	
	/**
	 * Concatenates the CDATA sections of the first child with that name, ignoring plain text;
	 * CDATA "ab" and "cd" give "abcd". The result is null, not an empty string, when the child is
	 * missing or holds no CDATA.
	 */
	public static String GetChildElementCData(Element _ele, String _TagName) {
		Element child;
		String text = null;

		if (_ele != null && _TagName != null && _TagName.length() > 0) {
			child = _ele.getChild(_TagName);
			if (child != null)
			{
				Filter filter = new ContentFilter(ContentFilter.CDATA);
				List content = child.getContent(filter);

				for (int nI = 0; nI < content.size(); nI++) {
					CDATA cdata = (CDATA) content.get(nI);
					if (text == null)
						text = new String();
					
					text = text + cdata.getText();
				}
			}
		}

		return text;
	}



	public static Double GetChangeLoadComponentRuleRelationID(Element _element) {
		Double rrid = null;

		if (_element.getName().startsWith("obvivia.change.comp")) {
			// The 20 skipped characters are "obvivia.change.comp" plus one separator character. The
			// rest of the tag name must parse as a number, or this throws.
			String rridString = _element.getName().substring(20);
			if (rridString != null)
				rrid = new Double(rridString);
		}

		return rrid;
	}

	/**
	 * Applies the same tag-name rule as the Element form, but to the tag of the design element's
	 * wrapper.
	 */
	public static Double GetChangeLoadComponentRuleRelationID(ObviviaElement _obviviaElement) {
		Double rrid = null;
	
		if (_obviviaElement.getWrapper().getTag().startsWith("obvivia.change.comp")) {
			String rridString = _obviviaElement.getWrapper().getTag().substring(20);
			if (rridString != null)
				rrid = new Double(rridString);
		}

		return rrid;
	}	

}
