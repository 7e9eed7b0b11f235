/*
 * Runs an admin shell command that copies i18n translations between the database and files, or
 * clears the translation cache. process turns the argument string into a Params holder via
 * getParams. It then picks an import or export of front-end or back-end messages on
 * DatabaseMessageResourcesUtil. When no text message was set, it renders the returned
 * OperationResult rows as an HTML table with getMessage. The JSON reply has code 0 only when an
 * operation ran; usage errors, the reload confirmation and help text all leave code at -1.
 */
package com.cyrelix.nea.core.web.shell;

import argparser.ArgParser;
import argparser.BooleanHolder;
import argparser.StringHolder;

import com.cyrelix.nea.core.control.web.UserWebImpl;
import com.cyrelix.nea.core.control.web.WebUtils;
import com.cyrelix.nea.core.schema.TableManager;
import com.cyrelix.nea.core.struts.DatabaseMessageResourcesManager;
import com.cyrelix.nea.core.struts.DatabaseMessageResourcesUtil;
import com.cyrelix.nea.core.struts.DatabaseMessageResourcesUtil.OperationResult;
import com.cyrelix.nea.util.Validator;

import java.io.File;
import java.text.MessageFormat;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Shell(
	alias = "i18n",
	admin = true,
	help = "在数据库和文件之间导入和导出i18n翻译<br/>" +
			"====================================<br/>" + 
			"使用方法:<br/>" +
			"    i18n -imp fr|bk [-n modulename -l langcode -f filepath] [-m]<br/>" + 
			"    i18n -exp fr|bk [-n modulename -l langcode -f filepath] [-m]<br/>" + 
			"-imp    从文件导入前端(fr)或后端(bk) i18n翻译到数据库<br/>" + 
			"-exp    从数据库导出前端(fr)或后端(bk) i18n翻译到文件<br/>" + 
			"-n      模块名称. 例如: back-end, common, b2b-pc, b2b-mobile<br/>" + 
			"-l      指定的语言，包含语言和国家代码，例如: zh_CN<br/>" + 
			"-f      指定的物理路径，必须为绝对路径<br/>" + 
			"        如果未指定-n、-l和-f，将使用数据库中存贮的文件路径，所有语言都会被导入或导出<br/>" + 
			"-m      合并到数据库或文件. 如果没有-m, 将先清除后复制<br/>" + 
			"\t   i18n -reload<br/>" +
			"-reload 重新加载前后端翻译", 
	helpEN = "Import or export i18n messages between database and files<br/>" +
			"=========================================================<br/>" + 
			"Usage:<br/>" +
			"    i18n -imp fr|bk [-n modulename -l langcode -f filepath] [-m]<br/>" + 
			"    i18n -exp fr|bk [-n modulename -l langcode -f filepath] [-m]<br/>" + 
			"-imp    Import front-end(fr) or back-end(bk) i18n messages from file to database<br/>" + 
			"-exp    Export front-end(fr) or back-end(bk) i18n messages from database to file<br/>" + 
			"-n      Module name. e.g. back-end, common, b2b-pc, b2b-mobile<br/>" + 
			"-l      Specify a language code both language and country code. e.g. zh_CN<br/>" + 
			"-f      Specify an absolute physical file path<br/>" + 
			"        If -n,-l and -f are not specified, the file path stored in db will be used,<br/>" + 
			"        and all languages will be imported or exported.<br/>" + 
			"-m      Merge to destination. If -m is not specified, the operations are clean and copy<br/>" + 
			"\t   i18n -reload<br/>" +
			"-reload Reload the front-end and back-end translation")
public class I18n extends AbstractShellCmd {
    private static Logger logger = LoggerFactory.getLogger(I18n.class);
    // MessageFormat pattern for one result row. Placeholders 0 to 8 line up with the nine header
    // cells getMessage writes, so adding a column means changing both. Numeric counts go through
    // MessageFormat's number formatting, so 1234 shows as 1,234 in a locale that groups digits.
    private static final String MESSAGE_TABLE = "<tr class=\"message_tr\">"
					+ "<td>{0}</td>"
					+ "<td>{1}</td>"
					+ "<td>{2}</td>"
					+ "<td>{3}</td>"
					+ "<td>{4}</td>"
					+ "<td>{5}</td>"
					+ "<td>{6}</td>"
					+ "<td>{7}</td>"
					+ "<td>{8}</td>"
				+ "</tr>";
    
	@Override
	protected JSONObject process(String args, JSONObject envObj) throws Exception {
		DatabaseMessageResourcesUtil mgr = DatabaseMessageResourcesUtil.getInstance();
		DatabaseMessageResourcesManager.getInstance();
		// msg doubles as the "no table" signal: any branch that sets it (error, reload, help)
		// skips rendering and keeps code at -1.
		int code = -1;
		String msg = null;
		OperationResult[] ret = null;
		
		Params p = getParams(args);
		
		// -imp is checked before -exp, so it wins when both are given; -reload is only considered
		// when neither has a value.
		if (Validator.isNotNull(p.imp)) {
			if ("fr".equals(p.imp)) {
				// With -n, -l and -f all absent, the bulk call runs over the file paths stored in
				// the database. With all three present, one file is targeted. Any partial mix only
				// produces the usage message.
				if (p.mod == null && p.lang == null && p.file == null) {
					ret = mgr.importFrontEndMessages(p.merge);
				} else if (p.mod != null && p.lang != null && p.file != null) {
					// A single-file call returns one result, which is wrapped in an array so
					// getMessage treats both forms alike.
					ret = new OperationResult[] { 
							mgr.importFrontEndMessagesFrom(new File(p.file), p.lang, p.mod, p.merge) 
					};
				} else {
					msg = "Both -n and -l and -f are required";
				}
			} else if ("bk".equals(p.imp)) {
				if (p.mod == null && p.lang == null && p.file == null) {
					ret = mgr.importBackEndMessages(p.merge);
				} else if (p.mod != null && p.lang != null && p.file != null) {
					ret = new OperationResult[] { 
							mgr.importBackEndMessagesFrom(new File(p.file), p.lang, p.mod, p.merge)
					};
				} else {
					msg = "Both -n and -l and -f are required";
				}
			}
		} else if (Validator.isNotNull(p.exp)) {
			// Export mirrors the import branch, with the same all-or-none rule for -n, -l and -f.
			if ("fr".equals(p.exp)) {
				if (p.mod == null && p.lang == null && p.file == null) {
					ret = mgr.exportFrontEndMessages(p.merge);
				} else if (p.mod != null && p.lang != null && p.file != null) {
					ret = new OperationResult[] { 
							mgr.exportFrontEndMessagesTo(new File(p.file), p.lang, p.mod, p.merge) 
					};
				} else {
					msg = "Both -n and -l and -f are required";
				}
			} else if ("bk".equals(p.exp)) {
				if (p.mod == null && p.lang == null && p.file == null) {
					ret = mgr.exportBackEndMessages(p.merge);
				} else if (p.mod != null && p.lang != null && p.file != null) {
					ret = new OperationResult[] { 
							mgr.exportBackEndMessagesTo(new File(p.file), p.lang, p.mod, p.merge) 
					};
				} else {
					msg = "Both -n and -l and -f are required";
				}
			}
		} else if (p.reload) {
			WebUtils.clearTranslationCache();
			msg = "Successful reload!";
		} else {
			// opt returns null when envObj has no userweb entry; a missing or guest user gets help
			// in the default system locale.
			UserWebImpl userWeb = (UserWebImpl) envObj.opt("userweb");
			if (userWeb == null || userWeb.isGuest()) {
				logger.debug("--- execute() > userWeb == null || userWeb.isGuest()");
				msg = getHelp(TableManager.getDefaultSysLocale());
			} else {
				if (userWeb != null) {
					msg = getHelp(userWeb.getLocale());
				}
			}
		}
		
		// msg is only null here after an operation branch assigned ret, so ret holds the results
		// to render.
		if (msg == null) {
			msg = getMessage(ret);
			code = 0;
		}
		
		return new JSONObject().put("code", code).put("message", msg);
	}

	// Builds an HTML fragment: an inline style block for bordered cells and alternating row
	// shading, a header row, then one MESSAGE_TABLE row per result. results must be non-null,
	// since the loop iterates it directly.
	private String getMessage(OperationResult[] results) {
		StringBuffer sb = new StringBuffer();
		// @formatter:off
		sb.append("<style>")
		.append(".message_table, .message_tr th, .message_tr td {")
		.append("border: 1px solid grey;")
		.append("border-collapse: collapse;")
		.append("padding: 3px;")
		.append("}")
		.append(".message_tr:nth-child(odd) {")
		.append("background-color: #f1f1f1;")
		.append("}")
		.append(".message_tr:nth-child(even) {")
		.append("background-color: #ffffff;")
		.append("}")
		.append("</style>")
		.append("<div><table class=\"message_table\"><tr class=\"message_tr\">")
		.append("<th>operation</th>")
		.append("<th>location</th>")
		.append("<th>module</th>")
		.append("<th>localeKey</th>")
		.append("<th>filePath</th>")
		.append("<th>originalCount</th>")
		.append("<th>insertCount</th>")
		.append("<th>updateCount</th>")
		.append("<th>deleteCount</th>")
		.append("</tr>");
		
		// Each result becomes one row; for example, a single-file front-end import yields exactly
		// one data row under the header.
		for (OperationResult ret : results) {
			String msg = MessageFormat.format(MESSAGE_TABLE, ret.getOperation(), 
					ret.getLocation(), ret.getModule(), ret.getLocaleKey(), ret.getFilePath(), 
					ret.getOriginalCount(), ret.getInsertCount(), ret.getUpdateCount(), ret.getDeleteCount());
			sb.append(msg);
		}
		
		sb.append("</table></div>");
		// @formatter:on
		return sb.toString();
	}
	
	// Splits on single spaces, so two adjacent spaces produce an empty token for the parser.
	// Options that are not given leave StringHolder values null and BooleanHolder values false.
	// The null checks in process rely on this.
	private Params getParams(String argString) throws Exception {
		String[] args = argString.split(" ");
		StringHolder imp = new StringHolder();
		StringHolder exp = new StringHolder();
		StringHolder mod = new StringHolder();
		StringHolder lang = new StringHolder();
		StringHolder file = new StringHolder();
		BooleanHolder merge = new BooleanHolder();
		BooleanHolder reload = new BooleanHolder();
		
		ArgParser parser = new ArgParser("");
		// The {fr,bk} set limits the accepted values, so the parser handles any other value before
		// process sees it.
		parser.addOption("-imp %s {fr,bk} #imp fr|bk", imp);
		parser.addOption("-exp %s {fr,bk} #exp fr|bk", exp);
		parser.addOption("-n %s #module", mod);
		parser.addOption("-l %s #localeKey", lang);
		parser.addOption("-f %s #an absolute physical file path", file);
		// %v options take no value; their presence alone sets the holder to true.
		parser.addOption("-m %v #merge", merge);
		parser.addOption("-reload %v #reload", reload);
		parser.matchAllArgs(args, 0, 0);
		Params p = new Params();
		p.imp = imp.value;
		p.exp = exp.value;
		p.mod = mod.value;
		p.lang = lang.value;
		p.file = file.value;
		p.merge = merge.value;
		p.reload = reload.value;
	    logger.debug("--- getParams > imp\t= " + p.imp);
	    logger.debug("--- getParams > exp\t= " + p.exp);
	    logger.debug("--- getParams > mod\t= " + p.mod);
	    logger.debug("--- getParams > lang\t= " + p.lang);
	    logger.debug("--- getParams > file\t= " + p.file);
	    logger.debug("--- getParams > merge\t= " + p.merge);
	    logger.debug("--- getParams > reload= " + p.reload);
	    return p;
	}

	// Plain holder for the parsed options; a null string means that option was absent.
	private static class Params {
		private String imp;
		private String exp;
		private String mod;
		private String lang;
		private String file;
		private boolean merge;
		private boolean reload;
	}
}
