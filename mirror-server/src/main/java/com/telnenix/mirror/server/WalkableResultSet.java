package com.telnenix.mirror.server;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helper class for iterating through {@link ResultSet}.
 *
 * @param <RR> Some object that knows how to extract values from {@link ResultSet} columns, such
 *             as for example a SQL column name -> Java type name mapper
 */
class WalkableResultSet<RR extends WalkableResultSet.Getter> {
    private final ResultSet mResultSet;
    private final RR mResultRetriever;

    public WalkableResultSet(ResultSet resultSet, RR resultRetriever) {
        mResultSet = resultSet;
        mResultRetriever = resultRetriever;
    }

    /**
     * @param walker Logic of walking through the result set
     * @param <R> the type of result
     * @param <W> the type of walker
     * @return The result, as produced by the {@code walker}
     * @throws SQLException
     */
    public <R, W extends Walker<RR, R>> R walk(W walker) throws SQLException {
        // first() rewinds to the first row, so the set can be walked again. It requires a
        // scrollable ResultSet; a forward-only one makes the JDBC driver throw SQLException.
        if (mResultSet.first()) {
            do {
                boolean stop = walker.visit(mResultSet, mResultRetriever);
                if (stop) {
                    // true tells the walker it stopped early; false means rows ran out or there
                    // were none.
                    return walker.getResult(true);
                }
            } while (mResultSet.next());
        }
        return walker.getResult(false);
    }

    /**
     * Marker type; the walker casts nothing and simply passes it through to visit().
     */
    interface Getter { }

    interface Walker<RR extends Getter, R> {
        public boolean visit(ResultSet resultSet, RR resultRetriever) throws SQLException;
        public R getResult(boolean found);
    }
}
