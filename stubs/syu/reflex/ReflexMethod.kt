// Stand-in for the maker's reflection helpers (syu.reflex): calls a method found by name and arguments.
package syu.reflex

import java.lang.reflect.Method

class ReflexMethod<T>(private val name: String) {
    private var cls: Class<*>? = null
    private var target: Any? = null
    private var args: Array<out Any?> = emptyArray()

    fun setupClass(cls: Class<*>) = apply { this.cls = cls }

    fun target(target: Any?) = apply { this.target = target }

    fun params(vararg args: Any?) = apply { this.args = args }

    /** The method's result, or null when no such method takes these arguments or it throws. */
    @Suppress("UNCHECKED_CAST")
    fun call(): T? = try {
        find()?.run { isAccessible = true; invoke(target, *args) as T? }
    } catch (e: Exception) {
        null
    }

    private fun find(): Method? {
        var c = cls ?: target?.javaClass
        while (c != null) {
            c.declaredMethods.firstOrNull { m ->
                m.name == name && m.parameterTypes.size == args.size &&
                        m.parameterTypes.indices.all { fits(m.parameterTypes[it], args[it]) }
            }?.let { return it }
            c = c.superclass
        }
        return null
    }

    private fun fits(type: Class<*>, arg: Any?): Boolean =
        if (arg == null) !type.isPrimitive
        else (if (type.isPrimitive) type.kotlin.javaObjectType else type).isInstance(arg)
}
