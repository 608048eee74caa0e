/*
 * Lazily opens one shared SQLite database and runs the registered migrations on it. Repositories
 * add their Migration to the list in their constructors. The first getDatabase call then opens the
 * file, runs the migrations, stores the target version and enables foreign keys. Later calls
 * return the same open handle, guarded by the lock.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DatabaseHelper {
	public final Lock lock;
	public final Context context;
	public final String name;
	public final boolean enforceThreading;
	public final List<Migration> migrations;

	public int version;
	public SQLiteDatabase sqliteDatabase;

	public DatabaseHelper(Context context, String name, int version, boolean enforceThreading) {
		this.lock = new ReentrantLock();
		this.version = version;
		this.name = name;
		this.context = context;
		this.migrations = new ArrayList<>();
		this.enforceThreading = enforceThreading;
	}

	public void commitTransaction() {
		if (sqliteDatabase.inTransaction()) {
			sqliteDatabase.setTransactionSuccessful();
			sqliteDatabase.endTransaction();
		}
	}

	public SQLiteDatabase getDatabase() {
		// When enforceThreading is set, only a thread other than the main thread, and named
		// "plot", may get the database.
		if (enforceThreading && Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new IllegalStateException("Cannot use DB from main thread");
		}
		if (enforceThreading && !Thread.currentThread().getName().equals("plot")) {
			throw new IllegalStateException("Cannot use DB from a different thread");
		}
		lock.lock();
		try {
			if (sqliteDatabase == null || !sqliteDatabase.isOpen()) {
				sqliteDatabase = context.openOrCreateDatabase(name, 268435456, null);
				int oldVersion = sqliteDatabase.getVersion();
				if (oldVersion < version) {
					migrate(sqliteDatabase, oldVersion);
				}
				sqliteDatabase.execSQL("PRAGMA foreign_keys = ON;");
			}
			return sqliteDatabase;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A stored version of 0 marks a new file, so every migration creates its tables from scratch.
	 * Otherwise each migration, in registration order, uses oldVersion to decide what to rebuild.
	 */
	public void migrate(SQLiteDatabase database, int oldVersion) {
		if (oldVersion < 1) {
			for (Migration next : migrations) {
				next.onCreate(database);
			}
		} else {
			int newVersion = version;
			for (Migration next : migrations) {
				next.onUpgrade(database, oldVersion, newVersion);
			}
		}

		database.setVersion(version);
	}
}
