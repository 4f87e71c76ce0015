/*
 * Stand-in for ActiveAndroid (com.activeandroid.ActiveAndroid, the 3.1 API the app uses): a small ORM over real
 * SQLite. One SQLiteOpenHelper database with WAL off, so every statement (and last_insert_rowid()) runs on the
 * same connection; a table per registered Model; an identity cache (table@id -> the one live instance).
 */
package com.activeandroid;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActiveAndroid {
    private static volatile SQLiteDatabase sDb;
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<>();
    private static final Map<String, Ref> CACHE = new HashMap<>();
    private static final ReferenceQueue<Model> QUEUE = new ReferenceQueue<>();

    private ActiveAndroid() {
    }

    public static void initialize(Configuration config) {
        // Both helper callbacks are empty, unlike ActiveAndroid, which creates tables in onCreate
        // and runs its migration scripts on an upgrade. Here a version change does nothing, and
        // the CREATE TABLE IF NOT EXISTS loop below never adds new columns to a table that already
        // exists.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(config.context, config.name, null, config.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        helper.setWriteAheadLoggingEnabled(false);
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Class<? extends Model> type : config.models) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type)).append(" (")
                    .append(type.getAnnotation(Table.class).id()).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                Class<?> t = f.getType();
                sql.append(", ").append(column(f)).append(t == String.class || t.isEnum() ? " TEXT"
                        : t == double.class || t == Double.class || t == float.class || t == Float.class
                        ? " REAL" : " INTEGER");
            }
            db.execSQL(sql.append(')').toString());
        }
        synchronized (CACHE) {
            CACHE.clear();
        }
        sDb = db;
    }

    public static void beginTransaction() {
        sDb.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sDb.setTransactionSuccessful();
    }

    public static void endTransaction() {
        sDb.endTransaction();
    }

    /**
     * Runs a statement built by query.From: "DELETE FROM table" (returns null) or "SELECT * FROM table"
     * (returns the rows' models), followed by the clauses. Arguments are bound as in toSql, then as strings.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> execute(Class<? extends Model> type, boolean delete, String clauses,
            Object[] args) {
        String[] sqlArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            sqlArgs[i] = toSql(args[i]).toString();
        }
        String table = table(type);
        if (delete) {
            sDb.execSQL("DELETE FROM " + table + clauses, sqlArgs);
            return null;
        }
        List<Field> fields = columns(type);
        List<Object[]> rows = new ArrayList<>();
        Cursor c = sDb.rawQuery("SELECT * FROM " + table + clauses, sqlArgs);
        try {
            int[] index = new int[fields.size() + 1];
            index[0] = c.getColumnIndex(type.getAnnotation(Table.class).id());
            for (int i = 1; i < index.length; i++) {
                index[i] = c.getColumnIndex(column(fields.get(i - 1)));
            }
            while (c.moveToNext()) {
                Object[] row = new Object[index.length];
                row[0] = c.getLong(index[0]);
                for (int i = 1; i < index.length; i++) {
                    row[i] = index[i] < 0 ? null : read(c, index[i], fields.get(i - 1).getType());
                }
                rows.add(row);
            }
        } finally {
            c.close();
        }
        ArrayList<T> result = new ArrayList<>(rows.size());
        try {
            synchronized (CACHE) {
                for (Object[] row : rows) {
                    String key = table + "@" + row[0];
                    Ref ref = CACHE.get(key);
                    Model m = ref == null ? null : ref.get();
                    if (m == null) {
                        m = type.getConstructor().newInstance();
                        m.mId = (Long) row[0];
                        cache(key, m);
                    }
                    // As in the real library, NULL columns leave the field unchanged.
                    for (int i = 1; i < row.length; i++) {
                        if (row[i] != null) {
                            fields.get(i - 1).set(m, row[i]);
                        }
                    }
                    result.add((T) m);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /** INSERT (then caches the instance) when the model has no id yet, else UPDATE its row. */
    static void save(Model m) {
        Class<? extends Model> type = m.getClass();
        String table = table(type);
        List<Field> fields = columns(type);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field f : fields) {
            String sep = names.length() == 0 ? "" : ", ";
            names.append(sep).append(column(f)).append(m.mId == null ? "" : " = ?");
            marks.append(sep).append('?');
        }
        String sql = m.mId == null ? "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")"
                : "UPDATE " + table + " SET " + names + " WHERE " + type.getAnnotation(Table.class).id() + " = ?";
        SQLiteStatement st = sDb.compileStatement(sql);
        try {
            for (int i = 0; i < fields.size(); i++) {
                DatabaseUtils.bindObjectToProgram(st, i + 1, toSql(fields.get(i).get(m)));
            }
            if (m.mId == null) {
                m.mId = st.executeInsert();
                synchronized (CACHE) {
                    cache(table + "@" + m.mId, m);
                }
            } else {
                st.bindLong(fields.size() + 1, m.mId);
                st.executeUpdateDelete();
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            st.close();
        }
    }

    private static void cache(String key, Model m) {
        for (Reference<? extends Model> r; (r = QUEUE.poll()) != null; ) {
            String k = ((Ref) r).key;
            if (CACHE.get(k) == r) {
                CACHE.remove(k);
            }
        }
        CACHE.put(key, new Ref(m, key));
    }

    private static Object toSql(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor c, int i, Class<?> t) {
        if (c.isNull(i)) {
            return null;
        } else if (t == boolean.class || t == Boolean.class) {
            return c.getInt(i) != 0;
        } else if (t == int.class || t == Integer.class) {
            return c.getInt(i);
        } else if (t == long.class || t == Long.class) {
            return c.getLong(i);
        } else if (t == double.class || t == Double.class) {
            return c.getDouble(i);
        } else if (t == float.class || t == Float.class) {
            return c.getFloat(i);
        } else if (t == Date.class) {
            return new Date(c.getLong(i));
        }
        return t.isEnum() ? Enum.valueOf((Class) t, c.getString(i)) : c.getString(i);
    }

    private static String table(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static String column(Field f) {
        return f.getAnnotation(Column.class).name();
    }

    /** The @Column fields of the class and its superclasses up to Model. */
    private static List<Field> columns(Class<?> type) {
        synchronized (COLUMNS) {
            List<Field> fields = COLUMNS.get(type);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (f.isAnnotationPresent(Column.class)) {
                            f.setAccessible(true);
                            fields.add(f);
                        }
                    }
                }
                COLUMNS.put(type, fields);
            }
            return fields;
        }
    }

    private static final class Ref extends WeakReference<Model> {
        final String key;

        Ref(Model m, String key) {
            super(m, QUEUE);
            this.key = key;
        }
    }
}
