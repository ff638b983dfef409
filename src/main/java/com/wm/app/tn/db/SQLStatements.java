package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to look up and prepare SQL statements
 */
public class SQLStatements {
    static boolean LOG_SQL;
    /**
     * With caching on, prepared statements are kept in the pool per key and connection, and
     * releaseStatement leaves them open.
     */
    static boolean cacheStmts = false;

    public static void init(boolean ifCacheStmts) {
        cacheStmts = ifCacheStmts;
    }

    public static String getSql(String which) throws SQLException {
        // An empty statement table fails here for every key, before any lookup.
        if (DBOpsHashMap.size() == 0) {
            throw (new SQLException(SystemLog2.clientFormat(0, 2104, which)));
        }
        String  sql = DBOpsHashMap.get(which);
        Pattern pattern = Pattern.compile("^<#.+?#>$");
        Matcher m = pattern.matcher(which);
        // Keys written as <#...#> get their SQL stripped of type markers before use.
        if (m.find()) {
            sql = getPureSQLString(sql);
        }
        
        if (sql == null) {
            throw (new SQLException(SystemLog2.clientFormat(0, 2016, which)));
        }
        return sql;
    }

    public static PreparedStatement prepareStatement(Connection conn, String which, Map<String, String> constantsMap)
            throws SQLException {
        String sql = getSql(which);
        
        // Constants are substituted as text through replaceAll, so a '$' or '\' in a value is read
        // as replacement syntax, and the key is read as regex.
        if (constantsMap.size() > 0) {
            for (String key : constantsMap.keySet()) {
                String constantValue = constantsMap.get(key);
                sql  = sql.replaceAll("<%" + key + "%>", constantValue);
            }
        }

        if (Datastore.LOG_SQL) {
            SystemLog2.log(9, 0, 2077, new String[] {which, sql});
        }
        PreparedStatement p = null;
        IJDBCConnPool pool = Datastore.getTNPool();

        // The cache is keyed by which and the connection, plus the substituted SQL when constants
        // are given, so statements with different constants are cached apart.
        String cacheKey = constantsMap.size() > 0 ? which + "|" + sql : which;
        if (!cacheStmts) {
            p = conn.prepareStatement(sql); // not caching
        } else {
            // check for cached statements
            p = (PreparedStatement)pool.getCacheStatement(cacheKey, conn);
            if (p == null) {
                if (Datastore.LOG_SQL) {
                    SystemLog2.log(8, 0, 2001, which);
                }
                if (Datastore.DEBUG) {
                    System.err.println("***");
                    System.err.println("*** (SQLST) creating new stmt on "
                        + conn.hashCode());
                    System.err.println("*** SQL = " + sql);
                }
                p = conn.prepareStatement(sql);
                if (Datastore.DEBUG) {
                    System.err.println("*** (SQLST) done creating statement");
                    System.err.println("***");
                }
                pool.addCacheStatement(cacheKey, conn, p);
            } else {
                if (Datastore.LOG_SQL) {
                    SystemLog2.log(8, 0, 2100, which);
                }
                if (Datastore.DEBUG) {
                    System.err.println("***");
                    System.err.println("*** (SQLST) reusing stmt on "
                        + conn.hashCode());
                    System.err.println("*** SQL = " + sql);
                    System.err.println("***");
                }
                // Clears bindings left over from the statement's previous use.
                p.clearParameters();
            }
        }
        return p;
    }

    /**
     * @param conn Connection object to be used to prepare statement.
     * @param which statement-type to be used while creating Prepared-Statement object
     * @return returns Prepared-Statement-object
     * @throws SQLException
     */
    public static PreparedStatement prepareStatement(Connection conn, String which)
            throws SQLException {
        // An empty map means no constant substitution.
        return prepareStatement(conn, which, new HashMap<String, String>(1));
    }

    public static void releaseStatement(PreparedStatement stmt) {
        if (stmt == null) {
            return;
        }
        // With caching on, the statement stays open for reuse, so callers must not close it
        // themselves.
        if (!cacheStmts) {
            SQLWrappers.close(stmt);
        }
    }

    /**
     * Method extracts the bind-variables from given sql-statement and returns this as a
     * map.
     * @param <T> Type of the map. (String, String is expected)
     * @param formattedSQLString <p>
     * sql-string formatted as given below:<br>
     * select * from A where col1 = ? and * (<#ID#>) <br><br>
     * and in the map <br>
     *        ID = 'SIMON SAYS' <br><br>
     * </p>
     * <br>
     * @return Map of bind-variables and keys are in the order of declaration in the sql-string.
     * <br><br>
     *              1                column1.SIMON SAYS <br>
     */
    public static <T> Map<Integer, T> getPreparedStatementBindings(String formattedSQLString, Map<String, T> mapIdentifierLiteralValues){
        Map<Integer, T> retMap = new HashMap<Integer, T>();
        
        if (formattedSQLString == null) {
            return retMap;
        }
        
        // Matches a ?, optionally in parentheses, followed by a <#id#> marker. Only marked
        // placeholders are counted, so keys number the markers from 1 in order of appearance, not
        // every ?.
        Pattern pattern = Pattern.compile("\\(?\\?\\)?\\s*(<#.+?#>)");
        Pattern arrayIndexPattern = Pattern.compile("\\[(\\d+)\\]");
        Matcher matcher = pattern.matcher(formattedSQLString);
        
        int counter = 1;
        Matcher arrayIndexMatcher = null;
        T o = null;

        while(matcher.find()) {
            String id = matcher.group(1).replaceAll("<#", "").replaceAll("#>", "");
            // An id such as IDS[2] takes element 2 (zero-based) of the list stored under IDS. An
            // id that is missing from the map maps to null.
            if( id.matches(".*\\[\\d+\\].*") ) {
                arrayIndexMatcher = arrayIndexPattern.matcher(id);
                arrayIndexMatcher.find();
                Integer arrayIndex = Integer.parseInt(arrayIndexMatcher.group(1));
                String arrayName = id.replaceAll("\\[\\d+\\]" , "");
                o = mapIdentifierLiteralValues.get(arrayName);
                retMap.put(counter++, ((List<T>)o).get(arrayIndex));
            } else  { 
                retMap.put(counter++, mapIdentifierLiteralValues.get(id));
            }
        }
        
        return retMap;
    }
    
    /**
     * @param formattedSQLString Sql-query formatted as follows. <br>
     *                           select blah1, blah2 from blah where col1 = ? and col2 = ? and col3 = ?
     *                           (<#ID1#>) and col4 = ? (<#ID2#>) and col5=? (<#ID3#>)
     *                           So for any bindvariable if it is constant then type-spec should also be defined
     *                           as shown above ((<#ID#>)
     *                                                                   or (? <#ID#>)
     *                                                                   or (?)  : without type specification
     * @return returns the pure-sql-statement after removing the type specification.
     *         So for the above parameter, the following will be returned: <br>
     *         select blah1, blah2 from blah where col1 = ? and col2 = ? and col3 = ? and col4 = ? and col5=?
     */
    public static String getPureSQLString(String formattedSQLString) {
    String sqlString = "";

        if (formattedSQLString != null) {
            // Removes only each marker and an optional '/' before it. Surrounding parentheses
            // stay, so "col5=? (<#ID3#>)" becomes "col5=? ()". A null input gives an empty string.
            sqlString = formattedSQLString.replaceAll("/?\\<#.*?#\\>", "");
        }

        return sqlString;
    }

}
