package com.obrovio.sqliteprovider.connectors.entities;

/**
 * A select on one table (EntitiesConnector.getDataEx): fields (all when empty), conditions, or else a
 * raw filter whose toString() is the SQL condition, GROUP BY and ORDER BY terms, and LIMIT as
 * {offset, count}.
 */
public class SingleQuery {

    private String tableName;
    private String[] fields;
    private WhereCondition[] whereClause;
    private Object filter;
    private String[] groupBy;
    private String[] orderBy;
    private int[] limit;

    public SingleQuery(String tableName, String[] fields, WhereCondition[] whereClause, Object filter,
                       String[] groupBy, String[] orderBy, int[] limit) {
        this.tableName = tableName;
        this.fields = fields;
        this.whereClause = whereClause;
        this.filter = filter;
        this.groupBy = groupBy;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public String getTableName() {
        return tableName;
    }

    public String[] getFields() {
        return fields;
    }

    public WhereCondition[] getWhereClause() {
        return whereClause;
    }

    public Object getFilter() {
        return filter;
    }

    public String[] getGroupBy() {
        return groupBy;
    }

    public String[] getOrderBy() {
        return orderBy;
    }

    public int[] getLimit() {
        return limit;
    }

    /**
     * field operator value (operator one of &lt; &gt; &lt;= &gt;= = != LIKE, else =; a null value
     * gives IS NULL), joined to the next condition by AND or OR (else AND).
     */
    public static class WhereCondition {

        private String field;
        private String value;
        private String operator;
        private String logicOperator;

        public WhereCondition(String field, String value, String operator, String logicOperator) {
            this.field = field;
            this.value = value;
            this.operator = operator;
            this.logicOperator = logicOperator;
        }

        public String getField() {
            return field;
        }

        public String getValue() {
            return value;
        }

        public String getOperator() {
            return operator;
        }

        public String getLogicOperator() {
            return logicOperator;
        }
    }
}
