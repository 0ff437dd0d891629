/*
 * SQLite helper for locally kept books. The books table has an INTEGER type column plus one column
 * per public BookInfo field, found by reflection, and queryBooks maps rows back onto new BookInfo
 * objects the same way. Adding a field to BookInfo therefore changes both the schema of a newly
 * created database and what is read back.
 */
package com.lorritix.piano.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.model.BookInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 本机保存的乐谱（表 books：BookInfo 的各字段及类型 type）
 */
public class BookCache extends SQLiteOpenHelper {

	public BookCache() {
		super(PianoApp.getInstance(), "books.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE books (type INTEGER");
		// Columns get no declared type, so SQLite stores whatever each insert gives. Names are
		// quoted because a field such as group is an SQL keyword.
		for (Field f : BookInfo.class.getFields()) {
			sql.append(", \"").append(f.getName()).append('"');
		}
		db.execSQL(sql.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 查询本机某类型的乐谱，bookId 为 "" 时查全部
	 */
	public List<BookInfo> queryBooks(String machineId, int type, String bookId) {
		List<BookInfo> books = new ArrayList<BookInfo>();
		String where = "machineId = ? AND type = ?";
		String[] args = { machineId, type + "" };
		if (!"".equals(bookId)) {
			where += " AND bookId = ?";
			args = new String[] { machineId, type + "", bookId };
		}
		Cursor cursor = getReadableDatabase().query("books", null, where, args,
				null, null, null);
		try {
			while (cursor.moveToNext()) {
				BookInfo book = new BookInfo();
				for (Field f : BookInfo.class.getFields()) {
					int i = cursor.getColumnIndex(f.getName());
					// Only int fields, here sortId, are read as integers; every other field is
					// read as a string.
					if (f.getType() == int.class) {
						f.setInt(book, cursor.getInt(i));
					} else {
						f.set(book, cursor.getString(i));
					}
				}
				books.add(book);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return books;
	}
}
