/*
 * Stand-in for LitePal's DataSupport (the LitePal ORM is not served by a reachable registry):
 * a small ORM on android's SQLite. A model's table is named after its class and has one TEXT
 * column for each of its String fields; conditions keep their "?" placeholders and the values
 * go as arguments.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.litepal.LitePalApplication;

/**
 * Keeps one litepal.db opened through LitePalApplication's context and creates a model's table if
 * absent before each use; save inserts a row, and find reads rows back into new instances in rowid
 * order.
 */
public class DataSupport {
    private static SQLiteDatabase db;
    private static Context dbContext;

    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                values.put(field.getName(), (String) field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Unlike LitePal, the new row's id is not written back into the model; the result only
        // says whether the insert succeeded.
        return table(getClass()).insert(getClass().getSimpleName(), null, values) != -1;
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        return table(modelClass).delete(modelClass.getSimpleName(), where, arguments(conditions));
    }

    public static Query where(String... conditions) {
        return new Query(conditions);
    }

    public static class Query {
        private final String[] conditions;

        Query(String... conditions) {
            this.conditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            List<T> found = new ArrayList<>();
            List<Field> fields = columns(modelClass);
            Cursor cursor = table(modelClass).query(modelClass.getSimpleName(), null,
                    conditions.length > 0 ? conditions[0] : null, arguments(conditions), null, null, "rowid");
            try {
                while (cursor.moveToNext()) {
                    T model = modelClass.newInstance();
                    for (Field field : fields) {
                        field.set(model, cursor.getString(cursor.getColumnIndexOrThrow(field.getName())));
                    }
                    found.add(model);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                cursor.close();
            }
            return found;
        }
    }

    private static String[] arguments(String[] conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /**
     * Only the model's own non-static String fields are stored, whereas LitePal also maps numeric
     * and boolean fields.
     */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static synchronized SQLiteDatabase table(Class<?> modelClass) {
        if (db == null || dbContext != LitePalApplication.getContext()) {
            if (db != null) {
                db.close();
            }
            dbContext = LitePalApplication.getContext();
            db = dbContext.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(modelClass.getSimpleName())
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            sql.append(", ").append(field.getName()).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }
}
