/*
 * Keeps a process-wide registry of notification callbacks, one entry per client name, and calls
 * them back when an identity change is reported. addNotifier and removeNotifier both go through
 * applyNotifier, which searches the shared static list by client name and then adds, replaces or
 * removes an entry. notify walks the same list and invokes every non-null callback with the
 * reason, subject and id. Only notification type 0 is acted on; other types leave the list
 * untouched and make add and remove return -1.
 */
package com.garrobex.ids;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class NotificationManager {

	/**
	 * Holds NotificationElement entries; adding through applyNotifier replaces an existing name's
	 * callback instead of duplicating it.
	 */
	private static LinkedList notifiers = new LinkedList();

	/**
	 * Linear search on clientName; returns 0 after an add, update or successful removal, and -1
	 * when asked to remove a name that is not present (the callback argument is ignored then).
	 */
	private static int applyNotifier(boolean remove, LinkedList list,
			int type_notify, String ref, INotificationCallback c) {
		boolean bFound = false;
		int bReturn = -1;

		ListIterator iterator = list.listIterator();

		while (iterator.hasNext()) {
			NotificationElement e = (NotificationElement) iterator.next();

			if (e.clientName.equals(ref)) {
				bFound = true;

				if (remove) {
					// success only if the element could be removed
					if (list.remove(e)) {
						bReturn = 0;
						Ln.i("notify callback removed");
					}
				} else {
					// update the callback of the existing element
					e.callback = c;
					bReturn = 0;
					Ln.i("notify callback updated");
				}

				// Leaving the loop right after list.remove is required: calling iterator.next on a
				// LinkedList after a structural change outside the iterator throws
				// ConcurrentModificationException.
				break;
			}
		}

		// Only the add/update path creates a new entry; removing an unknown name falls through
		// with -1.
		if ((!bFound) && (!remove)) {
			list.add(new NotificationElement(ref, c, type_notify));
			bReturn = 0;
			Ln.i("notify callback added");
		}

		return bReturn;
	}

	public static int addNotifier(int type_notify, String ref,
			INotificationCallback c) {
		int bAddNotifierSuccess = -1;

		if (c == null) {
			// error code for a missing callback
			bAddNotifierSuccess = IdsResult.IDS_NULL_OR_UNKNOWN_PARAMETERS;
		} else {
			// Any type other than 0 leaves the result at -1 without touching the list.
			switch (type_notify) {
			case 0:
				bAddNotifierSuccess = applyNotifier(false, notifiers,
						type_notify, ref, c);
				break;
			}
		}

		return bAddNotifierSuccess;
	}

	public static int removeNotifier(int type_notify, String ref,
			INotificationCallback c) {
		int bRemoveNotifierSuccess = -1;

		// The callback argument is not used for removal; matching is by ref alone.
		switch (type_notify) {
		case 0:
			bRemoveNotifierSuccess = applyNotifier(true, notifiers, type_notify,
					ref, c);
			break;
		}

		return bRemoveNotifierSuccess;
	}

	public static void notify(int type_notify_reason, int id, String subject) {

		Ln.w("in notify callback");

		switch (type_notify_reason) {
		case 0:
			Ln.i("notify callback type identity change");
			Iterator i = notifiers.iterator();
			while (i.hasNext()) {

				NotificationElement e = (NotificationElement) i.next();

				if (e.callback != null) {
					// Catching here keeps one failing callback from stopping the loop, so later
					// entries are still notified.
					try {
						e.callback.call(type_notify_reason, subject, id);
					} catch (Exception e1) {
						Ln.i("notify callback - error completing callback");
					} finally {
						Ln.i("notify callback completed");
					}
				}
			}
			break;
		}

	}
}
