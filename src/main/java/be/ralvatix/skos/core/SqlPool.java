/*
 * Builds and hands out JDBC connections through commons-dbcp pools, each known by a name.
 * getSqlConnection is the entry point. On the first call for a name it reads "<name>-pool.cfg"
 * from beside the given configuration file, registers the JDBC driver, and wires a connection
 * pool, an optional statement pool and a validating connection factory. It then registers the pool
 * with a PoolingDriver and returns a connection. A later call whose name is already in openedPools
 * goes straight to the "jdbc:apache:commons:dbcp:<name>" URL. getConnection uses that same URL,
 * and evalMap borrows a connection, reads key/value rows into a map and gives the connection back
 * through freeConnection. Failures are logged and returned as null rather than thrown.
 */
package be.ralvatix.skos.core;

import be.ralvatix.util.RunCommand;
import be.ralvatix.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/** 
 * Holds a commons-dbcp pool used to query an SQL database via JDBC.
 * 
 * The pool is configured by a properties file named "&lt;name&gt;-pool.cfg",
 * located in the same directory as the given configuration file:
 * <br><br>
 * <pre>
 * url=
 * driver=org.postgresql.Driver
 * username=
 * password=
 * validation=SELECT 1
 * maxconnections=30
 * maxwait=15000
 * maxidle=-1
 * statementpool=true
 * </pre>
 */
public class SqlPool extends ConnectionPool {

    private static Logger log = Logger.getLogger(SqlPool.class);

    /**
     * Returns the SqlPool corresponding to a name, or null
     * if one does not exist.
     * @param name
     */
    public static SqlPool getSqlPool(String name) {
        // The cast assumes every entry stored under the name is an SqlPool.
        return (SqlPool) (openedPools.get(name));
    }
    /**
     * Get a connection from the pool.
     */
    public Connection getConnection() {
        try {
            // This prefix is the URL form the PoolingDriver answers to. It only works once a pool
            // was registered under this name; otherwise the SQLException leads to a null return.
            return DriverManager.getConnection("jdbc:apache:commons:dbcp:" + name);
        } catch (SQLException ex) {
            log.error("Connection get for Pool=" + name + ",  error:", ex);
            Util.printStack(ex);
            return null;
        }
    }
    
    /**
     * Closes the connection (if any) and always returns null.
     */
    public static Connection freeConnection(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException ex) {
            log.error("Connection close,  error:", ex);
            Util.printStack(ex);
        }
        // The null return lets a caller release and clear its reference in one assignment.
        return null;
    }

    /**
     * connection creation method (creates the SqlPool if necessary)
     * <p/>
     */
    public static synchronized Connection getSqlConnection(String configFile, String name) {
        Connection con = null;
        // Trimming makes " main " and "main" share one pool and one config file name.
        name = name.trim();
        // The method is synchronized, so two threads cannot both miss this check and build the
        // same pool twice.
        if (openedPools.containsKey(name)) {
            try {
                con = DriverManager.getConnection("jdbc:apache:commons:dbcp:" + name);
            } catch (SQLException e) {
                log.error("Get connection from pool " + name + " for " + configFile + ": " + e.toString());
            }
            return con;
        }
        // pool settings are read from "<name>-pool.cfg" next to the configuration file
        String poolConfig = configFile;
        SqlPool pool = null;
        FileInputStream is = null;
        try {
            // For example, configFile "conf/app.cfg" with name "main" resolves to "<canonical conf
            // dir>/main-pool.cfg".
            poolConfig = new File(configFile).getCanonicalFile().getParent() +
                    File.separator + name + "-pool.cfg";

            is = new FileInputStream(poolConfig);
            // The SqlPool is created only after the file opens. A missing file therefore leaves
            // pool null, and the method returns null just below.
            pool = new SqlPool();
            pool.properties = new Properties();
            pool.properties.load(is);
        } catch (FileNotFoundException e) {
            log.error("Read connection configuration from pool " + name + " in " + poolConfig + ": " + e.toString());
        } catch (IOException e) {
            log.error("Read connection configuration from pool " + name + " in " + poolConfig + ": " + e.toString());
        } finally {
            // This runs on every path, so the stream is closed whether or not loading succeeded.
            RunCommand.closeAble(is, "configuration for pool " + name + " in " + poolConfig);
        }
        if (pool == null) {
            return null;
        }
        try {
            String validationQuery = pool.properties.getProperty("validation", "SELECT 1");
            String dbURL = pool.properties.getProperty("url");
            String dbDriver = pool.properties.getProperty("driver", "org.postgresql.Driver");
            String dbUsername = pool.properties.getProperty("username");
            String dbPassword = pool.properties.getProperty("password");
            Class<?> driverClass = Class.forName(dbDriver);
            Driver basicDriver = (Driver) driverClass.newInstance();
            DriverManager.registerDriver(basicDriver);
            // The fallback arguments match the defaults listed in the class comment.
            int maxConnections = Util.string2int(pool.properties.getProperty("maxconnections"), 30);
            int maxWait = Util.string2int(pool.properties.getProperty("maxwait"), 15000);
            int maxIdle = Util.string2int(pool.properties.getProperty("maxidle"), -1);
            boolean useStatementPool = Util.string2bool(pool.properties.getProperty("statementpool"), true);
            // The arguments are: no factory yet (the PoolableConnectionFactory below attaches
            // itself), at most maxConnections active, borrowers block up to maxWait ms when the
            // pool is exhausted, maxIdle idle connections (-1 means unlimited), test on borrow,
            // and no test on return. Each borrow therefore runs the validation query.
            org.apache.commons.pool.ObjectPool objectPool =
                    new org.apache.commons.pool.impl.GenericObjectPool(null, maxConnections,
                            org.apache.commons.pool.impl.GenericObjectPool.WHEN_EXHAUSTED_BLOCK,
                            maxWait, maxIdle, true, false);
            org.apache.commons.dbcp.ConnectionFactory connectionFactory = new org.apache.commons.dbcp.DriverManagerConnectionFactory(dbURL, dbUsername, dbPassword);
            org.apache.commons.pool.KeyedObjectPoolFactory statementFactory = null;
            if (useStatementPool) {
                org.apache.commons.pool.impl.GenericKeyedObjectPool.Config statementFactoryConfig =
                        new org.apache.commons.pool.impl.GenericKeyedObjectPool.Config();
                // The statement pool grows instead of blocking when all its statements are in use.
                statementFactoryConfig.whenExhaustedAction =
                        org.apache.commons.pool.impl.GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW;
                statementFactory = new org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory(null, statementFactoryConfig);
            }
            // the constructor attaches itself to objectPool as its factory
            org.apache.commons.dbcp.PoolableConnectionFactory factory =
                    new org.apache.commons.dbcp.PoolableConnectionFactory(
                            connectionFactory, objectPool, statementFactory,
                            validationQuery, false, false);
            // The last two factory arguments above set read-only and auto-commit to false, so
            // callers that change data must commit themselves.
            org.apache.commons.dbcp.PoolingDriver driver = new org.apache.commons.dbcp.PoolingDriver();
            // After this call, the "jdbc:apache:commons:dbcp:<name>" URL resolves to objectPool.
            driver.registerPool(name, objectPool);
            pool.setName(name);
            return DriverManager.getConnection("jdbc:apache:commons:dbcp:" + name);
        } catch (SQLException ex) {
            log.error(name + ", SQL connection exception: ", ex);
            return null;
        } catch (Exception e) {
            // This also catches failures to load or instantiate the driver class, such as a wrong
            // "driver" value.
            log.warn("Exception initializing jdbc:apache:commons:dbcp:" + name, e);
            return null;
        }
    }

    /**
     * Generic function to evaluate a result set and create a HashMap
     * The query must return fields "key" and "value"
     */
    @Override
    public Map<String, String> evalMap(String query) {
        Map<String, String> aMap;
        // An empty or null query gives null, whereas a query that returns no rows gives an empty
        // map.
        if (query == null || query.length() == 0) {
            return null;
        }
        // aMap stays null when no connection is available or executeQuery throws, because the map
        // is created only after the query succeeds.
        aMap = null;
        Connection con = getConnection();
        if (con != null) {
            log.debug(query);
            String currCode;
            String currValue;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = con.createStatement();
                rs = stmt.executeQuery(query);
                aMap = new HashMap<String, String>();
                while (rs.next()) {
                    currCode = rs.getString("key");
                    // The first row with an empty or null key, or a null value, stops reading. The
                    // rows read before it stay in the returned map, and a repeated key keeps the
                    // later row's value.
                    if (currCode == null || currCode.length() == 0) {
                        log.error(query+": key field is not returned by SQL query");
                        break;
                    }
                    currValue = rs.getString("value");
                    if (currValue == null) {
                        log.error(query+": value field is not returned by SQL query");
                        break;
                    }
                    aMap.put(currCode, currValue);
                }
                
            } catch (SQLException ex) {
                log.error(query + " : ", ex);

                Util.printStack(ex);
            }
             // Resources are closed in the order result set, statement, connection, and close
             // errors are ignored so that the connection is still released.
             if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
            freeConnection(con);          
        }
        return aMap;
    }
}
