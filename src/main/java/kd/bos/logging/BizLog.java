/*
 * Writes messages at INFO through one shared Log; the tags argument is ignored.
 */
package kd.bos.logging;

public class BizLog {
    private static Log logger = LogFactory.getLog(BizLog.class);

    public static void log(String msg){
        logger.info(msg);
    }

    public static void log(LogTags tags,String msg){
        logger.info(msg);
    }
}
