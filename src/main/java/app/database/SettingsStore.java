/*
 * Stores typed settings as text in a key-value settings table and keeps named properties in a
 * separate properties table. Typed getters parse the stored text and return Absent when the key
 * has no row, while putters convert values back to text. Composite values are packed into
 * delimited strings. The constructor registers a migration that creates both tables; on upgrade
 * from an old schema it also imports and then clears values from a shared preferences file.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.PlotUtil;

import app.logging.core.Preferences;
import app.logging.core.PluginSettings;
import app.plot.model.Coordinates;
import app.plot.model.GeoPoint;
import app.plot.model.RegionType;
import app.system.ServiceSettings;

import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsStore
implements Preferences
{
  public final DatabaseHelper database;
  public final PluginSettings preferencesProvider;
  /**
   * Pattern used to parse stored date settings in getDateSetting.
   */
  public SimpleDateFormat dateFormat;

  public SettingsStore(DatabaseHelper database, PluginSettings preferencesProvider, final Context context, final String prefsName)
  {
    this.database = database;
    this.preferencesProvider = preferencesProvider;

    dateFormat = PlotUtil.dateFormat("HH:mm:ss MMM d yyyy");

    // The anonymous migration captures context and prefsName so the upgrade can reach the old
    // preferences file.
    Migration migration = new Migration()
    {
      @Override
      public void onCreate(SQLiteDatabase db)
      {
        db.execSQL("DROP TABLE IF EXISTS settings;");
        db.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);");
        db.execSQL("DROP TABLE IF EXISTS properties;");
        db.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT,  is_server_side INTEGER NOT NULL DEFAULT 0);");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
        // Versions below 5 rebuild both tables and import the old preferences. Versions 5 to 27
        // keep their data and only gain the is_server_side column. Version 28 or later skips both
        // branches.
        if (oldVersion < 5) {
          db.execSQL("DROP TABLE IF EXISTS settings;");
          db.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);");
          db.execSQL("DROP TABLE IF EXISTS properties;");
          db.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT,  is_server_side INTEGER NOT NULL DEFAULT 0);");

          // Runs after the tables are recreated, so the imported values land in the new settings
          // table.
          SettingsStore.this.copyPreferencesToStore(context, prefsName);
        } else if (oldVersion < 28) {
          db.execSQL("ALTER TABLE properties ADD COLUMN is_server_side INTEGER NOT NULL DEFAULT 0");
        }

        // These three deletes run on every upgrade regardless of version, so the timestamps copied
        // by the import below version 5 do not survive the upgrade.
        db.execSQL("DELETE FROM settings WHERE KEY='PLOT_NOTIFICATIONS_TIMESTAMP'");
        db.execSQL("DELETE FROM settings WHERE KEY='PLOT_LAST_MATCH_TIMESTAMP'");
        db.execSQL("DELETE FROM settings WHERE KEY='PLOT_LOCATION_TIMESTAMP'");
      }
    };
    database.migrations.add(migration);
  }

  // Moves the values of the old shared preferences into the settings table, then clears them
  private void copyPreferencesToStore(Context context, String prefName) {
    // Each key is copied only if the file contains it, so missing preferences create no settings
    // rows.
    SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);

    if (preferences.contains("PLOT_DEVICE_ID")) {
      putSetting("PLOT_DEVICE_ID", preferences.getString("PLOT_DEVICE_ID", null));
    }
    if (preferences.contains("PLOT_PUBLIC_KEY")) {
      putSetting("PLOT_PUBLIC_KEY", preferences.getString("PLOT_PUBLIC_KEY", null));
    }
    if (preferences.contains("PLOT_NOTIFICATIONS_TIMESTAMP")) {
      putLongSetting("PLOT_NOTIFICATIONS_TIMESTAMP", preferences.getLong("PLOT_NOTIFICATIONS_TIMESTAMP", 0L));
    }
    if (preferences.contains("PLOT_LOCATION_TIMESTAMP")) {
      putLongSetting("PLOT_LOCATION_TIMESTAMP", preferences.getLong("PLOT_LOCATION_TIMESTAMP", 0L));
    }
    if (preferences.contains("PLOT_APP_NAME")) {
      putSetting("PLOT_APP_NAME", preferences.getString("PLOT_APP_NAME", null));
    }
    if (preferences.contains("PLOT_APP_VERSION")) {
      putSetting("PLOT_APP_VERSION", preferences.getString("PLOT_APP_VERSION", null));
    }
    if (preferences.contains("PLOT_PLATFORM")) {
      putSetting("PLOT_PLATFORM", preferences.getString("PLOT_PLATFORM", null));
    }
    if (preferences.contains("PLOT_PLATFORM_VERSION")) {
      putSetting("PLOT_PLATFORM_VERSION", preferences.getString("PLOT_PLATFORM_VERSION", null));
    }
    if (preferences.contains("PLOT_HARDWARE_MANUFACTURER")) {
      putSetting("PLOT_HARDWARE_MANUFACTURER", preferences.getString("PLOT_HARDWARE_MANUFACTURER", null));
    }
    if (preferences.contains("PLOT_HARDWARE_MODEL")) {
      putSetting("PLOT_HARDWARE_MODEL", preferences.getString("PLOT_HARDWARE_MODEL", null));
    }
    if (preferences.contains("PLOT_PLOT_VERSION")) {
      putSetting("PLOT_PLOT_VERSION", preferences.getString("PLOT_PLOT_VERSION", null));
    }
    if (preferences.contains("PLOT_LAST_MATCH_TIMESTAMP")) {
      putLongSetting("PLOT_LAST_MATCH_TIMESTAMP", preferences.getLong("PLOT_LAST_MATCH_TIMESTAMP", 0L));
    }

    if (preferences.contains("PLOT_EMULATOR_TESTING")) {
      // Booleans are stored as the text "true" or "false" to match getBooleanSetting.
      putSetting("PLOT_EMULATOR_TESTING", preferences.getBoolean("PLOT_EMULATOR_TESTING", false) ? "true" : "false");
    }
    // The flag is read before the clear below erases it. setServiceEnabled runs after the clear
    // because it also writes the flag into the provider's shared preferences, which the clear
    // would otherwise wipe if that is the same file.
    boolean serviceEnabledStored = preferences.contains("PLOT_SERVICE_ENABLED");
    boolean serviceEnabled = preferences.getBoolean("PLOT_SERVICE_ENABLED", false);

    SharedPreferences.Editor prefsEditor = preferences.edit();
    prefsEditor.clear();
    prefsEditor.apply();

    if (serviceEnabledStored) {
      setServiceEnabled(serviceEnabled);
    }
  }

  public final Optional<Boolean> getBooleanSetting(String name) {
    Optional<String> setting = getStringSetting(name);
    // Any stored text other than exactly "true" gives Present(false), so "TRUE" reads as false.
    return setting.isAbsent() ? Absent.INSTANCE : new Present<>("true".equals(setting.get()));
  }

  /**
   * Returns properties of both kinds, because is_server_side is not read. An empty table gives an
   * empty map.
   */
  public Map<String, String> getAllProperties() {
    HashMap<String, String> properties = new HashMap<String, String>();
    SQLiteDatabase db = this.database.getDatabase();

    Cursor c = null;
    try {
      c = db.query("properties", new String[] { "property", "value" }, null, null, null, null, null);
      while (c.moveToNext()) {
        String name = c.getString(c.getColumnIndex("property"));
        String value = c.getString(c.getColumnIndex("value"));

        properties.put(name, value);
      }
    } finally {
      if (c != null) {
        c.close();
      }

    }

    return properties;
  }

  public final Optional<Double> getDoubleSetting(String name)
  {
    Optional<String> setting = getStringSetting(name);
    // Stored text that is not a number throws NumberFormatException here, as in the int and long
    // getters; getDateSetting catches its parse errors instead.
    return setting.isAbsent() ? Absent.INSTANCE : new Present<>(Double.parseDouble(setting.get()));
  }

  public final Optional<Integer> getIntSetting(String name) {
    Optional<String> setting = getStringSetting(name);
    return setting.isAbsent() ? Absent.INSTANCE : new Present<>(Integer.parseInt(setting.get()));
  }

  public final Optional<Long> getLongSetting(String name) {
    Optional<String> setting = getStringSetting(name);
    return setting.isAbsent() ? Absent.INSTANCE : new Present<>(Long.parseLong(setting.get()));
  }

  public final Optional<String> getStringSetting(String key) {
    SQLiteDatabase db = this.database.getDatabase();

    Cursor c = null;
    try {
      // key is the primary key, so at most one row comes back.
      c = db.query("settings", new String[] { "value" }, "key = ?", new String[] { key }, null, null, null);
      if (!c.moveToFirst()) {
        return Absent.INSTANCE;
      }
      return new Present<String>(c.getString(0));
    }
    finally
    {
      if (c != null)
        c.close();
    }
  }

  public final void putDoubleSetting(String key, double value)
  {
    // The value is stored as Java's decimal text, so 1.5 becomes "1.5", which Double.parseDouble
    // reads back.
    putSetting(key, "" + value);
  }

  public final void putIntSetting(String key, int value) {
    putSetting(key, "" + value);
  }

  public final void putLongSetting(String key, long value) {
    putSetting(key, "" + value);
  }

  public final void putSetting(String key, String value) {
    SQLiteDatabase db = this.database.getDatabase();
    ContentValues values = new ContentValues();
    values.put("key", key);
    values.put("value", value);

    // replace overwrites the existing row for the key instead of failing on the primary key.
    db.replace("settings", null, values);
  }

  public final void removeSetting(String key) {
    SQLiteDatabase db = this.database.getDatabase();
    db.delete("settings", "key = ?", new String[] { key });
  }

  public Set<String> getBeaconUuids() {
    Optional<String> uuidsValue = getStringSetting("PLOT_BEACON_UUIDS");
    if (uuidsValue.isPresent()) {
      // Stored as one comma-joined string by setBeaconUuids, so {a, b} is stored as "a,b".
      String[] uuids = uuidsValue.get().split(",");
      HashSet uuidSet = new HashSet(uuids.length);
      for (String uuid : uuids) {
        uuidSet.add(uuid);
      }
      return uuidSet;
    }
    return Collections.emptySet();
  }

  public final Optional<Date> getDateSetting(String name)
  {
    Optional<String> setting = getStringSetting(name);
    if (!setting.isAbsent()) {
      try {
        // On a parse failure the stack trace is printed and the method falls through to Absent.
        return new Present(dateFormat.parse(setting.get()));
      }
      catch (ParseException e) {
        e.printStackTrace();
      }
    }
    return Absent.INSTANCE;
  }

  public Optional<GeoPoint> getLastLocationAcquired()
  {
    // The setting is stored as "lat:lon:accuracy", so "10.0:20.0:5" gives GeoPoint(10.0, 20.0,
    // 5f). A missing setting becomes "", which has fewer than three parts; that exception, and any
    // number-format error, is caught and yields Absent.
    String lastLocation = getStringSetting("PLOT_LAST_LOCATION_ACQUIRED").orElse("");
    try
    {
      String[] params = lastLocation.split(":");
      return new Present(new GeoPoint(Double.valueOf(params[0]), Double.valueOf(params[1]), Float.valueOf(params[2])));
    } catch (Exception ignored) {
    }
    return Absent.INSTANCE;
  }

  public void setBeaconUuids(Set<String> uuids)
  {
    // An empty set removes the key rather than storing "", so getBeaconUuids then returns an empty
    // set.
    if (uuids.isEmpty()) {
      removeSetting("PLOT_BEACON_UUIDS");
    } else {
      StringBuilder uuidBldr = new StringBuilder();
      int i = 0;
      for (String uuid : uuids)
      {
        uuidBldr.append(uuid.toString());
        // Sets have no index, so a counter puts commas only between items.
        if (i < uuids.size() - 1) {
          uuidBldr.append(",");
        }
        i++;
      }
      putSetting("PLOT_BEACON_UUIDS", uuidBldr.toString());
    }
  }

  public void setServiceEnabled(boolean enabled)
  {
    putSetting("PLOT_SERVICE_ENABLED", enabled ? "true" : "false");

    // preferencesProvider must be a ServiceSettings, or this cast throws ClassCastException.
    SharedPreferences prefs = ((ServiceSettings)this.preferencesProvider).getPreferences();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("PLOT_SERVICE_ENABLED", enabled);
    editor.apply();
  }

  public void setNotificationsForceUpdate(boolean enabled) {
    putSetting("PLOT_NOTIFICATIONS_FORCE_UPDATE", enabled ? "true" : "false");
  }

  public final void putProperty(String name, String value, boolean isServerSide) {
    SQLiteDatabase db = this.database.getDatabase();

    // An empty value deletes the property instead of storing "", and isServerSide is then ignored.
    if ("".equals(value))
    {
      db.delete("properties", "property = ?", new String[] { name });
    }
    else {
      ContentValues values = new ContentValues();
      values.put("property", name);
      values.put("value", value);
      // The boolean is stored as 1 or 0 to fit the INTEGER column.
      values.put("is_server_side", Integer.valueOf(isServerSide ? 1 : 0));

      db.replace("properties", null, values);
    }
  }

  public void setSuspendInterval(Optional<Integer> intervalSeconds)
  {
    // Absent removes the key, so a later read of it returns Absent rather than a stale interval.
    if (intervalSeconds.isAbsent())
      removeSetting("PLOT_SUSPEND_INTERVAL");
    else {
      putIntSetting("PLOT_SUSPEND_INTERVAL", intervalSeconds.get());
    }
  }

  public Optional<Coordinates> getNotificationsLocation() {
    Optional<Double> latitude = getDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE");
    Optional<Double> longitude = getDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE");

    // Both coordinates are needed; if only one is stored, the result is Absent.
    if ((latitude.isAbsent()) || (longitude.isAbsent()))
      return Absent.INSTANCE;
    return new Present(new Coordinates(latitude.get(), longitude.get()));
  }

  public Optional<GeoPoint> getTestLocation()
  {
    Optional<Double> latitude = getDoubleSetting("PLOT_TEST_LOCATION_LATITUDE");
    Optional<Double> longitude = getDoubleSetting("PLOT_TEST_LOCATION_LONGITUDE");
    Optional<String> accuracyStr = getStringSetting("PLOT_TEST_LOCATION_ACCURACY");
    // Accuracy is parsed inline because no float getter exists; text that is not a number throws
    // NumberFormatException.
    Optional<Float> accuracyOpt = accuracyStr.isAbsent() ? Absent.INSTANCE : new Present<>(Float.parseFloat(accuracyStr.get()));

    return ((latitude.isAbsent()) || (longitude.isAbsent()) || (accuracyOpt.isAbsent())) ? Absent.INSTANCE : new Present<>(new GeoPoint(latitude.get(), longitude.get(), accuracyOpt.get()));
  }

  public Optional<List<String>> getTransitionRecognitionActivities()
  {
    Optional<String> transitionRecognitionValue = getStringSetting("PLOT_TRANSITION_RECOGNITION_ACTIVITIES");
    if (transitionRecognitionValue.isPresent()) {
      String concatActivities = transitionRecognitionValue.get();
      List<String> activities = new ArrayList<String>();
      // Split drops trailing empty strings, so the trailing & written by the setter adds no empty
      // entry; an empty list is stored as "", which splits into one empty string that is skipped.
      String[] stringArray = concatActivities.split("&");
      for (String str : stringArray) {
        if (!str.isEmpty()) {
          activities.add(str);
        }
      }
      return new Present<List<String>>(activities);
    }
    return Absent.INSTANCE;
  }

  public Optional<Date> getLastMatchRunDate(RegionType type)
  {
    // Each region type has its own key, built from its label.
    return getDateSetting("PLOT_LAST_MATCH_RUN_REGION_" + type.label);
  }

  public void setTransitionRecognitionActivities(List<String> activities) {
    StringBuilder activitiesStrBldr = new StringBuilder();
    for (String activity : activities) {
      // Every activity is followed by "&", so [A, B] becomes "A&B&". Activities therefore must not
      // contain "&", or they would split apart on read.
      activitiesStrBldr.append(activity + "&");
    }
    putSetting("PLOT_TRANSITION_RECOGNITION_ACTIVITIES", activitiesStrBldr.toString());
  }
}
