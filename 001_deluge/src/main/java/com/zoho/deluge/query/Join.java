package com.zoho.deluge.query;

/**
 * Specifies the join for the query.
 */
public class Join {

    /**
     * Represents the types of join operations supported by Deluge.
     */
    public enum JoinType {
        /**
         * Each type carries an integer code (1 to 3, returned by getIntType) and the SQL keyword
         * text returned by getSQLPattern.
         */
        INNER_JOIN(1, "inner join"),
        LEFT_JOIN(2, "left join"),
        RIGHT_JOIN(3, "right join");

        String mysqlStr;
        int joinType;

        JoinType(int joinType, String mysqlstr) {
            this.joinType = joinType;
            mysqlStr = mysqlstr;
        }

        /**
         * Gets the SQL Pattern of the JoinType.
         *
         * @return Returns the SQL Pattern as String.
         */
        public String getSQLPattern() {
            return mysqlStr;
        }

        /**
         * Gets the integer value of the JoinType.
         *
         * @return an integer
         */
        public int getIntType() {
            return joinType;
        }
    }

    Column leftColumn = null, rightColumn = null;
    /**
     * Join built with the protected constructor keeps this LEFT_JOIN default and null columns.
     */
    JoinType joinType = JoinType.LEFT_JOIN;

    /**
     * Leaves both columns null and the join type as LEFT_JOIN.
     */
    protected Join() {
    }

    /**
     * Constructs an {@link Join} instance.
     *
     * @param leftCol column for joining - LHS operand
     * @param rightCol column for joining - RHS operand
     * @param joinType type of join
     */
    public Join(Column leftCol, Column rightCol, JoinType joinType) {
        leftColumn = leftCol;
        rightColumn = rightCol;
        this.joinType = joinType;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public Column getLeftColumn() {
        return leftColumn;
    }

    public Column getRightColumn() {
        return rightColumn;
    }

    @Override
    public String toString() {
        // Each part starts on a new line; the labels and the column text are joined with no
        // separator.
        return "\nJoin Type " + getJoinType() +
                "\nLeft column" + getLeftColumn() +
                "\nRight Column" + getRightColumn();

    }

}
