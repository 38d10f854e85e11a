/*
 * Configures logback for the app and exposes static helpers that prefix each message with a tag.
 * init must run first. A level string other than "0" enables logging, and setupLogback attaches a
 * size-rolling file appender and a logcat appender to the root logger; started is set only once
 * that setup succeeds. Every log helper is a no-op until then. shutdown quits the background
 * thread, stops the logger context and clears started.
 */
package com.tellalin.soundtouch.nuremberg.common;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File and console logging; a level of "0" disables it.
 */
public class SoundTouchLogger extends Handler {
    /**
     * Set only after setupLogback succeeded and the tagged logger exists; together with
     * loggingEnabled it guards every log helper.
     */
    private static boolean started = false;
    private static LoggerContext loggerContext;
    private static Logger logger;
    private static boolean loggingEnabled = false;
    private static Context appContext;
    private static HandlerThread loggingThread;

    private SoundTouchLogger(Looper looper) {
        super(looper);
    }

    /**
     * Returns false, touching no logback state, when no writable external directory exists.
     */
    private static boolean setupLogback(String name, String level) {
        File logDir = getLogDirectory(appContext);

        boolean success = logDir != null;
        if (success) {
            if (!logDir.exists()) {
                logDir.mkdir();
            }

            loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            // Resetting drops the appenders and levels left by any earlier init, so calling init
            // again does not attach the appenders twice.
            loggerContext.reset();

            String maxFileSize = "10MB";
            int historyCount = SoundTouchConstants.LOG_FILE_MAX_INDEX;
            // A "Watch" name rolls over at 5MB and uses the Watch history count; every other name
            // rolls over at 10MB and uses the default count.
            if(name.equals("Watch")) {
                maxFileSize = "5MB";
                historyCount = SoundTouchConstants.LOG_FILE_MAX_INDEX_WATCH;
            }

            String destDir = logDir.getAbsolutePath();
            RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
            fileAppender.setAppend(true);
            fileAppender.setContext(loggerContext);
            fileAppender.setFile(destDir + File.separator + "SoundTouchLog-" + name + ".txt");

            SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy = new SizeBasedTriggeringPolicy<>();
            triggerPolicy.setMaxFileSize(maxFileSize);
            triggerPolicy.setContext(loggerContext);
            triggerPolicy.start();

            // Rolled files take indices from LOG_FILE_MIN_INDEX to historyCount in the pattern's
            // %i slot; on each rollover the file at the highest index is dropped.
            FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
            rollingPolicy.setContext(loggerContext);
            rollingPolicy.setParent(fileAppender);
            rollingPolicy.setFileNamePattern(destDir + File.separator + "SoundTouchLog-" + name + ".%i.txt");
            rollingPolicy.setMinIndex(SoundTouchConstants.LOG_FILE_MIN_INDEX);
            rollingPolicy.setMaxIndex(historyCount);
            rollingPolicy.start();

            fileAppender.setTriggeringPolicy(triggerPolicy);
            fileAppender.setRollingPolicy(rollingPolicy);

            PatternLayoutEncoder encoder = new PatternLayoutEncoder();

            encoder.setPattern("%d{MMM d HH:mm:ss.SSS} [%thread] %-5level %logger{35} - %msg%n");
            encoder.setContext(loggerContext);
            encoder.start();

            fileAppender.setEncoder(encoder);

            fileAppender.start();

            LogcatAppender consoleAppender = new LogcatAppender();
            consoleAppender.setContext(loggerContext);
            // The same started encoder formats both the file output and the logcat output.
            consoleAppender.setEncoder(encoder);
            consoleAppender.start();

            ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
            // "STLog" gets no level or appenders of its own here, so it inherits this root level
            // and both appenders.
            rootLogger.setLevel(toLogLevel(level));
            rootLogger.addAppender(fileAppender);
            rootLogger.addAppender(consoleAppender);
        }

        return success;
    }

    /**
     * level must not be null, since parseEnabled calls equals on it.
     */
    public static void init(Context context, String name, String level) {
        parseEnabled(level);
        if (loggingEnabled) {
            try {
                appContext = context;

                // This return leaves init before the logging thread is created. An exception from
                // setup is only printed, which leaves started false but still starts the thread.
                if (!setupLogback(name, level)) {
                    return;
                }
                logger = LoggerFactory.getLogger("STLog");

                started = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (loggingThread == null) {
                loggingThread = new HandlerThread("LoggingThread");
                loggingThread.start();
                new SoundTouchLogger(loggingThread.getLooper());
            }

        }
    }

    private static void parseEnabled(String levelString) {
        if(levelString.equals("0")) {
            loggingEnabled = false;
            return;
        }
        loggingEnabled = true;
    }

    /**
     * loggingEnabled is left as it was; clearing started alone silences the log helpers until the
     * next init.
     */
    public static void shutdown() {
        appContext = null;

        if (loggingThread != null) {
            loggingThread.quit();
            loggingThread = null;
        }

        // Skipped when setup never completed, since loggerContext can then be null.
        if (started) {
            loggerContext.stop();
            loggerContext = null;
        }

        started = false;
    }

    /**
     * Returns a SoundTouchLogs folder under the app-specific external files directory. It returns
     * null when storage is not mounted, when that directory is missing or not writable, or when an
     * exception occurs. The folder is returned even if mkdir fails.
     */
    private static File getLogDirectory(Context context) {
        File logDir = null;
        try {
            boolean isWriteable = false;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File root = context.getExternalFilesDir(null);
                if (root != null) {
                    isWriteable = root.canWrite();

                    if (isWriteable) {
                        logDir = new File(root, "SoundTouchLogs");
                        if (!logDir.exists()) {
                            logDir.mkdir();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return logDir;
    }

    /**
     * Example: "3" gives INFO, so debug and trace calls are dropped. An unknown string such as "7"
     * still enables logging in parseEnabled but maps to OFF here, so nothing is written.
     */
    static Level toLogLevel(String level) {
        switch (level) {
            case "1":
                return Level.ERROR;
            case "2":
                return Level.WARN;
            case "3":
                return Level.INFO;
            case "4":
                return Level.DEBUG;
            case "5":
                return Level.ALL;
        }
        return Level.OFF;
    }

    public static void logInfo(String tag, String msg) {
        if (loggingEnabled && started) {
            logger.info(tag + ": " + msg);
        }
    }

    public static void logDebug(String tag, String msg) {
        if (loggingEnabled && started) {
            logger.debug(tag + ": " + msg);
        }
    }

    /**
     * The exception's string form is appended straight after msg, with no separator.
     */
    public static void logDebugException(String tag, String msg, Exception e) {
        if (loggingEnabled && started) {
            logger.debug(tag + ": " + msg + e);
        }
    }

    public static void logError(String tag, String msg) {
        if (loggingEnabled && started) {
            logger.error(tag + ": " + msg);
        }
    }

    public static void logWarning(String tag, String msg) {
        if (loggingEnabled && started) {
            logger.warn(tag + ": " + msg);
        }
    }

    /**
     * Logs at trace level, which is written only at level "5" (ALL).
     */
    public static void logVerbose(String tag, String msg) {
        if (loggingEnabled && started) {
            logger.trace(tag + ": " + msg);
        }
    }
}
