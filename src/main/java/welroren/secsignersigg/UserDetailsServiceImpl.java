/*
 * Answers user lookups with maps built from DAOs and request-scoped services, all on the injected
 * connection and the session's org. getUserDetails feeds a group lookup into a nested query,
 * getPortfolioConfig can wrap the annotation settings with two annotation lists, and
 * getUserProfile reuses getSigImages.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.SigImg;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class UserDetailsServiceImpl implements UserDetailsService {

    @Inject
    private Connection connection;

    @Inject
    private ApplicationSession context;

    @Inject
    private AnnotationSettingsBuilder userService;

    @Inject
    private AnnotationService sigImgService;

    @Inject
    private SecSignIdService2 secSignIdService;

    @Inject
    private IdProfileService idProfileService;

    @Override
    public Map<String, Object> getUserDetails(Long userId) throws ConfigException, PortalException, SQLException {
        Map<String, Object> info = new HashMap<>();
        // A null user and a user with no groups both get an empty, mutable map rather than an
        // error.
        if (userId == null) {
            return info;
        }
        // Groups are gathered from the LDAP, Azure AD and SecSignID server directories registered
        // on the factory.
        List<Long> groups = GroupDirectoryFactory
                .create(context, context.getOrgId())
                .addDirectory(DirectoryType.LDAP, 14)
                .addDirectory(DirectoryType.AZUREAD)
                .addDirectory(DirectoryType.SECSIGNIDSERVER)
                .findGroups(userId, connection, false);
        if (groups.isEmpty()) {
            return info;
        }
        WflProcureGrps companyQueryFilter = new WflProcureGrps();
        companyQueryFilter.setWflProcurePttrnId(1L);
        WflProcureGrps groupQueryFilter = new WflProcureGrps();
        groupQueryFilter.setTableName("WflProcureGrps");
        try {
            // The group IDs become an IN condition on the group rows, and that query becomes the
            // IN operand for wflProcurePttrnId below, so patterns are matched through the user's
            // groups.
            groupQueryFilter.addCondition("genericUserGroupId", BaseConfig.IN, groups);
        } catch (QueryException ex) {
            throw new PortalException(
                    "Cannot set genericUserGroupId attribute in WflProcureGrps for QBEPattern IN", ex);
        }
        groupQueryFilter.setSelectPattern(companyQueryFilter);
        WflProcurePttrn procurePattern = new WflProcurePttrn();
        procurePattern.setCustomerId(context.getOrgId());
        // Only patterns of the session's org are selected, in procurePttrnIndex order, but the
        // HashMap result does not keep that order.
        procurePattern.setOrderBy("procurePttrnIndex ASC");
        procurePattern.setTableName("WflProcurePttrn");

        try {
            procurePattern.addCondition("wflProcurePttrnId", BaseConfig.IN, groupQueryFilter);
        } catch (QueryException ex) {
            throw new PortalException(
                    "Cannot set wflProcurePttrnId attribute in WflProcurePttrn for QBEPattern IN", ex);
        }
        List<WflProcurePttrn> userPatterns =
                DaoFactory.getDao(ProcurationDao.class).find(procurePattern, connection);
        for (WflProcurePttrn user : userPatterns) {
            // Results are keyed by pattern ID as a string, so pattern 12 lands under "12".
            info.put(user.getId().toString(), BaseDao.toDetailMap(user));
        }
        return info;
    }

    @Override
    public Map<String, Object> getPortfolioConfig(Long userId, Long settingTypeId, boolean classic, boolean annotationList, Long customerId)
            throws SQLException, ConfigException, PortalException {
        // settingTypeId must be non-null because of the intValue call.
        Map treeMap = userService.buildAnnotationSettingsForType(settingTypeId.intValue(), classic, customerId);
        // Without the annotation list, the settings map is returned as is, unwrapped.
        if (!annotationList) {
            return treeMap;
        }
        Map<String, SigImg> sigAnnotations = sigImgService.getAnnotations(6, customerId);
        Map<String, SigImg> postSigAnnotations = sigImgService.getAnnotations(8, customerId);
        Map<String, Object> globalTreeMap = new HashMap<>();
        // The settings go under the settingTypeId string and the two annotation maps under "24"
        // and "27". For example, settingTypeId 5 gives keys "5", "24" and "27", while a
        // settingTypeId of 24 or 27 is replaced by the annotation entry.
        globalTreeMap.put(String.valueOf(settingTypeId), treeMap);
        globalTreeMap.put(String.valueOf(24),
                BaseDao.toMap(sigAnnotations, false, false));
        globalTreeMap.put(String.valueOf(27),
                BaseDao.toMap(postSigAnnotations, false, false));
        return globalTreeMap;
    }

    @Override
    public Map<String, Object> getUserProfile(Long userId) throws ConfigException, PortalException, SQLException {
        // The SecSignID is looked up within the session's org and passed straight to the profile
        // service.
        SecSignID user = secSignIdService.findSecSignIdByUserIdId(userId, context.getOrgId());
        IdProfile idProfile = idProfileService.getProfile(user);
        Map<String, Object> map = new HashMap<>();
        map.put("idprofile", ProfileFactory.toMap(idProfile));
        // Reuses getSigImages so that the profile and the plain image list share one format.
        map.put("sigimglist", getSigImages(userId));
        return map;
    }

    @Override
    public Map<String, Object> getSigImages(Long userId) throws ConfigException, SQLException {
        List<SigImg> images = DaoFactory.getDao(SignatureImageService.class).findByUserId(userId, connection);
        return BaseDao.toMap(images, SignatureImageService::toMapEntry);
    }

    /**
     * Like getSigImages but returns only the first image; no image gives an empty map, and both
     * results are immutable.
     */
    public Map<String, Object> getSigImage(Long userId) throws ConfigException, SQLException {
        SignatureImageService signatureImageService = DaoFactory.getDao(SignatureImageService.class);
        SigImg sigImg = signatureImageService.findFirstByUserId(userId, connection);
        if (sigImg == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(sigImg.getId().toString(), SignatureImageService.toMapEntry(sigImg));
    }
}
