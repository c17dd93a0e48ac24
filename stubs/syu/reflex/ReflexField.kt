// Stand-in for the maker's reflection helpers (syu.reflex): reads and writes one declared field.
package syu.reflex

class ReflexField<T>(cls: Class<*>, name: String) {
    private val field = cls.getDeclaredField(name).apply { isAccessible = true }

    @Suppress("UNCHECKED_CAST")
    fun getFieldValue(target: Any?): T? = field.get(target) as T?

    fun setField(target: Any?, value: T?) = field.set(target, value)
}
