/*
 * Adds an optional bitmap snapshot to the JSON that WebAnalysisSerializer produces for a web
 * analysis. Both directions hand the base fields to one shared WebAnalysisSerializer and handle
 * only the "Snapshot" key themselves. Serializing appends the bitmap as Base64 PNG text.
 * Deserializing wraps the base result in an object that forwards every WebAnalysis member and
 * decodes the bitmap lazily.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ExtendedWebAnalysis
import com.zalrobex.weplansdk.WebAnalysis
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.io.ByteArrayOutputStream
import java.lang.reflect.Type

internal class ExtendedWebAnalysisSerializer: ItemSerializer<ExtendedWebAnalysis> {

    companion object {
        private const val SNAPSHOT = "Snapshot"
        private val web = WebAnalysisSerializer()
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext?): ExtendedWebAnalysis? {
        // When the base serializer returns null, the whole result is null and no wrapper is built.
        return web.deserialize(json, typeOfT, context)?.let {
            JsonExtendedWebAnalysis(it, json as JsonObject)
        }
    }

    override fun serialize(src: ExtendedWebAnalysis?, typeOfSrc: Type, context: JsonSerializationContext?): JsonElement? {
        val element = web.serialize(src, typeOfSrc, context) as JsonObject

        // A null bitmap leaves the key out, and the reader turns that absence back into a null
        // bitmap.
        src?.bitmap?.let {
            element.addProperty(SNAPSHOT, encodeBitmap(it))
        }
        return element
    }

    private fun encodeBitmap(image: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 does not change the output.
        image.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
    }

    private class JsonExtendedWebAnalysis(private val webAnalysis: WebAnalysis, json: JsonObject) : ExtendedWebAnalysis,
        WebAnalysis by webAnalysis {

        private fun decodeBase64Bitmap(encodedImage: String): Bitmap {
            val decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }

        override val bitmap: Bitmap? by lazy {
            // Decoded only on first access and then cached; using Base64.DEFAULT on both sides
            // lets the reader accept the line-wrapped text the writer produces.
            json.get(SNAPSHOT)?.asString?.let { decodeBase64Bitmap(it) }
        }
    }
}
