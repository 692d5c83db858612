/*
 * Keeps the ApplicationContext in a static field once Spring calls setApplicationContext, so that
 * static helpers such as LockUtil and ServiceInfo can fetch beans by type. Lookups work only after
 * this class has been set up as a bean.
 */
package org.zj2.lite.spring;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.ResolvableType;

/**
 * 持有Spring上下文
 */
public class SpringUtil implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return context.getBeansOfType(type);
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * type实现genericInterface时，第index个泛型参数绑定的类
     */
    public static Class<?> getGenericType(Class<?> type, Class<?> genericInterface, int index) {
        // For example, LinesExportHandler extends AsyncExportTaskHandler<List<String>>, so asking
        // for index 0 of that class resolves to List. The result is null when the argument can't
        // be resolved.
        return ResolvableType.forClass(type).as(genericInterface).resolveGeneric(index);
    }
}
