/*
 * Finds caller method names for logging, either by scanning the thread's stack or through
 * reflective access to Throwable's per-frame lookup, and strips package prefixes from class names.
 */
package fr.aldalio.app.helper

import java.lang.reflect.Method

object TraceHelperKT {
    private var m: Method? = null

    fun getMethodName(): String {
        // The caller is the frame right after this helper's own (and TraceHelper's, which
        // delegates here), whatever stack-walking frames the runtime puts on top.
        val stack = Thread.currentThread().stackTrace
        val own = stack.indexOfLast { it.className == javaClass.name || it.className == TraceHelper::class.java.name }
        return stack[own + 1].methodName
    }

    init {
        try {
            // If this lookup fails, m stays null and getMethodName(depth) returns null.
            m = Throwable::class.java.getDeclaredMethod("getStackTraceElement", Integer.TYPE)
            m!!.setAccessible(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getMethodName(depth: Int): String? {
        var methodName: String?
        try {
            // depth + 1 skips this method's own frame, so depth 0 names its caller.
            methodName = (m!!.invoke(Throwable(), depth + 1) as StackTraceElement).methodName
        } catch (e: Exception) {
            e.printStackTrace()
            methodName = null
        }

        return methodName
    }

    fun getClass(className: String): String {
        // With no dot, lastIndexOf gives -1 and the whole string is returned.
        val classNameStartIndex = className.lastIndexOf(".")
        return className.substring(classNameStartIndex + 1)
    }
}
