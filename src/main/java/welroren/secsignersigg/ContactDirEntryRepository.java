/*
 * Declares the ContactDirEntry repository: a lookup by directory ids and three deletions scoped by
 * org and user, only one of which returns how many entries it removed.
 */
package welroren.secsignersigg;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;

public interface ContactDirEntryRepository extends CrudService<ContactDirEntry> {
	List<ContactDirEntry> findByDirectoryIds(@NotNull List<Long> dirIds) throws CrudException;

	void deleteAllForUser(@NotNull Long orgId, @NotNull Long userIdId) throws CrudException;

	long deleteAllForUserInDirectory(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Long contactDirectoryId) throws CrudException;

	void deleteEntries(@NotNull Long orgId, @NotNull Long userIdId, @NotNull List<Long> contactDirEntryIdsToDelete) throws CrudException;}
