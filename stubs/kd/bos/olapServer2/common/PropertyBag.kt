// Stand-in for the storage engine (kd.bos.olapServer2): property bags of function parameters and results.
package kd.bos.olapServer2.common

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

open class ImmutablePropertyBag @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
        @get:JsonValue protected val map: MutableMap<String, Any?> = LinkedHashMap()) {
    open fun get(key: String): Any? = map[key]

    override fun toString() = map.toString()
}

class PropertyBag : ImmutablePropertyBag() {
    fun set(key: String, value: Any?) {
        map[key] = value
    }
}
