package com.cyrelix.nea.core.schema;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stored procedures a table runs around its actions, keyed by event: "AC" after create, "AM"
 * after modify, "BM" before modify, "BD" before delete (ad_table.TRIG_AC, TRIG_AM, TRIG_BM,
 * TRIG_BD; TRIG_VERSION tells how they are called).
 */
public class TriggerHolder implements Serializable {
	private static final long serialVersionUID = -7008316998264123311L;

	/**
	 * A trigger procedure and its calling convention: version 1 takes the object id, version 2 the
	 * object id with a result returned, version 3 the object id and the user id.
	 */
	public static class VersionedTrigger implements Serializable {
		private static final long serialVersionUID = 8913302498227016521L;
		private final String name;
		private final int version;

		public VersionedTrigger(String name, int version) {
			this.name = name;
			this.version = version;
		}

		public String getName() {
			return name;
		}

		public int getVersion() {
			return version;
		}

		@Override
		public String toString() {
			return name + "(v" + version + ")";
		}
	}

	private final Map<String, VersionedTrigger> triggers = new HashMap<>();

	/**
	 * Event keys are stored upper-case, so "ac" and "AC" name the same trigger. A null or blank
	 * procedure removes the event's trigger instead of storing an empty name. A null event throws
	 * NullPointerException here.
	 */
	public void setTrigger(String event, String procedure, int version) {
		if (procedure == null || procedure.trim().isEmpty())
			triggers.remove(event.toUpperCase());
		else
			triggers.put(event.toUpperCase(), new VersionedTrigger(procedure.trim(), version));
	}

	/**
	 * @return the trigger of the event, null when the table has none
	 */
	public VersionedTrigger getTrigger(String event) {
		// A null event gives null here, while setTrigger fails on it.
		return event == null ? null : triggers.get(event.toUpperCase());
	}
}
