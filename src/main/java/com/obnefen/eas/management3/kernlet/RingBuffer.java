/*
 * Keeps a bounded history of objects, newest first: add puts each object at the front and drops
 * the oldest from the back once size entries are held, so size 3 after adding a, b, c, d holds d,
 * c, b.
 */
package com.obnefen.eas.management3.kernlet;

import java.util.LinkedList;
import java.util.List;

public class RingBuffer {

	protected int size;
	protected LinkedList data;
	protected boolean enabled;

	public RingBuffer(int size) {
		data = new LinkedList();
		enabled = true;
		this.size = size;
	}

	public void add(Object obj) {
		synchronized (data) {
			if (size == data.size()) {
				if (size == 0) {
					return;
				}
				data.removeLast();
			}
			data.addFirst(obj);
		}
	}

	public List getData() {
		if (enabled) {
			return data;
		} else {
			return null;
		}
	}

	public int getNrOfObjectsInBuffer() {
		return data.size();
	}

	public void changeSize(int newSize) {
		synchronized (data) {
			if (newSize < data.size()) {
				int diff = data.size() - newSize;
				for (int i = 0; i < diff && !data.isEmpty(); i++) {
					data.removeLast();
				}

			}
			size = newSize;
		}
		if (size > -1) {
			enabled = true;
		}
	}

	/**
	 * After clear, getData returns null until changeSize sets a size of zero or more.
	 */
	public void clear() {
		synchronized (data) {
			data.clear();
		}
		enabled = false;
	}
}
