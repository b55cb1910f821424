/*
 * Writes one line at each level through LogFactory's Log, plus one BizLog and one SlowLogger line,
 * then sleeps half a second so the daemon workers can append before the JVM exits.
 */
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.slowlog.SlowLogger;

public class LogExample {
    private static final Log log = LogFactory.getLog(LogExample.class);

    public static void main(String[] args) throws InterruptedException {
        log.debug("not shown: the XML sets INFO");
        log.info("an info line");
        log.warn("a warn line");
        log.error(new IllegalStateException("an error line"));
        BizLog.log("a BizLog line");
        SlowLogger.log("a slow operation");
        // Appending is asynchronous, on daemon workers.
        Thread.sleep(500);
    }
}
