/*
 * Maps plain Java classes to SQLite tables through reflection. A class's simple name is the table
 * name, and its declared fields whose names don't contain "$" are the columns. onCreate and
 * onUpgrade create a table for every registered model. Reads copy each result column into the
 * same-named field of a new instance. Insert, Update and Remove build ContentValues and WHERE
 * clauses from field values, with "_id" as the default key. All methods share the db and cursor
 * fields.
 */
package miveren.hlibs.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import miveren.hlibs.android.dialog.DatabaseFailed;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DbTable extends SQLiteOpenHelper {
    /**
     * Holds the cursor of the latest Check, Get or getList query. Each of those methods closes it
     * before returning.
     */
    protected Cursor cursor;
    protected SQLiteDatabase db;
    protected List<Class<?>> models;
    public DbTable(Context context, List<Class<?>> _models, String path, int version) {
        super(context, path, null, version);
        // models must be set before getWritableDatabase, because opening a new database file calls
        // onCreate, which reads models to build the tables.
        models = _models;
        if(db == null){
            try{
                db = this.getWritableDatabase();
            }catch (Exception e){
                StorageHelper.setDefaultToIntenal(context);
                // If opening throws, db stays null and nothing is rethrown; the context is passed
                // to StorageHelper.setDefaultToIntenal and DatabaseFailed.show instead.
                DatabaseFailed.show(context);
            }
        }
    }
    public static DbTable createInstant(Context context, List<Class<?>> models, String path, int version){
        // A null or empty path falls back to the name "database". Any other value is also treated
        // as a name and resolved through ShareStorage.
        if(path == null || "".equals(path)){
            path = getDbPath(context);
        }else{
            path = getDbPath(context, path);
        }
        return new DbTable(context, models, path, version);
    }

    /**
     * Unlike createInstant, a non-empty path is passed through unchanged. Only an empty or null
     * one is resolved through ShareStorage.
     */
    public static DbTable createExtenalInstant(Context context, List<Class<?>> models, String path, int version){
        if(path == null || "".equals(path)){
            path = getDbPath(context);
        }
        return new DbTable(context, models, path, version);
    }

    public SQLiteDatabase getDb(){
        if(!db.isOpen()){
            db = this.getWritableDatabase();
        }
        return db;
    }

    public static String getDbPath(Context context) {
        return getDbPath(context, "database");
    }
    public static String getDbPath(Context context, String dbName) {
        return new ShareStorage(context).getDbPath(dbName);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Must be stored before initAllTable, because createTable runs against the db field. That
        // field is not yet assigned while the constructor's getWritableDatabase call is still
        // running.
        db = sqLiteDatabase;
        initAllTable();
    }
    public void initAllTable(){
        if(models != null){
            for (Class<?>model : models){
                createTable(model);
            }
        }
    }
    /**
     * True when the filter matches at least one row. The where text is passed as is, with no bound
     * arguments.
     */
    public boolean Check(Class<?> model, String where) {
        String tableName = model.getSimpleName();
        cursor = db.query(tableName, null, where, null, null, null, null);
        if(cursor != null && cursor.moveToFirst()){
            cursor.close();
            return true;
        }
        if(cursor != null) cursor.close();
        return false;
    }

    public boolean Check(Class<?> model, String where, String[] args) {
        String tableName = model.getSimpleName();
        cursor = db.query(tableName, null, where, args, null, null, null);
        if(cursor != null && cursor.moveToFirst()){
            cursor.close();
            return true;
        }
        if(cursor != null) cursor.close();
        return false;
    }

    public Cursor getCursor(Class<?> model, String where) {
        String tableName = model.getSimpleName();
        return db.query(tableName, null, where, null, null, null, null);
    }

    public Object Get(Class<?> model, String where){
        return Get(model, where, null, null);
    }
    public Object Get(Class<?> model, String where, String[] args){
        return Get(model, where, args, null);
    }
    /**
     * Reads only the first row. The model is built through its no-argument constructor, and every
     * result column must name a declared field; otherwise the exception is printed and null is
     * returned. Integer values set boolean fields to true when greater than zero. Fields of types
     * outside the switch keep their defaults.
     */
    public Object Get(Class<?> model, String where, String[] args,  String orderBy){
        String tableName = model.getSimpleName();
        cursor = db.query(tableName, null, where, args, null, null, orderBy);
        if(cursor != null && cursor.moveToFirst()){
            int columns = cursor.getColumnCount();
            try {
                Object c = model.newInstance();
                for(int i = 0; i < columns; i++){
                    Field field = model.getDeclaredField(cursor.getColumnName(i));//column name = name fields
                    field.setAccessible(true);
                    switch (field.getType().getSimpleName()){
                        case "String": field.set(c,cursor.getString(i));break;
                        case "int": field.setInt(c,cursor.getInt(i));break;
                        case "Integer": field.set(c,cursor.getInt(i));break;
                        case "long": field.setLong(c,cursor.getLong(i)); break;
                        case "Long": field.set(c,cursor.getLong(i)); break;
                        case "boolean": field.setBoolean(c,cursor.getInt(i) > 0);  break;
                        case "Boolean": field.set(c,cursor.getInt(i) > 0);  break;
                        case "double": field.setDouble(c,cursor.getDouble(i)); break;
                        default: break;
                    }
                }
                cursor.close();
                return c;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached both when no row matches and after a mapping exception, so the cursor is closed
        // on both paths.
        if(cursor != null) cursor.close();
        return null;
    }

    public int Update(Object c){
        return Update(c,null);
    }

    public long Insert(Class<?> model, ContentValues cv){
        return db.insert(model.getSimpleName(), null, cv);
    }
    public int Update(Class<?> model, ContentValues cv, String where){
        return db.update(model.getSimpleName(), cv, where,null);
    }
    public int Update(Class<?> model, ContentValues cv, String where, String[] args){
        return db.update(model.getSimpleName(), cv, where,args);
    }
    /**
     * Writes every non-key field of c into the row matched by c's key fields, which default to
     * {"_id"}. A field whose value can't be read or converted, such as a null one, is left out
     * silently. Returns the number of rows updated.
     */
    public int Update(Object c, String[] keys){
        if(keys == null){
            keys = new String[]{"_id"};
        }
        Field[] fields = c.getClass().getDeclaredFields();
        String table_name = c.getClass().getSimpleName();
        ContentValues cv = new ContentValues();
        for(Field field : fields){
            String key = field.getName().trim();
            field.setAccessible(true);
            boolean isPrimary = false;
            for (String k: keys){
                if(k.equals(key)){ isPrimary = true; break; }
            }
            if(!(key.contains("$") || key.equals("") || isPrimary)){
                try{
                    // Integer and int are stored as ints, and boolean or Boolean as booleans.
                    // Primitive long is stored as a long, while Long, double and all other types
                    // go through toString.
                    if(field.getType().getSimpleName().equals("Integer") || field.getType().getSimpleName().equals("int")){
                        cv.put(key, (int) field.get(c));
                    }else if(field.getType().getSimpleName().equalsIgnoreCase("Boolean")){
                        cv.put(key, (boolean) field.get(c));
                    }else if(field.getType().getSimpleName().equals("long")){
                        cv.put(key, (long) field.get(c));
                    }else{
                        cv.put(key, field.get(c).toString());
                    }
                }catch (Exception e){  }
            }
        }
        String where = ""; List<String> args = new ArrayList<String>();
        for (String k: keys){
            try{
                Field field = c.getClass().getDeclaredField(k);
                field.setAccessible(true);
                // The argument and the matching "k=? and " are added inside the same try after the
                // value is read. A key whose value can't be read therefore adds neither, and
                // placeholders stay paired with arguments.
                args.add(field.get(c).toString());
                where += k + "=? and ";
            }catch (Exception e){ }
        }
        where = where.substring(0, where.length() -5);
        // For example, keys {"_id","name"} give "_id=? and name=? and ", and dropping the last
        // five characters leaves "_id=? and name=?".
        return db.update(table_name, cv, where, args.toArray(new String[args.size()]));
    }

    public void createTable(Class<?> class_){
        createTable(class_, true, null, null);

    }
     public ArrayList<Object> getList(Class<?> class_){
        return getList(class_, null, null);
    }
    public ArrayList<Object> getList(Class<?> class_, String where, String[] args ){
        return getList(class_, where, args, null);
    }
    /**
     * Maps every row the same way as Get. A row whose mapping throws is printed and skipped while
     * the loop continues. No match gives an empty list rather than null.
     */
    public ArrayList<Object> getList(Class<?> class_, String where, String[] args, String orderBy){
        ArrayList<Object> cs = new ArrayList<Object>();
        String tableName = class_.getSimpleName();
        cursor = db.query(tableName, null, where, args, null, null, orderBy);
        if(cursor != null && cursor.moveToFirst()){
            int columns = cursor.getColumnCount();
            do {
                try {
                    Object c = class_.newInstance();
                    for(int i = 0; i < columns; i++){
                        Field field = class_.getDeclaredField(cursor.getColumnName(i));//column name = name fields
                        field.setAccessible(true);
                        switch (field.getType().getSimpleName()){
                            case "String": field.set(c, cursor.getString(i)); break;
                            case "int":    field.setInt(c, cursor.getInt(i)); break;
                            case "Integer": field.set(c, cursor.getInt(i)); break;
                            case "long":   field.setLong(c, cursor.getLong(i)); break;
                            case "Long":   field.set(c, cursor.getLong(i)); break;
                            case "boolean": field.setBoolean(c, cursor.getInt(i) > 0); break;
                            case "Boolean": field.set(c, cursor.getInt(i) > 0); break;
                            case "double": field.setDouble(c, cursor.getDouble(i)); break;
                            default: break;
                        }
                    }
                    cs.add(c);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } while(cursor.moveToNext());
        }
        if(cursor != null) cursor.close();
        return cs;
    }

    public long Remove(Object c){
        return Remove(c, null);
    }
    public void execSQL(String query){
        execSQL(query,null);
    }
    /**
     * Non-null args are bound to the statement's placeholders. A failing statement is printed and
     * swallowed either way, so the caller gets no signal of failure.
     */
    public void execSQL(String query, String[] args){
        try{
            if(args != null){
                db.execSQL(query, args);
                return;
            }
            db.execSQL(query);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public long Remove(String[] keys){
        return Remove(null, keys);
    }
    /**
     * Deletes the row in c's class table that matches c's key field values; the clause is built
     * the same way as in Update. Returns the number of deleted rows.
     */
    public long Remove(Object c, String[] deletekeys){
        if(deletekeys == null){
            deletekeys = new String[]{"_id"};
        }
        if(c == null){
            c = this;
        }
        String where = "";
        List<String> args = new ArrayList<String>();
        for (String k: deletekeys){
            try{
                Field field = c.getClass().getDeclaredField(k);
                field.setAccessible(true);
                args.add(field.get(c).toString());
                where += k + "=? and ";
            }catch (Exception e){ e.printStackTrace(); }
        }
        where = where.substring(0, where.length() - 5);
        return db.delete(c.getClass().getSimpleName(), where, args.toArray(new String[args.size()]));
    }
    public long Remove(Class model, String where, String[] args){
        return db.delete(model.getSimpleName(),where,args);
    }
    public long RawRemove(String model, String where){
        return db.delete(model,where,null);
    }


    public long Insert(Object c){
        return Insert(c, null);
    }

    public long Insert(Object c, String[] keys){
       return Insert(c,keys, null);
    }
    /**
     * Inserts every field of c that is not a key and has no "$" in its name into table_name, or
     * into the class's simple name when table_name is null. Key columns such as "_id" are left out
     * of the insert. Returns the new row id, or -1 when SQLite reports an error.
     */
    public long Insert(Object c, String[] keys, String table_name){
        if(keys == null){
            keys = new String[]{"_id"};
        }
        if(c == null){
            c = this;
        }
        Field[] fields = c.getClass().getDeclaredFields();
        if(table_name == null){
            table_name = c.getClass().getSimpleName();
        }
        ContentValues cv = new ContentValues();
        for(Field field : fields){
            String key = field.getName().trim();
            field.setAccessible(true);
            boolean isPrimary = false;
            for (String k: keys){
                if(k.equals(key)){ isPrimary = true; break; }
            }
            if(!(key.contains("$") || key.equals("") || isPrimary)){
                try{
                    // Only primitive int is stored as an int here, so an Integer field is stored
                    // as text through toString. boolean, long and double keep their types. A null
                    // or unreadable value drops the field.
                    if(field.getType().getSimpleName().equals("int")){
                        cv.put(key, (int) field.get(c));
                    }else if(field.getType().getSimpleName().equalsIgnoreCase("Boolean")){
                        cv.put(key, (boolean) field.get(c));
                    }else if(field.getType().getSimpleName().equals("long")){
                        cv.put(key, (long) field.get(c));
                    }else if(field.getType().getSimpleName().equals("double")){
                        cv.put(key, (double) field.get(c));
                    }else{
                        cv.put(key, field.get(c).toString());
                    }
                }catch (Exception e){ }
            }
        }

        return db.insert(table_name, null, cv);
    }
    /**
     * Builds one CREATE TABLE IF NOT EXISTS statement from the declared fields, then one CREATE
     * INDEX statement per indexed field. The field named primary_key ("_id" by default) gets
     * PRIMARY KEY, plus AUTOINCREMENT when auto_increment is true.
     */
    public void createTable(Class<?> class_, boolean auto_increment, String primary_key, String[] index_keys) {
        if(primary_key == null){
            primary_key = "_id";
        }
        if(index_keys == null){
            index_keys = new String[]{"_id"};
        }
        List<String> indexs;
        Field[] fields = class_.getDeclaredFields();
        String table_name = class_.getSimpleName();
        String query = "CREATE TABLE IF NOT EXISTS \"" + table_name + "\"(\n";
        indexs = new ArrayList<String>();
        for(Field field : fields){
            String key = field.getName().trim();
            field.setAccessible(true);
            if(!(key.contains("$") || key.equals(""))){
                try{
                    String fieldType = convertJavaTypeToSqliteType(field.getType().getSimpleName());
                    if(key.equals(primary_key) ){
                        query +=  "\"" + key + "\" " + fieldType + " PRIMARY KEY" + (auto_increment ? " AUTOINCREMENT": "") +  "," ;
                    }else{
                        query += "\"" + key + "\" " + fieldType + ",";
                    }
                    for (String k: index_keys){
                        // Matching uses contains rather than equals. With the default index key,
                        // both "_id" and a field such as "user_id" get an index named
                        // "index_<field>".
                        if(key.contains(k)){
                            indexs.add("CREATE INDEX IF NOT EXISTS \"index_" + key + "\" ON \"" +table_name+ "\"( \"" + key + "\" )");
                            break;
                        }
                    }
                }catch (Exception e){ }
            }
        }
        // Replaces the trailing comma with the closing bracket. For example, a class Note with int
        // _id and String title gives CREATE TABLE IF NOT EXISTS "Note"( "_id" Integer DEFAULT 0
        // PRIMARY KEY AUTOINCREMENT,"title" TEXT);
        query = query.substring(0, query.length()-1) + ");";
        db.execSQL(query);
        for (String index : indexs){
            db.execSQL(index);
        }
    }
    /**
     * Names not listed are returned as the Java type name itself. A long field is therefore
     * declared "long" and a boolean field "boolean", and SQLite accepts any type name.
     */
    private String convertJavaTypeToSqliteType(String type){
        switch (type) {
            case "String": return "TEXT";
            case "Long": return "Integer DEFAULT 0";
            case "int":  return "Integer DEFAULT 0";
            case "bool": return "BOOLEAN DEFAULT 0";
            case "double": return "REAL DEFAULT 0";
            default: return type;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Re-runs only the IF NOT EXISTS statements. Tables for newly added models are created,
        // while existing tables keep their columns and data.
        db = sqLiteDatabase;
        initAllTable();
    }
}
