/*
 * Opens JDBC connections and adapts PostgreSQL-style SQL and UUID binding to the backend a
 * connection reports. connect picks the driver and its properties from the URL prefix. The other
 * helpers call mysql on each use, so every branch follows the live connection's metadata. sql
 * rewrites statement text before prepare hands it to the driver, and column and index add schema
 * objects only when they are absent. No state is kept between calls.
 */
package com.example.duneess;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/** Uses PostgreSQL by default and rewrites PostgreSQL-style SQL for MySQL connections. */
final class SqlDialect {
    /**
     * MySQL reads these timeouts in milliseconds and PostgreSQL in seconds, so both drivers get a
     * 5 s connect limit and a 10 s socket limit.
     */
    static Connection connect(String u,String user,String p)throws SQLException{boolean my=u.startsWith("jdbc:mysql:");try{Class.forName(my?"com.mysql.cj.jdbc.Driver":"org.postgresql.Driver");}catch(ClassNotFoundException e){throw new SQLException("Shared SQL driver unavailable",e);}Properties ps=new Properties();ps.setProperty("user",user);ps.setProperty("password",p);ps.setProperty("connectTimeout",my?"5000":"5");ps.setProperty("socketTimeout",my?"10000":"10");if(my){ps.setProperty("tcpKeepAlive","true");ps.setProperty("autoReconnect","false");ps.setProperty("useAffectedRows","false");ps.setProperty("connectionTimeZone","UTC");}return DriverManager.getConnection(u,ps);}
    /**
     * An H2 database counts as MySQL only when its MODE setting is MySQL. Otherwise the product
     * name or a jdbc:mysql: URL decides, and null metadata yields false.
     */
    static boolean mysql(Connection c)throws SQLException{DatabaseMetaData m=c.getMetaData();if(m==null)return false;String n=m.getDatabaseProductName(),u=m.getURL();if(n!=null&&n.equalsIgnoreCase("H2")){try(Statement s=c.createStatement();ResultSet r=s.executeQuery("SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME='MODE'")){return r.next()&&"MySQL".equalsIgnoreCase(r.getString(1));}}return (n!=null&&n.toLowerCase(Locale.ROOT).contains("mysql"))||(u!=null&&u.startsWith("jdbc:mysql:"));}
    /**
     * The UUID rewrite needs a space on each side, as in "id UUID NOT NULL". ENGINE=InnoDB is
     * added only when the product name itself mentions MySQL, so H2 in MySQL mode gets the other
     * rewrites but not the engine clause.
     */
    static String sql(Connection c,String q)throws SQLException{if(!mysql(c))return q;String r=q.replace("BIGSERIAL PRIMARY KEY","BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY").replace(" UUID "," CHAR(36) ").replace("TIMESTAMP WITH TIME ZONE","TIMESTAMP(3)").replace("DEFAULT CURRENT_TIMESTAMP)","DEFAULT CURRENT_TIMESTAMP(3))").replace("ON CONFLICT(uuid) DO NOTHING","ON DUPLICATE KEY UPDATE uuid=uuid").replace("ON CONFLICT(uuid) DO UPDATE SET ","ON DUPLICATE KEY UPDATE ").replace("EXCLUDED.balance","VALUES(balance)").replaceAll("\\bmonth\\b","`month`");if(r.startsWith("CREATE TABLE ")&&c.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT).contains("mysql"))r+=" ENGINE=InnoDB";return r;}
    static PreparedStatement prepare(Connection c,String q)throws SQLException{return c.prepareStatement(sql(c,q));}
    /**
     * MySQL gets the 36-character text form to match the CHAR(36) columns created by sql.
     */
    static void uuid(PreparedStatement p,int i,UUID u)throws SQLException{Connection c=p.getConnection();if(c!=null&&mysql(c))p.setString(i,u.toString());else p.setObject(i,u);}
    /**
     * Reading the text form serves both CHAR(36) and native UUID columns.
     */
    static UUID uuid(ResultSet r,int i)throws SQLException{return UUID.fromString(r.getString(i));}
    static UUID uuid(ResultSet r,String l)throws SQLException{return UUID.fromString(r.getString(l));}
    /**
     * 1062 is MySQL's duplicate-key code, and SQLSTATE 23505 is the standard unique-violation
     * state.
     */
    static boolean duplicate(SQLException e){return e.getErrorCode()==1062||"23505".equals(e.getSQLState());}
    /**
     * The MySQL path checks metadata first and then ignores errors 1060 and 42121 (duplicate column,
     * MySQL and H2), so a column that already exists is left alone.
     */
    static void column(Connection c,Statement s,String t,String a,String d)throws SQLException{if(!mysql(c)){s.executeUpdate("ALTER TABLE "+t+" ADD COLUMN IF NOT EXISTS "+a+" "+d);return;}try(ResultSet r=c.getMetaData().getColumns(c.getCatalog(),null,t,a)){if(r.next())return;}try{s.executeUpdate("ALTER TABLE "+t+" ADD COLUMN "+a+" "+d);}catch(SQLException e){if(e.getErrorCode()!=1060&&e.getErrorCode()!=42121)throw e;}}
    /**
     * Index names are compared without regard to case against the metadata. Errors 1061 and 42111,
     * for a duplicate index name, are ignored.
     */
    static void index(Connection c,Statement s,String i,String t,String cols)throws SQLException{if(!mysql(c)){s.executeUpdate("CREATE INDEX IF NOT EXISTS "+i+" ON "+t+"("+cols+")");return;}try(ResultSet r=c.getMetaData().getIndexInfo(c.getCatalog(),null,t,false,false)){while(r.next())if(i.equalsIgnoreCase(r.getString("INDEX_NAME")))return;}try{s.executeUpdate("CREATE INDEX "+i+" ON "+t+"("+cols+")");}catch(SQLException e){if(e.getErrorCode()!=1061&&e.getErrorCode()!=42111)throw e;}}
}
