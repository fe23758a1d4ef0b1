package fr.aldalio.app.helper;

/**
 * Static access to TraceHelperKT for Java (and Kotlin) callers: the short class name and the
 * name of the calling method, for log tags.
 */
public class TraceHelper {

    public static String getClass(String className) {
        return TraceHelperKT.INSTANCE.getClass(className);
    }

    public static String getMethodName() {
        return TraceHelperKT.INSTANCE.getMethodName();
    }
}
