/*
 * Queues logging events per calling thread and hands them to three daemon worker threads, which
 * pass them to the configured appenders. doAppend may drop ERROR events through a reflective rate
 * limiter and enforces one cap on queued events shared by all threads. It then preprocesses the
 * event, stores it with the caller's context in that thread's queue, and schedules the thread's
 * AppendTask on a shared SetQueue. Workers poll that SetQueue, and each AppendTask drains its
 * thread's queue under a lock. A thread-end listener flushes queues left by ended threads or
 * removes them. All queues, tasks and the event count are static, so every instance shares them.
 */
package ch.qos.logback.core.spi;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.Appender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.OperationContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metric.Meter;
import kd.bos.thread.ThreadEndClear;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.LimiterUtil;
import kd.bos.util.async.SetQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * async appender
 */
public class AyncAppenderImpl {

    /**
     * Every LogEvent this instance creates holds this same list reference, so a change to the list
     * also reaches events that are still queued.
     */
    private CopyOnWriteArrayList appenderList;

    /**
     * One queue per logging thread id, created on that thread's first doAppend.
     */
    private static Map<Long, ConcurrentLinkedQueue> threadEventsMaps = new ConcurrentHashMap<>();
    /**
     * One task per thread id, created inside the same computeIfAbsent as the queue so both maps
     * hold the same keys until the thread-end listener removes both.
     */
    private static Map<Long, AppendTask> runnableMaps = new ConcurrentHashMap<>();

    /**
     * Tasks waiting for a worker; doAppend and the thread-end listener add them with putIfAbsent,
     * and the workers poll them.
     */
    private static SetQueue<AppendTask> setqueue = new SetQueue<>();

    /**
     * Cap on queued events summed over all threads, taken from a system property, default 20000.
     */
    private static final int maxqueuesize = Integer.getInteger("logback.async.maxqueuesize", 20000);

    /**
     * Incremented after each enqueue, decremented as a worker polls an event or when a thread's
     * backlog is discarded.
     */
    private static AtomicInteger totalSpanCount = new AtomicInteger(0);

    private static final Logger logger = LoggerFactory.getLogger(AyncAppenderImpl.class);

    public final static String LIMIT_CODE = "LOG_APPEND";

    public final static String LOG_LIMIT_ENABLE = "limit.log.append.enable";
    /**
     * Invoked statically with LIMIT_CODE; while it is null no limiting happens.
     */
    public volatile static Method limiterMethod;
    /**
     * Marked once for each ERROR event the limiter rejects.
     */
    public volatile static Meter logAppenderMeter;

    /**
     * Set to true on the logging thread when one of its ERROR events is rejected; nothing in this
     * class resets it.
     */
    public final static ThreadLocal<Boolean> isLimited = new ThreadLocal<>();


    static {

        final int appenderThreadCount = 3;
        for (int i = 0; i < appenderThreadCount; i++) {
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        while (true) {
                            AppendTask runnable = setqueue.poll();
                            if (runnable == null) {
                                // Waits 10 ms when no task is queued instead of spinning.
                                LockSupport.parkNanos(10000000);
                            } else {
                                runnable.run();
                            }

                        }
                    } catch (Exception e) {
                        // A failing task's stack trace is kept in a system property, the worker
                        // pauses 100 ms, and the outer loop then resumes polling, so a worker
                        // never dies.
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        pw.flush();
                        System.setProperty("monitor.logback.taskException", sw.toString());
                        LockSupport.parkNanos(100000000);
                    }
                }
            }, "LogAyncAppender-" + i);

            // Daemon threads do not keep the JVM alive at exit.
            t.setDaemon(true);
            t.start();
        }

        // Ids missing from the given set are treated as ended threads. Their pending events are
        // scheduled for delivery, and empty entries are removed from both maps.
        ThreadEndClear.addListener(threadidSet -> {
            List<Long> remove = new ArrayList<>();
            threadEventsMaps.forEach((k, v) -> {
                if (!threadidSet.contains(k)) {
                    if (v.isEmpty()) {
                        remove.add(k);
                    } else {
                        setqueue.putIfAbsent(runnableMaps.get(k));
                    }
                }
            });

            remove.forEach(k -> {
                runnableMaps.remove(k);
                threadEventsMaps.remove(k);
            });

        });
    }


    public AyncAppenderImpl(CopyOnWriteArrayList appenderList) {
        this.appenderList = appenderList;
    }

    /**
     * A rejected or discarded event returns without being queued, and only the full-cap discard
     * path still schedules the thread's task.
     */
    public void doAppend(Object e) {
        //异常日志限流

        try {
            // The limiter runs only for ILoggingEvent at ERROR, after system boot, and when
            // limit.log.append.enable is "true".
            if (e instanceof ILoggingEvent
                    && ((ILoggingEvent) e).getLevel() == Level.ERROR
                    && LimiterUtil.isSystemBootFinish()
                    && isLogLimit()) {
                if (null != limiterMethod) {
                    try {
                        // A rejection arrives as a KDException with limitOverMaxCount wrapped in
                        // InvocationTargetException. Any other throwable falls through, and the
                        // event is queued.
                        limiterMethod.invoke(null, LIMIT_CODE);
                    } catch (Throwable t) {
                        if (t instanceof InvocationTargetException) {
                            Throwable te = ((InvocationTargetException) t).getTargetException();
                            if (te instanceof KDException) {
                                if (((KDException) te).getErrorCode() == BosErrorCode.limitOverMaxCount) {
                                    //mark meter
                                    if (null != logAppenderMeter) {
                                        logAppenderMeter.mark();
                                    }
                                    if (isLimited.get() == null || !isLimited.get()) {
                                        isLimited.set(true);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e1) {
            //ignore
        }
        long threadId = Thread.currentThread().getId();

        // Creating the task inside computeIfAbsent ensures runnableMaps holds it before the final
        // putIfAbsent reads it.
        ConcurrentLinkedQueue spanLs = threadEventsMaps.computeIfAbsent(threadId, (k) -> {
            runnableMaps.put(threadId, new AppendTask(threadId));
            return new ConcurrentLinkedQueue();
        });
        int totalSpanSize = totalSpanCount.get();

        if (totalSpanSize < maxqueuesize) {
            // With the default cap, at a count between 10001 and 19999 an INFO event is dropped
            // while WARN and ERROR are still queued. Objects that are not ILoggingEvent are never
            // dropped here.
            if (totalSpanSize > maxqueuesize * 0.5) {
                // INFO, DEBUG and TRACE are dropped once more than half the cap is queued.
                if (e instanceof ILoggingEvent && ((ILoggingEvent) e).getLevel().levelInt <= Level.INFO_INT) {
                    String formattedDateTime = LocalDateTime.now().format(FORMATTER);
                    System.setProperty("log.discard.count", formattedDateTime + " discard info level logs");
                    return;
                }
            }
            // A null result drops the event and returns without scheduling.
            e = preSet(e);
            if (e == null) {
                return;
            }

            spanLs.add(new LogEvent(e, appenderList));
            totalSpanCount.incrementAndGet();
        } else {
            // When logback.async.log.block is true, the caller waits in 30 ms steps until the
            // count falls below the cap.
            if (Boolean.getBoolean("logback.async.log.block")) {
                while (totalSpanCount.get() >= maxqueuesize) {
                    LockSupport.parkNanos(30000000);
                }
                e = preSet(e);
                if (e == null) {
                    return;
                }

                spanLs.add(new LogEvent(e, appenderList));
                totalSpanCount.incrementAndGet();
            } else {
                // Otherwise this thread's whole backlog is discarded together with the current
                // event, and the shared count is reduced by the same amount.
                // Polled one by one, so events a worker takes meanwhile are not counted twice.
                int spanSize = 0;
                while (spanLs.poll() != null) {
                    spanSize++;
                }
                String formattedDateTime = LocalDateTime.now().format(FORMATTER);
                System.setProperty("log.discard.count", formattedDateTime + " discard count: " + spanSize);
                // The current event was never added, so only the drained events are subtracted.
                totalSpanCount.addAndGet(-1 * spanSize);
            }

        }

        // Reached after a normal enqueue and after a backlog discard, so the worker also runs when
        // the queue is empty.
        setqueue.putIfAbsent(runnableMaps.get(threadId));
    }

    /**
     * LoggingEvent computes caller data, thread name and MDC lazily, so reading them here fixes
     * them to the logging thread rather than the worker.
     */
    private Object preSet(Object e) {
        if (e instanceof LoggingEvent) {
            LoggingEvent _e = (LoggingEvent) e;
            _e.getCallerData();
            _e.getThreadName();
            _e.getMDCPropertyMap();
            String msg = _e.getMessage();
            String formatMsg = _e.getFormattedMessage();
            // For example, a 12000-character message is cut to its first 10240 characters followed
            // by ".......".
            int maxlength = Integer.getInteger("log.maxlength", 1024 * 10);//default 10k
            if (msg != null && msg.length() > maxlength) {
                msg = msg.substring(0, maxlength) + ".......";
                if (formatMsg.length() > maxlength) {
                    formatMsg = formatMsg.substring(0, maxlength) + ".......";
                }
                setMessage(_e, msg, formatMsg);
            } else {
                if (formatMsg != null && formatMsg.length() > maxlength) {
                    formatMsg = formatMsg.substring(0, maxlength) + ".......";
                    setMessage(_e, msg, formatMsg);
                }
            }
            // When log.filter.pwd is true, an event whose raw message contains "password" is
            // dropped.
            boolean filterPassword = Boolean.parseBoolean(System.getProperty("log.filter.pwd"));
            if (msg != null && filterPassword) {
                if (msg.contains("password")) {
                    return null;
                }
            }
        }
        return e;
    }

    /**
     * The private fields are written by reflection. On failure the error is logged and the event
     * keeps its old text.
     */
    private void setMessage(LoggingEvent _e, String msg, String formatMsg) {
        try {
            Field f = LoggingEvent.class.getDeclaredField("message");
            f.setAccessible(true);
            f.set(_e, msg);
            f = LoggingEvent.class.getDeclaredField("formattedMessage");
            f.setAccessible(true);
            f.set(_e, formatMsg);
        } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
        }
    }

    /**
     * Snapshot taken on the logging thread: the event, the "rcinfo" tag map and a copy of the
     * OperationContext.
     */
    private static class LogEvent {
        private Object event;
        private Map<String, String> taginfo = null;
        private OperationContext oc;
        private CopyOnWriteArrayList appenderList;

        LogEvent(Object o, CopyOnWriteArrayList appenderList) {
            this.event = o;
            this.taginfo = (Map<String, String>) ThreadTruck.get("rcinfo");
            this.oc = OperationContext.get();
            if (oc != null) {
                oc = oc.copy();
            }
            this.appenderList = appenderList;
        }

    }

    /**
     * Delivers the queued events of one thread id.
     */
    private static class AppendTask {
        private long threadid;

        AppendTask(long threadid) {
            this.threadid = threadid;
        }

        public void run() {
            ConcurrentLinkedQueue<Object> eventLs = threadEventsMaps.get(threadid);
            if (eventLs != null && eventLs.size() > 0) {
                try {
                    // The lock keeps two workers from draining one thread's queue at once, so its
                    // events reach the appenders in order.
                    synchronized (eventLs) {
                        if (eventLs != null && eventLs.size() > 0) {
                            // The size is read once, so events added during the drain wait for the
                            // next run, and a null poll ends it early.
                            int size = eventLs.size();
                            Map<String, String> taginfo = null;
                            OperationContext oc = null;
                            for (int i = 0; i < size; i++) {
                                LogEvent le = (LogEvent) eventLs.poll();
                                if (le == null) {
                                    break;
                                }
                                totalSpanCount.decrementAndGet();

                                // References are compared, so the context is reinstalled only when
                                // it differs from the previous event's.
                                if (le.taginfo != taginfo) {
                                    taginfo = le.taginfo;
                                    if (taginfo == null) {
                                        ThreadTruck.remove("rcinfo");
                                    } else {
                                        ThreadTruck.put("rcinfo", taginfo);
                                    }
                                }
                                if (le.oc != oc) {
                                    oc = le.oc;
                                    if (oc == null) {
                                        OperationContext.remove();
                                    } else {
                                        OperationContext.set(oc);
                                    }
                                }
                                // If an appender throws, the remaining events stay queued, the
                                // finally block clears the context, and the worker's catch records
                                // the exception.
                                for (Object appender : le.appenderList) {
                                    ((Appender) appender).doAppend(le.event);
                                }

                            }
                        }
                    }
                } finally {
                    // The worker's context is cleared, even when an appender throws, so it does
                    // not carry over to the next thread's task.
                    ThreadTruck.remove("rcinfo");
                    OperationContext.remove();
                }
            }
        }
    }

    /**
     * Formats the timestamps written to log.discard.count.
     */
    public final static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Read from the system properties on every call; default false.
     */
    public static boolean isLogLimit() {
        return Boolean.parseBoolean(System.getProperty(LOG_LIMIT_ENABLE, "false"));
    }
}
