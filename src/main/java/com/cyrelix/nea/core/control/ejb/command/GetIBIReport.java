/*
 * Builds the dashboard report listing for the calling operator and returns it in a ValueHolder
 * with code "0" on success or "-1" with the exception message on failure. When ReportUtils
 * supplies both a cmd and a command, the request is handed to the web controller and only the
 * "result" part of its reply is returned. Otherwise the boards the user may see are loaded,
 * filtered, reduced to one per board_id and tagged with their folder. They are then nested into a
 * folder tree trimmed to the folders in use. A QueryEngine connection is opened only on this
 * second path and is closed in the finally block.
 */
package com.cyrelix.nea.core.control.ejb.command;

import com.cyrelix.nea.core.control.ejb.Command;
import com.cyrelix.nea.core.control.event.DefaultWebEvent;
import com.cyrelix.nea.core.control.util.ValueHolder;
import com.cyrelix.nea.core.control.web.ClientControllerWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.ibireport.ReportUtils;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.security.User;
import com.cyrelix.nea.core.velocity.VelocityUtils;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetIBIReport extends Command {

	public ValueHolder execute(DefaultWebEvent event) {

		Connection conn = null;

		// The event must carry a "jsonObject"; a missing "data" member falls back to an empty
		// object, so later lookups on params never see null.
		JSONObject jsonObject = (JSONObject) event.getParameterValue("jsonObject");

		ValueHolder valueHolder = new ValueHolder();

		QueryEngine engine = QueryEngine.getInstance();

		User user = helper.getOperator(event);

		JSONObject params = jsonObject.optJSONObject("data");

		if (null == params)
			params = new JSONObject();

		logger.debug("---- params:" + params.toString());

		// Delegation path, taken only when both values are non-null: cmd and command are written
		// into params and the event, and the event's jsonObject is replaced by params before the
		// controller handles it.
		if (Validator.isNotNull(ReportUtils.getCmd()) && Validator.isNotNull(ReportUtils.getCommand())) {
			params.put("command", ReportUtils.getCommand());
			params.put("cmd", ReportUtils.getCmd());
			event.setParameter("command", ReportUtils.getCommand());
			event.setParameter("cmd", ReportUtils.getCmd());
			event.put("jsonObject", params);
			ClientControllerWebImpl controller = (ClientControllerWebImpl) WebUtils.getServletContextManager()
					.getActor("nea.web.webController");
			try {
				ValueHolder holder = controller.handleEvent(event);
				JSONObject res = (JSONObject) holder.get("restResult");
				// A reply without restResult or its "result" member throws here and is reported as
				// code "-1".
				JSONObject result = res.getJSONObject("result");
				valueHolder.put("message", "@complete@");
				valueHolder.put("code", "0");
				valueHolder.put("restResult", result);
				return valueHolder;
			} catch (Exception exception) {
				logger.error(exception.getMessage());
				valueHolder.put("code", "-1");
				valueHolder.put("message", exception.getMessage());
				return valueHolder;
			}
		}

		try {

			JSONObject ret = new JSONObject();

			conn = engine.getConnection();

			String rootFolderId = null;

			HashMap<String, JSONObject> myBoardMap = null;

			HashSet<String> directFolderIdSet = null;

			HashSet<String> usedFolderIdSet = null;

			JSONArray permNames = null;

			JSONArray list = null;

			Set<String> allFolderIds = null;

			HashMap<String, JSONObject> allFoldersMap = new HashMap<String, JSONObject>();

			VelocityContext velocityContext = VelocityUtils.createContext();

			velocityContext.put("uid", user.getId());

			velocityContext.put("locale", user.getLocale().toString());

			// Filter type defaults to "SQL" and is upper-cased before being compared with the
			// ReportUtils constants; any other value throws NDSException.
			String filterType = params.optString("filterType", "SQL").toUpperCase();

			JSONObject scopeParams = params.optJSONObject("scopeParams");

			if (null == scopeParams) {
				scopeParams = new JSONObject();
			}

			permNames = ReportUtils.getPermissions(user);

			list = ReportUtils.getListWithPermissions(params, user, permNames, velocityContext);

			if (ReportUtils.FILTER_TYPE_SQL.equals(filterType)) {

				ReportUtils.buildFiltersWithDefaultSQL(list, velocityContext, conn);

			} else if (ReportUtils.FILTER_TYPE_SCOPE.equals(filterType)) {

				ReportUtils.buildFiltersWithScopeParams(list, velocityContext, conn);

			} else {
				throw new NDSException("@不支持的过滤方式@");
			}

			directFolderIdSet = new HashSet<String>();

			usedFolderIdSet = new HashSet<String>();

			myBoardMap = new HashMap<String, JSONObject>();

			// Walking backwards lets list.remove(i) run without shifting entries not yet visited.
			// For boards [A, B, A], i=2 keeps A, i=1 keeps B, and i=0 removes the earlier A, so
			// the last occurrence of a board_id is kept.
			for (int i = list.length() - 1; i >= 0; i--) {

				JSONObject boardJson = list.getJSONObject(i);

				String board_id = boardJson.getString("board_id");

				if (myBoardMap.containsKey(board_id)) {

					list.remove(i);

				} else {

					String folderId = engine.doQueryString("select folder_id from  dashboard_board where board_id = ? ",
							new Object[] { board_id }, conn);

					// Boards with no folder_id in dashboard_board are dropped, so every board left
					// in list carries a folder_id.
					if (Validator.isNull(folderId)) {
						list.remove(i);
					} else {
						boardJson.put("folder_id", folderId);
						myBoardMap.put(board_id, boardJson);
						directFolderIdSet.add(folderId);
						usedFolderIdSet.add(folderId);
					}
				}
			}

			// The root folder is the one whose parent_id is -1; without it no tree is built and
			// the placeholder root below is used.
			rootFolderId = engine.doQueryString(
					"select folder_id from dashboard_folder where parent_id = ?",
					new Object[] { -1 }, conn);

			if (list.length() > 0 && Validator.isNotNull(rootFolderId) && !directFolderIdSet.isEmpty()) {

				// Folders named ".private" are excluded and the user_id bound is 1. Each folder
				// gets an empty "folders" array and a "boards" array holding the list entries
				// whose folder_id matches it.
				JSONArray tempFolders = engine.doQueryObjectArray(
						"select folder_id, folder_name, parent_id  from dashboard_folder where folder_name !='.private' and user_id = ?",
						new Object[] { 1 }, conn);

				for (int i = 0; i < tempFolders.length(); i++) {

					JSONObject folder = tempFolders.getJSONObject(i);

					String folderId = folder.getString("folder_id");

					folder.put("folders", new JSONArray());

					JSONArray boards = new JSONArray();

					folder.put("boards", boards);

					for (int j = 0; j < list.length(); j++) {

						JSONObject temp = list.getJSONObject(j);

						String currentFolderId = temp.getString("folder_id");

						if (folderId.equals(currentFolderId)) {
							boards.put(temp);
						}
					}
					allFoldersMap.put(folderId, folder);
				}

				// ReportUtils.getUsedFolderIds extends usedFolderIdSet starting from each folder
				// that directly holds a board, using allFoldersMap.
				for (String directFolderId : directFolderIdSet) {
					ReportUtils.getUsedFolderIds(directFolderId, usedFolderIdSet, allFoldersMap);
				}

				// The keys are copied so that removing entries from allFoldersMap inside the loop
				// does not break iteration over its own key set.
				allFolderIds = new HashSet<String>();

				allFolderIds.addAll(allFoldersMap.keySet());

				for (String folderId : allFolderIds) {
					if (!usedFolderIdSet.contains(folderId)) {
						allFoldersMap.remove(folderId);
					}
				}

				ReportUtils.buildFolders(rootFolderId, allFoldersMap);

				for (Map.Entry<String, JSONObject> entry : allFoldersMap.entrySet()) {

					JSONObject item = entry.getValue();

					// Empty "folders" and "boards" arrays are removed from every remaining folder
					// after buildFolders has run.
					if (item.getJSONArray("folders").length() == 0)
						item.remove("folders");

					if (item.getJSONArray("boards").length() == 0)
						item.remove("boards");
				}

			}

			// If no tree was built, the reply still contains a "Root" folder with an empty
			// "folders" array.
			if (Validator.isNotNull(rootFolderId) && null != allFoldersMap.get(rootFolderId))
				ret.put("folders", allFoldersMap.get(rootFolderId));
			else {
				JSONObject rootFolder = new JSONObject();
				rootFolder.put("folder_name", "Root");
				rootFolder.put("folders", new JSONArray());
				ret.put("folders", rootFolder);
			}

			ret.put("baseurl", ReportUtils.getBaseURL());

			ret.put("share_base_url", ReportUtils.getShareBaseURL());

			ret.put("list", list);

			ret.put("userName", ReportUtils.getAdminName());

			ret.put("renderlite_base_url", ReportUtils.getRenderLiteBaseURL());

			valueHolder.put("message", "@complete@");

			valueHolder.put("code", "0");

			valueHolder.put("restResult", ret);

		} catch (Exception exp) {
			logger.error(exp.getLocalizedMessage());
			valueHolder.put("code", "-1");
			valueHolder.put("message", exp.getMessage());
		} finally {
			// The connection is closed only if it was opened; close errors are logged and never
			// replace the result already placed in valueHolder.
			try {
				if (conn != null)
					helper.closeConnection(conn, event);
			} catch (Exception eee) {
				logger.error(eee.getLocalizedMessage());
			}
		}

		return valueHolder;
	}

}
