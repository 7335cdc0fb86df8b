package welroren.secsignerext;

import java.time.LocalDate;

/**
 * A release of the server: its name, version and date.
 */
public record Release(String name, String version, LocalDate releaseDate) {
}
