/*
 * Orders SyncService objects in ascending order of their start value, each wrapped in a Date.
 */
package org.ixdelor.util;

import java.util.Comparator;
import java.util.Date;

import org.ixdelor.service.SyncService;

public class DateComparator implements Comparator<SyncService>{

	@Override
	public int compare(SyncService o1, SyncService o2) {
		return new Date(o1.getFecha_inicio()).compareTo(new Date(o2.getFecha_inicio()));
	}

}
