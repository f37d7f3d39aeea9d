/*
 * Process-wide singleton that keeps a list of integer positions; add, clearList, isEmpty and the
 * removal step in remove all lock on the async object.
 */
package com.wellarel.carmera;

import java.util.ArrayList;
import java.util.List;

public class DeleteFileManager {

	private static final DeleteFileManager single = new DeleteFileManager();

	private List<Integer> list = new ArrayList<Integer>();

	private Object async = new Object();

	public static DeleteFileManager getInstance() {
		return single;
	}

	private DeleteFileManager() {

	}

	public void add(int position) {
		synchronized (async) {
			list.add(position);
		}
	}

	public void clearList() {
		synchronized (async) {
			list.clear();
		}
	}


	public void remove(int deleteObject) {
		for (Integer object : list) {
			if (object == deleteObject) {
				synchronized (async) {
					// Passing Integer.valueOf rather than the int removes the first matching
					// value, not the element at that index.
					list.remove(Integer.valueOf(deleteObject));
				}
				break;
			}
		}
	}
	
	public boolean isEmpty(){
		synchronized (async) {
			return list.isEmpty();
		}
	}

	
}
