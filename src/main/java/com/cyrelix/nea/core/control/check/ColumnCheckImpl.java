/*
 * Checks a column value against regex rules from the column's checkInput property, throwing
 * QueryException with the rule's message, suffixed by the value, when one fails.
 */
package com.cyrelix.nea.core.control.check;

import com.cyrelix.nea.core.query.QueryException;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.util.MessagesHolder;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColumnCheckImpl extends ColumnCheck {

	@Override
	public void isColumnValid(Column col, String objStr) throws NDSException, RemoteException {
		// Empty input and columns without checkInput are not checked.
		if (Validator.isNull(objStr))
			return;
		Object checkInput = col.getJSONProp("checkInput");
		if (checkInput == null)
			return;
		String defaultMsg = MessagesHolder._x("column_check_error");
		List<JSONObject> regx = new ArrayList<>();
		// checkInput may be one rule object, an array of them, or a bare regex string paired with
		// the default message; other types are logged and pass.
		if (checkInput instanceof JSONObject) {
			regx.add((JSONObject)checkInput);
		} else if (checkInput instanceof JSONArray) {
			((JSONArray)checkInput).forEach(e -> regx.add((JSONObject)e));
		} else if (checkInput instanceof String) {
			JSONObject jo = new JSONObject().put("regex", (String)checkInput).put("msg", defaultMsg);
			regx.add(jo);
		} else {
			logger.warn("Error checkInput:{}, only support string,jo, or jsonarray", checkInput.toString());
		}

		Optional<String> msg = regx.stream().filter(e -> {
			String regex = e.optString("regex");
			if (Validator.isNull(regex))
				return false;
			Pattern pattern = Pattern.compile(regex);
			// matches() needs the whole value to match: regex [0-9]+ rejects 12a but accepts 12;
			// rules with no regex are skipped.
			return !(pattern.matcher(objStr).matches());
		}).findAny().map(e -> e.optString("msg", defaultMsg));

		if (msg.isPresent()) {
			throw new QueryException(msg.get() + ":" + objStr);
		}

	}

}
