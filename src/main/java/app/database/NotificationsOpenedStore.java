package app.database;

import app.logging.core.Reporter;

public final class NotificationsOpenedStore
  implements Reporter
{
  public final DatabaseHelper database;
  public final long intervalMillis;
  
  public NotificationsOpenedStore(DatabaseHelper database, long intervalSeconds)
  {
    this.database = database;
    // The interval is given in seconds and stored in milliseconds, e.g. 60 becomes 60000.
    this.intervalMillis = (intervalSeconds * 1000L);
    
    // Registering here means the table exists once the helper opens the database.
    NotificationsOpenedMigration migration = new NotificationsOpenedMigration();
    database.migrations.add(migration);
  }
}
