/*
 * Holds the job-level settings for copying data from one schema to others: a name, an optional
 * gating query, the source and sink schemas, the tables to copy and the message type to send
 * afterwards. Values are set either through the no-argument constructor and the setters, or
 * through the nested builder, whose build method passes every collected field to the all-arguments
 * constructor. The class only stores and returns these values and does no validation, so any field
 * left unset stays null. Table-level details are held as RSyncTable objects in the tables list,
 * while tableList holds bare table names.
 */
package cn.lannolin.replicadb;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "跨schema同步数据的配置")
public class RSyncConf {
    @ApiModelProperty(value = "同步任务名称，在postMessage 中将作为messag 的body的一部分内容", required = true)
    private String name;
    @ApiModelProperty(value = "取sql返回结果的第一行第一列，理解为数字，当大于0表示可以执行同步，否则放弃", required = false)
    private String conditionSQL;
    @ApiModelProperty(value ="仅支持单一值，默认是当前thread的schema", required = false)
    private String sourceSchema;
    @ApiModelProperty(value = "面向哪些schema, 可以用* 表示除当前schema以外的所有链接的schema，或者逗号分隔的schema 表示指定的若干个", required = true)
    private String sinkSchema;
    /**
     * These are two alternative ways to name the tables, and both may be set or null at once; this
     * class does not choose between them, so that is left to the code that reads this object.
     */
    @ApiModelProperty(value = "需要同步的表，是按照顺序完成, 将和 tableList 二选一，tables 配置优先", required = false)
    private List<RSyncTable> tables;
    @ApiModelProperty(value = "最简易的配置方法，默认具有syncstate字段", required = false)
    private List<String> tableList;
    @ApiModelProperty(value = "完成后发送mq 消息给每个schema的接受方，进行数据检查。messageType对应异步消息配置中的类型, 注意不同的业务服务需要订阅不同type的消息，unicast模式", required = true)
    private String postMessageType;

    /**
     * Starts a fresh builder with every field null; chain the named setters and finish with
     * build(), for example builder().name("n").sinkSchema("*").build().
     */
    public static RSyncConf.RSyncConfBuilder builder() {
        return new RSyncConf.RSyncConfBuilder();
    }

    public String getName() {
        return this.name;
    }

    public String getConditionSQL() {
        return this.conditionSQL;
    }

    public String getSourceSchema() {
        return this.sourceSchema;
    }

    public String getSinkSchema() {
        return this.sinkSchema;
    }

    public List<RSyncTable> getTables() {
        return this.tables;
    }

    public List<String> getTableList() {
        return this.tableList;
    }

    public String getPostMessageType() {
        return this.postMessageType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConditionSQL(String conditionSQL) {
        this.conditionSQL = conditionSQL;
    }

    public void setSourceSchema(String sourceSchema) {
        this.sourceSchema = sourceSchema;
    }

    public void setSinkSchema(String sinkSchema) {
        this.sinkSchema = sinkSchema;
    }

    public void setTables(List<RSyncTable> tables) {
        this.tables = tables;
    }

    public void setTableList(List<String> tableList) {
        this.tableList = tableList;
    }

    public void setPostMessageType(String postMessageType) {
        this.postMessageType = postMessageType;
    }

    /**
     * Leaves every field null, so the object must be filled through the setters afterwards.
     */
    public RSyncConf() {
    }

    /**
     * Assigns each argument exactly as given, with no null checks and no copying, so the lists are
     * shared with whoever passed them in.
     */
    public RSyncConf(String name, String conditionSQL, String sourceSchema, String sinkSchema, List<RSyncTable> tables, List<String> tableList, String postMessageType) {
        this.name = name;
        this.conditionSQL = conditionSQL;
        this.sourceSchema = sourceSchema;
        this.sinkSchema = sinkSchema;
        this.tables = tables;
        this.tableList = tableList;
        this.postMessageType = postMessageType;
    }

    /**
     * Collects values one at a time, and each setter returns the builder itself so calls can be
     * chained; calling the same setter twice keeps only the last value.
     */
    public static class RSyncConfBuilder {
        private String name;
        private String conditionSQL;
        private String sourceSchema;
        private String sinkSchema;
        private List<RSyncTable> tables;
        private List<String> tableList;
        private String postMessageType;

        /**
         * This constructor is package-private, so code outside this package can only get a builder
         * through RSyncConf.builder().
         */
        RSyncConfBuilder() {
        }

        public RSyncConf.RSyncConfBuilder name(String name) {
            this.name = name;
            return this;
        }

        public RSyncConf.RSyncConfBuilder conditionSQL(String conditionSQL) {
            this.conditionSQL = conditionSQL;
            return this;
        }

        public RSyncConf.RSyncConfBuilder sourceSchema(String sourceSchema) {
            this.sourceSchema = sourceSchema;
            return this;
        }

        public RSyncConf.RSyncConfBuilder sinkSchema(String sinkSchema) {
            this.sinkSchema = sinkSchema;
            return this;
        }

        public RSyncConf.RSyncConfBuilder tables(List<RSyncTable> tables) {
            this.tables = tables;
            return this;
        }

        public RSyncConf.RSyncConfBuilder tableList(List<String> tableList) {
            this.tableList = tableList;
            return this;
        }

        public RSyncConf.RSyncConfBuilder postMessageType(String postMessageType) {
            this.postMessageType = postMessageType;
            return this;
        }

        /**
         * Can be called more than once, and each call creates a new RSyncConf from the current
         * values; the lists are passed by reference, so every result and the builder share the
         * same list objects.
         */
        public RSyncConf build() {
            return new RSyncConf(this.name, this.conditionSQL, this.sourceSchema, this.sinkSchema, this.tables, this.tableList, this.postMessageType);
        }

        /**
         * Reports the builder's pending values rather than a built object, and prints null for any
         * field that was never set.
         */
        public String toString() {
            return "RSyncConf.RSyncConfBuilder(name=" + this.name + ", conditionSQL=" + this.conditionSQL + ", sourceSchema=" + this.sourceSchema + ", sinkSchema=" + this.sinkSchema + ", tables=" + this.tables + ", tableList=" + this.tableList + ", postMessageType=" + this.postMessageType + ")";
        }
    }
}
