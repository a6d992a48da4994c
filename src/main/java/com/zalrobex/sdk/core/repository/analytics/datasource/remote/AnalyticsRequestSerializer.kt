/*
 * Builds the outgoing JSON body for an analytics request, and a null request still produces an
 * empty object. It writes app_instance_id, adds user_id only when present and adds user_properties
 * only when the list is non-empty. Events are serialized through a private Gson that sends each
 * one to RemoteAnalyticsEventSerializer. The non_personalized_ads flag comes last.
 */
package com.zalrobex.sdk.core.repository.analytics.datasource.remote

import com.zalrobex.weplansdk.AnalyticsEvent
import com.zalrobex.weplansdk.AnalyticsRequest
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class AnalyticsRequestSerializer: JsonSerializer<AnalyticsRequest> {

    companion object {
        private val gson = GsonBuilder()
            .registerTypeHierarchyAdapter(AnalyticsEvent::class.java, RemoteAnalyticsEventSerializer())
            .create()

        private val listType: Type = object: TypeToken<List<AnalyticsEvent>>() {}.type
    }

    override fun serialize(src: AnalyticsRequest?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonObject().also { root ->
            src?.let { analyticsRequest ->
                root.addProperty("app_instance_id", analyticsRequest.appInstanceId)
                analyticsRequest.userId?.let { userId ->
                    root.addProperty("user_id", userId)
                }
                analyticsRequest.userProperties.let { userProperties ->
                    if (userProperties.isNotEmpty()) {
                        // Each property becomes a nested object keyed by its name, so a property
                        // "tier" with value "gold" becomes "tier": {"value": "gold"}. A repeated
                        // name replaces the earlier entry, because JsonObject.add overwrites by
                        // key.
                        root.add("user_properties", JsonObject().also { child ->
                            userProperties.forEach {
                                child.add(it.name, JsonObject().apply {
                                    addProperty("value", it.value)
                                })
                            }
                        })
                    }
                }
                root.add("events", gson.toJsonTree(analyticsRequest.events, listType))

                root.addProperty("non_personalized_ads", analyticsRequest.nonPersonalizedAds)
            }
        }
    }
}
