package fr.aldalio.app.helper

import java.lang.reflect.Method

object TraceHelperKT {
    private var m: Method? = null

    val methodName: String
        get() {
            // Index 3 skips the stack-walking frames and this getter, giving the caller's name.
            // Adding a wrapper call shifts the result.
            return Thread.currentThread().stackTrace[3].methodName
        }

    /**
     * Looks up a non-public Throwable method by reflection. On failure m stays null.
     */
    init {
        try {
            m = Throwable::class.java.getDeclaredMethod("getStackTraceElement", Integer.TYPE)
            m!!.setAccessible(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun getMethodName(depth: Int): String? {
        var methodName: String?
        try {
            // depth + 1 skips this method's own frame, so depth 0 is the caller. Any failure,
            // including a null m, returns null.
            methodName = (m!!.invoke(Throwable(), depth + 1) as StackTraceElement).methodName
        } catch (e: Exception) {
            e.printStackTrace()
            methodName = null
        }

        return methodName
    }

    /**
     * Keeps the text after the last dot, so "a.b.C" gives "C". A name with no dot is returned
     * whole.
     */
    fun getClass(className: String): String {
        val classNameStartIndex = className.lastIndexOf(".")
        return className.substring(classNameStartIndex + 1)
    }
}
