/*
 * Pairs an optional physical column (dbColumn) with its dictionary column (adColumn) and two flags
 * used during synchronization. toSimpleObject builds a compact JSON summary from the adColumn, and
 * getColumnType takes the type string from dbColumn when present, otherwise rebuilds it from the
 * adColumn. getOrderNo and toSimpleObject dereference adColumn without a null check, so it must be
 * set before they are called.
 */
package cn.lannolin.leap.meta.dto;

import com.cyrelix.nea.core.schema.Column;
import com.cyrelix.nea.core.schema.ColumnImpl;
import com.cyrelix.nea.core.schema.SQLTypes;

import java.util.ArrayList;
import java.util.Locale;

import lombok.Data;

import org.json.JSONObject;

@Data
public class MetaColumn
{
    DBColumn dbColumn;
    ColumnImpl adColumn;
    boolean isChanged; // 对同步操作而言，比较是否不同
    boolean isDeleted; // 对数据库而言，是否已被删除

    public int getOrderNo() {
        return adColumn.getDisplayOrder();
    }

    public JSONObject toSimpleObject(Locale locale)
    {
        JSONObject jo = new JSONObject();
        // Tags are gathered in a fixed order: FK->table, AK, Virtual, then LV->group, and the list
        // may end up empty.
        ArrayList<String> otherInfo = new ArrayList<>();
        if (adColumn.getReferenceColumn() != null) {
            otherInfo.add("FK->" + adColumn.getReferenceTable().getName());
        }
        if (adColumn.isAlternateKey()) {
            otherInfo.add("AK");
        }
        if (adColumn.isVirtual()) {
            otherInfo.add("Virtual");
        }
        if (adColumn.isValueLimited()) {
            otherInfo.add("LV->" + adColumn.getLimitValueGroupName());
        }
        jo.put("id", adColumn.getId())
                .put("name", adColumn.getName());
        // A deleted column is reduced to id, name and the deleted flag, skipping type lookups and
        // display settings.
        if (isDeleted) {
            jo.put("deleted", true);
        } else {
            jo.put("type", getColumnType())
                    .put("desc", adColumn.getDescription(locale))
                    .put("obtain", adColumn.getObtainManner())
                    .put("disp", adColumn.getDisplaySetting().getObjectTypeString())
                    .put("orderno", adColumn.getDisplayOrder())
                    .put("other", otherInfo);
        }
        return jo;
    }

    public String getColumnType() {
        if (dbColumn != null) {
            return dbColumn.getType();
        } else {
            // SQLTypes.Types is indexed from zero, so the adColumn's SQL type code is shifted down
            // by one.
            String colType = SQLTypes.Types[adColumn.getSQLType() - 1]; // 数据库字段类型
            // 0: 数字, 2: 字符串, 3: 日期数字
            switch (adColumn.getType()) {
                // Length 10 and scale 2 give a "(10,2)" suffix; any type outside these three cases
                // gets no suffix.
                case Column.NUMBER:
                    colType = colType + "(" + adColumn.getLength()
                            + (adColumn.getScale() > 0 ? ("," + adColumn.getScale()) : "")
                            + ")";
                    break;
                case Column.STRING:
                    colType = colType + "(" + adColumn.getLength() + ")";
                    break;
                case Column.DATENUMBER:
                    // DATENUMBER is always written with (8), matching the precision-8 rule in
                    // DBColumn.parse.
                    colType = colType + "(8)";
                    break;
            }
            return colType;
        }
    }
}
