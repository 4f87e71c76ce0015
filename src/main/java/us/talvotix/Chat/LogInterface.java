package us.talvotix.Chat;

/**
 * Single callback for passing a log line to whoever implements it.
 */
public interface LogInterface {
    void writeLog(String log);
}
