/*
 * Stand-in for WorkManager's Data (androidx.work): the key-value map that a request carries to its
 * worker and that a worker answers with. Null values are left out.
 */
package androidx.work

class Data(values: Map<String, Any>) {

    val keyValueMap: Map<String, Any> = LinkedHashMap(values)

    class Builder {
        private val values = LinkedHashMap<String, Any>()

        fun putAll(values: Map<String, Any?>): Builder {
            // Any value type is kept, unlike WorkManager's Builder, which throws for unsupported
            // types.
            values.forEach { (key, value) -> if (value != null) this.values[key] = value }
            return this
        }

        fun build(): Data = Data(values)
    }
}
