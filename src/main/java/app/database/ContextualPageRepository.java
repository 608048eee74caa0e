/*
 * Reads the newest contextual page from the contextual_page table. The constructor registers the
 * table's migration with the shared DatabaseHelper, and it must do so before the helper first
 * opens the database, since migrations only run inside getDatabase.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.core.ContextualPageStore;
import app.plot.model.ContextualPage;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import org.json.JSONException;
import java.util.Map;

public final class ContextualPageRepository implements ContextualPageStore  {
	public final DatabaseHelper database;

	public ContextualPageRepository(DatabaseHelper database) {
		this.database = database;
		ContextualPageSchema migration = new ContextualPageSchema();
		database.migrations.add(migration);
	}

	public Optional<ContextualPage> getLatestPage() {
		SQLiteDatabase database = this.database.getDatabase();
		// Ordering by timestamp descending with LIMIT 1 selects only the newest row. The column
		// order here fixes the indexes 0 to 4 read below.
		Cursor cursor = database.rawQuery("SELECT data, region_type, timestamp, notification_id, match_payload FROM contextual_page order by timestamp desc  LIMIT 1", null); try {
			if (cursor.moveToFirst()) {
				String data = cursor.getString(0);
				String type = cursor.getString(1);
				long timestamp = cursor.getLong(2);
				String notificationId = cursor.getString(3);
				Map<String, String> payload = TableStore.fromJson(cursor.getString(4));
				return new Present<>(new ContextualPage(
						data,
						type,
						timestamp,
						notificationId,
						payload
				));
			}
			// An empty table gives Absent, never null.
			return Absent.INSTANCE;
		} catch (JSONException ex) {
			// A match_payload that is not valid JSON surfaces as an unchecked exception rather
			// than an empty result.
			throw new RuntimeException("Marshalling error", ex);
		} finally {
			cursor.close();
		}
	}


}
