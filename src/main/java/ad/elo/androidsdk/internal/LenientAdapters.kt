/*
 * Moshi factories that read the response's numbers and offer type leniently: a number sent as a
 * string is parsed, and a malformed number or an unknown offer type becomes null instead of failing
 * the whole response. Writing goes through the standard adapters unchanged.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

private class LenientAdapter<T>(
    private val delegate: JsonAdapter<T>,
    private val parse: (JsonAdapter<T>, Any?) -> T?,
) : JsonAdapter<T>() {
    override fun fromJson(reader: JsonReader): T? = parse(delegate, reader.readJsonValue())

    override fun toJson(writer: JsonWriter, value: T?) = delegate.toJson(writer, value)
}

/** Nullable doubles: 2.4 and "2.4" read as 2.4, "abc", objects and arrays as null. */
internal object LenientDoubleAdapter : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? =
        if (type != Double::class.javaObjectType || annotations.isNotEmpty()) null
        else LenientAdapter(moshi.nextAdapter<Double>(this, type, annotations)) { _, value ->
            (value as? Number)?.toDouble() ?: (value as? String)?.toDoubleOrNull()
        }
}

/** Offer types: a known name reads as its value, anything else as null. */
internal object LenientOfferTypeAdapter : JsonAdapter.Factory {
    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? =
        if (type != OfferType::class.java || annotations.isNotEmpty()) null
        else LenientAdapter(moshi.nextAdapter<OfferType>(this, type, annotations)) { delegate, value ->
            runCatching { delegate.fromJsonValue(value) }.getOrNull()
        }
}
