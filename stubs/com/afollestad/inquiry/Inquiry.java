/*
 * Stand-in for the Inquiry database library, which no registry here serves: the members that the
 * app calls, on real SQLite. A class's public fields are the columns of a table named after the
 * class, created on first use; "_id" is the row id.
 */
package com.afollestad.inquiry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Inquiry {
    private static final Map<String, Inquiry> instances = new HashMap<>();
    private final Context context;
    private final SQLiteOpenHelper helper;

    private Inquiry(Context context, String db, int version) {
        this.context = context;
        helper = new SQLiteOpenHelper(context.getApplicationContext(), db, null, version) {
            @Override
            public void onCreate(SQLiteDatabase database) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        };
    }

    public static Builder newInstance(Context context, String db) {
        return new Builder(context, db);
    }

    public static class Builder {
        private final Context context;
        private final String db;
        private String name = "default";
        private int version = 1;

        Builder(Context context, String db) {
            this.context = context;
            this.db = db;
        }

        public Builder instanceName(String name) {
            this.name = name;
            return this;
        }

        public Builder databaseVersion(int version) {
            this.version = version;
            return this;
        }

        public Inquiry build() {
            synchronized (instances) {
                Inquiry inquiry = new Inquiry(context, db, version);
                Inquiry old = instances.put(name, inquiry);
                if (old != null) {
                    old.helper.close();
                }
                return inquiry;
            }
        }
    }

    public static Inquiry get(String name) {
        synchronized (instances) {
            Inquiry inquiry = instances.get(name);
            if (inquiry == null) {
                throw new IllegalStateException("No Inquiry instance named " + name);
            }
            return inquiry;
        }
    }

    /**
     * Closes the instances that were built with this context.
     */
    public static void destroy(Context context) {
        synchronized (instances) {
            for (Iterator<Inquiry> it = instances.values().iterator(); it.hasNext(); ) {
                Inquiry inquiry = it.next();
                if (inquiry.context == context) {
                    inquiry.helper.close();
                    it.remove();
                }
            }
        }
    }

    public <T> Query<T> select(Class<T> type) {
        return new Query<>(this, type, false);
    }

    public <T> Query<T> insert(Class<T> type) {
        return new Query<>(this, type, false);
    }

    public <T> Query<T> update(Class<T> type) {
        return new Query<>(this, type, true);
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private SQLiteDatabase database(Class<?> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getSimpleName().toLowerCase() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            if (!field.getName().equals("_id")) {
                sql.append(", ").append(field.getName()).append(field.getType() == String.class ? " TEXT" : " INTEGER");
            }
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }

    public static class Query<T> {
        private final Inquiry inquiry;
        private final Class<T> type;
        private final String table;
        private String where;
        private String[] args;
        private String limit;
        private String sort;
        private T[] values;
        private final boolean update;

        Query(Inquiry inquiry, Class<T> type, boolean update) {
            this.inquiry = inquiry;
            this.type = type;
            this.update = update;
            table = type.getSimpleName().toLowerCase();
        }

        public Query<T> where(String where, String... args) {
            this.where = where;
            this.args = args;
            return this;
        }

        public Query<T> limit(int limit) {
            this.limit = String.valueOf(limit);
            return this;
        }

        public Query<T> sort(String sort) {
            this.sort = sort;
            return this;
        }

        @SafeVarargs
        public final Query<T> values(T... values) {
            this.values = values;
            return this;
        }

        /**
         * The matching rows, or null when none matches.
         */
        @SuppressWarnings("unchecked")
        public T[] all() {
            try (Cursor cursor = inquiry.database(type).query(table, null, where, args, null, null, sort, limit)) {
                if (cursor.getCount() == 0) {
                    return null;
                }
                T[] rows = (T[]) Array.newInstance(type, cursor.getCount());
                for (int i = 0; cursor.moveToNext(); i++) {
                    rows[i] = type.newInstance();
                    for (Field field : columns(type)) {
                        int column = cursor.getColumnIndexOrThrow(field.getName());
                        if (field.getType() == String.class) {
                            field.set(rows[i], cursor.getString(column));
                        } else if (field.getType() == long.class) {
                            field.setLong(rows[i], cursor.getLong(column));
                        } else {
                            field.setInt(rows[i], cursor.getInt(column));
                        }
                    }
                }
                return rows;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Inserts the values, setting their _id, or updates the rows with their _id.
         */
        public int run() {
            SQLiteDatabase db = inquiry.database(type);
            try {
                for (T value : values) {
                    ContentValues row = new ContentValues();
                    Field id = null;
                    for (Field field : columns(type)) {
                        if (field.getName().equals("_id")) {
                            id = field;
                        } else if (field.get(value) == null) {
                            row.putNull(field.getName());
                        } else {
                            row.put(field.getName(), field.get(value).toString());
                        }
                    }
                    if (update) {
                        db.update(table, row, "_id = ?", new String[]{String.valueOf(id.getLong(value))});
                    } else {
                        long rowId = db.insert(table, null, row);
                        if (id != null) {
                            id.setLong(value, rowId);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return values.length;
        }
    }
}
