/*
 * Routes JSch's internal log output into the application's logging under the channel name
 * com.garmedor.jsch; setupLogger installs an instance as JSch's process-wide logger, after which
 * JSch asks isEnabled before calling log with the same level codes.
 */
package com.garmedor.vfs.internal;

import com.deltopia.util.logging.LoggerFactory;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;

public final class JSchLogger implements Logger {
    private static final com.deltopia.util.logging.Logger log = LoggerFactory.getLogger("com.garmedor.jsch");
    /**
     * Register with JSch.
     */
    public static final void setupLogger() {
        JSch.setLogger(new JSchLogger());
    }

    @Override
    public boolean isEnabled(int level) {
        switch (level) {
            case Logger.DEBUG: return log.isDebugEnabled();
            case Logger.INFO: return log.isInfoEnabled();
            case Logger.WARN: return log.isWarnEnabled();
            // Any level other than DEBUG, INFO or WARN, including JSch's ERROR and FATAL codes, is
            // treated as error, and log below maps levels the same way.
            default: return log.isErrorEnabled();
        }
    }

    @Override
    public void log(int level, String message) {
        switch (level) {
            case Logger.DEBUG: log.debug(message); break;
            case Logger.INFO: log.info(message); break;
            case Logger.WARN: log.warn(message); break;
            default: log.error(message); break;
        }
    }

}
