/*
 * Tests SqlDialect against PostgreSQL and MariaDB servers and against H2, including H2 in MySQL
 * mode. Helpers open a connection, recreate table t, insert a row through a dialect-prepared
 * statement, and count metadata rows by name. Each test closes the connections it opens.
 */
package com.example.duneess;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import org.junit.Test;

/** Runs against the PostgreSQL and MariaDB servers that .ci/run starts, and H2 in memory. */
public class SqlDialectTest {
    /**
     * SERVERS lists only the two server URLs, so the H2 URLs run only in tests that name them.
     */
    static final String PG="jdbc:postgresql://localhost/duneess",MY="jdbc:mysql://localhost/duneess",H2MY="jdbc:h2:mem:my;MODE=MySQL",INSERT="INSERT INTO t(uuid,balance) VALUES(?,?)",SERVERS[]={PG,MY};
    /**
     * H2 URLs skip SqlDialect.connect and its credentials; the caller closes the returned
     * connection.
     */
    static Connection open(String u)throws SQLException{return u.startsWith("jdbc:h2:")?DriverManager.getConnection(u):SqlDialect.connect(u,"duneess","duneess");}
    /**
     * Dropping t first gives each test an empty table; the connection is returned open.
     */
    static Connection table(String u)throws SQLException{Connection c=open(u);try(Statement s=c.createStatement()){s.executeUpdate("DROP TABLE IF EXISTS t");s.executeUpdate(SqlDialect.sql(c,"CREATE TABLE t(id BIGSERIAL PRIMARY KEY,uuid UUID UNIQUE,balance BIGINT)"));}return c;}
    static void put(Connection c,String q,UUID id,long b)throws SQLException{try(PreparedStatement p=SqlDialect.prepare(c,q)){SqlDialect.uuid(p,1,id);p.setLong(2,b);p.executeUpdate();}}
    /**
     * Closes the result set and compares names ignoring case, so a column reported as NOTE still
     * counts for "note".
     */
    static int count(ResultSet r,String l,String n)throws SQLException{int k=0;try(r){while(r.next())if(n.equalsIgnoreCase(r.getString(l)))k++;}return k;}

    /**
     * A wrong password must fail with SQLException rather than return a connection.
     */
    @Test public void connect()throws SQLException{for(String u:SERVERS){try(Connection c=open(u)){assertTrue(c.isValid(5));}assertThrows(SQLException.class,()->SqlDialect.connect(u,"duneess","wrong"));}}
    /**
     * H2 counts as MySQL only when opened in MySQL mode, so detection follows the mode rather than
     * the product.
     */
    @Test public void mysql()throws SQLException{try(Connection p=open(PG);Connection m=open(MY);Connection h=open("jdbc:h2:mem:plain");Connection hm=open(H2MY)){assertFalse(SqlDialect.mysql(p));assertFalse(SqlDialect.mysql(h));assertTrue(SqlDialect.mysql(m));assertTrue(SqlDialect.mysql(hm));}}
    @Test public void sql()throws SQLException{
        // These statements are expected to come back unchanged from PostgreSQL.
        String[] q={"CREATE TABLE t(id BIGSERIAL PRIMARY KEY,uuid UUID UNIQUE,at TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP)","INSERT INTO t(uuid) ON CONFLICT(uuid) DO NOTHING","INSERT INTO t(month,months) ON CONFLICT(uuid) DO UPDATE SET balance=EXCLUDED.balance"};
        String[] my={"CREATE TABLE t(id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,uuid CHAR(36) UNIQUE,at TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3))","INSERT INTO t(uuid) ON DUPLICATE KEY UPDATE uuid=uuid","INSERT INTO t(`month`,months) ON DUPLICATE KEY UPDATE balance=VALUES(balance)"};
        // Only MariaDB adds ENGINE=InnoDB, and only to the CREATE statement; H2 in MySQL mode gets
        // the same text without it, and only month is quoted, not months.
        try(Connection p=open(PG);Connection m=open(MY);Connection h=open(H2MY)){for(int i=0;i<q.length;i++){assertEquals(q[i],SqlDialect.sql(p,q[i]));assertEquals(my[i]+(i==0?" ENGINE=InnoDB":""),SqlDialect.sql(m,q[i]));assertEquals(my[i],SqlDialect.sql(h,q[i]));}}}
    /**
     * The second upsert, with b=2, overwrites the first, leaving a single row whose balance is 2.
     */
    @Test public void prepareUpserts()throws SQLException{for(String u:SERVERS)try(Connection c=table(u);Statement s=c.createStatement()){UUID id=UUID.randomUUID();for(long b=1;b<=2;b++)put(c,INSERT+" ON CONFLICT(uuid) DO UPDATE SET balance=EXCLUDED.balance",id,b);try(ResultSet r=s.executeQuery("SELECT balance FROM t")){assertTrue(r.next());assertEquals(2,r.getLong(1));}}}
    /**
     * The UUID must read back equal by column index and by column label.
     */
    @Test public void uuid()throws SQLException{for(String u:SERVERS)try(Connection c=table(u);Statement s=c.createStatement()){UUID id=UUID.randomUUID();put(c,INSERT,id,0);try(ResultSet r=s.executeQuery("SELECT uuid FROM t")){assertTrue(r.next());assertEquals(id,SqlDialect.uuid(r,1));assertEquals(id,SqlDialect.uuid(r,"uuid"));}}}
    /**
     * A second plain insert of the same UUID must count as a duplicate, while an unknown-column
     * error must not.
     */
    @Test public void duplicate()throws SQLException{for(String u:SERVERS)try(Connection c=table(u);Statement s=c.createStatement()){UUID id=UUID.randomUUID();put(c,INSERT,id,1);assertTrue(SqlDialect.duplicate(assertThrows(SQLException.class,()->put(c,INSERT,id,2))));assertFalse(SqlDialect.duplicate(assertThrows(SQLException.class,()->s.executeQuery("SELECT nope FROM t"))));}}
    /**
     * Calling column and index twice must still leave exactly one note column and one t_balance
     * index; the table name is upper-cased when the database stores identifiers that way.
     */
    @Test public void columnAndIndex()throws SQLException{for(String u:new String[]{PG,MY,H2MY})try(Connection c=table(u);Statement s=c.createStatement()){for(int i=0;i<2;i++){SqlDialect.column(c,s,"t","note","VARCHAR(40)");SqlDialect.index(c,s,"t_balance","t","balance");}DatabaseMetaData m=c.getMetaData();String t=m.storesUpperCaseIdentifiers()?"T":"t";assertEquals(1,count(m.getColumns(c.getCatalog(),null,t,null),"COLUMN_NAME","note"));assertEquals(1,count(m.getIndexInfo(c.getCatalog(),null,t,false,false),"INDEX_NAME","t_balance"));}}
}
