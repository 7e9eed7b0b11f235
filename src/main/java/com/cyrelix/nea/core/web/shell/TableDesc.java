/*
 * Handles the admin "desc" shell command, which looks up tables by a free-text argument and
 * describes them as HTML inside a JSON reply. The optional -all flag is split off by ArgParser,
 * and the remaining words are joined back into one query. An exact lookup through TableManager is
 * tried first; if it fails, every table is scanned for a partial match, up to 100 hits. No hits
 * gives a not-found message and several give a clickable listing. One hit gives a header and a row
 * per column, with links that call the page's pc.cmdexe, pc.fk and pc.meta functions.
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.BooleanHolder;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.StringUtils;
import com.cyrelix.nea.util.Validator;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

@Shell(alias = "desc", admin = true, help = "desc table [-all] 查看表的定义,table 可以是id,名称,描述或快捷码，列表不超过100行，-all 表示列出所有字段，否则列出非虚拟字段(按钮，分隔等就是虚拟字段)")
public class TableDesc extends AbstractShellCmd {

	/**
	 * Id of the ad_table table, set again on each process call and passed as the first argument of
	 * every table link to pc.fk.
	 */
	private int adTableId;

	@Override
	protected JSONObject process(String args, JSONObject envObj) throws Exception {
		if (Validator.isNull(args)) {
			throw new NDSException("@cmd-argument-error@: desc not found");
		}
		String[] arg = args.split(" ");
		ArgParser parser = new ArgParser("");
		BooleanHolder allHolder = new BooleanHolder();
		parser.addOption("-all %v #all", allHolder);
		String query = null;

		// Tokens that ArgParser does not take as -all come back as unmatched and are rejoined with
		// single spaces, so a multi-word description such as "sales order" stays one query.
		String[] unmatched = parser.matchAllArgs(arg, 0, 0);
		if (unmatched != null) {
			query = unmatched[0];
			for (int i = 1; i < unmatched.length; i++) {
				query = query + " " + unmatched[i];
			}
		}

		ArrayList<Table> lst = new ArrayList<Table>();
		TableManager manager = TableManager.getInstance();
		Table table = manager.findTable(query, false);

		adTableId = manager.getTable("ad_table").getId();
		JSONObject jo = new JSONObject();
		jo.put("code", 0);

		Locale locale = userWeb.getLocale();

		// Fallback search: name and alias are matched against the upper-cased query and the
		// description against the query as typed. For example, "order" finds a table named C_ORDER
		// through "ORDER".
		if (table == null) {
			int count = 0;
			String argUpper = query.toUpperCase();
			for (Object obj : manager.getAllTables()) {
				table = (Table) obj;
				if (table.getName().contains(argUpper) || table.getDescription(locale).contains(query)
						|| (table.getAliasName() != null && table.getAliasName().contains(argUpper))) {
					lst.add(table);
					// Stops the scan once 100 tables have matched, which keeps the listing below
					// to at most 100 rows.
					if (++count >= 100) {
						break;
					}
				}
			}
		} else {
			lst.add(table);
		}

		if (lst.size() == 0) {
			jo.put("message", "@object-not-found@:" + query);
			return jo;
		} else if (lst.size() != 1) {
			StringBuilder sb = new StringBuilder();
			sb.append(
					"<table class='shell_result_sql_table' border='0' width='390'><thead><tr><td><b>List</b></td><td><b>Columns</b></td><td><b>Definition</b></td><td><b>Alias</b></td></tr></thead>");
			int cnt = 0;
			for (Table tb : lst) {
				sb.append("<tr><td>");
				if (tb.isMenuObject()) {
					sb.append("<a href='javascript:pc.cmdexe(\"list -t " + tb.getId() + "\")'>").append(tb.getId())
							.append("</a>");
				} else {
					sb.append(tb.getId());
				}
				sb.append("</td><td><a href='javascript:pc.cmdexe(\"desc " + tb.getId() + "\")'>")
						.append(tb.getDescription(locale))
						.append("</a></td><td><a href='javascript:pc.fk(" + adTableId + "," + tb.getId() + ")'>")
						.append(tb.getName()).append("</a></td><td>")
						.append(tb.getAliasName() == null ? "" : tb.getAliasName()).append("</td></tr>");
				if (++cnt == 100) {
					break;
				}
			}
			sb.append("</table>");
			jo.put("message", sb.toString());
			return jo;
		} else {
			table = lst.get(0);
		}

		StringBuilder sb = new StringBuilder();
		int adColumnTableId = manager.getTable("ad_column").getId();

		Table tb = table;

		// Header for the single table: escaped description, name and optional alias linked to its
		// ad_table record, followed by links for database metadata, the data list and the meta
		// editor.
		sb.append("<b>").append("<a href='javascript:pc.fk(" + adTableId + "," + tb.getId() + ")'>").append(tb.getId())
				.append("&nbsp;")
				.append(StringUtils.escapeHTMLTags(tb.getDescription(locale), false))
				.append("&nbsp;")
				.append(StringUtils.escapeHTMLTags(tb.getName(), false))
				.append(tb.getAliasName() == null ? ""
						: "&nbsp;" + StringUtils.escapeHTMLTags(tb.getAliasName(), false))
				.append("</a></b>")

				.append("&nbsp;&nbsp;<a href='javascript:pc.cmdexe(\"dd -c table " + tb.getRealTableName()
						+ "\")'>DB Metadata</a>")
				.append("&nbsp;&nbsp;<a href='javascript:pc.cmdexe(\"list -t " + tb.getId() + "\")'>Data List</a>")
				.append("&nbsp;&nbsp;<a href='javascript:pc.meta(" + tb.getId() + ")'>Edit</a>").append("<br/>");

		sb.append("<table border='0' width='390' class='shell_result_sql_table'>");

		for (Column col : table.getAllColumns()) {
			// Virtual columns such as buttons and separators are skipped unless -all was given.
			if (!allHolder.value && col.isVirtual()) {
				continue;
			}
			String colName;
			// Marks the alternate-key column by comparing ids.
			if (col.getId() == table.getAlternateKey().getId()) {
				colName = col.getName() + " (AK)";
			} else {
				colName = col.getName();
			}

			sb.append("<tr><td><a href='javascript:pc.fk(" + adColumnTableId + "," + col.getId() + ")'>")
					.append(colName).append("</a>");
			// A red asterisk flags columns that cannot be null.
			if (!col.isNullable()) {
				sb.append(" <font color='red'>*</font>");
			}
			sb.append("</td><td>").append(col.getDescription(locale));

			// Foreign-key columns get an arrow to the referenced table's upper-cased name, linked
			// to its data list.
			Table refTable = col.getReferenceTable();
			if (refTable != null) {
				sb.append(" -&gt; <a href='javascript:pc.cmdexe(\"list -t " + refTable.getId() + "\")" + "'>"
						+ refTable.getName().toUpperCase() + "</a>");
			}
			sb.append("</td><td>").append(getInputBoxIndicator(col, "", locale)).append("</tr>");
		}
		sb.append("</table>");
		jo.put("message", sb.toString());
		return jo;
	}

	/**
	 * Turns a column's type code into a label. Code 0 gives "Number(length)", with ",scale" added
	 * when scale is above zero; for example, length 10 and scale 2 give "Number(10,2)". Code 2
	 * gives "String(length)", codes 1 and 3 give fixed names, and anything else gives "N/A".
	 */
	private String getInputBoxIndicator(Column column, String inputBoxName, Locale locale) {
		column.getReferenceTable();
		int type = column.getType();
		int maxLength = column.getLength();

		String desc;

		switch (type) {
		case 0:
			desc = "Number(" + maxLength + ((column.getScale() > 0) ? ("," + column.getScale()) : "") + ")";
			break;
		case 1:
			desc = "DateTime";
			break;
		case 2:
			desc = "String(" + maxLength + ")";
			break;
		case 3:
			desc = "DateNumber";
			break;
		default:
			desc = "N/A";
		}

		return desc;
	}

}
