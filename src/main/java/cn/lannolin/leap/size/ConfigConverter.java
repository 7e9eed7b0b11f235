/*
 * Builds the client-side size-matrix configuration for one document from its server configuration.
 * convert resolves the master and item tables, queries the document number, and maps group columns
 * to localized column descriptors. It also copies the remaining settings and, when no size group
 * URL is set, loads the size group definitions. The result is stored for getConfig. Construction
 * only stores arguments, so convert must run before getConfig, which returns null until then. All
 * queries go through the connection passed in.
 */
package cn.lannolin.leap.size;

import cn.lannolin.leap.size.dto.ClientConfig;
import cn.lannolin.leap.size.dto.ClientGroupColumn;
import cn.lannolin.leap.size.dto.GroupColumn;
import cn.lannolin.leap.size.dto.ServerConfig;
import cn.lannolin.leap.size.dto.SizeGroupSet;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSRuntimeException;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * 将服务端尺码矩阵配置(ServerConfig)转换为客户端配置(ClientConfig)
 */
public class ConfigConverter {
	private static final Logger log = LoggerFactory.getLogger(ConfigConverter.class);

	private ServerConfig svrConf;
	private int objectId;
	private boolean isFullSizeGroups;
	private boolean isAlignSizeGroupCols;
	private UserWebImpl userWeb;
	private Connection conn;

	/**
	 * Result of convert; stays null until convert completes without throwing.
	 */
	private ClientConfig config;

	/**
	 * @param svrConf              服务端配置
	 * @param objectId             主表单据id
	 * @param isFullSizeGroups     true: 系统全部尺码组; false: 仅单据明细中商品涉及的尺码组
	 * @param isAlignSizeGroupCols 是否将各尺码组补齐到相同的尺码列数
	 * @param request              not needed by the conversion
	 * @param jedis                not needed by the conversion
	 */
	public ConfigConverter(ServerConfig svrConf, int objectId, boolean isFullSizeGroups, boolean isAlignSizeGroupCols,
			UserWebImpl userWeb, HttpServletRequest request, Connection conn, Jedis jedis) {
		this.svrConf = svrConf;
		this.objectId = objectId;
		this.isFullSizeGroups = isFullSizeGroups;
		this.isAlignSizeGroupCols = isAlignSizeGroupCols;
		this.userWeb = userWeb;
		this.conn = conn;
	}

	public void convert() throws Exception {
		TableManager manager = TableManager.getInstance();
		Table masterTable = manager.findTable(svrConf.getMasterTable());
		Table itemTable = manager.findTable(svrConf.getItemTable());
		// Both tables must be registered; the message names the ad_sql entry so the configuration
		// at issue can be located.
		if (masterTable == null || itemTable == null) {
			throw new NDSRuntimeException("Not found masterTable " + svrConf.getMasterTable() + " or itemTable "
					+ svrConf.getItemTable() + " of ad_sql#" + svrConf.getName());
		}
		ClientConfig cc = new ClientConfig();
		cc.setDocno(loadDocNo(masterTable));
		cc.setGroupColumns(toClientGroupColumns(itemTable));
		cc.setQlc(svrConf.getQlc());
		cc.setActions(svrConf.getActions());
		// Props default to an empty object so the JSON pointer lookup below always has a node to
		// search.
		cc.setProps(svrConf.getProps() != null ? svrConf.getProps() : JsonNodeFactory.instance.objectNode());
		// A missing /pdtQLC entry yields the text -1; e.g. props {"pdtQLC":"12"} gives 12.
		cc.setPdtQLC(cc.getProps().at("/pdtQLC").asText("-1"));
		cc.setSgDefURL(svrConf.getSgDefURL());
		// Size group definitions are loaded here only when no definition URL is configured;
		// otherwise sgdef is left unset.
		if (Validator.isNull(svrConf.getSgDefURL())) {
			List<Integer> sgIds = isFullSizeGroups ? SizeManager.getInstance().getAllSizeGroups()
					: SizeManager.getInstance().getSizeGroups(objectId, masterTable, itemTable, conn);
			cc.setSgdef(SizeManager.getInstance().loadClientSizeGroups(sgIds, isAlignSizeGroupCols));
		}
		// Server size group sets are converted one by one; a missing list becomes an empty one
		// rather than null.
		ArrayList<SizeGroupSet> sgset = new ArrayList<>();
		if (svrConf.getSgset() != null) {
			svrConf.getSgset().forEach(sgs -> sgset.add(sgs.toClientSizeGroupSet()));
		}
		cc.setSgset(sgset);
		// confSgset gets its own list over the same elements, so adding or removing entries in
		// sgset does not change it.
		cc.setConfSgset(new ArrayList<>(sgset));
		cc.setLegend(svrConf.getLegend());
		cc.setLegendFunctionPath(svrConf.getLegendFunctionPath());
		this.config = cc;
	}

	/**
	 * 单据编号: docnoSQL (以单据id为唯一参数) 或主表AK字段, 加上 titleSuffix
	 */
	private String loadDocNo(Table masterTable) throws Exception {
		QueryEngine engine = QueryEngine.getInstance();
		String docno;
		if (Validator.isNotNull(svrConf.getDocnoSQL())) {
			docno = engine.doQueryString(svrConf.getDocnoSQL(), new Object[] { objectId }, conn);
		} else {
			// Fallback reads the master table's alternate key, aliasing the real table by its
			// logical name, e.g. select DOCNO from B_PO_REAL B_PO where id=?.
			docno = engine.doQueryString("select " + masterTable.getAlternateKey().getName() + " from "
					+ masterTable.getRealTableName() + " " + masterTable.getName() + " where id=?",
					new Object[] { objectId }, conn);
		}
		// A missing row gives an empty number instead of null, so the suffix can still be appended
		// and stands alone.
		if (docno == null) {
			log.debug("Not found docno of {} id={}", masterTable.getName(), objectId);
			docno = "";
		}
		// E.g. docno PO001 with suffix -A yields PO001-A.
		if (Validator.isNotNull(svrConf.getTitleSuffix())) {
			docno = docno + svrConf.getTitleSuffix();
		}
		return docno;
	}

	/**
	 * null stays null (default grouping on the client), an empty list stays empty (no grouping)
	 */
	private ArrayList<ClientGroupColumn> toClientGroupColumns(Table itemTable) {
		if (svrConf.getGroupColumns() == null) {
			return null;
		}
		ArrayList<ClientGroupColumn> list = new ArrayList<>();
		for (GroupColumn gc : svrConf.getGroupColumns()) {
			Column col = TableManager.getInstance().getColumn(itemTable.getName(), gc.getCol());
			// An unknown group column aborts the whole conversion instead of being skipped.
			if (col == null) {
				throw new NDSRuntimeException("Not found group column " + gc.getCol() + " in table " + itemTable.getName());
			}
			// The client receives each column as a small JSON object of id, name and its
			// description in the user's locale.
			ObjectNode node = JsonNodeFactory.instance.objectNode();
			node.put("id", col.getId());
			node.put("name", col.getName());
			node.put("desc", col.getDescription(userWeb.getLocale()));
			ClientGroupColumn cgc = new ClientGroupColumn();
			cgc.setCol(node);
			cgc.setQlc(gc.getQlc());
			cgc.setForce(gc.isForce());
			list.add(cgc);
		}
		return list;
	}

	public ClientConfig getConfig() {
		return config;
	}
}
