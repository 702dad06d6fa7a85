// Stand-in for io.vokal.soong.Soong (the Soong ORM, not served by any registry), written for this build: only the
// members the SDK uses. An SQLiteOpenHelper with one table per registered model class (TABLE_MAP: class -> table);
// a table has a column per instance field of the model (not static, not transient), named as the field:
// strings as TEXT, integers and booleans as INTEGER, floating point as REAL, anything else as its Gson JSON in TEXT.
// @Unique gives the UNIQUE constraints. fromCursor reads a row back into a model object (through Gson, so models
// need no no-argument constructor).
package io.vokal.soong;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.vokal.soong.annotation.Unique;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Soong extends SQLiteOpenHelper {
    /** Registered model classes and their table names, in registration order. */
    protected static final Map<Class<?>, String> TABLE_MAP = new LinkedHashMap<>();

    private static final Gson GSON = new Gson();

    public Soong(Context context, String dbName, int version) {
        super(context, dbName, null, version);
    }

    /** Registers model classes; their tables are made when the database is created. Touches no database. */
    public static void register(Class<?>... models) {
        synchronized (TABLE_MAP) {
            for (Class<?> model : models) {
                TABLE_MAP.put(model, model.getSimpleName());
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Map.Entry<Class<?>, String> entry : tables().entrySet()) {
            db.execSQL(createTableSql(entry.getKey(), entry.getValue()));
        }
    }

    /** A new schema version: the tables are made again, empty. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : tables().values()) {
            db.execSQL("DROP TABLE IF EXISTS " + quote(table));
        }
        onCreate(db);
    }

    /** Deletes every row of every registered table; the tables stay. */
    public void clearDB() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : tables().values()) {
                db.delete(quote(table), null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The model object of the cursor's current row; columns that are no field of the model are skipped. */
    public <T> T fromCursor(Cursor cursor, Class<T> clazz) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Field field : columnFields(clazz)) {
            fields.put(field.getName(), field);
        }
        JsonObject row = new JsonObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            Field field = fields.get(cursor.getColumnName(i));
            if (field == null) {
                continue;
            }
            String name = field.getName();
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    if (isBoolean(field.getType())) {
                        row.addProperty(name, cursor.getLong(i) != 0);
                    } else {
                        row.addProperty(name, cursor.getLong(i));
                    }
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    row.addProperty(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    if (isText(field.getType())) {
                        row.addProperty(name, cursor.getString(i));
                    } else {
                        row.add(name, JsonParser.parseString(cursor.getString(i)));
                    }
                    break;
                default:
                    // NULL (and BLOB, which no column holds): the field keeps its default
                    break;
            }
        }
        return GSON.fromJson(row, clazz);
    }

    private static Map<Class<?>, String> tables() {
        synchronized (TABLE_MAP) {
            return new LinkedHashMap<>(TABLE_MAP);
        }
    }

    private static String createTableSql(Class<?> model, String table) {
        Unique tableUnique = model.getAnnotation(Unique.class);
        List<String> uniqueColumns = tableUnique != null ? Arrays.asList(tableUnique.columns()) : new ArrayList<String>();
        List<String> definitions = new ArrayList<>();
        for (Field field : columnFields(model)) {
            String definition = quote(field.getName()) + " " + columnType(field.getType());
            boolean fieldUnique = field.isAnnotationPresent(Unique.class);
            if (fieldUnique && !uniqueColumns.equals(Arrays.asList(field.getName()))) {
                definition += " UNIQUE ON CONFLICT REPLACE";
            }
            definitions.add(definition);
        }
        if (!uniqueColumns.isEmpty()) {
            List<String> quoted = new ArrayList<>();
            for (String column : uniqueColumns) {
                quoted.add(quote(column));
            }
            definitions.add("UNIQUE (" + String.join(", ", quoted) + ") ON CONFLICT REPLACE");
        }
        return "CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + String.join(", ", definitions) + ")";
    }

    /** The model's instance fields, its superclasses' first. */
    private static List<Field> columnFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
            fields.addAll(columnFields(clazz.getSuperclass()));
        }
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static String columnType(Class<?> type) {
        if (isText(type)) {
            return "TEXT";
        }
        if (isBoolean(type) || type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "TEXT";
    }

    private static boolean isText(Class<?> type) {
        return type == String.class || type == char.class || type == Character.class;
    }

    private static boolean isBoolean(Class<?> type) {
        return type == boolean.class || type == Boolean.class;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
