/*
 * Loads user ids with an org check, creates ids for external users, and builds display text for
 * users and profiles. loadUserId reads through a cache from CacheFactory that is keyed by user id
 * alone. It caches only users whose org matches the requested one, and isUserIdInOrg, the one org
 * check, throws 404 when a match is required.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.Person;
import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserIdServiceImpl implements UserIdService2 {
    
    @Inject
    private Connection connection;
    
    /**
     * @see UserIdService2#findUserId(Long, Long)
     */
    @Override
    public UserId findUserId(Long userIdId, @NotNull Long orgId) throws PortalException {
        // The required form: a missing user, or one from another org, is a 404.
        return loadUserId(userIdId, orgId, true);
    }
    
    /**
     * @see UserIdService2#loadUserId(Long, Long, boolean)
     */
    @Override
    public UserId loadUserId(Long userIdId, @NotNull Long orgId, boolean required) throws PortalException {
        Objects.requireNonNull(userIdId, "Cannot get UserId. UserId ID is null");
        Objects.requireNonNull(orgId, "Cannot get UserId. Org ID is null");
        
        CacheMap cache = CacheFactory.getInstance().getCache(this.getClass(), Long.class, UserId.class);
        
        // Only users that passed the org check for some org are ever cached; a cache hit is
        // checked again against the requested org.
        UserId user = (UserId) cache.get(userIdId);
        // On a cache hit, a user of another org throws 404 when required is true.
        if (user != null) isUserIdInOrg(user, orgId, required);
        
        if (user == null) {
            try {
                user = DaoFactory.getDao(UserIdRepository.class).findById(userIdId, connection);
            } catch (Exception e) {
                // With required true, a DAO failure becomes a 404 with its cause; otherwise it is
                // logged and the user stays null.
                if (required) {
                    throw new PortalException("Could not find user with useridid '" + userIdId + "'.", 404, e);
                } else {
                    Log.error(e);
                }
            }
            
            if (user == null && required) {
                throw new PortalException("UserId '" + userIdId + "' not found.", 404);
            }
            
            // Only a user in the requested org is stored, so no entry from a failed org check is
            // put into the cache here.
            if (user != null && isUserIdInOrg(user, orgId, required)) {
                // add user to cache
                cache.put(userIdId, user);
            }
        }
        // NOTE: bean might be null
        return user;
    }
    
    /**
     * @see UserIdService2#requireUserIdOrg(UserId, Long)
     */
    @Override
    public void requireUserIdOrg(UserId userId, @NotNull Long orgId) throws PortalException {
        isUserIdInOrg(userId, orgId, true);
    }
    
    private final boolean isUserIdInOrg(UserId userId, @NotNull Long orgId, boolean required) throws PortalException {
        // A null user is reported as not in the org, and this is checked before the org id's null
        // check.
        if (userId == null) return false;
        Objects.requireNonNull(orgId, "Cannot check UserId. Org ID is null");
        boolean result = BeanMapper.isEqual(userId.getOrgId(), orgId);
        // A mismatch is reported with 404 and a not-found message.
        if (!result && required) throw new PortalException("User with ID '" + userId.getId() + "' could not be found.", 404);
        return result;
    }
    
    /**
     * @see UserIdService2#createExternalUser(String, Long)
     */
    @Override
    public OwnerTO createExternalUser(String emailAddress, Long orgId) throws PortalException {
        try {
            ExternalUser extUser = DaoFactory.getDao(ExternalUserDao.class).findByEmail(emailAddress, orgId, connection);
            OwnerTO object = new OwnerTO();
            // An external user without a user id gets a new one in the org, linked by its
            // getEmailAddressSha256 value; an external user that already has an id reuses it.
            if (extUser.getUserIdId() == null) {
                UserId userId = DaoFactory.getDao(UserIdRepository.class).createUserId(orgId, connection);
                object.setOwnerId(userId.getId());
                DaoFactory.getDao(ExternalUserDao.class).assignUserId(extUser.getEmailAddressSha256(), userId.getId(), connection);
            } else {
                object.setOwnerId(extUser.getUserIdId());
            }
            return object;
        } catch (Exception e) {
            // Every failure, runtime ones included, is wrapped in one PortalException with a fixed
            // message and the cause.
            throw new PortalException("Error while creating external user", e);
        }
    }
    
    /**
     * @see UserIdService2#describeUserIdId(Long)
     */
    @Override
    public String describeUserIdId(Long userIdId) throws SQLException, PortalException, ConfigException {
        // A null id gives a fixed placeholder text instead of an error, while an id with no row is
        // a 500.
        if (userIdId == null)
            return "(userIdId is null)";
        else {
            UserId userId = DaoFactory.getDao(UserIdRepository.class).findById(userIdId, connection);
            if (userId == null) throw new PortalException("No userId found for ID '" + userIdId + "'.", 500);
            StringBuilder buffer = new StringBuilder();
            // Type 4 shows the account name of the user's pin, loading the pin first when the bean
            // has none.
            if (userId.getUserIdTypeId().intValue() == 4) {
                if (userId.getPin() == null) {
                    userId.setPin(DaoFactory.getDao(PinRepository.class).findPin(userId.getId(), userId.getOrgId(), connection));
                }
                buffer.append(userId.getPin().getExtAccountName());
            } else if (userId.getUserIdTypeId().intValue() == 17) {
                // Type 17 shows the profile's name without the email. It falls back to the SecSign
                // ID name when that name is empty, or to the user id's toString when there is no
                // SecSign ID.
                SecSignID secSignId = DaoFactory.getDao(SecSignIdDao2.class).findByUserIdId(userIdId, connection);
                if (secSignId != null) {
                    ProfileData profile = DaoFactory.getDao(ProfileFactory.class).loadProfile(userIdId, connection);
                    buffer.append(buildProfileDescription(profile, false, false));
                    if (buffer.length() < 1) { // fall back to original lock name
                        buffer.append(secSignId.getSecSignId());
                    }
                } else {
                    buffer.append(userId);
                }
            } else {
                // Any other type shows the person's name, and the person is also set on the user
                // id bean.
                Person profAdmin = DaoFactory.getDao(PersonRepository.class).findById(userId.getPersonId(), connection);
                userId.setPerson(profAdmin);
                buffer.append(buildProfileDescription(profAdmin, false, false));
                if (buffer.length() < 1) { // fall back to original lock name
                    buffer.append(userId);
                }
            }
            return buffer.toString();
        }
    }
    
    /**
     * @see UserIdService2#describeProfile(ProfileData)
     */
    @Override
    public String describeProfile(ProfileData profAdmin) {
        // Includes the email address and, when nothing else is set, the profile's toString.
        return buildProfileDescription(profAdmin, true, true);
    }
    
    /**
     * Joins the non-empty title, first name and last name with single spaces. For example, title
     * Dr, an empty first name and last name Lee give "Dr Lee", and with the email flag "Dr Lee ("
     * plus the address plus ")". An email with no name before it stands alone, without
     * parentheses.
     */
    private final String buildProfileDescription(ProfileData profile, boolean appendEmailAddress, boolean includeToStringIfEmpty) {
        if (profile == null)
            return "(profileData is null)";
        else {
            StringBuilder buffer = new StringBuilder();
            // Display name of user/user group
            if (StringUtils.isNotEmpty(profile.getTitle())) buffer.append(profile.getTitle());
            if (StringUtils.isNotEmpty(profile.getFirstName())) {
                if (buffer.length() > 0) buffer.append(' ');
                buffer.append(profile.getFirstName());
            }
            if (StringUtils.isNotEmpty(profile.getLastName())) {
                if (buffer.length() > 0) buffer.append(' ');
                buffer.append(profile.getLastName());
            }
            // append email address of profile if available
            if (appendEmailAddress && StringUtils.isNotEmpty(profile.getEmailAddress())) {
                if (buffer.length() > 0) {
                    buffer.append(" (").append(profile.getEmailAddress()).append(")");
                } else {
                    buffer.append(profile.getEmailAddress());
                }
            }
            // Without this flag, an all-empty profile yields an empty string.
            if (includeToStringIfEmpty && buffer.length() < 1) buffer.append(profile);
            return buffer.toString();
        }
    }
}
