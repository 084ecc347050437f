/*
 * Parsing fills the position list through SAX, and each edit the bypass makes sets the modified
 * flag and lays the tree out again. A layout makes the text nodes anew but keeps the same element
 * and processing-instruction objects, giving them fresh offsets and children, so a text node held
 * from before an edit no longer belongs to the tree.
 */
package standin.oxygen;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorDocumentFilter;
import ro.sync.ecss.extensions.api.AuthorDocumentFilterBypass;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;

/**
 * Stand-in for the Oxygen XML Editor's Author document and its controller, in memory. The document
 * is one list of positions (an element's start, its end, a character and a processing instruction
 * take one each); its nodes and their offsets are laid out from the list after each edit. Each edit
 * goes through the document filter to the bypass, which makes it.
 */
public class Document implements AuthorDocumentController {
	private final Root root;
	private final List<Object> items;
	private Node[] textAt;
	private AuthorDocumentFilter filter = new AuthorDocumentFilter();
	private final AuthorDocumentFilterBypass bypass = new Bypass();
	private boolean modified = false;

	Document(String systemID, InputSource source) throws Exception {
		root = new Root(systemID);
		items = parse(source);
		layout();
	}

	class Node implements AuthorNode {
		final int type;
		final String name;
		String text = "";
		Parent parent = null;
		int start, end;

		Node(int type, String name) {
			this.type = type;
			this.name = name;
		}

		public int getType() {
			return type;
		}

		public String getDisplayName() {
			return name;
		}

		public int getStartOffset() {
			return start;
		}

		public int getEndOffset() {
			return end;
		}

		public AuthorNode getParent() {
			return parent;
		}

		public boolean isDescendentOf(AuthorNode node) {
			for (AuthorNode p = parent; p != null; p = p.getParent())
				if (p == node)
					return true;
			return false;
		}

		public String getTextContent() {
			if (!(this instanceof Parent))
				return text;
			StringBuilder content = new StringBuilder();
			for (int i = start; i <= end && i < items.size(); i++)
				if (items.get(i) instanceof Character)
					content.append(items.get(i));
			return content.toString();
		}
	}

	class Parent extends Node implements AuthorParentNode {
		final List<AuthorNode> children = new ArrayList<AuthorNode>();

		Parent(int type, String name) {
			super(type, name);
		}

		public List<AuthorNode> getContentNodes() {
			return children;
		}
	}

	class Element extends Parent implements AuthorElement {
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final End close = new End(this);

		Element(String name) {
			super(NODE_TYPE_ELEMENT, name);
		}

		public AttrValue getAttribute(String attributeName) {
			String value = attributes.get(attributeName);
			return value == null ? null : new AttrValue(value);
		}
	}

	/** The position of an element's end. */
	class End {
		final Element element;

		End(Element element) {
			this.element = element;
		}
	}

	class Root extends Parent implements AuthorDocument {
		final String systemID;

		Root(String systemID) {
			super(NODE_TYPE_DOCUMENT, "#document");
			this.systemID = systemID;
		}

		public String getSystemID() {
			return systemID;
		}
	}

	class Fragment implements AuthorDocumentFragment {
		final List<Object> items;

		Fragment(List<Object> items) {
			this.items = items;
		}
	}

	private List<Object> parse(InputSource source) throws Exception {
		final List<Object> list = new ArrayList<Object>();
		SAXParserFactory.newInstance().newSAXParser().parse(source, new DefaultHandler() {
			private final Deque<Element> open = new ArrayDeque<Element>();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				Element element = new Element(qName);
				for (int i = 0; i < attributes.getLength(); i++)
					element.attributes.put(attributes.getQName(i), attributes.getValue(i));
				list.add(element);
				open.push(element);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				list.add(open.pop().close);
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				for (int i = start; i < start + length; i++)
					list.add(ch[i]);
			}

			@Override
			public void processingInstruction(String target, String data) {
				Node pi = new Node(AuthorNode.NODE_TYPE_PI, target);
				pi.text = data;
				list.add(pi);
			}
		});
		return list;
	}

	private void layout() {
		root.children.clear();
		root.end = items.size();
		textAt = new Node[items.size()];
		Deque<Parent> open = new ArrayDeque<Parent>();
		open.push(root);
		Node text = null;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);
			if (item instanceof Character) {
				if (text == null)
					text = add(open.peek(), new Node(AuthorNode.NODE_TYPE_TEXT, "#text"), i);
				text.text += item;
				text.end = i;
				textAt[i] = text;
				continue;
			}
			text = null;
			if (item instanceof Element) {
				((Element) item).children.clear();
				open.push(add(open.peek(), (Element) item, i));
			} else if (item instanceof Node) {
				add(open.peek(), (Node) item, i).end = i;
			} else {
				open.pop().end = i;
			}
		}
	}

	private <N extends Node> N add(Parent parent, N node, int offset) {
		node.parent = parent;
		node.start = offset;
		parent.children.add(node);
		return node;
	}

	public AuthorDocument getAuthorDocumentNode() {
		return root;
	}

	/** @return the text at the offset or just before it, else the innermost element holding it */
	public synchronized AuthorNode getNodeAtOffset(int offset) throws BadLocationException {
		if (offset < 0 || offset > items.size())
			throw new BadLocationException("No offset " + offset, offset);
		if (offset < items.size() && textAt[offset] != null)
			return textAt[offset];
		if (offset > 0 && textAt[offset - 1] != null)
			return textAt[offset - 1];
		Parent node = root;
		for (boolean deeper = true; deeper;) {
			deeper = false;
			for (AuthorNode child : node.children)
				if (child instanceof Element && child.getStartOffset() < offset && offset <= child.getEndOffset()) {
					node = (Element) child;
					deeper = true;
					break;
				}
		}
		return node;
	}

	public synchronized void setAttribute(String name, AttrValue value, AuthorElement element) {
		filter.setAttribute(bypass, name, value, element);
	}

	public synchronized void insertText(int offset, String text) {
		filter.insertText(bypass, offset, text);
	}

	public synchronized boolean delete(int startOffset, int endOffset) {
		return filter.delete(bypass, startOffset, endOffset, false);
	}

	public synchronized void insertXMLFragment(String xmlFragment, int offset) throws AuthorOperationException {
		List<Object> fragment;
		try {
			fragment = parse(new InputSource(new StringReader("<fragment>" + xmlFragment + "</fragment>")));
		} catch (Exception e) {
			throw new AuthorOperationException(e.getMessage());
		}
		filter.insertFragment(bypass, offset, new Fragment(fragment.subList(1, fragment.size() - 1)));
	}

	public void setDocumentFilter(AuthorDocumentFilter documentFilter) {
		filter = documentFilter;
	}

	/** The edits themselves, made under the controller's lock. */
	private class Bypass implements AuthorDocumentFilterBypass {
		public boolean delete(int startOffset, int endOffset, boolean withBackspace) {
			if (startOffset < 0 || startOffset > endOffset || endOffset >= items.size())
				return false;
			List<Object> range = items.subList(startOffset, endOffset + 1);
			int depth = 0;
			for (Object item : range)
				if (item instanceof Element)
					depth++;
				else if (item instanceof End && --depth < 0)
					return false;
			if (depth != 0)
				return false; // only whole elements go
			range.clear();
			changed();
			return true;
		}

		public void insertText(int offset, String text) {
			for (char c : text.toCharArray())
				items.add(offset++, c);
			changed();
		}

		public void insertFragment(int offset, AuthorDocumentFragment fragment) {
			items.addAll(offset, ((Fragment) fragment).items);
			changed();
		}

		public void setAttribute(String name, AttrValue value, AuthorElement element) {
			if (value == null)
				((Element) element).attributes.remove(name);
			else
				((Element) element).attributes.put(name, value.getValue());
			changed();
		}
	}

	private void changed() {
		modified = true;
		layout();
	}

	boolean isModified() {
		return modified;
	}

	void setModified(boolean modified) {
		this.modified = modified;
	}

	/** @return the offset just inside the first element of that name, -1 when there is none */
	synchronized int offsetIn(String elementName) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) instanceof Element && ((Element) items.get(i)).name.equals(elementName))
				return i + 1;
		return -1;
	}

	public synchronized String toXML() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		for (Object item : items) {
			if (item instanceof Element) {
				xml.append('<').append(((Element) item).name);
				for (Map.Entry<String, String> attribute : ((Element) item).attributes.entrySet())
					xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
				xml.append('>');
			} else if (item instanceof End) {
				xml.append("</").append(((End) item).element.name).append('>');
			} else if (item instanceof Node) {
				Node pi = (Node) item;
				xml.append("<?").append(pi.name).append(pi.text.isEmpty() ? "" : " " + pi.text).append("?>").append(pi.parent == root ? "\n" : "");
			} else {
				xml.append(escape(item.toString()));
			}
		}
		return xml.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
