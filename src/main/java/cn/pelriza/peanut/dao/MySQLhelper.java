/*
 * Opens the SQLite database peanut.db at schema version 1 and creates five tables on first use:
 * survey, quiz, quiz_history, notice and point_summary. onUpgrade drops each table and calls
 * onCreate again, so raising the version number empties all stored data.
 */
package cn.pelriza.peanut.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLhelper extends SQLiteOpenHelper {
	
	public static final String dbName = "peanut.db";
	
	/**
	 * The key pairs id with answer_type, so one id may hold one row per answer type.
	 */
	String createSurveyTableSql = "CREATE TABLE IF NOT EXISTS survey (id INTEGER,send_date DATE,answer_period DATE,no TEXT,title TEXT,answer_type INTEGER,answer_status INTEGER,point INTEGER,isnew INTEGER,  PRIMARY KEY(id, answer_type));";
	String dropSurveyTableSql = "DROP TABLE IF EXISTS survey";
	
	String createQuizTableSql = "CREATE TABLE IF NOT EXISTS quiz (vote_id INTEGER PRIMARY KEY,title TEXT,description TEXT,answer_number INTEGER,answer_status INTEGER,point INTEGER,start_time DATE,end_time DATE,isnew INTEGER)";
	String dropQuizTableSql = "DROP TABLE IF EXISTS quiz";
	
	/**
	 * Same columns as quiz, but without isnew.
	 */
	String createQuizHistoryTableSql = "CREATE TABLE IF NOT EXISTS quiz_history (vote_id INTEGER PRIMARY KEY,title TEXT,description TEXT,answer_number INTEGER,answer_status INTEGER,point INTEGER,start_time DATE,end_time DATE)";
	String dropQuizHistoryTableSql = "DROP TABLE IF EXISTS quiz_history";
	
	String createNoticeTableSql = "CREATE TABLE IF NOT EXISTS notice (notice_id INTEGER PRIMARY KEY,title TEXT,start_date DATE,show_at DATE,content TEXT,isnew INTEGER)";
	String dropNoticeTableSql = "DROP TABLE IF EXISTS notice";
	
	String createPointSummaryTableSql = "CREATE TABLE IF NOT EXISTS point_summary (point_id INTEGER PRIMARY KEY,exec_comment TEXT,add_point_value INTEGER,exec_time DATE)";
	String dropPointSummaryTableSql = "DROP TABLE IF EXISTS point_summary";
	
	public MySQLhelper(Context context) {
		// A null factory gives the default cursor; raising 1 here makes Android call onUpgrade on
		// the existing file.
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSurveyTableSql);
		db.execSQL(createQuizTableSql);
		db.execSQL(createQuizHistoryTableSql);
		db.execSQL(createNoticeTableSql);
		db.execSQL(createPointSummaryTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(dropSurveyTableSql);
		db.execSQL(dropQuizTableSql);
		db.execSQL(dropQuizHistoryTableSql);
		db.execSQL(dropNoticeTableSql);
		db.execSQL(dropPointSummaryTableSql);
		// Recreates the tables, now empty, after the drops; without it the database would be left
		// with no tables.
		onCreate(db);
	}

}
