/*
 * Supplies the document store for the current request, declared never null.
 */
package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

public interface StoreProvider {

    @NotNull
    DocumentStore getStore();

}
