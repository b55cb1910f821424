package kd.bos.logging;

import kd.bos.logging.logback.LogbackFactory;
import kd.bos.logging.logback.LogbackSlowLogger;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统日志工厂类，获取 {@link Log} 日志对象。
 * <p>
 * 通过静态方法 {@code getLog(xxx)} 获取缺省（{@code Logback}）日志对象。如果希望使用其他日志框架，需要在
 * 运行时参数 {@code VM Options} 中加入：{@code -Dlogfactory.className=className}，其中参数 className 值为继承
 * {@code LogFactory} 抽象类的类全名。
 * <p>
 * <br />欲使用缺省日志实现，不需设置运行时参数。
 */
@SdkPublic
public abstract class LogFactory {
    private static final Logger logger = LoggerFactory.getLogger(LogFactory.class);

    /**
     * 默认的logback factory, className 为空时，使用 LogbackFactory
     */
    private static LogFactory factory = initFactory();

    private static final String LOGFACTORY_CLASS = "logfactory.className";

    static {
        // Runs after factory has been created, because static initializers run in source order.
        LogbackSlowLogger.init();
    }

    /**
     * 根据 Class 获取 {@link Log} 日志接口。
     * <p>
     * 建议尽量重用返回的 {@link Log}，避免非必要的获取。
     *
     * @param clazz Class 类对象，一般用 {@code className.class} 来调用
     * @return Log 日志对象
     */
    public static Log getLog(Class<?> clazz) {
        return factory._getLog(clazz.getName());
    }

    @SdkInternal
    @Deprecated
    public static Log getLog(Class<?> clazz, String appId) {
        // appId does not affect the result; the Log depends only on the class name.
        return factory._getLog(clazz.getName());
    }

    /**
     * 根据名称获取 {@link Log} 日志对象。
     * <p>
     * 建议尽量重用返回的 {@link Log}，避免非必要的获取。
     *
     * @param name 日志名
     * @return Log 日志对象
     */
    public static Log getLog(String name) {
        return factory._getLog(name);
    }

    @SdkInternal
    protected abstract Log _getLog(String name);

    private static LogFactory initFactory() {

        // When logfactory.className is unset or empty, LogbackFactory is used.
        if (isDefaultLogfactoryClass()) {
            return new LogbackFactory();
        }

        String className = System.getProperty(LOGFACTORY_CLASS);
        return createByClassName(className);
    }

    private static boolean isDefaultLogfactoryClass() {
        String className = System.getProperty(LOGFACTORY_CLASS);
        if (StringUtils.isEmpty(className)) {
            return true;
        }

        return false;
    }

    /**
     * The class must have an accessible no-argument constructor and extend LogFactory.
     */
    private static LogFactory createByClassName(String className) {
        LogFactory logFactory = null;

        try {
            Class<?> clazz = Class.forName(className);
            logFactory = (LogFactory) clazz.newInstance();
        } catch (Exception e) {
            // 输出原始异常
            logger.error("Error: Can't create LogFactory by class:" + className, e);
            logFactory = new LogbackFactory();
        }
        // Falls back to LogbackFactory when the class cannot be loaded or instantiated; the cause is
        // logged.
        return logFactory;
    }
}
