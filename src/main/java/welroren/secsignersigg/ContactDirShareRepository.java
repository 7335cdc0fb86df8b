/*
 * Declares share lookups for a user across an org, for a user within one directory and for a
 * directory and its owner, plus deletion of a directory's shares that returns the removed count.
 */
package welroren.secsignersigg;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirShare;

public interface ContactDirShareRepository extends CrudService<ContactDirShare> {

    List<ContactDirShare> findSharedWithUser(@NotNull Long orgId, @NotNull Long userIdId) throws CrudException;

    List<ContactDirShare> findSharedWithUserInDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws CrudException;

    List<ContactDirShare> findByDirectory(@NotNull Long userIdId, @NotNull Long contactDirectoryId) throws CrudException;

    long deleteSharesOfDirectory(@NotNull Long userId, @NotNull Long contactDirectoryId) throws CrudException;
}
