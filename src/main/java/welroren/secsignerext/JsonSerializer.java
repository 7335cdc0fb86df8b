package welroren.secsignerext;

import com.google.gson.GsonBuilder;

/**
 * Writes maps, lists, texts, numbers and booleans as JSON.
 */
public final class JsonSerializer {
    private JsonSerializer() {
    }

    /**
     * @param pretty whether the JSON is indented over several lines
     */
    public static String serialize(Object value, boolean pretty) {
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        if (pretty)
            builder.setPrettyPrinting();
        return builder.create().toJson(value);
    }
}
