package ch.qos.logback.core.spi;

import ch.qos.logback.core.Appender;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the place of logback-core's class of the same name, so that every logback Logger appends
 * through AyncAppenderImpl. Must come before logback-core's jar on the classpath.
 */
public class AppenderAttachableImpl<E> implements AppenderAttachable<E> {

    private final CopyOnWriteArrayList<Appender<E>> appenderList = new CopyOnWriteArrayList<>();

    private final AyncAppenderImpl ayncAppender = new AyncAppenderImpl(appenderList);

    public void addAppender(Appender<E> newAppender) {
        if (newAppender == null) {
            throw new IllegalArgumentException("Null argument disallowed");
        }
        appenderList.addIfAbsent(newAppender);
    }

    /**
     * Queues the event for the worker threads and returns the number of appenders it goes to.
     */
    public int appendLoopOnAppenders(E e) {
        int size = appenderList.size();
        if (size > 0) {
            ayncAppender.doAppend(e);
        }
        return size;
    }

    public Iterator<Appender<E>> iteratorForAppenders() {
        return appenderList.iterator();
    }

    public Appender<E> getAppender(String name) {
        if (name == null) {
            return null;
        }
        for (Appender<E> appender : appenderList) {
            if (name.equals(appender.getName())) {
                return appender;
            }
        }
        return null;
    }

    public boolean isAttached(Appender<E> appender) {
        return appender != null && appenderList.contains(appender);
    }

    public void detachAndStopAllAppenders() {
        for (Appender<E> appender : appenderList) {
            appender.stop();
        }
        appenderList.clear();
    }

    public boolean detachAppender(Appender<E> appender) {
        return appender != null && appenderList.remove(appender);
    }

    public boolean detachAppender(String name) {
        Appender<E> appender = getAppender(name);
        return appender != null && appenderList.remove(appender);
    }
}
