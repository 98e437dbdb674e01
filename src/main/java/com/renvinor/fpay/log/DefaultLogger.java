/*
 * Prints each message to standard output with a level prefix and keeps recent messages, newest
 * first, in one static buffer shared by every instance; getLog returns that buffer's text and
 * stack traces are left to Throwable.printStackTrace.
 */
package com.renvinor.fpay.log;

public class DefaultLogger implements Logger
{
    private static final StringBuffer log = new StringBuffer();

    public void error(String message)
    {
        record("Error", message);
    }

    public void info(String message)
    {
        record("Info", message);
    }

    public void debug(String s)
    {
        record("Debug", s);
    }

    public String getLog()
    {
        return log.toString();
    }

    public void printStackTrace(Throwable e)
    {
        e.printStackTrace();
    }

    private static void record(String prefix, String message)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix).append(" > ").append(message);
        System.out.println(sb.toString());
        // remove old records if necessary
        if ( log.length() + sb.length() > 4096) {
            // Once the buffer would pass 4096 characters, only its first 2048, which are the
            // newest entries, are kept; the cut is by character count, not by entry.
            log.delete(Math.min(2048, log.length()), log.length());
        }
        sb.append("\n");
        log.insert(0, sb.toString());
    }
}
