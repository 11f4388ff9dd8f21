/*
 * Stand-in for the xUtils library, written from this app's calls: the checked error of every
 * DbUtils operation, wrapping the SQLite or reflection failure behind it.
 */
package com.lidroid.xutils.exception;

/**
 * Only the cause constructor is here; xUtils' DbException also takes a message.
 */
public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause);
    }
}
