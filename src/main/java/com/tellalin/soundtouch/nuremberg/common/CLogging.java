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
 * Implements accessors for logging
 * 
 * This simple implementation will just log everything to a file and to logcat.
 * 
 */
public class CLogging extends Handler
{
    // private
    // -----------------------------------------------------------
    private static final String TAG = "CLogging";

    /**
     * Created once on the first enabled initializeLogback() and reused by later calls; only
     * exitLogback() clears it.
     */
    private static HandlerThread handlerThread;
    private static CLogging logger;

    private static LoggerContext mLogContext;
    private static Logger                   mLogbackInstance;

    private static Context mContext;

    // indicates logging is enabled. This is controlled by the requested logging level.
    private static boolean mIsDebuggable = false;

    // indicates the logback instance has been initialized
    private static boolean mIsLogInitialized = false;

    private static final boolean BUILD_SYSTEM_LOGGING_OVERRIDE = false;

    public static boolean USE_STARTUP_LOGGING = true;

    /**
     * Enables logging for every level except LOG_LEVEL_OFF.
     */
    private static void updateGlobalLoggingSettings(String loggingLevel) {
        // Any value other than "0" enables logging, including a string getLogbackLevel() does not
        // know. A null level throws here.
        if ( loggingLevel.equals(SoundTouchConstants.LOG_LEVEL_OFF) ) {
            mIsDebuggable = false;
        } else {
            mIsDebuggable = true;
        }
    }

    /**
     * constructor
     * @param looper
     */
    private CLogging(Looper looper)
    {
        super(looper);
    }

    /**
     * Returns false only when no log directory is available. In that case nothing is configured:
     * the context is not reset and neither the file appender nor the logcat appender is added.
     */
    private static boolean configureLogback(String logFileBaseName, String LOG_LEVEL) {

        boolean log_initialized = true;
        // fetch log dir
        File root = getLogDir(mContext);
        if (root == null) {
            log_initialized = false;
        }

        // if we still have access configure the file based log handler
        if (log_initialized) {

            // check if the log directory exists and if not create it
            if (!root.exists()) {

                // The result is not checked; getLogDir() has already tried to create the same
                // directory.
                root.mkdir();
            }

            final LoggerContext loggerContext =
                    (LoggerContext) LoggerFactory.getILoggerFactory();

            // Kept so that exitLogback() can stop this context.
            mLogContext = loggerContext;  // saved at class level.

            // reset the default context (which may already have been initialized)
            // since we want to reconfigure it
            loggerContext.reset();

            int SOUND_TOUCH_LOG_FILE_MAX_INDEX = SoundTouchConstants.LOG_FILE_MAX_INDEX;
            String SOUND_TOUCH_LOG_FILE_MAX_SIZE = SoundTouchConstants.LOG_FILE_MAX_SIZE;

            // This is an exact, case-sensitive match. The watch keeps at most the active file plus
            // one 5MB archive, about 10MB. Other names keep the active file plus archives 1..3 of
            // 10MB each, about 40MB.
            if (logFileBaseName.equals(NurembergConstants.LOGBACK_WATCH_NAME)) { // smaller limits for the watch
                SOUND_TOUCH_LOG_FILE_MAX_INDEX = SoundTouchConstants.LOG_FILE_MAX_INDEX_WATCH;
                SOUND_TOUCH_LOG_FILE_MAX_SIZE = SoundTouchConstants.LOG_FILE_MAX_SIZE_WATCH;
            }

            final String LOG_DIR = root.getAbsolutePath();

            final RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<ILoggingEvent>();
            rfAppender.setAppend(true);
            rfAppender.setContext(loggerContext);
            // The active file name looks like "SoundTouchLogs/SoundTouchLog-Watch.txt"; the
            // pattern below names archives "SoundTouchLog-Watch.1.txt" and so on.
            rfAppender.setFile(LOG_DIR + File.separator + SoundTouchConstants.LOG_FILE_NAME + "-" + logFileBaseName + ".txt");

            final SizeBasedTriggeringPolicy<ILoggingEvent> triggerPolicy =  new SizeBasedTriggeringPolicy<ILoggingEvent>();
            triggerPolicy.setMaxFileSize(SOUND_TOUCH_LOG_FILE_MAX_SIZE);
            triggerPolicy.setContext(loggerContext);
            // Both policies and the encoder are started before rfAppender.start(), so the appender
            // starts with ready parts.
            triggerPolicy.start();

            final FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
            rollingPolicy.setContext(loggerContext);
            rollingPolicy.setParent(rfAppender);
            rollingPolicy.setFileNamePattern(LOG_DIR + File.separator + SoundTouchConstants.LOG_FILE_NAME + "-" + logFileBaseName + ".%i.txt");
            rollingPolicy.setMinIndex(SoundTouchConstants.LOG_FILE_MIN_INDEX);
            rollingPolicy.setMaxIndex(SOUND_TOUCH_LOG_FILE_MAX_INDEX);
            rollingPolicy.start();

            rfAppender.setTriggeringPolicy(triggerPolicy);
            rfAppender.setRollingPolicy(rollingPolicy);

            final PatternLayoutEncoder patternLayoutEncoder = new PatternLayoutEncoder();
            patternLayoutEncoder.setPattern(SoundTouchConstants.LOG_ENCODER_PATTERN);
            patternLayoutEncoder.setContext(loggerContext);
            patternLayoutEncoder.start();

            rfAppender.setEncoder(patternLayoutEncoder);

            rfAppender.start();

            final LogcatAppender lcAppender = new LogcatAppender();
            lcAppender.setContext(loggerContext);
            // The same started encoder serves both appenders, so logcat and file lines share one
            // pattern.
            lcAppender.setEncoder(patternLayoutEncoder);
            lcAppender.start();

            final ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            // An unknown level maps to OFF here, while mIsDebuggable stays true. For example, "7"
            // passes every CLogging check, but nothing is written.
            rootLogger.setLevel(getLogbackLevel(LOG_LEVEL));
            rootLogger.addAppender(rfAppender);
            rootLogger.addAppender(lcAppender);
        }

        return log_initialized;
    }

    /**
     * Maps the logging level string to a logback level.
     */
    static Level getLogbackLevel(String LOG_LEVEL) {

        // Any string outside "0".."5" falls through to OFF. A null string throws in the switch.
        Level retValue = Level.OFF;

        switch( LOG_LEVEL ) {
            case "0": // no logging
                retValue = Level.OFF;
                break;
            case "1":
                retValue = Level.ERROR;
                break;
            case "2":
                retValue = Level.WARN;
                break;
            case "3":
                retValue = Level.INFO;
                break;
            case "4":
                retValue = Level.DEBUG;
                break;
            case "5":
                // Only "5" lets v() output through, because v() logs at trace and "4" (DEBUG)
                // filters it.
                retValue = Level.ALL;
                break;
        }

        return retValue;
    }

    /**
     * Method is called to initialize the log file system.
     * @param context
     */
    public static void initializeLogback(Context context, String logFileBaseName, String LOG_LEVEL)
    {
        updateGlobalLoggingSettings(LOG_LEVEL);

        // only enable logging if a logging level other than off was requested
        if (mIsDebuggable) {
            try {

                // Must be set before configureLogback(), because getLogDir() reads mContext.
                mContext = context;

                if ( !configureLogback(logFileBaseName, LOG_LEVEL))
                {
                    // An early return also skips creating the handler thread below.
                    return;
                }

                // create instance for writing messages to the log file
                mLogbackInstance = LoggerFactory.getLogger(SoundTouchConstants.LOG_INSTANCE_NAME);

                mIsLogInitialized = true;
            }
            catch (Exception ex) {
                // A failure leaves mIsLogInitialized unchanged, so the message methods stay
                // silent, but the handler thread is still created.
                ex.printStackTrace();
            }

            if (handlerThread == null) {

                handlerThread = new HandlerThread("LoggingThread");
                handlerThread.start();
                logger = new CLogging(handlerThread.getLooper());
            }
        }
    }

    /**
     * Returns the directory where all logs will be stored.
     */
    private static File getLogDir(Context context) {

        File retDir = null;

        try {
            final String state = Environment.getExternalStorageState();

            // Without mounted external storage, null is returned and neither file nor logcat
            // logging is set up.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {

                return retDir; // media is absent or denied
            }

            // fetch the root directory where users files will be stored.
            final File extDirRoot = context.getExternalFilesDir(null);

            // getExternalFilesDir() can return null, for example when the storage is unavailable.
            if (extDirRoot != null && extDirRoot.canWrite()) {
                // create directory object representing logs directory
                retDir = new File(extDirRoot, SoundTouchConstants.LOG_FILE_DIRECTORY);
                if (!retDir.exists()) {

                    // The result is not checked; retDir is returned even if creation failed.
                    retDir.mkdir();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return retDir;
    }

    /**
     * shutdown the logging handler
     */
    public static void exitLogback()
    {
        mContext = null;
        if (handlerThread != null)
        {
            handlerThread.quit();
            handlerThread = null;
        }
        // The context is stopped only after a full initialization; otherwise mLogContext may stay
        // set.
        if (mIsLogInitialized) {
            mLogContext.stop();
            mLogContext = null;
        }
        mIsLogInitialized = false;
        logger = null;
    }

    /**
     * set the application into debug mode
     * 
     * @param isDebuggable
     */
    public static void setIsDebuggable(boolean isDebuggable)
    {
        // This only gates output. It cannot turn logging on without a successful
        // initializeLogback(), since every message method also requires mIsLogInitialized.
        mIsDebuggable = isDebuggable;
    }

    /**
     * Provides a logging entry for information level items
     * 
     * @param messageTag - identifier used to tag message
     * @param messageText
     */
    public static void i(String messageTag, String messageText)
    {
        // Both flags are required; mIsLogInitialized also guarantees that mLogbackInstance is set.
        if (mIsDebuggable && mIsLogInitialized)
        {
            mLogbackInstance.info(messageTag + ": " + messageText);
        }
    }

    /**
     * Provides a logging entry for error items
     * 
     * @param errorMessage - error message text
     * @param e - exception
     */
    public static void e(String messageTag, String errorMessage, Exception e)
    {
        if (mIsDebuggable && mIsLogInitialized)
        {
            // The exception is concatenated as its toString() with no stack trace, directly after
            // the text with no separator. A null e appends "null".
            mLogbackInstance.error(messageTag + ": " + errorMessage + e);
        }
    }

    /**
     * Simpler version of the above
     *
     * @param errorMessage - error message text
     */
    public static void e(String messageTag, String errorMessage)
    {
        if (mIsDebuggable && mIsLogInitialized)
        {
            mLogbackInstance.error(messageTag + ": " + errorMessage);
        }
    }

    /**
     * Provides a logging entry for debugging items
     * 
     * @param messageTag - identifier used to tag message
     * @param debugMessage - debug message string
     */
    public static void d(String messageTag, String debugMessage)
    {
        if (mIsDebuggable && mIsLogInitialized)
        {
            mLogbackInstance.debug(messageTag + ": " + debugMessage);
        }
    }

    /**
     * Provides a logging entry for verbose items
     * 
     * @param messageTag
     * @param messageText
     */
    public static void v(String messageTag, String messageText)
    {
        if (mIsDebuggable && mIsLogInitialized)
        {
            mLogbackInstance.trace(messageTag + ": " + messageText);
        }
    }

    /**
     * Provides a logging entry for warning items
     * 
     * @param messageTag - identifier used to tag message
     * @param messageText - warning as text
     */
    public static void w(String messageTag, String messageText)
    {
        if (mIsDebuggable && mIsLogInitialized)
        {
            mLogbackInstance.warn(messageTag + ": " + messageText);
        }
    }
}
