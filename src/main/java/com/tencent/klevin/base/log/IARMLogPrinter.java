/*
 * A sink that KlevinLogger feeds every log line to, with one method per level and an error
 * overload that also takes a throwable.
 */
package com.tencent.klevin.base.log;

public interface IARMLogPrinter {
    void v(String tag, String message);

    void d(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);

    void e(String tag, String message);

    void e(String tag, String message, Throwable t);

    void s(String tag, String message);
}
