package com.cyrelix.nea.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Debug settings of the request handled by the current thread.
 */
public class DebugContextHolder {

	/**
	 * Each thread gets its own DebugContext on first use, so getDebugContext() never returns null.
	 */
	private static final ThreadLocal<DebugContext> holder = ThreadLocal.withInitial(DebugContext::new);

	/**
	 * Debug settings of one request
	 */
	public static class DebugContext {
		/**
		 * How many log lines the request may hand back to the client, 0 for none
		 */
		private int logCachesize;

		public int getLogCachesize() {
			return logCachesize;
		}

		public void setLogCachesize(int logCachesize) {
			this.logCachesize = logCachesize;
		}
	}

	/**
	 * Starts fresh settings for the current thread, e.g. at the start of a request
	 */
	public static void resetDebugContext() {
		// Server threads are reused between requests. Without this, a request would inherit the
		// previous request's logCachesize.
		holder.remove();
	}

	public static DebugContext getDebugContext() {
		return holder.get();
	}

	/**
	 * @return the stack trace of t as text
	 */
	public static Object getDebugStackTrace(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
