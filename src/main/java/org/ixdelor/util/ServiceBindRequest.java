/*
 * Holds two integer lists, ids and types, each created on its first add. The contains checks
 * report false while a list is still null.
 */
package org.ixdelor.util;

import java.util.ArrayList;
import java.util.List;

public class ServiceBindRequest{

	private List<Integer> ids;
	
	private List<Integer> types;

	public List<Integer> getIds() {
		return ids;
	}

	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}
	
	public void addId(int id){
		if(ids == null)
			ids = new ArrayList<Integer>();
		
		ids.add(id);	
	}

	public List<Integer> getTypes() {
		return types;
	}

	public void setTypes(List<Integer> types) {
		this.types = types;
	}
	
	public void addType(int type){
		if(types == null)
			types = new ArrayList<Integer>();
		
		types.add(type);	
	}
	
	/**
	 * Each element is unboxed for the comparison, so values match by number, not by Integer
	 * identity.
	 */
	public boolean containsType(int type){
		if(types != null)
			for(Integer i : types)
				if(i == type)
					return true;
		
		return false;
	}
	
	public boolean containsId(int id){
		if(ids != null)
			for(Integer i : ids)
				if(i == id)
					return true;
		
		return false;
	}
}
