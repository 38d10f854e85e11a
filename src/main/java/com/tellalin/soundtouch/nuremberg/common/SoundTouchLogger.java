package com.tellalin.soundtouch.nuremberg.common;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;

/**
 * File and console logging; a level of "0" disables it.
 */
public class SoundTouchLogger extends Handler {
    private static boolean started = false;
    private static c.a.a.a.d_2 loggerContext;
    private static i.a.c_2 logger;
    private static boolean loggingEnabled = false;
    private static Context appContext;
    private static HandlerThread loggingThread;

    private SoundTouchLogger(Looper looper) {
        super(looper);
    }

    private static boolean setupLogback(String name, String level) {
        File logDir = getLogDirectory(appContext);

        boolean success = logDir != null;
        if (success) {
            if (!logDir.exists()) {
                logDir.mkdir();
            }

            loggerContext = (c.a.a.a.d_2) i.a.d_2.e();
            loggerContext.p();

            String maxFileSize = "10MB";
            int historyCount = 3;
            if(name.equals("Watch")) {
                maxFileSize = "5MB";
                historyCount = 1;
            }

            String destDir = logDir.getAbsolutePath();
            ch.qos.logback.core.rolling.b_2 fileAppender = new ch.qos.logback.core.rolling.b_2<>();
            fileAppender.e0(true);
            fileAppender.n(loggerContext);
            fileAppender.f0(destDir + File.separator + "SoundTouchLog-" + name + ".txt");

            ch.qos.logback.core.rolling.e_2 triggerPolicy = new ch.qos.logback.core.rolling.e_2<>();
            triggerPolicy.N(maxFileSize);
            triggerPolicy.n(loggerContext);
            triggerPolicy.start();

            ch.qos.logback.core.rolling.a_2 rollingPolicy = new ch.qos.logback.core.rolling.a_2();
            rollingPolicy.n(loggerContext);
            rollingPolicy.R(fileAppender);
            rollingPolicy.Q(destDir + File.separator + "SoundTouchLog-" + name + ".%i.txt");
            rollingPolicy.U(1);
            rollingPolicy.T(historyCount);
            rollingPolicy.start();

            fileAppender.i0(triggerPolicy);
            fileAppender.h0(rollingPolicy);

            c.a.a.a.g.a_2 encoder = new c.a.a.a.g.a_2();

            String pattern = "%d{MMM d HH:mm:ss.SSS} [%thread] %-5level %logger{35} - %msg%n";
            encoder.T(pattern);
            encoder.n(loggerContext);
            encoder.start();

            fileAppender.T(encoder);

            fileAppender.start();

            c.a.a.a.f.c_2 consoleAppender = new c.a.a.a.f.c_2();
            consoleAppender.n(loggerContext);
            consoleAppender.R(encoder);
            consoleAppender.start();

            c.a.a.a.c_2 rootLogger = (c.a.a.a.c_2) i.a.d_2.f("ROOT");
            rootLogger.P(toLogLevel(level));
            rootLogger.l(fileAppender);
            rootLogger.l(consoleAppender);
        }

        return success;
    }

    public static void init(Context context, String name, String level) {
        parseEnabled(level);
        if (loggingEnabled) {
            try {
                appContext = context;

                boolean success = setupLogback(name, level);
                if (!success) {
                    return;
                }
                logger = i.a.d_2.f("STLog");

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

    public static void shutdown() {
        appContext = null;

        if (loggingThread != null) {
            loggingThread.quit();
            loggingThread = null;
        }

        if (started) {
            loggerContext.stop();
            loggerContext = null;
        }

        started = false;
    }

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

    static c.a.a.a.b_2 toLogLevel(String level) {
        switch (level) {
            case "1":
                return c.a.a.a.b_2.e;
            case "2":
                return c.a.a.a.b_2.f;
            case "3":
                return c.a.a.a.b_2.g;
            case "4":
                return c.a.a.a.b_2.h;
            case "5":
                return c.a.a.a.b_2.j;
        }
        return c.a.a.a.b_2.d;
    }

    public static void logInfo(String tag, String msg) {
        if (loggingEnabled && started) {
            logger.i(tag + ": " + msg);
        }
    }

    public static void logDebug(String tag, String msg) {
        if (loggingEnabled && started) {
            logger.h(tag + ": " + msg);
        }
    }

    public static void logDebugException(String tag, String msg, Exception e) {
        if (loggingEnabled && started) {
            logger.h(tag + ": " + msg + e);
        }
    }

    public static void logError(String tag, String msg) {
        if (loggingEnabled && started) {
            logger.p(tag + ": " + msg);
        }
    }

    public static void logWarning(String tag, String msg) {
        if (loggingEnabled && started) {
            logger.o(tag + ": " + msg);
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (loggingEnabled && started) {
            logger.t(tag + ": " + msg);
        }
    }
}
