/*
 * Parses a table's tree-view definition from JSON, resolves its columns through the TableManager
 * and rejects definitions whose links don't match. It has two modes. In the first, the main table
 * is its own trunk, linked by a parent column and a summary column. In the second, a foreign-key
 * column in the main table points at a separate trunk table. toString writes the same keys back so
 * the definition can be parsed again.
 */
package com.cyrelix.nea.core.schema;

import com.cyrelix.nea.util.NDSException;
import com.cyrelix.nea.util.Validator;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeTableDefine {
	private static Logger logger = LoggerFactory.getLogger(TreeTableDefine.class);
	private boolean isDefaultView;
	private Table trunkTable;
	/**
	 * Set only in the separate-trunk mode; null when the table is its own trunk.
	 */
	private Column fkColumn;//FK column in main table, pointing to trunk table
	private boolean isSelfTrunk;
	/**
	 * Set only in the self-trunk mode, as is summaryColumn.
	 */
	private Column parentNodeColumn;
	private Column summaryColumn;
	private String leafIconURL;
	private boolean allowTrunkSelection; //if allow the selection to trunk

	/**
	 * Missing keys default to a default tree view, a built-in leaf icon path and allowed trunk
	 * selection. Invalid links throw NDSException.
	 */
	TreeTableDefine(Table mainTable,JSONObject jo,TableManager manager) throws Exception{
		 this.isDefaultView = jo.optBoolean("default_tree", true);
		 this.leafIconURL = jo.optString("leaf_icon","/nea/core/images/fdr.png");
		 this.allowTrunkSelection = jo.optBoolean("trunk_select",true);
		 String tt =jo.optString("trunk_table");
		 // An empty trunk_table, "self" or the main table's own name (case-insensitive) selects
		 // the self mode. Example: main "C_STORE" with trunk_table "c_store" is self.
		 if(Validator.isNull(tt) || "self".equalsIgnoreCase(tt) || mainTable.getName().equalsIgnoreCase(tt)){
			 isSelfTrunk = true;
			 trunkTable = mainTable;
			 parentNodeColumn = manager.getColumn(trunkTable.getName(), jo.optString("parent_column"));
			 // The parent column must reference the main table itself.
			 if(parentNodeColumn==null || !trunkTable.equals(parentNodeColumn.getReferenceTable()))
				 throw new NDSException("Tree table("+mainTable+") definition error, parent_column not link to trunk table("+trunkTable+"):"+jo.optString("parent_column"));
			 summaryColumn = manager.getColumn(trunkTable.getName(), jo.optString("summary_column"));
			 if(summaryColumn==null)
				 throw new NDSException("Tree table("+mainTable+") definition error, summary_column not valid:"+jo.optString("summary_column"));
		 }
		 else{
			 isSelfTrunk = false;
			 // The foreign-key column's referenced table becomes the trunk and must match
			 // trunk_table. Example: trunk_table "C_AREA" with an fkcolumn that references
			 // "C_REGION" throws.
			 fkColumn = manager.getColumn(mainTable.getName(), jo.optString("fkcolumn"));
			 if(fkColumn==null || fkColumn.getReferenceTable()==null)
				 throw new NDSException("Tree table("+mainTable+") definition error, fkcolumn not found or not fk column:"+jo.optString("fkcolumn"));
			 trunkTable = fkColumn.getReferenceTable();
			 if(!tt.equalsIgnoreCase(trunkTable.getName()))
				 throw new NDSException("Tree table("+mainTable+") definition error, fkcolumn not link to trunk table("+tt+"):"+jo.optString("fkcolumn"));
		 }
	}
	@Override
	public String toString(){
		JSONObject jo= new JSONObject();
		try {
			jo.put("default_tree",this.isDefaultView);
			jo.put("leaf_icon",this.leafIconURL);
			jo.put("trunk_select",this.allowTrunkSelection);
			// The self mode is written as "self", so parsing it again takes the same branch.
			jo.put("trunk_table",isSelfTrunk?"self":trunkTable.getName());
			if(isSelfTrunk){
				jo.put("parent_column",parentNodeColumn.getName());
				jo.put("summary_column",summaryColumn.getName());
			}else{
				jo.put("fkcolumn", fkColumn.getName());
			}	
		} catch (JSONException e) {
			logger.error("Fail to write ttd",e);
		}
	
		return jo.toString();
	}
	public boolean isDefaultView() {
		return isDefaultView;
	}

	public Table getTrunkTable() {
		return trunkTable;
	}

	public boolean isSelfTrunk() {
		return isSelfTrunk;
	}

	public Column getParentNodeColumn() {
		return parentNodeColumn;
	}

	public Column getSummaryColumn() {
		return summaryColumn;
	}

	public String getLeafIconURL() {
		return leafIconURL;
	}

	public boolean isAllowTrunkSelection() {
		return allowTrunkSelection;
	}

	public Column getFKColumn() {
		return fkColumn;
	}
	
}
