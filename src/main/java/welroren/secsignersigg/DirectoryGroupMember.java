/*
 * Wraps a directory profile and hands out its email, first name, last name and title as optionals,
 * so callers never test the profile's fields for null themselves.
 */
package welroren.secsignersigg;

import java.util.Optional;

import welroren.user.bo.IdProfile;

/**
 * <p>A member of a directory group: the values of its profile the directory has.
 */
public class DirectoryGroupMember
{
	private final IdProfile profile;

	public DirectoryGroupMember(IdProfile profile)
	{
		this.profile = profile;
	}

	public Optional<String> getEmail()
	{
		// A null value or a blank one such as "  " gives an empty optional, as in each getter
		// here.
		return Optional.ofNullable(profile.getEmailAddress()).filter(s -> !s.isBlank());
	}

	public Optional<String> getFirstName()
	{
		return Optional.ofNullable(profile.getFirstName()).filter(s -> !s.isBlank());
	}

	public Optional<String> getLastName()
	{
		return Optional.ofNullable(profile.getLastName()).filter(s -> !s.isBlank());
	}

	public Optional<String> getTitle()
	{
		return Optional.ofNullable(profile.getTitle()).filter(s -> !s.isBlank());
	}
}
