/*
 * Turns a simple cross-schema table sync request into ToolOptions for an incremental replication
 * run. toOptions resolves both schemas' names through the shared Database instance and looks up
 * the source table. It then picks the row filter and the pre- and post-update SQL, builds one
 * column list used on both sides, and names a staging table in the sink schema.
 */
package cn.lannolin.replicadb;

import cn.lannolin.replicadb.cli.ReplicationMode;
import cn.lannolin.replicadb.cli.ToolOptions;

import com.cyrelix.nea.core.schema.Database;
import com.cyrelix.nea.core.schema.Table;
import com.cyrelix.nea.util.Validator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@ApiModel(description = "跨数据库Schema的表同步的简易请求")
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class ReplicaRequest   {
	
	
	@ApiModelProperty(value="表名，需要源和目标都存在，其中源表需要在AD_TABLE中可用",required=true)
	@JsonProperty("table")
	private String tableName;
	
	@ApiModelProperty(value="数据源",required=true)
	@JsonIgnore
	private String sourceSchema;
	
	@ApiModelProperty(value="数据目标",required=true)
	@JsonIgnore
	private String sinkSchema;
	
	@ApiModelProperty(value="当isSyncStateColumn=false的时候，这里指定基于源表的什么条件进行数据选取, 将字符串拼接到 where 预计后面",required=false)
	@JsonProperty("where")
	private String sourceWhere;
	
	@ApiModelProperty(value="是否基于syncstate 字段值，将syncstate为空的记录都进行同步，默认就是这个模式",required=false)
	private Boolean isSyncStateColumn=true;
	
	
	
	@ApiModelProperty(value="选出需要同步的数据，并做标记",required=false)
	private String preUpdate;
	
	@ApiModelProperty(value="完成后对已同步的数据进行更新",required=false)
	private String postUpdate;
	
	
	
	@ApiModelProperty(value="源表需要复制到目标表的字段名称，需要两边都存在, 不提供的时候，是读取源表的ad_column的所有字段，并识别目标表的对应字段（目标表不存在的字段将排除）",required=false)
	private String columns;
	
	@ApiModelProperty(value="和columns不可同时出现，在columns 不提供的时候，读取源表ad_column的所有字段，但排除当前指定的这些字段",required=false)
	private String excludes;
	
	
	
	// schema name without any "@..." suffix, upper-cased
	private String extractSchema(String schemaName) {
		// Only an '@' after the first character cuts the name, so "ERP@LINK" gives "ERP", while a
		// name starting with '@' is kept whole and upper-cased.
		int index = schemaName.indexOf('@');
		if( index > 0 ) {
			return schemaName.substring(0,index).toUpperCase();
		}
		return schemaName.toUpperCase();
	}
	
	
	/**
	 * Throws IllegalArgumentException when the source table cannot be found. It may also write
	 * defaults into preUpdate and postUpdate, so a later call on the same request reuses them.
	 */
	public ToolOptions toOptions(){
		String sourceSchemaName = 
				extractSchema( Database.getInstance().getSchemaInfo(sourceSchema).getString("name") );
		String sinkSchemaName = 
				extractSchema( Database.getInstance().getSchemaInfo(sinkSchema).getString("name") );
		
		Table table = Database.getInstance().getTableManager(sourceSchema,true).findTable(tableName);
		if( table == null )
			throw new IllegalArgumentException("table not found:" + tableName);
		
		String srcWhere = null;
		// Sync-state mode marks rows with a null SYNCSTATE as 1, copies the rows marked 1, then
		// sets them to 2. Caller-supplied pre- and post-update SQL takes precedence over these
		// defaults.
		if( isSyncStateColumn ) {
			srcWhere = "SYNCSTATE=1";
			if( Validator.isNull(preUpdate) )
				preUpdate = "UPDATE " + tableName + " SET SYNCSTATE=1 WHERE SYNCSTATE IS NULL";
			if( Validator.isNull(postUpdate) )
				postUpdate = "UPDATE " + tableName + " SET SYNCSTATE=2 WHERE SYNCSTATE=1";
		}else if( Validator.isNotNull(sourceWhere) ){
			srcWhere = sourceWhere;
		}
		
		// This local shadows the field, so the update SQL above uses the name as requested, while
		// the source and sink tables use the upper-cased real name; "ORDERS" gives staging table
		// "ORDERS_SYNC".
		String tableName = table.getRealTableName().toUpperCase();
		String stagingTableName = tableName + "_SYNC";
		
		String sourceColumns;
		// An explicit column list is used verbatim and excludes is then ignored.
		if( Validator.isNotNull(columns)) 
			sourceColumns = columns;
		else {
			// Excluded names are upper-cased but not trimmed, so "a, b" yields "A" and " B".
			Set<String> exColumns = Validator.isNotNull(excludes) ? 
					Arrays.stream(excludes.split(",")).
						map( e -> e.toUpperCase()).
						collect(Collectors.toSet()) : null;
			
			if( isSyncStateColumn ) {
				if( exColumns == null )
					exColumns = new HashSet<>();
				exColumns.add("SYNCSTATE");
			}
			Set<String> finalExColumns = exColumns;
			// Virtual columns are dropped, and names are matched exactly against the upper-cased
			// exclusions.
			List<String> cols = table.getAllColumns().stream().
					filter( c -> !c.isVirtual() ).
					filter( c -> finalExColumns == null || (finalExColumns != null && !finalExColumns.contains(c.getName())) ).
					map( c -> c.getName()).
					collect(Collectors.toList());
			
			sourceColumns = String.join(",", cols);
		}
		// The sink reuses the source list, so every column must exist in both tables.
		String sinkColumns = sourceColumns;
		
	
		ToolOptions options = ToolOptions.builder().
				mode( ReplicationMode.INCREMENTAL.getModeText()).
				sourceSchemaKey(sourceSchema).
				sourceTable(sourceSchemaName + "." + tableName).
				sourceColumns(sourceColumns).
				sourceWhere(srcWhere).
				preUpdateSQL(preUpdate).
				postUpdateSQL(postUpdate).
				checkStagingTable(true).
				sinkSchemaKey(sinkSchema).
				sinkTable(sinkSchemaName + "." + tableName).
				sinkColumns(sinkColumns).
				sinkStagingSchema(sinkSchema).
				sinkStagingTable(stagingTableName).
				sinkDisableTruncate(false).
				build();
		
		return options;
	}
}
