package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Lädt ein file und gibt es als bytearray zurück
 */
public final class ResourceLoader {

    /**
     * file load
     *
     * @param resourcePath::String, Pfad des files
     * @return byte[], byte array des files
     * @throws IOException
     */
    public static byte[] load(@NotNull String resourcePath) throws IOException {
        // Paths are resolved by Class.getResourceAsStream, so a path without a leading slash is
        // relative to this class's package.
        Objects.requireNonNull(resourcePath, "Can not load Resource as path is null");
        // sicheres schließen der streams (try with ressources)
        try (InputStream is = ResourceLoader.class.getResourceAsStream(resourcePath)) {
            // A missing resource becomes an IOException rather than a null result, and
            // try-with-resources closes the stream either way.
            if (is == null) {
                throw new IOException("Can not load required resource. Requested resource not found: " + resourcePath);
            }
            return StreamUtils.readAllBytes(is);
        }
    }

}
