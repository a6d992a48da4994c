/*
 * Adapts Gson to DataSerializer for one class, turning single objects and lists into JSON and
 * back. The Gson instance is built lazily on first use and then reused. The list methods take a
 * TypeToken because the element type is erased at runtime.
 */
package com.zalrobex.sdk.core.domain.serializer

import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.DataSerializer
import com.zalrobex.weplansdk.SerializerRegistry
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

internal class GsonSerializer<T>(private val clazz: Class<T>): DataSerializer<T> {

    private val gson: Gson by lazy {
        GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .apply {
                SerializerRegistry.get(clazz)?.let {
                    registerTypeHierarchyAdapter(clazz, it)
                }
            }
            .create()
    }

    override fun serialize(data: T): String = gson.toJson(data, clazz)

    override fun serializeList(list: List<T>, typeToken: TypeToken<List<T>>): String = gson.toJson(list, typeToken.type)

    override fun deserialize(json: String) = gson.fromJson(json, clazz)

    /**
     * Unlike deserialize, malformed list JSON is logged and yields an empty list instead of
     * throwing.
     */
    override fun deserializeList(json: String, typeToken: TypeToken<List<T>>): List<T> = try {
        gson.fromJson(json, typeToken.type)
    } catch (t: Exception) {
        Logger.Log.error(t, "Error deserializing ${object : TypeToken<List<T>>() {}.type}")
        ArrayList<T>()
    }
}
