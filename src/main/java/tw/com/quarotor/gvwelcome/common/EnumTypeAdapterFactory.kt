/*
 * For every enum type Gson asks about, builds two maps once, between each constant and the integer
 * in its SerializedName, then returns an adapter that uses one map for writing and the other for
 * reading; any other type gets null, so Gson moves on to its other factories.
 */
package tw.com.quarotor.gvwelcome.common

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Carries enum constants as the numbers in their SerializedName ("0", "1", …), written as JSON
 * numbers, e.g. {"error":0}; reading takes such a number, quoted or not, back to its constant.
 */
class EnumTypeAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType = type.rawType
        if (!rawType.isEnum) {
            return null
        }
        val numberOfConstant = HashMap<T, Int>()
        val constantOfNumber = HashMap<Int, T>()
        @Suppress("UNCHECKED_CAST")
        for (constant in rawType.enumConstants as Array<T>) {
            val name = (constant as Enum<*>).name
            // Each constant must carry a SerializedName whose value parses as an Int, or creating
            // the adapter throws; if two constants share a number, the later one wins in
            // constantOfNumber.
            val number = rawType.getField(name).getAnnotation(SerializedName::class.java).value.toInt()
            numberOfConstant[constant] = number
            constantOfNumber[number] = constant
        }

        return object : TypeAdapter<T>() {
            override fun write(writer: JsonWriter, value: T?) {
                if (value == null) {
                    writer.nullValue()
                } else {
                    writer.value(numberOfConstant[value])
                }
            }

            override fun read(reader: JsonReader): T? {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return null
                }
                // A number that no constant has reads as null rather than failing.
                return constantOfNumber[reader.nextInt()]
            }
        }
    }
}
