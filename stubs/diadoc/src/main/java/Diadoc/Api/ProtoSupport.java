package Diadoc.Api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.Base64;

// Stand-in helper (no counterpart in the EDM operator's SDK): the wire form of the stand-in messages, JSON with
// byte strings in Base64, as the client sends and reads them.
public final class ProtoSupport {
    static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(ByteString.class, new TypeAdapter<ByteString>() {
                @Override
                public void write(JsonWriter out, ByteString value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(Base64.getEncoder().encodeToString(value.toByteArray()));
                    }
                }

                @Override
                public ByteString read(JsonReader in) throws IOException {
                    return ByteString.copyFrom(Base64.getDecoder().decode(in.nextString()));
                }
            }).create();

    private ProtoSupport() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T copy(T message) {
        return (T) GSON.fromJson(GSON.toJson(message), message.getClass());
    }
}
