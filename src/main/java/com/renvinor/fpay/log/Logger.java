/*
 * Contract for leveled logging, reading the kept log text and printing exceptions.
 */
package com.renvinor.fpay.log;

public interface Logger
{

    public void error(String message);

    public void info(String message);

    public void debug(String message);

    public String getLog();

    public void printStackTrace(Throwable e);
}
