/*
 * Routes object action events to HTTP handlers configured in the "monitors" JSON array of the
 * event's table props. Each monitor entry gives a handler template plus evttypes and/or web action
 * names. The first entry that matches is either posted at once or queued in a per-thread list.
 * That queue is later run by handleLocalPendingEvents or dropped by clearLocalPendingEvents.
 * Posting expands ${name} placeholders and sends the event JSON with client headers, token and
 * schema, and a non-success reply throws.
 */
package com.cyrelix.nea.core.monitor;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.filter.CustomerHttpSessionFilter;
import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.schema.WebAction;
import com.cyrelix.nea.core.util.ConfigValues;
import com.cyrelix.nea.core.util.HttpComponentsUtil;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaEventListener implements SchemaPendingActionListener {

	private static final Logger log = LoggerFactory.getLogger(MetaEventListener.class);
	/**
	 * Events of these types are posted inline in onAction; every other type is queued on the
	 * current thread.
	 */
	private static final ObjectActionEvent.ActionType[] IMMEDIATE_EVENTS = { ObjectActionEvent.ActionType.BM,
			ObjectActionEvent.ActionType.BD, ObjectActionEvent.ActionType.BC, ObjectActionEvent.ActionType.BS,
			ObjectActionEvent.ActionType.BR, ObjectActionEvent.ActionType.BA, ObjectActionEvent.ActionType.BI };

	/**
	 * Pairs a queued event with the handler template chosen for it, before placeholder expansion.
	 */
	class EventHandleRequest {
		ObjectActionEvent event;
		String handler;

		public EventHandleRequest(ObjectActionEvent event, String handler) {
			this.event = event;
			this.handler = handler;
		}
	}

	class EventHandleRequestList {
		ArrayList<EventHandleRequest> requests = new ArrayList<>();

		public EventHandleRequestList() {
		}

		public void addRequest(EventHandleRequest req) {
			requests.add(req);
		}
	}

	/**
	 * Per-thread queue that is created on the first queued request and set to null when drained or
	 * cleared, so one thread never runs another's requests.
	 */
	private static final ThreadLocal<EventHandleRequestList> requestList = new ThreadLocal<>();

	@Override
	public List<Exception> handleLocalPendingEvents() {
		EventHandleRequestList eventHandleRequestList = requestList.get();
		ArrayList<Exception> exceptions = new ArrayList<Exception>();
		if (eventHandleRequestList != null) {
			ArrayList<EventHandleRequest> requests = eventHandleRequestList.requests;
			// Each request runs even if an earlier one threw; failures are collected in queue
			// order and returned instead of thrown.
			requests.forEach(req-> {
				try {
					handle(req.event, req.handler);
				} catch (Exception e) {
					exceptions.add(e);
				}
			});
		}
		// Reset even when nothing was queued, so the next call starts with an empty queue.
		requestList.set(null);
		return exceptions;
	}

	@Override
	public void clearLocalPendingEvents() {
		requestList.set(null);
	}

	public boolean hasPendingEvents() {
		EventHandleRequestList eventHandleRequestList = requestList.get();
		// A queue that exists but is empty counts as having nothing pending.
		return (eventHandleRequestList != null && eventHandleRequestList.requests.size() > 0);
	}

	private boolean isPendingEvent(ObjectActionEvent event) {
		ObjectActionEvent.ActionType actionType = event.getActionType();
		return !Arrays.stream(IMMEDIATE_EVENTS).anyMatch(e -> actionType == e);
	}

	private void addPendingRequest(ObjectActionEvent event, String handler) {

		EventHandleRequestList reqList = requestList.get();
		if (reqList == null) {
			reqList = new EventHandleRequestList();
			requestList.set(reqList);
		}
		reqList.addRequest(new EventHandleRequest(event, handler));

	}

	@Override
	public void onAction(ObjectActionEvent event) throws Exception {

		boolean isPendingEvent = isPendingEvent(event);
		TableManager manager = Database.getInstance().getTableManager(event.getSchema(), true);
		Table table = manager.getTable(event.getTableId());
		// Tables without a definition or without a monitors prop are skipped silently; a monitors
		// value that is not an array throws.
		if (table == null) {
			return;
		}
		JSONArray pmon;
		Object pmon0 = table.getJSONProp("monitors");
		if (pmon0 == null) {
			return;
		}
		if (pmon0 instanceof JSONArray) {
			pmon = (JSONArray) pmon0;
		} else {
			throw new NDSRuntimeException("table.props#monitors not a valid json array:" + table.getName());
		}
		// Entries are checked in order, and the first match returns, so at most one handler runs
		// per event.
		for (int i = 0; i < pmon.length(); i++) {
			JSONObject row = pmon.getJSONObject(i);
			JSONArray eventTypes = row.optJSONArray("evttypes");
			JSONArray actions = row.optJSONArray("actions");
			String handler = row.optString("handler");
			// A malformed entry throws only when it is reached, that is, when no earlier entry
			// matched.
			if (Validator.isNull(handler)) {
				throw new NDSRuntimeException("table.props#monitors#handler is empty:" + table.getName());
			}
			if (actions == null && eventTypes == null) {
				throw new NDSRuntimeException("table.props#monitors#action or evttypes is null:" + table.getName());
			}
			// check if there is eventType matches
			if (eventTypes != null) {
				for (int eidx = 0; eidx < eventTypes.length(); eidx++) {
					String eventType = eventTypes.getString(eidx);
					// web action events are matched by action name below, not here
					if (event.getActionType().getType().equalsIgnoreCase(eventType) && !eventType
							.equalsIgnoreCase(ObjectActionEvent.ActionType.WEBACTION.getType())) {
						if (isPendingEvent) {
							addPendingRequest(event, handler);
						} else {
							handle(event, handler);
						}
						return;
					}
				}
			}
			// check if it match the action for WEBACTION
			if (event.getWebActionId() > 0 && actions != null) {
				WebAction webAction = manager.getWebAction(event.getWebActionId());
				for (int eidx = 0; eidx < actions.length(); eidx++) {
					String actionName = actions.getString(eidx);
					if (webAction.getName().equalsIgnoreCase(actionName)) {
						if (isPendingEvent) {
							addPendingRequest(event, handler);
						} else {
							handle(event, handler);
						}
						return;
					}
				}
			}
		}
	}

	private void handle(ObjectActionEvent event, String handler) throws Exception {
		// The originating request, if any, sits in the context under the servlet class's canonical
		// name; without it, headers start empty.
		HttpServletRequest request = (HttpServletRequest) event.getContext()
				.opt(HttpServletRequest.class.getCanonicalName());
		Map<String, String> headers = null;
		if (request != null) {
			headers = HttpComponentsUtil.copyClientIPHeaders(request, true);
		} else {
			headers = new HashMap<>();
		}
		log.debug("header data {}", headers.toString());
		// A token copied from the request wins; otherwise the current session id is used, and with
		// neither, no token header is sent.
		if (!headers.containsKey("token")) {
			UserWebImpl userWeb = CustomerHttpSessionFilter.getUserWeb();
			if (userWeb != null) {
				String token = userWeb.getSessionId();
				headers.put("token", token);
			}
		}
		// Always overwrites any schema header copied from the request.
		headers.put("schema", event.getSchema());
		Matcher m = Pattern.compile("\\$\\{(.*?)\\}").matcher(handler);
		StringBuffer newHandler = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value = ConfigValues.get(name);
			if (value == null) {
				if (name.equalsIgnoreCase("objectid")) {
					value = String.valueOf(event.getObjId());
				} else {
					log.warn("Fail to parse {} from handler: {}, will replaced with empty string", name, handler);
					value = "";
				}
			}
			m.appendReplacement(newHandler, value);
		}
		m.appendTail(newHandler);
		handler = newHandler.toString();
		String ret = null;
		try {
			// Any failure is logged with its throwable and rethrown carrying only the message
			// text.
			ret = HttpComponentsUtil.httpPostJson(handler, event.toJSONObject().toString(), headers);
			log.debug("post {} for event: table={}, id={}", handler, event.getTableId(), event.getObjId());
		} catch (Throwable tx) {
			log.error("Fail to post {} for event: table={}, id={}", handler, event.getTableId(), event.getObjId(), tx);
			throw new NDSRuntimeException("Error handling MetaEvent listener:" + tx.getMessage());
		}
		// check the result message
		if (ret != null) {
			JSONObject obj = null;
			try {
				// check result
				obj = new JSONObject(ret);
			} catch (Exception tx) {
				throw new NDSRuntimeException("Not a valid result:" + ret);
			}
			// Status defaults to 200 and code to 0, so {} succeeds; {"code":5,"message":"x"}
			// throws "x", and {"status":500} throws "(http status=500)", since a missing message
			// is an empty string.
			int status = 200;
			if (obj.has("status")) {
				status = obj.getInt("status");
			}
			if (status != 200 || obj.optInt("code", 0) != 0) {
				log.debug("Found error from handler:{}, {}", handler, ret);
				String message = obj.optString("message");
				if (status != 200) {
					message = (message == null ? "No message" : message) + "(http status=" + status + ")";
				}
				throw new NDSRuntimeException(message);
			} else {
				// accept the result, make a debug log
				log.debug("Found result from handler:{}, {}", handler, ret);
			}
		}

	}

}
