package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.control.event.NDSEventException;
import com.cyrelix.nea.core.control.util.ValueHolder;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;

/**
 * Tells the registered ModelUpdateListeners of the session that the result of an event (e.g. the
 * "UpdateModelList" of the Login command) changes the models they keep
 */
public class ModelUpdateNotifier implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so listeners are not serialized with the session; after deserialization the list
	 * starts empty again.
	 */
	private transient List<ModelUpdateListener> listeners;

	private List<ModelUpdateListener> getListeners() {
		if (listeners == null) {
			// Copy-on-write lets a listener add or remove listeners during notification; the loop
			// sees the list as it was when notification began.
			listeners = new CopyOnWriteArrayList<>();
		}
		return listeners;
	}

	public void addModelUpdateListener(ModelUpdateListener listener) {
		getListeners().add(listener);
	}

	public void removeModelUpdateListener(ModelUpdateListener listener) {
		getListeners().remove(listener);
	}

	public void notifyListeners(ValueHolder vholder, HttpSession session) throws NDSEventException {
		for (ModelUpdateListener l : getListeners()) {
			// An exception from one listener stops notification of the rest.
			l.performUpdate(vholder, session);
		}
	}
}
