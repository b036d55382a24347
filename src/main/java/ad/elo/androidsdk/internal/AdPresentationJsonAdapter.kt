/*
 * Turns a JSON object into an AdPresentation and back. While reading, a bitmask records which
 * fields appeared. When a field is missing, the object is built through a default-filling
 * constructor that is found by reflection and cached for later calls.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

// Moshi adapter for `AdPresentation`, reading and writing the `cta_variant` field.
internal class AdPresentationJsonAdapter(moshi: Moshi) : JsonAdapter<AdPresentation>() {
    /**
     * selectName returns index 0 for `cta_variant` and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("cta_variant")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "ctaVariant")

    /**
     * Volatile, so a constructor cached by one thread is seen by the others; concurrent first
     * reads may each look it up, and the last write wins.
     */
    @Volatile
    private var constructorRef: Constructor<AdPresentation>? = null

    override fun toString(): String = "GeneratedJsonAdapter(AdPresentation)"

    override fun fromJson(reader: JsonReader): AdPresentation {
        var ctaVariant: String? = null
        // Every bit starts set, meaning "use the default", and reading a field clears its bit.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    ctaVariant = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // When `cta_variant` is present, bit 0 of -1 is cleared, giving -2, so the plain
        // constructor is enough.
        if (mask0 == -2) {
            return AdPresentation(ctaVariant = ctaVariant)
        }
        // Absent fields take the constructor defaults through the synthetic default constructor.
        val localConstructor: Constructor<AdPresentation> = this.constructorRef
            ?: AdPresentation::class.java.getDeclaredConstructor(
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // For an object without `cta_variant`, mask0 stays -1 with bit 0 still set, so the
        // constructor substitutes the declared default null.
        return localConstructor.newInstance(ctaVariant, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: AdPresentation?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("cta_variant")
        nullableStringAdapter.toJson(writer, value_.ctaVariant)
        writer.endObject()
    }
}
