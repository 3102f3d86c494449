/*
 * Wraps an Android SQLite database opened through an inner SQLiteOpenHelper, whose create and
 * upgrade callbacks are passed on to an optional InitListener. Callers must call setContext, and
 * setInitListener if wanted, before open, because open builds the helper from the stored context
 * and the helper reads this object's name and version. select and sqlQuery then use the writable
 * database that open stores, and isInit reports whether open has run. Every select overload
 * funnels into the seven-argument form.
 */
package com.zalvavo.sloume;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database {
	private String name;
	private int version;
	private Context context;
	private SQLiteDatabase db;
	private InitListener onInit;
	private DatabaseHelper DBHelper;
	
	public Database(String dbName,int dbVersion) {
		name = dbName;
		version = dbVersion;
	}
	
	public boolean isInit() {
		return db!=null;
	}
	/**
	 * Requires setContext to have been called first; a listener set after this call misses any
	 * onCreate or onUpgrade that runs here.
	 */
	public void open() {
		DBHelper = new DatabaseHelper(context);
		db = DBHelper.getWritableDatabase();
	}
	public Cursor select(String table) {
		return select(table,(String)null);
	}
	public Cursor select(String table,String where) {
		return select(table,null,where,null);
	}
	public Cursor select(String table,String where, String orderBy) {
		return select(table, null, where, null, null, null, orderBy);
	}
	public Cursor select(String table,String[] column) {
		return select(table,column,null);
	}
	public Cursor select(String table,String[] column,String where) {
		return select(table,column,where,null);
	}
	public Cursor select(String table,String[] column,String where, String orderBy) {
		return select(table,column,where,null,null,null,orderBy);
	}
	/**
	 * Passes every argument straight to SQLiteDatabase.query and moves the cursor to its first row
	 * so callers can read columns at once; on an empty result the cursor is left unpositioned.
	 */
	public Cursor select(String table,String[] column,String where,String[] param,String groupBy,String having,String orderBy) {
		Cursor res = db.query(table,column,where,param,groupBy,having,orderBy);
		res.moveToFirst();
		return res;
	}
	public void setContext(Context ctx) {
		context = ctx;
	}
	public void setInitListener(InitListener listener) {
		onInit = listener;
	}
	public void sqlQuery(String query) {
		db.execSQL(query);
	}
	
	/**
	 * Inner class so the constructor can read the outer name and version, and the callbacks can
	 * reach the listener current at call time.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context ctx) {
			super(ctx, name, null, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			if (onInit!=null)
				onInit.onCreate(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (onInit!=null)
				onInit.onUpgrade(db,oldVersion,newVersion);
		}
		
	}
	
	public interface InitListener {
		public void onCreate(SQLiteDatabase db);
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}
}
