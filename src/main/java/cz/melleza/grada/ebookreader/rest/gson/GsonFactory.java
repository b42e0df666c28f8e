package cz.melleza.grada.ebookreader.rest.gson;

import android.util.Base64;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import cz.melleza.grada.ebookreader.rest.BookportConstants;

/**
 * Gson for the server's and the book files' JSON: PascalCase keys, dates in
 * BookportConstants.DATE_FORMAT and byte arrays as Base64 strings.
 */
public class GsonFactory {

    public static Gson getGson() {
        return getGson(FieldNamingPolicy.UPPER_CAMEL_CASE);
    }

    /**
     * The same configuration with another naming policy; IDENTITY serves the page script's JSON.
     */
    public static Gson getGson(FieldNamingPolicy policy) {
        return new GsonBuilder()
                .setFieldNamingPolicy(policy)
                .setDateFormat(BookportConstants.DATE_FORMAT)
                .registerTypeAdapter(byte[].class, new Base64TypeAdapter().nullSafe())
                .create();
    }

    private static class Base64TypeAdapter extends TypeAdapter<byte[]> {
        @Override
        public void write(JsonWriter out, byte[] value) throws IOException {
            out.value(Base64.encodeToString(value, Base64.NO_WRAP));
        }

        @Override
        public byte[] read(JsonReader in) throws IOException {
            return Base64.decode(in.nextString(), Base64.NO_WRAP);
        }
    }
}
