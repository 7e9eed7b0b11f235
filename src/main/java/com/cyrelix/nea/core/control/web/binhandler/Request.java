package com.cyrelix.nea.core.control.web.binhandler;

import com.cyrelix.config.ConfigUtil;
import com.cyrelix.nea.core.control.event.DefaultEventContext;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.AjaxUtils;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.ClientControllerWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JSON command entry: the request is turned into events whose parameter "command" names the
 * Command, run by the ClientControllerWebImpl, and answered in JSON.
 * <p>
 * The request is the posted JSON, or the form/query parameters when none is posted:
 * <ul>
 * <li>an object {"command":"...", ...}: one event; the answer is one object</li>
 * <li>an object {"command":"ExecuteBatch", "transactions":[...]}: the transactions (flat objects or
 * {"command":..., "params":{...}}) run in one user transaction, all or none; the answer is an
 * array</li>
 * <li>an array of objects: each runs on its own; the answer is an array</li>
 * </ul>
 * Each answer object holds "code" (0 when done), "message" (translated), the members of the
 * command's restResult (e.g. "result") and its other values (data, next-screen, ...).
 * <p>
 * When forwarded by PortalExecute the answer object is wrapped by ConfigUtil.setMessage.
 */
public class Request implements BinaryHandler {
	private static final Logger logger = LoggerFactory.getLogger(Request.class);

	private static final String TRANSACTIONS = "transactions";

	public Request() {
	}

	@Override
	public void init(ServletContext context) {
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The request encoding has to be set before the body or any parameter is read, or it has
		// no effect.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");

		List<JSONObject> answers = new ArrayList<JSONObject>();
		boolean batch;
		Object input = null;
		try {
			input = readInput(request);
			// Each element runs on its own, and runOne turns a failure into that element's error
			// answer, so the others still run. An element that is not an object fails the whole
			// request.
			if (input instanceof JSONArray) {
				batch = true;
				JSONArray ja = (JSONArray) input;
				for (int i = 0; i < ja.length(); i++) {
					answers.add(runOne(ja.getJSONObject(i), request, response));
				}
			} else {
				JSONObject jo = (JSONObject) input;
				String command = jo.optString("command", null);
				JSONArray transactions = jo.optJSONArray(TRANSACTIONS);
				// A transactions member counts only when the command is absent or is ExecuteBatch.
				// With any other command, the object runs as a single event.
				batch = transactions != null && (command == null || "ExecuteBatch".equals(command));
				if (batch) {
					runTransactions(transactions, request, response, answers);
				} else {
					answers.add(runOne(jo, request, response));
				}
			}
		} catch (Throwable t) {
			logger.error("Fail to handle request: " + input, t);
			// On any failure outside the single runs, the answer becomes one error object, even
			// for an array or a batch.
			batch = false;
			answers.clear();
			answers.add(toErrorAnswer(t, request.getLocale()));
		}

		String message = toMessage(answers, batch);
		// Only single answers are offered to ConfigUtil.setMessage. When it returns true it has
		// written the response itself, and nothing more may be printed.
		if (!batch && ConfigUtil.setMessage(request, response, message, getLocale(request))) {
			return;
		}
		printMessage(message, response);
	}

	/**
	 * @return the answer text: the only answer, or the array of answers of a batch
	 */
	protected String toMessage(List<JSONObject> answers, boolean batch) {
		if (batch) {
			return new JSONArray(answers).toString();
		}
		// A non-batch call always holds exactly one answer.
		return answers.get(0).toString();
	}

	protected void printMessage(String message, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		out.print(message);
		out.flush();
	}

	/**
	 * @return the posted JSON (JSONObject or JSONArray), else the request parameters as a
	 *         JSONObject (one value as a string, several as an array)
	 */
	protected Object readInput(HttpServletRequest request) throws Exception {
		String contentType = request.getContentType();
		// Form bodies are left to the container's parameter parsing, and GET has no body, so both
		// fall through to the parameters.
		boolean form = contentType != null && (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")
				|| contentType.toLowerCase().startsWith("multipart/"));
		if (!form && !"GET".equalsIgnoreCase(request.getMethod())) {
			String body = WebUtils.getRequestBody(request);
			if (body != null && body.trim().length() > 0) {
				body = body.trim();
				// A body starting with "[" is read as an array and anything else as an object.
				// Invalid JSON throws and ends as the error answer in process.
				if (body.startsWith("[")) {
					return new JSONArray(body);
				}
				return new JSONObject(body);
			}
		}
		JSONObject jo = new JSONObject();
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
			String[] values = e.getValue();
			if (values == null || values.length == 0) {
				continue;
			}
			// One value stays a string and several become an array, e.g. a=1&a=2 gives
			// {"a":["1","2"]}.
			jo.put(e.getKey(), values.length == 1 ? values[0] : new JSONArray(values));
		}
		return jo;
	}

	/**
	 * Runs one event in its own context.
	 */
	private JSONObject runOne(JSONObject jo, HttpServletRequest request, HttpServletResponse response) {
		DefaultEventContext ctx = new DefaultEventContext(request, response);
		try {
			DefaultWebEvent event = AjaxUtils.createEvent(jo, ctx);
			// a multi-valued form field stays the String[] of the request on the event
			for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
				if (e.getValue().length > 1 && jo.opt(e.getKey()) instanceof JSONArray) {
					event.setParameter(e.getKey(), e.getValue());
				}
			}
			ValueHolder vh = ClientControllerWebImpl.getInstance().handleEvent(event);
			return toAnswer(vh, getLocale(request));
		} catch (Throwable t) {
			logger.error("Fail to handle " + jo, t);
			return toErrorAnswer(t, getLocale(request));
		} finally {
			// The context is destroyed even when the event fails.
			ctx.destroy();
		}
	}

	/**
	 * Runs the transactions in one context and user transaction; stops at the first failure.
	 */
	private void runTransactions(JSONArray transactions, HttpServletRequest request, HttpServletResponse response,
			List<JSONObject> answers) {
		DefaultEventContext ctx = new DefaultEventContext(request, response);
		Locale locale = getLocale(request);
		List<ValueHolder> results = new ArrayList<ValueHolder>();
		try {
			List<DefaultWebEvent> events = new ArrayList<DefaultWebEvent>();
			for (int i = 0; i < transactions.length(); i++) {
				JSONObject tran = transactions.getJSONObject(i);
				// The rest form needs both a params object and a command. Anything else is taken
				// as a flat event object.
				if (tran.optJSONObject("params") != null && tran.has("command")) {
					events.add(AjaxUtils.createEventByRestTransaction(tran, ctx));
				} else {
					events.add(AjaxUtils.createEvent(tran, ctx));
				}
			}
			ClientControllerWebImpl.getInstance().handleEventsInTransaction(events, ctx, results);
			for (ValueHolder vh : results) {
				answers.add(toAnswer(vh, locale));
			}
		} catch (Throwable t) {
			logger.error("Fail to handle transactions " + transactions, t);
			// Results holds the events that finished before the failure. Their answers are listed
			// first and the error answer comes last.
			for (int i = 0; i < results.size(); i++) {
				answers.add(toAnswer(results.get(i), locale));
			}
			answers.add(toErrorAnswer(t, locale));
		} finally {
			ctx.destroy();
		}
	}

	/**
	 * The command's values (without the user object), the members of its restResult, then code
	 * and translated message.
	 */
	protected JSONObject toAnswer(ValueHolder vh, Locale locale) {
		JSONObject ret = new JSONObject();
		if (vh == null) {
			ret.put("code", 0);
			ret.put("message", "");
			return ret;
		}
		JSONObject all = vh.toJSONObject();
		// The user object is never sent. The members of restResult overwrite same-named values,
		// and code and message are put last so that neither can replace them.
		all.remove("user");
		Object restResult = all.remove("restResult");
		for (String key : all.keySet()) {
			ret.put(key, all.get(key));
		}
		if (restResult instanceof JSONObject) {
			JSONObject rr = (JSONObject) restResult;
			for (String key : rr.keySet()) {
				ret.put(key, rr.get(key));
			}
		}
		ret.put("code", Tools.getInt(vh.get("code"), 0));
		Object message = vh.get("message");
		ret.put("message", message == null ? "" : MessagesHolder.getInstance().translateMessage(message.toString(), locale));
		return ret;
	}

	protected JSONObject toErrorAnswer(Throwable t, Locale locale) {
		JSONObject ret = new JSONObject();
		ret.put("code", -1);
		ret.put("message", WebUtils.getExceptionMessage(t, locale));
		return ret;
	}

	private Locale getLocale(HttpServletRequest request) {
		try {
			// The event context's locale is preferred. The request's own locale is used when the
			// context cannot be built.
			return new DefaultEventContext(request, null).getLocale();
		} catch (Throwable t) {
			return request.getLocale();
		}
	}
}
