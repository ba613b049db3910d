/*
 * A small map kept as a Vector of key/value entries, searched linearly from the front and matched
 * by object identity (==) rather than equals, for both keys and values. put keeps one entry per
 * key by updating it in place, and remove drops that entry. containsValue tells whether any entry
 * still holds a given object, which is how KMKey tells whether a Key is still shared.
 */
package com.solrilor.provider.km;

import java.util.Enumeration;
import java.util.Vector;

class MemTable {

	class Entry {
	    Entry(Object key, Object value) {
		this.key=key; this.value=value;
	    }

	    Object key;
	    Object value;
	}

	MemTable() {
	    v=new Vector();
	}

	Entry getEntry(Object key) {
	    Entry t;
	    Enumeration e;

	    for (e=v.elements(); e.hasMoreElements(); ) {
		t=(Entry)e.nextElement();
		// An equal but distinct key object, such as another Integer with the same value, does not
		// match.
		if (t.key==key)
		    return t;
	    }

	    return null;
	}

	/**
	 * Returns the position for removeElementAt, or -1 when the key is absent.
	 */
	int getEntryIndex(Object key) {
	    Entry t;
	    Enumeration e;
	    int i;

	    for (e=v.elements(), i=0; e.hasMoreElements(); ++i) {
		t=(Entry)e.nextElement();
		if (t.key==key)
		    return i;
	    }

	    return -1;
	}

	Entry getEntryByValue(Object value) {
	    Entry t;
	    Enumeration e;

	    for (e=v.elements(); e.hasMoreElements(); ) {
		t=(Entry)e.nextElement();
		if (t.value==value)
		    return t;
	    }

	    return null;
	}

	/**
	 * An existing key has its value replaced and keeps its position; a new key is appended at the
	 * end.
	 */
	void put(Object key, Object value) {
	    Entry t=getEntry(key);
	    if (t==null) {
		Entry nt=new Entry(key, value);
		v.addElement(nt);
	    } else {
		t.value=value;
	    }
	}

	/**
	 * An absent key is ignored.
	 */
	void remove(Object key) {
	    int i=getEntryIndex(key);
	    if (i>=0)
		v.removeElementAt(i);
	}

	boolean containsValue(Object o) {
	    return getEntryByValue(o)!=null;
	}

	Vector v;
}
