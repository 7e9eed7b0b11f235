/*
 * Describes how one table is copied and supplies the SQL fragments for that copy. When
 * syncStateColumn is true and no override is given, the three derived getters produce a fixed
 * SYNCSTATE cycle: the pre-update sets null SYNCSTATE to 1, the where clause selects rows at 1,
 * and the post-update moves rows from 1 to 2. A preUpdate, where or postUpdate string that
 * Validator.isNull does not treat as absent is returned in place of its default. With
 * syncStateColumn false, the raw string is returned even when it is null. equals, hashCode and
 * toString use the seven stored fields, not the derived SQL.
 */
package cn.lannolin.replicadb;

import com.cyrelix.nea.util.Validator;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 跨 schema 同步数据所需要的配置信息类，细化到table级别
 */
@ApiModel(description = "跨schema同步数据的表级别的配置")
public class RSyncTable {

    @ApiModelProperty(value = "表名，需要源和目标都存在，其中源表需要在AD_TABLE中可用", required = true)
    private String table;
    @ApiModelProperty(value = "当isSyncStateColumn=false的时候，这里指定基于源表的什么条件进行数据选取, 将字符串拼接到 where 预计后面", required = false)
    private String where;
    /**
     * This is a boxed Boolean that defaults to TRUE; the derived getters unbox it only when their
     * override is absent, and in that case a null here throws NullPointerException.
     */
    @ApiModelProperty(value = "是否基于syncstate 字段值，将syncstate为空的记录都进行同步，默认就是这个模式", required = false)
    private Boolean syncStateColumn = Boolean.TRUE;
    @ApiModelProperty(value = "选出需要同步的数据，并做标记", required = false)
    private String preUpdate;
    @ApiModelProperty(value = "完成后对已同步的数据进行更新", required = false)
    private String postUpdate;
    /**
     * columns and excludes are only stored here; nothing in this class checks that they are not
     * both set.
     */
    @ApiModelProperty(value = "源表需要复制到目标表的字段名称，需要两边都存在, 不提供的时候，是读取源表的ad_column的所有字段，并识别目标表的对应字段（目标表不存在的字段将排除）", required = false)
    private String columns;

    @ApiModelProperty(value = "和columns不可同时出现，在columns 不提供的时候，读取源表ad_column的所有字段，但排除当前指定的这些字段", required = false)
    private String excludes;


    /**
     * For table ORDERS with no preUpdate and syncStateColumn true, this returns "UPDATE ORDERS SET
     * SYNCSTATE=1 WHERE SYNCSTATE IS NULL"; the table name is concatenated as is, so a null table
     * produces the text "null".
     */
    public String getPreUpdateSQL() {
        if (Validator.isNull(preUpdate) && syncStateColumn) {
            return "UPDATE " + table + " SET SYNCSTATE=1 WHERE SYNCSTATE IS NULL";
        }
        return preUpdate;
    }

    /**
     * In the default mode this pairs with getPreUpdateSQL: only rows already marked 1 move to 2,
     * so rows added after the pre-update still have a null SYNCSTATE and are left untouched.
     */
    public String getPostUpdateSQL() {
        if (Validator.isNull(postUpdate) && syncStateColumn) {
            return "UPDATE " + table + " SET SYNCSTATE=2 WHERE SYNCSTATE=1";
        }
        return postUpdate;
    }

    /**
     * Returns a bare condition without the WHERE keyword; in the default mode this is
     * "SYNCSTATE=1", which matches exactly the rows the default pre-update marked.
     */
    public String getWhereSQL() {
        if (Validator.isNull(where) && syncStateColumn) {
            return "SYNCSTATE=1";
        }
        return where;
    }

    public String getTable() {
        return table;
    }

    public String getWhere() {
        return where;
    }

    public Boolean getSyncStateColumn() {
        return syncStateColumn;
    }

    public String getPreUpdate() {
        return preUpdate;
    }

    public String getPostUpdate() {
        return postUpdate;
    }

    public String getColumns() {
        return columns;
    }

    public String getExcludes() {
        return excludes;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public void setSyncStateColumn(Boolean syncStateColumn) {
        this.syncStateColumn = syncStateColumn;
    }

    public void setPreUpdate(String preUpdate) {
        this.preUpdate = preUpdate;
    }

    public void setPostUpdate(String postUpdate) {
        this.postUpdate = postUpdate;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public void setExcludes(String excludes) {
        this.excludes = excludes;
    }

    /**
     * Compares the stored fields one by one, treats two nulls as equal, and returns false at the
     * first difference; canEqual lets a subclass that overrides it refuse equality in both
     * directions.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RSyncTable)) return false;
        RSyncTable other = (RSyncTable) o;
        if (!other.canEqual((Object) this)) return false;
        Object this$table = this.getTable();
        Object other$table = other.getTable();
        if (this$table == null ? other$table != null : !this$table.equals(other$table)) return false;
        Object this$where = this.getWhere();
        Object other$where = other.getWhere();
        if (this$where == null ? other$where != null : !this$where.equals(other$where)) return false;
        Object this$syncStateColumn = this.getSyncStateColumn();
        Object other$syncStateColumn = other.getSyncStateColumn();
        if (this$syncStateColumn == null ? other$syncStateColumn != null : !this$syncStateColumn.equals(other$syncStateColumn))
            return false;
        Object this$preUpdate = this.getPreUpdate();
        Object other$preUpdate = other.getPreUpdate();
        if (this$preUpdate == null ? other$preUpdate != null : !this$preUpdate.equals(other$preUpdate)) return false;
        Object this$postUpdate = this.getPostUpdate();
        Object other$postUpdate = other.getPostUpdate();
        if (this$postUpdate == null ? other$postUpdate != null : !this$postUpdate.equals(other$postUpdate))
            return false;
        Object this$columns = this.getColumns();
        Object other$columns = other.getColumns();
        if (this$columns == null ? other$columns != null : !this$columns.equals(other$columns)) return false;
        Object this$excludes = this.getExcludes();
        Object other$excludes = other.getExcludes();
        if (this$excludes == null ? other$excludes != null : !this$excludes.equals(other$excludes)) return false;
        return true;
    }

    /**
     * A subclass that overrides this to accept only its own type makes equals return false both
     * ways when compared against a plain RSyncTable.
     */
    protected boolean canEqual(Object other) {
        return other instanceof RSyncTable;
    }

    /**
     * Starts the result at 1 and folds in each field with multiplier 59, using 43 for a null
     * field; for example, a null table makes the first step 1*59+43 = 102. Because it uses the
     * same fields as equals, equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $table = this.getTable();
        result = result * PRIME + ($table == null ? 43 : $table.hashCode());
        Object $where = this.getWhere();
        result = result * PRIME + ($where == null ? 43 : $where.hashCode());
        Object $syncStateColumn = this.getSyncStateColumn();
        result = result * PRIME + ($syncStateColumn == null ? 43 : $syncStateColumn.hashCode());
        Object $preUpdate = this.getPreUpdate();
        result = result * PRIME + ($preUpdate == null ? 43 : $preUpdate.hashCode());
        Object $postUpdate = this.getPostUpdate();
        result = result * PRIME + ($postUpdate == null ? 43 : $postUpdate.hashCode());
        Object $columns = this.getColumns();
        result = result * PRIME + ($columns == null ? 43 : $columns.hashCode());
        Object $excludes = this.getExcludes();
        result = result * PRIME + ($excludes == null ? 43 : $excludes.hashCode());
        return result;
    }

    /**
     * Prints the raw stored values, so a default-mode table shows where=null even though
     * getWhereSQL would return "SYNCSTATE=1".
     */
    @Override
    public String toString() {
        return "RSyncTable(table=" + this.getTable() + ", where=" + this.getWhere() + ", syncStateColumn=" + this.getSyncStateColumn() + ", preUpdate=" + this.getPreUpdate() + ", postUpdate=" + this.getPostUpdate() + ", columns=" + this.getColumns() + ", excludes=" + this.getExcludes() + ")";
    }
}
