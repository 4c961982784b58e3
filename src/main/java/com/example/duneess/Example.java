/*
 * Creates an accounts table through SqlDialect's dialect translation, adds a note column and a
 * balance index, and upserts each UUID=BALANCE argument from the fourth onward. It then inserts
 * the first pair again without conflict handling to show a duplicate-key error being recognised,
 * and prints every row in id order.
 */
package com.example.duneess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/** Keeps balances through SqlDialect: Example URL USER PASSWORD [UUID=BALANCE ...]. */
public final class Example {
    /**
     * The plain insert of a[3] runs after the upsert loop, so it hits the unique uuid of the row
     * that loop just wrote; any error that SqlDialect.duplicate rejects is rethrown.
     */
    public static void main(String[] a)throws SQLException{try(Connection c=SqlDialect.connect(a[0],a[1],a[2]);Statement s=c.createStatement()){System.out.println("mysql: "+SqlDialect.mysql(c));s.executeUpdate(SqlDialect.sql(c,"CREATE TABLE IF NOT EXISTS accounts(id BIGSERIAL PRIMARY KEY,uuid UUID UNIQUE NOT NULL,balance BIGINT NOT NULL,created TIMESTAMP WITH TIME ZONE DEFAULT CURRENT_TIMESTAMP)"));SqlDialect.column(c,s,"accounts","note","VARCHAR(40)");SqlDialect.index(c,s,"accounts_balance","accounts","balance");for(int i=3;i<a.length;i++)put(c,"INSERT INTO accounts(uuid,balance) VALUES(?,?) ON CONFLICT(uuid) DO UPDATE SET balance=EXCLUDED.balance",a[i]);if(a.length>3)try{put(c,"INSERT INTO accounts(uuid,balance) VALUES(?,?)",a[3]);}catch(SQLException e){if(!SqlDialect.duplicate(e))throw e;System.out.println("duplicate: "+a[3].split("=")[0]);}try(ResultSet r=s.executeQuery("SELECT uuid,balance FROM accounts ORDER BY id")){while(r.next())System.out.println(SqlDialect.uuid(r,"uuid")+"="+r.getLong("balance"));}}}
    /**
     * The pair is split on "=", so "…=42" binds the UUID as parameter 1 and 42 as parameter 2; a
     * pair with no "=" fails on kv[1].
     */
    static void put(Connection c,String q,String pair)throws SQLException{String[] kv=pair.split("=");try(PreparedStatement p=SqlDialect.prepare(c,q)){SqlDialect.uuid(p,1,UUID.fromString(kv[0]));p.setLong(2,Long.parseLong(kv[1]));p.executeUpdate();}}
}
