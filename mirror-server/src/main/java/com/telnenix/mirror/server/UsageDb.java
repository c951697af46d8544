/*
 * Records how long each build of a project took in a shared embedded H2 database, and reports how
 * much time mirror builds saved compared with full builds. Constructing an instance adds to a
 * static client count, and the first instance opens the connection pool and creates the builds
 * table and index. dispose lowers the count and releases the pool when it reaches zero. Every
 * query borrows a pooled connection and closes it in a finally block. The savings report runs two
 * grouped queries. It walks the mirror rows, and for each project it searches the full-build rows
 * for a duration to compare against.
 */
package com.telnenix.mirror.server;

import com.telnenix.mirror.util.Optional;
import com.telnenix.mirror.util.Pair;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.h2.jdbcx.JdbcConnectionPool;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public class UsageDb {

    private static final String DATABASE_FILENAME = "mirror-usage.h2";
    private static final String USER_NAME = "userName_mirror";
    private static final String PASSWORD = "password_mirror_#$@";


    /// Table 'builds'
    public static final String TABLE_NAME_BUILDS = "builds";
    public static final String COL_ID = "id";
    public static final String COL_PROJECT_ID = "projectId";
    public static final String COL_TOTAL_MILLIS = "totalMillis";
    public static final String COL_LABEL = "label";
    public static final String COL_TYPE = "type";
    public static final String COL_WHEN = "when";


    /**
     * Type codes stored in the TINYINT type column; every query that separates full from mirror
     * builds filters on one of these two values.
     */
    private static final short BUILD_TYPE_FULL = 10;
    private static final short BUILD_TYPE_MIRROR = 11;

    /**
     * Used when a project has no full-build row at all, both by getLatestFullBuildTimeFor and by
     * the savings computation.
     */
    static final int DEFAULT_FULL_BUILD_MILLIS = 30 * 1000; // assume each full build is 30 seconds
    /**
     * Number of live instances sharing the pool; it is changed only while holding the UsageDb
     * class lock.
     */
    private static int sClientCount = 0;
    /**
     * Null until the first instance is constructed, and set back to null when the last instance is
     * disposed so that a later constructor recreates it.
     */
    private static JdbcConnectionPool sConnectionPool;

    /**
     * Runs only from initConnectionPool, under the class lock, right after the pool is created; IF
     * NOT EXISTS lets it run against an existing database file without error.
     */
    private static void createTables() throws SQLException {
        Connection conn = sConnectionPool.getConnection();
        try {
            createTable(conn, TABLE_NAME_BUILDS, new String[]{
                    COL_ID + " BIGINT IDENTITY",
                    COL_PROJECT_ID + " VARCHAR(255)",
                    COL_TOTAL_MILLIS + " INT",
                    COL_LABEL + " VARCHAR(255)",
                    COL_TYPE + " TINYINT",
                    COL_WHEN + " TIMESTAMP"
            });
            // index on build
            String idxSql = String.format("CREATE INDEX IF NOT EXISTS buildsIndex ON %s(%s, %s, %s)",
                    TABLE_NAME_BUILDS, COL_WHEN, COL_PROJECT_ID, COL_TYPE);
            // The index leads with the when column, which the savings queries filter by range,
            // followed by project and type.
            conn.createStatement().execute(idxSql);
        } finally {
            conn.close();
        }
    }

    /**
     * Joins the column definitions with commas into a single CREATE TABLE IF NOT EXISTS statement;
     * a table that already exists is left unchanged.
     */
    private static void createTable(Connection conn, String tableName, String[] columns)
            throws SQLException {
        // create table
        String columnsString = StringUtils.join(columns, ",");
        String createTableSql = String.format("CREATE TABLE IF NOT EXISTS %s (%s)",
                tableName, columnsString);
        conn.createStatement().execute(createTableSql);
    }

    private final String mProjectId;

    /**
     * Each constructed instance counts as one client of the shared pool and must be balanced by
     * exactly one dispose call.
     */
    public UsageDb(String projectId) throws SQLException {
        mProjectId = projectId;
        initConnectionPool();
    }

    /**
     * The database file lives in the config directory resolved through PathUtils; the pool is
     * created only when none exists, so later instances reuse it.
     */
    private static synchronized void initConnectionPool() throws SQLException {
        sClientCount++;
        File usageDb = new File(PathUtils.getConfigDir(new Reporter()), DATABASE_FILENAME);
        if (sConnectionPool == null) {
            sConnectionPool = JdbcConnectionPool.create(
                    "jdbc:h2:" + usageDb.getAbsolutePath(), USER_NAME, PASSWORD);
            createTables();
        }
    }

    public void dispose() {
        // Under the same lock as initConnectionPool, which changes the same count and pool.
        synchronized (UsageDb.class) {
            sClientCount--;
            // Example: after two instances are constructed the count is 2; the first dispose
            // leaves 1 and keeps the pool, and the second drops it to 0 and disposes the pool.
            if (sClientCount == 0) {
                sConnectionPool.dispose();
                sConnectionPool = null;
            }
        }
    }

    public void addFullBuild(String label, long totalMillis) throws SQLException {
        addBuild(label, totalMillis, BUILD_TYPE_FULL);
    }

    public void addMirrorBuild(String label, long totalMillis) throws SQLException {
        addBuild(label, totalMillis, BUILD_TYPE_MIRROR);
    }

    /**
     * Inserts one row tagged with this instance's project id and the given type code; the IDENTITY
     * id column fills itself.
     */
    private void addBuild(String label, long totalMillis, short buildType)
            throws SQLException {
        Connection conn = sConnectionPool.getConnection();
        try {
            String[] columns = {
                    COL_PROJECT_ID, COL_LABEL, COL_TOTAL_MILLIS, COL_TYPE, COL_WHEN
            };
            String cols = StringUtils.join(columns, ",");
            String sql = String.format("INSERT INTO %s (%s) values (?, ?, ?, ?, ?)",
                    TABLE_NAME_BUILDS, cols);
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setString(1, mProjectId);
            statement.setString(2, label);
            statement.setLong(3, totalMillis);
            statement.setShort(4, buildType);
            // The wall-clock time of insertion is what the date-range filters and the latest-build
            // ordering later compare.
            statement.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            statement.execute();
        } finally {
            conn.close();
        }
    }

    /**
     * MIN over an empty table still returns one row holding NULL, so the null check is what turns
     * "no records" into absent.
     */
    public Optional<LocalDateTime> getEarliestRecordDate() throws SQLException {
        Connection conn = sConnectionPool.getConnection();
        try {
            Statement statement = conn.createStatement();
            String sql = String.format("SELECT MIN(%s) FROM %s", COL_WHEN, TABLE_NAME_BUILDS);
            ResultSet resultSet = statement.executeQuery(sql);
            if (resultSet.first()) {
                Date date =  resultSet.getDate(1);
                if (date != null) {
                    // Converts the stored millis to a Joda LocalDateTime in the default time zone.
                    DateTime dt = new DateTime(date.getTime());
                    return Optional.of(dt.toLocalDateTime());
                }
            }
        } finally {
            conn.close();
        }
        return Optional.absent();
    }

    /**
     * Averages full builds across every project, with no project filter. AVG over no rows is NULL,
     * which getLong reads as 0, and the >0 check maps that to absent. For example, full builds of
     * 20000 and 40000 ms give 30000.
     */
    public Optional<Long> getAverageFullBuildMillis() throws SQLException {
        Connection conn = sConnectionPool.getConnection();
        try {
            String sql = String.format("SELECT AVG(%s) FROM %s WHERE %s=?",
                            COL_TOTAL_MILLIS, TABLE_NAME_BUILDS, COL_TYPE);
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setShort(1, BUILD_TYPE_FULL);
            ResultSet rs = statement.executeQuery();
            if (rs.first()) {
                long millis = rs.getLong(1);
                return millis > 0 ? Optional.of(millis) : Optional.<Long>absent();
            }
            return Optional.absent();
        } finally {
            conn.close();
        }
    }

    public long getLatestFullBuildTimeFor(String projectId) throws SQLException {
        Connection conn = sConnectionPool.getConnection();
        try {
            // TOP 1 combined with ORDER BY when DESC selects the most recent full build of the
            // given project; when there is no such row the default of 30000 ms is returned.
            String sql = String.format(
                    "SELECT TOP 1 %s FROM %s WHERE %s=? AND %s=? ORDER BY %s DESC",
                    COL_TOTAL_MILLIS, TABLE_NAME_BUILDS, COL_TYPE, COL_PROJECT_ID, COL_WHEN
            );
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setShort(1, BUILD_TYPE_FULL);
            statement.setString(2, projectId);
            ResultSet rs = statement.executeQuery();
            return rs.first() ? rs.getLong(1) : DEFAULT_FULL_BUILD_MILLIS;
        } finally {
            conn.close();
        }
    }

    /**
     * Returns a pair of saved seconds and mirror build count over the records whose time is at or
     * after the filter's start. Both result sets come from one connection, which is closed only
     * after the walk finishes.
     */
    public Pair<Integer, Integer> getSavedSecondsAndMirrorBuildCount(UsageStats.Filter filter)
            throws SQLException {
        Connection conn = sConnectionPool.getConnection();
        try {
            Date earliestDateToInclude = getEarliestDateToInclude(filter);
            final WalkableResultSet<FullBuildGetter> fullBuilds =
                    queryFullBuildTime(conn, earliestDateToInclude);
            WalkableResultSet<MirrorBuildGetter> mirrorBuilds =
                    queryMirrorBuildTime(conn, earliestDateToInclude);

            // visit always returns false, so every grouped mirror row is visited and added to the
            // totals.
            return mirrorBuilds.walk(
                    new WalkableResultSet.Walker<MirrorBuildGetter, Pair<Integer, Integer>>() {
                int totalSeconds = 0;
                int totalBuildCount = 0;

                @Override
                public boolean visit(ResultSet resultSet, MirrorBuildGetter getter)
                        throws SQLException {
                    String projectId = getter.getProjectId(resultSet);
                    long totalMirrorBuildsMillis = getter.getTotalMirrorBuildMillis(resultSet);
                    int mirrorBuildCount = getter.getMirrorBuildCount(resultSet);

                    // The full-build result set is created scroll-insensitive in
                    // queryFullBuildTime, so it can be walked again for each mirror project.
                    Optional<Long> avgFullBuildMillis =
                            findAvgFullBuildMillis(projectId, fullBuilds);
                    long fullMillis;
                    if (avgFullBuildMillis.isPresent()) {
                        fullMillis = avgFullBuildMillis.get();
                    } else {
                        // no full builds for this project yet, fall back to the default duration
                        fullMillis = DEFAULT_FULL_BUILD_MILLIS;
                    }
                    // Example: a full duration of 30000 ms and 4 mirror builds totalling 20000 ms
                    // give (120000 - 20000) / 1000 = 100 seconds. The result is negative when
                    // mirror builds took longer than full ones.
                    int savingInSeconds = (int) ((fullMillis * mirrorBuildCount
                            - totalMirrorBuildsMillis) / 1000);

                    totalSeconds += savingInSeconds;
                    totalBuildCount += mirrorBuildCount;
                    return false;
                }

                @Override
                public Pair<Integer, Integer> getResult(boolean wasShortCircuited) {
                    return new Pair<Integer, Integer>(totalSeconds, totalBuildCount);
                }
            });
        } finally {
            conn.close();
        }
    }

    /**
     * Returns the millis from the first row whose project id matches, and returning true stops the
     * walk there. Rows are ordered by idx and then project, so a project's in-range average (idx
     * 1) is found before its latest full build (idx 2). The latest build is therefore used only
     * when the project had no full builds in range.
     */
    private Optional<Long> findAvgFullBuildMillis(final String projectId,
            WalkableResultSet<FullBuildGetter> fullBuildsResult)
            throws SQLException {
        return fullBuildsResult.walk(
                new WalkableResultSet.Walker<FullBuildGetter, Optional<Long>>() {
                    Optional<Long> result = Optional.absent();
                    @Override
                    public boolean visit(ResultSet resultSet, FullBuildGetter getter)
                            throws SQLException {
                        String name = getter.getProjectId(resultSet);
                        if (name.equals(projectId)) {
                            result = Optional.of(getter.getAvgFullBuildMillis(resultSet));
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public Optional<Long> getResult(boolean wasShortCircuited) {
                        return result;
                    }
                });
    }

    private WalkableResultSet<MirrorBuildGetter> queryMirrorBuildTime(Connection conn,
            Date earliestDateToInclude) throws SQLException {
        // Groups mirror builds in range by project. Column 1 is the project id, column 2 the
        // summed millis and column 3 the count, and the getter below reads them by these
        // positions.
        String mirrorBuildsSql = String.format("SELECT %s, SUM(%s), COUNT(*) FROM %s " +
                        "WHERE %s>=? AND %s=? GROUP BY %s",
                COL_PROJECT_ID, COL_TOTAL_MILLIS, TABLE_NAME_BUILDS,
                COL_WHEN, COL_TYPE, COL_PROJECT_ID);
        PreparedStatement mirrorBuildsStatement = conn.prepareStatement(mirrorBuildsSql,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        mirrorBuildsStatement.setDate(1, earliestDateToInclude);
        mirrorBuildsStatement.setShort(2, BUILD_TYPE_MIRROR);

        ResultSet resultSet = mirrorBuildsStatement.executeQuery();

        return new WalkableResultSet<MirrorBuildGetter>(resultSet, new MirrorBuildGetter() {
            @Override
            public String getProjectId(ResultSet resultSet) throws SQLException {
                return resultSet.getString(1);
            }

            @Override
            public long getTotalMirrorBuildMillis(ResultSet resultSet) throws SQLException {
                return resultSet.getLong(2);
            }

            @Override
            public int getMirrorBuildCount(ResultSet resultSet) throws SQLException {
                return resultSet.getInt(3);
            }
        });
    }

    /**
     * Returns a union of two kinds of rows: per-project full-build averages within the range,
     * tagged idx 1, and each project's latest full build of any age, tagged idx 2.
     */
    private WalkableResultSet<FullBuildGetter> queryFullBuildTime(Connection conn,
            Date earliestDateToInclude) throws SQLException {
        // build sql for selecting the most recent full build by projectid
        String latestFullBuildByProjectIdSql = String.format("" +
                        "SELECT x.%s, " +
                            "x.%s AS millis, " +
                            "2 AS idx " +
                        "FROM %s AS x, " +
                            "(SELECT %s, max(%s) as max_when FROM %s " +
                                "WHERE %s=? GROUP BY %s) AS y " +
                        "WHERE x.%s=y.max_when and x.%s=y.%s",
                COL_PROJECT_ID, COL_TOTAL_MILLIS, TABLE_NAME_BUILDS,
                COL_PROJECT_ID, COL_WHEN, TABLE_NAME_BUILDS,
                COL_TYPE, COL_PROJECT_ID, COL_WHEN, COL_PROJECT_ID, COL_PROJECT_ID
        );

        // Placeholder order is the date, then the type for the average part, then the type inside
        // the appended subquery, and the three setters below follow that order. UNION drops
        // identical rows.
        String fullBuildsSql = String.format("" +
                        "SELECT %s, AVG(%s) AS millis, 1 AS idx FROM %s " +
                        "WHERE %s>=? AND %s=? GROUP BY %s " +
                        "UNION %s " +
                        "ORDER BY idx, %s",
                COL_PROJECT_ID, COL_TOTAL_MILLIS, TABLE_NAME_BUILDS,
                COL_WHEN, COL_TYPE, COL_PROJECT_ID,
                latestFullBuildByProjectIdSql, COL_PROJECT_ID);
        PreparedStatement fullBuildsStatement = conn.prepareStatement(fullBuildsSql,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        fullBuildsStatement.setDate(1, earliestDateToInclude);
        fullBuildsStatement.setShort(2, BUILD_TYPE_FULL);
        fullBuildsStatement.setShort(3, BUILD_TYPE_FULL);
        return new WalkableResultSet<FullBuildGetter>(fullBuildsStatement.executeQuery(),
                new FullBuildGetter() {
                    @Override
                    public String getProjectId(ResultSet resultSet) throws SQLException {
                        return resultSet.getString(1);
                    }

                    @Override
                    public long getAvgFullBuildMillis(ResultSet resultSet) throws SQLException {
                        return resultSet.getLong(2);
                    }
                });
    }

    /**
     * Today gives midnight of the current day in the default zone. PastWeek and PastMonth subtract
     * 7 or 30 days from now, keeping the time of day.
     */
    private Date getEarliestDateToInclude(UsageStats.Filter filter) {
        DateTime now = DateTime.now();
        DateTime targetDate;
        switch (filter) {
            case Today:
                targetDate = now.withMillisOfDay(0);
                break;
            case PastWeek:
                targetDate = now.minusDays(7);
                break;
            case PastMonth:
                targetDate = now.minusDays(30);
                break;
            default:
                // moving back to 2014 includes every record
                targetDate = now.withYear(2014);
                break;
        }
        // Wrapped as java.sql.Date because the range queries bind it with setDate.
        return new Date(targetDate.getMillis());
    }

    /**
     * The getter methods read columns by position, so they must match the SELECT column order of
     * the query that produced the result set.
     */
    interface FullBuildGetter extends WalkableResultSet.Getter {
        String getProjectId(ResultSet resultSet) throws SQLException;
        long getAvgFullBuildMillis(ResultSet resultSet) throws SQLException;
    }

    interface MirrorBuildGetter extends WalkableResultSet.Getter {
        String getProjectId(ResultSet resultSet) throws SQLException;
        long getTotalMirrorBuildMillis(ResultSet resultSet) throws SQLException;
        int getMirrorBuildCount(ResultSet resultSet) throws SQLException;
    }
}
