package com.obrorix.smartLib.dao;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrorix.smartLib.common.Criteria;

import java.util.Date;
import java.util.List;

/**
 * Base of the SQLite DAOs: each subclass sets sqlHelper and table in its constructor and stores
 * one bean type T in that table.
 */
public abstract class DAO<T> {

	/**
	 * Opens the library's database.
	 */
	protected SQLiteOpenHelper sqlHelper;

	/**
	 * Name of the table holding T.
	 */
	protected String table;

	/**
	 * Inserts obj and returns the new row id, or -1 on failure.
	 */
	public abstract long create(T obj);

	public abstract boolean delete(T obj);

	public abstract boolean update(T obj);

	/**
	 * The row with this id, or null.
	 */
	public abstract T find(int id);

	/**
	 * Rows whose column key equals value.
	 */
	public abstract List<T> filteredFind(String key, Object value);

	public abstract List<T> findAll();

	public abstract int count(Criteria... criterias);

	/**
	 * Rows matching every criterion.
	 */
	public abstract List<T> findByCrit(Criteria... criterias);

	/**
	 * The row whose server id (common id) is commonId, or null.
	 */
	public abstract T findByCommonId(String commonId);

	/**
	 * Refreshes the table from the server.
	 */
	public abstract void synchronise(Date since, Integer id, Context context);

	public abstract boolean deleteAll();
}
