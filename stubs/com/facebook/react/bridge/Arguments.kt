// Stand-in for React Native's bridge maps and arrays, whose native ones don't load on a JVM:
// backed by a HashMap and an ArrayList.
package com.facebook.react.bridge

interface ReadableMap {
    fun getString(name: String): String?
    fun getMap(name: String): ReadableMap?
    fun getBoolean(name: String): Boolean
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putBoolean(key: String, value: Boolean)
    fun putMap(key: String, value: ReadableMap?)
}

interface WritableArray {
    fun pushString(value: String?)
    fun size(): Int
    fun getString(index: Int): String?
}

object Arguments {
    fun createMap(): WritableMap = MapImpl()

    fun createArray(): WritableArray = ArrayImpl()

    private class MapImpl : WritableMap {
        private val values = HashMap<String, Any?>()

        // getBoolean on a missing key throws NullPointerException from the cast in this stub,
        // where React Native's native map throws NoSuchKeyException.
        override fun getString(name: String) = values[name] as String?
        override fun getMap(name: String) = values[name] as ReadableMap?
        override fun getBoolean(name: String) = values[name] as Boolean
        override fun putString(key: String, value: String?) { values[key] = value }
        override fun putBoolean(key: String, value: Boolean) { values[key] = value }
        override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
        override fun toString() = values.toString()
    }

    private class ArrayImpl : WritableArray {
        private val values = ArrayList<String?>()

        override fun pushString(value: String?) { values.add(value) }
        override fun size() = values.size
        override fun getString(index: Int) = values[index]
        override fun toString() = values.toString()
    }
}
