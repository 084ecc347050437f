package com.obvivia.design.content;

import com.obvivia.design.ObviviaIdentifier;

import java.util.Vector;

/*********************************
 A content type is the first object built in the tag set tree.  A content type holds collection groups, collections and raw types.
 */
public class ContentType extends ObviviaIdentifier {

	private String name;
	private String type;

	// group nodes under this in content tree
	protected Vector groups = null;
	// document types under this in content tree
	protected Vector collections = null;

	private Vector rawTypes = null;

	/**
	 * All three lists start empty, not null, so the getters never return null unless a subclass
	 * clears them.
	 */
	public ContentType() {
		groups = new Vector();
		rawTypes = new Vector();
		collections = new Vector();
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public String getType() {

		return type;
	}

	public void setType(String type) {

		this.type = type;
	}

	public Vector getGroups() {
		return groups;
	}

	public Vector getCollections() {
		return collections;
	}

	/**
	 * Sets only the content type; the group's parent stays null, which marks a top-level group.
	 */
	public void addGroup(CollectionGroup _group) {
		if (groups == null)
			groups = new Vector();
		groups.add(_group);
		_group.setContentType(this);
	}

	public void addCollection(ObviviaCollection _collection) {
		if (collections == null)
			collections = new Vector();
		collections.add(_collection);
		_collection.setContentType(this);
	}

	public Vector getRawTypes() {
		return rawTypes;
	}

	/**
	 * Unlike groups and collections, a raw type gets no back-reference to this content type.
	 */
	public void addRawType(RawType _rawType) {
		if (rawTypes == null)
			rawTypes = new Vector();
		rawTypes.add(_rawType);
	}
}
