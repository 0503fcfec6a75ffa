package zero.json;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON text to Maps, Lists, Strings, Booleans, Doubles and Longs (every integer is a Long).
 */
public class Json {

    private static final ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

    public static Object decode(String json) throws IOException {
        return mapper.readValue(json, Object.class);
    }
}
