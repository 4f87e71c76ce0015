/*
 * Keeps a short rolling debug log in a table. saveLog first prunes the table when it is stale or
 * large, then inserts the new entry inside a transaction. getAll reads entries back oldest first.
 * Levels are stored as upper-case enum names and mapped back on read.
 */
package us.talvotix.Database;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "LogModel", id = BaseColumns._ID)
public class LogModel extends Model{
    @Column(name = "Message")
    private String message;
    @Column(name = "Time")
    private long time;
    @Column(name = "Sender")
    private String sender;
    @Column(name = "Level")
    private String level;

    public enum LEVEL{HTTP, DEBUG, ERROR, INFO}

    /**
     * Any stored string that is not one of the four names reads back as DEBUG. A row saved without
     * a level holds null, and a switch on a null String throws NullPointerException.
     */
    public LEVEL getLevel(){
        LEVEL Level;
        switch (level){
            case "HTTP":
                Level = LEVEL.HTTP;
                break;
            case "DEBUG":
                Level = LEVEL.DEBUG;
                break;
            case "ERROR":
                Level = LEVEL.ERROR;
                break;
            case "INFO":
                Level = LEVEL.INFO;
                break;
            default:
                Level = LEVEL.DEBUG;
                break;
        }
        return Level;
    }
    public String getSender(){
        return sender;
    }

    public long getTime(){
        return time;
    }

    public String getMessage(){
        return message;
    }

    public void setTime(long time){
        this.time = time;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public void setLevel(LogModel.LEVEL level){
        // The enum names are already upper case, so the stored text matches the switch cases in
        // getLevel exactly.
        this.level = level.name().toUpperCase();
    }

    public void setSender(String sender){
        this.sender = sender;
    }

    public static void deleteAll(){
        new Delete().from(LogModel.class).where("_id >= 0").execute();
    }

    /**
     * The lock is the class, so two threads cannot interleave the prune and the insert. The
     * 7200000L threshold is 2 × 60 × 60 × 1000 ms.
     */
    public static synchronized void saveLog(@NonNull LEVEL level, @NonNull String sender, @NonNull String message){
        LogModel oldModel = new Select().from(LogModel.class).where("last_insert_rowid() ").executeSingle();
        long timeNow = System.currentTimeMillis();
        // журнал очищается, если последней записи больше двух часов или записей больше 1000
        if((oldModel != null && oldModel.getTime()+7200000L < timeNow) ||
                new Select().from(LogModel.class).execute().size() > 1000){
            // Pruning happens before the insert, so after a clear the table holds only the entry
            // about to be written.
            deleteAll();
        }
        // If save throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
        // back.
        ActiveAndroid.beginTransaction();
        try{
            LogModel newModel = new LogModel();
            newModel.setMessage(message);
            newModel.setTime(timeNow);
            newModel.setSender(sender);
            newModel.setLevel(level);
            newModel.save();
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static ArrayList<LogModel> getAll(){
        ArrayList <LogModel> result = new ArrayList<>();
        ActiveAndroid.beginTransaction();
        try{
            // At most 1000 rows, oldest first. With no rows, the empty list made above is
            // returned, never null.
            List <LogModel> list = new Select().from(LogModel.class).orderBy("_id ASC").limit(1000).execute();
            if (list!=null && list.size()>0){
                result = new ArrayList<>(list);
            }
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
        return  result;
    }
}
