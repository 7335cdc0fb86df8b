package welroren.secsignerext;

import welroren.secsignersigg.DbContext;

import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.QueryException;
import welroren.secsignersigg.PortalException;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.BaseDao;
import welroren.secsignersigg.PortfolioNameBo;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;
import welroren.bo.EMailPattern;
import welroren.bo.OrgConfig;
import welroren.bo.SecTranslation;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowContext;
import welroren.secsignersigg.CollectionUtils;

/**
 * Data access for EMailGroup rows; every lookup and update here is built as a pattern entity whose
 * set fields become the match criteria.
 */
public class EMailGroupDao extends BaseDao<EMailGroup> {

    public EMailGroupDao(RequestContext ctx, DbContext sessionContext) {
        super(ctx, sessionContext);
    }

    @Override
    protected EMailGroup createEntity() {
        return new EMailGroup();
    }

    /**
     * Finds an EMailGroup by ID, in a specific organization.
     * @param emailGroupId ID of the EMailGroup to find.
     * @param orgId ID of the organization in which the group must reside.
     * @return Matching EMailGroup
     * @throws ConfigException if the group does not exist / is not unique.
     */
    @NotNull
    public EMailGroup findByIdInOrg(Long emailGroupId, Long orgId, Connection dbc) throws ConfigException, SQLException {
        if (emailGroupId == null) {
            throw new ConfigException("Cannot get email group. The email group id is null.");
        }
        if (orgId == null) {
            throw new ConfigException("Cannot get email group. The org id is null.");
        }
        EMailGroup group = new EMailGroup();
        group.setOrgId(orgId);
        group.setId(emailGroupId);
        // Both the org ID and the group ID go into the pattern, so a group from another org is
        // reported as not found rather than returned.
        List<EMailGroup> groups = findMatching(group, dbc);
        if (groups.isEmpty()) {
            throw new ConfigException(
                    "Did not find an email group with ID '" + emailGroupId + "' in org with ID '" + orgId + "'.");
        }
        // An ID is expected to be unique within an org; more than one hit means the data is
        // inconsistent, and this fails loudly instead of picking one at random.
        if (groups.size() > 1) {
            throw new ConfigException("Found " + groups.size() + " entries for email group id '"
                    + emailGroupId + "' in org with ID '" + orgId + "'. Must be exactly 1!");
        }
        return groups.get(0);
    }

    /**
     * Finds an EMailGroup by shortname, in a specific organization.
     * @param shortName shortname of the EMailGroup to find.
     * @param orgId ID of the organization in which the group must reside.
     * @return Matching EMailGroup, or {@code null} if there is none.
     * @throws ConfigException if the shortname or the org ID is null.
     */
    public EMailGroup findByShortNameInOrg(String shortName, Long orgId, Connection dbc) throws ConfigException, SQLException {
        if (shortName == null) {
            throw new ConfigException("Cannot get email group. The email group shortname is null.");
        }
        if (orgId == null) {
            throw new ConfigException("Cannot get email group. The org id is null.");
        }
        EMailGroup group = new EMailGroup();
        group.setOrgId(orgId);
        group.setShortName(shortName);
        // Only the org ID and short name are set on the pattern, so the match is made on exactly
        // those two fields.
        List<EMailGroup> groups = findMatching(group, dbc);
        if (groups.isEmpty()) {
            return null;
        }
        // The first match is returned without checking for uniqueness.
        return groups.get(0);
    }

    /**
     * Returns all EmailGroups within an organization.
     * @param orgId ID of the organization in which the group must reside.
     * @return List of EMailGroups
     */
    public List<EMailGroup> findAllByOrg(@NotNull Long orgId, Connection dbc) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot retrieve mail groups for orgID. Given orgID must not be null.");
        EMailGroup group = new EMailGroup();
        group.setOrgId(orgId);
        return findMatching(group, dbc);
    }


    /**
     * Returns all EmailGroups for an organization and an EMailGroupType.
     * @param orgId ID of the organization in which the group must reside.
     * @param typeId ID of the EMailGroupType, or {@code null} for all types.
     * @return List of EMailGroups
     */
    @NotNull
    public List<EMailGroup> findAllByTypeInOrg(Long orgId, Long typeId, Connection dbc) throws SQLException, ConfigException {
        if (orgId == null) {
            throw new ConfigException("Cannot get a list of email groups for a type and organization. Org ID is null.");
        }
        EMailGroup group = new EMailGroup();
        group.setOrgId(orgId);
        if (typeId != null) {
            group.setTypeId(typeId);
        }
        // Groups are sorted by type ID descending, then by name; the other listing queries use the
        // same ordering, so callers get a consistent order.
        group.setOrderBy("eMailGroupTypeId DESC, name");
        return findMatching(group, dbc);
    }


    /**
     * Returns the EmailGroups of the given type that the user may access in the given organization.
     * If withDefault is set, a second list of groups is selected as well; when it is not empty,
     * only groups contained in both lists are returned.
     * @param userId the user that wants access
     * @param orgId ID of the organization in which the group must reside.
     * @return List of EMailGroups
     */
    @NotNull
    public List<EMailGroup> findAllForUserInOrg(Long  userId, Long orgId, Long emailGroupType, boolean withDefault,
            UserInfo userInfo, Connection dbc) throws SQLException, ConfigException, QueryException {

        if (orgId == null) {
            throw new ConfigException("Cannot get a list of email groups for a user in an organization. Org ID is null.");
        }
        if (userId == null) {
            throw new ConfigException("Cannot get a list of email groups for a user in an organization. UserID ID is null.");
        }
        // Stays null when withDefault is false; CollectionUtils.nullToEmpty turns it into an empty
        // list before it is returned.
        List<EMailGroup> defaulEMailGroup = null;
        if (withDefault) {
            EMailGroup pattenDefault = new EMailGroup();
            pattenDefault.setTableAlias("EMailGroup");
            pattenDefault.setOrgId(orgId);
            pattenDefault.setTypeId(emailGroupType);
            // Subquery on EMailGroupUserGrps selecting the email group IDs
            EMailGroupUserGrps emailGroupUserGrpsDefault = new EMailGroupUserGrps();
            // The group ID is set on the select pattern only to mark the emailGroupId column as
            // the one the subquery selects; the value 1 itself is not used as a filter.
            emailGroupUserGrpsDefault.setEmailGroupId(1L);
            EMailGroupUserGrps emailGroupUserIsDEft = new EMailGroupUserGrps();
            emailGroupUserIsDEft.setTableAlias("EMailGroupUserGrps");
            emailGroupUserIsDEft.setSelectPattern(emailGroupUserGrpsDefault);
            // 13 is the condition operator code
            pattenDefault.addCondition("emailGroupId", welroren.secsignersigg.BaseConfig.NOT_IN, emailGroupUserIsDEft);
            pattenDefault.setOrderBy("eMailGroupTypeId DESC, name");
            defaulEMailGroup = findMatching(pattenDefault, dbc);
        }
        // Determine the user groups the user belongs to.
        List<Long> userGroupIds = UserGroupService.forUser(userInfo, orgId).getGroups().findGroupIdsOfUser(userId, dbc, false);
        
        // A user in no user group sees only the default list, or an empty list if withDefault was
        // false.
        if (userGroupIds.isEmpty()) {
            return CollectionUtils.nullToEmpty(defaulEMailGroup);
        }
        // Construct a subquery to find all emailgroups the user may see.
        EMailGroupUserGrps emailGroupUserGrps = new EMailGroupUserGrps();
        emailGroupUserGrps.setEmailGroupId(1L);
        EMailGroupUserGrps selOwn  = new EMailGroupUserGrps();
        selOwn.setTableAlias("EMailGroupUserGrps");
        selOwn.setSelectPattern(emailGroupUserGrps);
        // 12 is the condition operator code
        selOwn.addCondition("genericUserGroupId", welroren.secsignersigg.BaseConfig.IN, userGroupIds);

        
        // And build a query for all EMail groups that should be returned:

        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgId);
        pattern.setTypeId(emailGroupType);
        pattern.addCondition("emailGroupId", welroren.secsignersigg.BaseConfig.IN, selOwn);
        pattern.setOrderBy("eMailGroupTypeId DESC, name");
        
        List<EMailGroup> ownEMailGroup = findMatching(pattern, dbc);

        // If the user's own groups yield nothing, the default list is returned whole, not
        // intersected; this returns more than an empty intersection would.
        if (ownEMailGroup.isEmpty()) {
            return CollectionUtils.nullToEmpty(defaulEMailGroup);
        }
        // When both lists have entries, only groups in both are returned. When the default list is
        // empty or was never selected, the user's own groups are returned unfiltered.
        if (CollectionUtils.isNotEmpty(defaulEMailGroup)) {
            List<EMailGroup> itersectDefOwn = CollectionUtils.intersect(ownEMailGroup, defaulEMailGroup);
            return itersectDefOwn;
        } else {
            return ownEMailGroup;
        }
    }


    /**
     * Checks whether the user may access the given email group.
     * If no user groups are assigned to the email group, the result depends on isDefault:
     * if it is not set, any non-default group is accessible; otherwise requestIsDefault is returned.
     * @param userId the user that wants access
     * @param emailGroupId ID of the email group to check
     * @param orgId ID of the organization in which the group must reside.
     * @return <code>true</code> if the user may access the email group.
     */
    public boolean isAccessibleByUser(Long  userId, Long emailGroupId, boolean isDefault, boolean requestIsDefault,
            Long orgId, UserInfo userInfo, Connection dbc) throws ConfigException, SQLException
    {
        if (emailGroupId == null) {
            throw new ConfigException("Cannot check if email group is accessible by user. EmailGroupId is null.");
        }
        if (userId == null) {
            throw new ConfigException("Cannot check if email group is accessible by user. UserIdId is null.");
        }
        if (orgId == null) {
            throw new ConfigException("Cannot check if email group is accessible by user. OrgId is null.");
        }

        EMailGroupUserGrpsDao emailGroupUserGrpsDao = new EMailGroupUserGrpsDao(appContext, sessionContext);
        List<EMailGroupUserGrps> emaiGroupUgps = emailGroupUserGrpsDao.findAllByGroupId(emailGroupId, dbc);
        // A group with no user-group assignments is not restricted by membership. The group is
        // loaded only in this case, and loading throws if the group is not in the org.
        if (emaiGroupUgps.isEmpty()) {
            EMailGroup emailGroup = findByIdInOrg(emailGroupId, orgId, dbc);
            // If isDefault is false, any group that is not a default group is open to everyone. If
            // isDefault is true, the caller's requestIsDefault decides.
            if (!isDefault) {
                return !emailGroup.isDefaultGroup();
            } else {
                return requestIsDefault;
            }
        }
        // check if the Email group in an org belongs to a group which this user belongs
        // to

        List<Long> userGroupIds = UserGroupService.forUser(userInfo, orgId).getGroups().findGroupIdsOfUser(userId, dbc, false);
        // Not in any group
        if (userGroupIds.isEmpty()) {
            return false;
        }
        // One shared user group between the user and the email group is enough to grant access.
        for (EMailGroupUserGrps emailGroupUserGrp : emaiGroupUgps) {
            if (userGroupIds.contains(emailGroupUserGrp.getGenericUserGroupId()))
            {
                return true;
            }
        }
        return false;
      
    }
    
    
    /**
     * Return true if a group with the given short name exists.
     * @param shortName shortname of the EMail Group to lookup.
     * @param orgId ID of the org in which the group must exist.
     * @return <code>true</code> if a group with the given shortName exists in the given organization.
     * @throws ConfigException if more than one matching group exists.
     */
    public boolean existsByShortName(@NotNull String shortName, @NotNull Long orgId, Connection dbc ) throws ConfigException, SQLException {
        Objects.requireNonNull(shortName, "Cannot check for existence of EMailGroup. Given shortName must not be null.");
        Objects.requireNonNull(orgId, "Cannot check for existence of EMailGroup. Given orgID must not be null.");

        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgId);  // org IDs must match
        pattern.setShortName(shortName);  // and shortNames as well.

        // The row is counted rather than loaded, so this existence check avoids fetching the
        // group. A count above 1 breaks the rule that a short name is unique within an org, so it
        // is reported as an error.
        long count = countMatching(pattern, dbc);
        if (count > 1) {
            throw new ConfigException("Found " + count + " EMailGroups for org with ID '" + orgId + "'. Only one expected.");
        }
        return count > 0;
    }

    /**
     * Inserts a given EMailGroup into the corresponding organization, based on the orgID given.
     * If the EMailGroup has already an ID, it is inserted with that ID. Otherwise a new ID is assigned.
     * @param emailGroup EMailGroup to insert.
     * @param orgID ID of the organization in which the group must reside.
     */
    public void insertGroup(@NotNull EMailGroup emailGroup, @NotNull Long orgID, Connection dbc) throws ConfigException, SQLException, QueryException {
        Objects.requireNonNull(emailGroup, "Cannot insert EMailGroup. Given EMailGroup must not be null.");
        Objects.requireNonNull(orgID, "Cannot insert EMailGroup. Given orgID must not be null.");

        // The group must already carry the target org ID, so a caller cannot insert into one org
        // while claiming another.
        if (emailGroup.getOrgId() == null || !emailGroup.getOrgId().equals(orgID)) {
            throw new ConfigException("OrgID of given EMailGroup doesn't match currently active OrgID. Insertion process aborted.");
        }

        // Short names must be unique within an org; this check runs before either insert path.
        if (existsByShortName(emailGroup.getShortName(), orgID, dbc)) {
            throw new ConfigException("EMailGroup with shortName '" + emailGroup.getShortName() + "' already exists for org with ID '" + orgID + "'.");
        }

        // No ID means a new ID is assigned. A preset ID is kept as is.
        if (emailGroup.getId() == null) {
            insertNew(emailGroup, dbc);
        } else {
            insertWithId(emailGroup, dbc);
        }
    }

    /**
     * Deletes the EMailGroup with the given ID from the given organization and removes the
     * references to it.
     * @param emailGroupId ID of the EMailGroup to delete.
     * @param orgID ID of the organization in which the group must reside.
     * @param force if set, a default email group is deleted as well.
     */
    public void deleteGroup(@NotNull Long emailGroupId, @NotNull Long orgID, boolean force, Connection dbc) throws ConfigException, SQLException {
        Objects.requireNonNull(emailGroupId, "Cannot delete EMailGroup. Given EMailGroup ID must not be null.");
        Objects.requireNonNull(orgID, "Cannot delete EMailGroup. Given orgID must not be null.");

        // findByIdInOrg already limits the match to this org and throws if the group is absent.
        // The org comparison that follows is a second guard on the returned row.
        EMailGroup emailGroup = findByIdInOrg(emailGroupId, orgID, dbc);
        if (!emailGroup.getOrgId().equals(orgID)) {
            throw new ConfigException("Cannot delete email group with ID '" + emailGroupId
                    + "'. The email group belongs to a different org.");
        }
        if (!force) {
            if (emailGroup.isDefaultGroup() ) {
                throw new ConfigException("Cannot delete default email group '" + emailGroup.getName() + "'.");
            }
        }
        EMailGroupUserGrpsDao  eMailGroupusersGrplDao = new EMailGroupUserGrpsDao(appContext, sessionContext);
        // Delete the references to usergroups in the EMailGroup
        eMailGroupusersGrplDao.deleteByGroupId(emailGroupId, dbc);
        EMailTemplateDao eMailTemplateDao = new EMailTemplateDao(appContext, sessionContext);
        EMailPattern pattern = new EMailPattern();
        pattern.setEmailGroupId(emailGroupId);
        // The templates for the group are only counted and logged here; this method does not
        // delete them.
        long countTmpl = eMailTemplateDao.count(pattern, dbc);
        Log.info("Deleted " + countTmpl + " email templates in order to delete email group '" + emailGroup.getName()
                + "' with ID '" + emailGroup.getId() + "'.");
        
        // Field names passed to setNullFields are written as SQL NULL. Unset fields on the update
        // pattern are otherwise left untouched.
        String[] fields = new String[] { "eMailGroupId" };
        WorkflowContext mailGroupFPTo  = new WorkflowContext();
        mailGroupFPTo.setNullFields(fields);  // These fields are written even though they are null
        WorkflowContext mailGroupFPFor = new WorkflowContext();
        mailGroupFPFor.setEmailGroupId(emailGroupId);
        WorkflowContextDao workflowContextDao = new WorkflowContextDao(appContext, sessionContext);
        long contextEntriesUpdated;
        try {
            // Update all Contexts - so that their e-mail group field references null instead
            contextEntriesUpdated = workflowContextDao.removeReference(mailGroupFPTo, mailGroupFPFor, dbc);
        } catch (QueryException e) {
            throw new ConfigException("Cannot remove reference in WorkflowContext to email group with ID '"
                    + emailGroupId + "': " + e.getMessage(), e);
        }
        Log.info("Updated " + contextEntriesUpdated + " WorkflowContext entries in database to remove reference to email group with ID '"
                + emailGroupId + "'.");
        
        // Update all Workflows
        Workflow mailGroupTo  = new Workflow();
        mailGroupTo.setNullFields(fields);  // These fields are written even though they are null
        Workflow mailGroupFor = new Workflow();
        mailGroupFor.setEmailGroupId(emailGroupId);
        WorkflowDao workflowDao = new WorkflowDao(appContext, sessionContext);
        long workflowsUpdated;
        try {
            // Update all Workflows - so that their e-mail group field references null instead
            workflowsUpdated = workflowDao.removeReference(mailGroupTo, mailGroupFor, dbc);
        } catch (QueryException e) {
            throw new ConfigException("Cannot remove reference in Workflow to email group with ID '"
                    + emailGroupId + "': " + e.getMessage(), e);
        }
        Log.info("Updated " + workflowsUpdated + " Workflow entries in database to remove reference to email group with ID '"
                + emailGroupId + "'.");
        
        // Update all full copies of workflows
        WorkflPortfolio portfolioTo  = new WorkflPortfolio();
        portfolioTo.setNullFields(fields);  // These fields are written even though they are null
        WorkflPortfolio portfolioFor = new WorkflPortfolio();
        portfolioFor.setEmailGroupId(emailGroupId);
        PortfolioNameBo workflowPortfolioDao = new PortfolioNameBo(appContext, sessionContext);
        long portfoliosUpdated;
        try {
            // Update all portfolios - so that their e-mail group field references null instead
            portfoliosUpdated = workflowPortfolioDao.removeReference(portfolioTo, portfolioFor, dbc);
        } catch (QueryException e) {
            throw new ConfigException("Cannot remove reference in WorkflPortfolio to email group with ID '"
                    + emailGroupId + "': " + e.getMessage(), e);
        }
        Log.info("Updated " + portfoliosUpdated + " WorkflPortfolio entries in database to remove reference to email group with ID '"
                + emailGroupId + "'.");

        // Also update RegistAuths which reference this EMail group
        new EMailGroupUserGrpsDao(appContext, sessionContext);
        // This second call repeats the user-group link removal done earlier in the method.
        eMailGroupusersGrplDao.deleteByGroupId(emailGroupId, dbc);
        RegistAuthDao registAuthDao = new RegistAuthDao(appContext, sessionContext);
        RegistAuth registAuthFor = new RegistAuth();
        registAuthFor.setOrgId(orgID);
        registAuthFor.setEmailGroupId(emailGroupId);
        try {
            // The RegistAuth pattern carries this org and group ID; their group field is set to null.
            registAuthDao.removeEmailGroupReference(registAuthFor, dbc);
        } catch (QueryException e) {
            throw new ConfigException("Cannot remove reference in RegistAuth to email group with ID '"
                    + emailGroupId + "'.", e);
        }
        // The group row is deleted only after every reference update above has succeeded. An
        // exception before this point leaves the row in place.
        delete(emailGroup, dbc);
        
    }

    /**
     * Clears the logo on every group matching the pattern. Each row is updated by its own ID, so
     * the where clause matches exactly one group.
     */
    public void deleteLogo(@NotNull EMailGroup pattern, Connection dbc) throws SQLException, QueryException, ConfigException {
        Objects.requireNonNull(pattern, "Cannot delete logo in EMailGroup. Given EMailGroup must not be null.");
        List<EMailGroup> eMailGroups = findMatching(pattern, dbc);
        for (EMailGroup eMailGroup : eMailGroups) {
            EMailGroup wherePattern = new EMailGroup();
            wherePattern.setId(eMailGroup.getId());
            // The column is named explicitly because setting the value to null alone would leave
            // it out of the update.
            eMailGroup.setNullFields(new String [] {"emaillogoid"});
            eMailGroup.setLogoId(null);
            updateMatching(eMailGroup, wherePattern, dbc);
        }
    }
    
    public void deleteFont(@NotNull EMailGroup pattern, Connection dbc) throws SQLException, QueryException, ConfigException {
        Objects.requireNonNull(pattern, "Cannot delete font in EMailGroup. Given EMailGroup must not be null.");
        List<EMailGroup> eMailGroups = findMatching(pattern, dbc);
        for (EMailGroup eMailGroup : eMailGroups) {
            EMailGroup wherePattern = new EMailGroup();
            wherePattern.setId(eMailGroup.getId());
            // The column is named explicitly so the null is written to the database rather than
            // skipped.
            eMailGroup.setNullFields(new String [] {"emailfontid"});
            eMailGroup.setFontId(null);
        	updateMatching(eMailGroup, wherePattern, dbc);
        }
    }
    
    /**
     * Creates a Map representation of the given theme
     * @param group The theme to convert, might be {@code null}
     * @param lang The language to use
     * @return a map instance representing the given theme in the given language.
     */
    public static Map<String, Object> buildThemeMap(EMailGroup group, String lang, RequestContext appContext, Connection dbc){
        // A null group yields an empty, immutable map, not null.
        if(group == null){
            return Collections.emptyMap();
        }
        EMailGroupTheme theme = buildTheme(group, lang, appContext, dbc);
        return BeanMapper.toMap(theme);
    }
    
    public static EMailGroupTheme buildTheme(EMailGroup group, String lang, RequestContext appContext, Connection dbc){
        // Stored texts and settings are resolved first. Defaults then fill only what is still
        // null, so stored values always take precedence.
        EMailGroupTheme theme = buildThemeFields(group, lang, appContext, dbc);
        theme = applyThemeDefaults(theme, group, lang, appContext, dbc);
        return theme;
    }
    
    /**
     * Resolves the language dependant texts for the given EMailGroup
     * @param group the group to resolve the texts for. never {@code null}
     * @param lang the language to use for resolving the texts for
     * @return a EMailGroupTheme instance holding the theme as it should look like when written in the given language. Never {@code null}
     */
    public static EMailGroupTheme buildThemeFields(EMailGroup group, String lang, RequestContext ctx, Connection dbc){
        EMailGroupTheme theme = new EMailGroupTheme();
        // A null translation ID resolves to a null text, which applyThemeDefaults later replaces
        // with a default.
        theme.setInvitationSubject(translate(group.getInvitationSubjectId(), lang, ctx, dbc));
        theme.setInvitationBody(translate(group.getInvitationBodyId(), lang, ctx, dbc));
        theme.setReminderSubject(translate(group.getReminderSubjectId(), lang, ctx, dbc));
        theme.setReminderBody(translate(group.getReminderBodyId(), lang, ctx, dbc));
        theme.setSignedSubject(translate(group.getSignedSubjectId(), lang, ctx, dbc));
        theme.setSignedBody(translate(group.getSignedBodyId(), lang, ctx, dbc));
        theme.setSignedAllSubject(translate(group.getSignedAllSubjectId(), lang, ctx, dbc));
        theme.setSignedAllBody(translate(group.getSignedAllBodyId(), lang, ctx, dbc));

        // From zip-mail group
        theme.setZipSubject(translate(group.getZipSubjectId(), lang, ctx, dbc));
        theme.setZipBody(translate(group.getZipBodyId(), lang, ctx, dbc));
        // this one is not set yet in the EMailGroup
        theme.setZipLink(null);    

        theme.setProposalSubject(translate(group.getProposalSubjectId(), lang, ctx, dbc));
        theme.setProposalInstructionSubject(translate(group.getProposalInstructionSubjectId(), lang, ctx, dbc));
        theme.setProposalInstructionBody(translate(group.getProposalInstructionBodyId(), lang, ctx, dbc));
        theme.setShowLogo(group.getShowLogo());
        theme.setShowBranding(group.getShowBranding());
        theme.setLogoId(group.getLogoId());
        theme.setLogoAlignment(AlignmentUtils.toAlignment(group.getLogoHorizontalAlignment(), group.getLogoVerticalAlignment()));
        theme.setFontId(group.getFontId());
        theme.setBgColor(group.getBgColor());
        theme.setFontColor(group.getFontColor());
        theme.setSummaryBgColor(group.getSummaryBgColor());
        theme.setLanguage(lang);
        
        // Uses the group name, or the short name if the name is null.
        theme.setGroupName(Objects.toString(group.getName(), group.getShortName()));
        theme.setOrgId(group.getOrgId());
        return theme;
    }
    
    /**
     * Adds default values to the given theme.
     * @param theme the theme instance to complete with default texts. Never {@code null}
     * @param group the group holding the default texts. Never {@code null}
     * @param lang the language to use. Never {@code null}
     * @return the same instance as given to theme but with default values set
     */
    private static EMailGroupTheme applyThemeDefaults(EMailGroupTheme theme, EMailGroup group, String lang, RequestContext ctx, Connection dbc){
        Long orgId = group.getOrgId();
        OrgConfig orgConfig = ctx.getOrgConfig(orgId, dbc);
        
        // Check explicitly for false, since a null value was also possible
        if(group.getCustomTheme() == null || !group.getCustomTheme().booleanValue()){
            if(theme.getLogoId() == null){
                theme.setLogoId(orgConfig.getEmailLogoId());
            }
            if(theme.getLogoAlignment() == null){
                // The default is in "horizontal,vertical" form, the same form themeToGroup splits
                // on its comma.
                theme.setLogoAlignment("center,top");
            }
            if(theme.getFontId() == null){
                theme.setFontId(orgConfig.getEmailFontId());
            }
            if(theme.getBgColor() == null){
                theme.setBgColor("#FFFFFF");
            }
            if(theme.getFontColor() == null){
                theme.setFontColor("#15181E");
            }
            if(theme.getSummaryBgColor() == null){
                theme.setSummaryBgColor("#E8EFFD");
            }
            theme.setShowLogo(Boolean.TRUE);
            theme.setShowBranding(Boolean.TRUE);
        }
        // Missing texts are filled from the org's email asset store, looked up by key and
        // language. Unlike the layout defaults, this happens for custom themes too.
        EmailAssetStore assetStore = ctx.getEmailAssetStore(orgId);
        if (theme.getInvitationSubject() == null) {
            theme.setInvitationSubject(assetStore.getText("70004727", lang));
        }
        if (theme.getInvitationBody() == null) {
            theme.setInvitationBody(assetStore.getText("89200004", lang));
        }
        if (theme.getReminderSubject() == null) {
            theme.setReminderSubject(assetStore.getText("70004728", lang));
        }
        if (theme.getReminderBody() == null) {
            theme.setReminderBody(assetStore.getText("89200001", lang));
        }
        if (theme.getSignedSubject() == null) {
            theme.setSignedSubject(assetStore.getText("70004730", lang));
        }
        if (theme.getSignedBody() == null) {
            theme.setSignedBody(assetStore.getText("89200003", lang));
        }
        if (theme.getSignedAllSubject() == null) {
            theme.setSignedAllSubject(assetStore.getText("70004729", lang));
        }
        if (theme.getSignedAllBody() == null) {
            // The signed-all body defaults to an empty string rather than to an asset text.
            theme.setSignedAllBody("");
        }
        // From zip-mail group
        if (theme.getZipSubject() == null) {
            theme.setZipSubject(assetStore.getText("70004777", lang));
        }
        if (theme.getZipBody() == null) {
            theme.setZipBody(assetStore.getText("70004778", lang));
        }
        if (theme.getZipLink() == null) {
            theme.setZipLink(assetStore.getText("70004800", lang));
        }
        // Vorlagen
        if (theme.getProposalSubject() == null) {
            theme.setProposalSubject(assetStore.getText("70004731", lang));
        }
        if (theme.getProposalBody() == null) {
            theme.setProposalBody(assetStore.getText("70004779", lang));
        }
        if (theme.getProposalInstructionSubject() == null) {
            theme.setProposalInstructionSubject(assetStore.getText("70004732", lang));
        }
        if (theme.getProposalInstructionBody() == null) {
            theme.setProposalInstructionBody(assetStore.getText("70004733", lang));
        }
        return theme;
    }
    
    /**
     * this method does not set the translation-ids yet.
     */
    public static EMailGroup themeToGroup(EMailGroupTheme theme){
        EMailGroup group = new EMailGroup();
        group.setShowLogo(theme.getShowLogo());
        group.setShowBranding(theme.getShowBranding());
        group.setLogoId(theme.getLogoId());
        group.setFontId(theme.getFontId());
        String[] logoAlignmentParts;
        if(theme.getLogoAlignment() == null){
            logoAlignmentParts = new String[]{"center", "top"};
        } else {
            // The alignment is expected as two comma-separated parts. With fewer than two parts,
            // indexing the second one throws ArrayIndexOutOfBoundsException.
            logoAlignmentParts = theme.getLogoAlignment().split(",");
        }
        group.setLogoHorizontalAlignment(AlignmentUtils.parseHorizontal(logoAlignmentParts[0]));
        group.setLogoVerticalAlignment(AlignmentUtils.parseVertical(logoAlignmentParts[1]));
        group.setBgColor(theme.getBgColor());
        group.setFontColor(theme.getFontColor());
        group.setSummaryBgColor(theme.getSummaryBgColor());
        return group;
    }
    
    /**
     * Converts the given map to an theme object
     */
    public static EMailGroupTheme mapToTheme(Map<String, Object> map){
        return BeanMapper.toBean(map, new EMailGroupTheme());
    }
    
    private static String translate(Long tid, String lang, RequestContext ctx, Connection dbc){
        if(tid == null){
            return null;
        }
        // Failed lookups are logged and turned into null, so a missing translation leads to a
        // default text instead of an aborted theme build.
        try {
            SecTranslationDao transDao = ServiceLocator.get(SecTranslationDao.class);
            SecTranslation tlt = new SecTranslation();
            tlt.setTranslationId(tid);
            // The language string is parsed as a numeric language ID.
            tlt.setLanguageId(Long.valueOf(NumberUtils.parseLong(lang)));
            return transDao.translate(tlt, false, dbc);
        } catch (ConfigException | SQLException e) {
            Log.error(e);
        }
        return null;
    }

    /**
     * Updates the email group with the attributes of theme.
     * Font, logo and colors without a value are written as null.
     */
    public void updateGroupFromTheme(@NotNull Long emailgroupId, @NotNull EMailGroupTheme theme, @NotNull Long orgId, Connection dbc)
            throws ConfigException, SQLException {
        Objects.requireNonNull(emailgroupId, "Cannot update the email group. EmailgroupId is null.");
        Objects.requireNonNull(orgId, "Cannot update the email group. OrgId is null.");
        Objects.requireNonNull(theme, "Cannot update the email group. Email theme with valiues is null.");

        EMailGroup emailGroup = themeToGroup(theme);
        // Saving a theme always marks the group as custom, so applyThemeDefaults will no longer
        // override its layout values.
        emailGroup.setCustomTheme(Boolean.TRUE);
        List<String> excludeList = new ArrayList<>();
        // Null layout values are named as null fields so they are written as NULL. Without this,
        // the earlier values in the database would remain.
        if(emailGroup.getFontId() == null){
            excludeList.add("EmailFontId");
        }
        if(emailGroup.getLogoId() == null){
            excludeList.add("EmailLogoId");
        }
        if(emailGroup.getBgColor() == null){
            excludeList.add("BgColor");
        }
        if(emailGroup.getFontColor() == null){
            excludeList.add("FontColor");
        }
        if(emailGroup.getSummaryBgColor() == null){
            excludeList.add("SummaryBgColor");
        }
        if(!excludeList.isEmpty()){
            emailGroup.setNullFields(excludeList.toArray(new String[0]));
        }

        EMailGroup where = new EMailGroup();
        where.setEmailGroupId(emailgroupId);
        where.setOrgId(orgId);

        try {
            long count = updateMatching(emailGroup, where, dbc);
            // The group must match exactly one row in this org. Zero rows means the ID is wrong or
            // belongs to another org.
            if (count == 0) {
                throw new ConfigException("Did not find an email group with ID '" + emailgroupId + "' in org with ID '" + orgId + "'.");
            }
            if (count > 1) {
                throw new ConfigException("Updated " + count + " email groups with ID '" + emailgroupId + "'. Must be exactly 1!");
            }
        } catch (QueryException e) {
            throw new ConfigException("Cannot update email group: " + e.getMessage(), e);
        }
    }

    /**
     * Updates the translations of an email group in the given language.
     * If the translations have already been defined, their values are updated. If not, new ones are added with the
     * mail group.
     */
    public void updateThemeTranslations(Long groupId, String lang, EMailGroupTheme theme, Long orgId, Connection dbc)
            throws ConfigException, SQLException {
        IdSequenceDao idSeqDao = new IdSequenceDao(appContext, sessionContext);
        SecTranslationDao tansDao = new SecTranslationDao(appContext, sessionContext);
        EMailGroup existingGroup = findByIdInOrg(groupId, orgId, dbc);
        EMailGroup matched = new EMailGroup();
        // matched starts empty, so its hash records the "nothing changed" state. A changed hash
        // later means at least one new translation ID was assigned.
        int originalHash = computeHash(matched);
        
        Long subjectId = existingGroup.getInvitationSubjectId();
        if(subjectId == null){
            // A text without a translation ID gets a new one from the ID sequence. The ID is
            // recorded on matched so the group row can be linked to it afterwards.
            subjectId = idSeqDao.nextId(dbc).getId();
            matched.setInvitationSubjectId(subjectId);
        }
        // The translation is saved for this language whether or not the ID is new.
        tansDao.saveTranslation(subjectId, lang, theme.getInvitationSubject(), dbc);
        Long htmlId = existingGroup.getInvitationBodyId();
        if(htmlId == null){
            htmlId = idSeqDao.nextId(dbc).getId();
            matched.setInvitationBodyId(htmlId);
        }
        tansDao.saveTranslation(htmlId, lang, theme.getInvitationBody(), dbc);
        
        Long revocSubjectId = existingGroup.getReminderSubjectId();
        if (revocSubjectId == null) {
            revocSubjectId = idSeqDao.nextId(dbc).getId();
            matched.setReminderSubjectId(revocSubjectId);
        }
        tansDao.saveTranslation(revocSubjectId, lang, theme.getReminderSubject(), dbc);
        Long revocHtmlId = existingGroup.getReminderBodyId();
        if (revocHtmlId == null) {
            revocHtmlId = idSeqDao.nextId(dbc).getId();
            matched.setReminderBodyId(revocHtmlId);
        }
        tansDao.saveTranslation(revocHtmlId, lang, theme.getReminderBody(), dbc);

        Long revocsubjectSing = existingGroup.getSignedSubjectId();
        if (revocsubjectSing == null) {
            revocsubjectSing = idSeqDao.nextId(dbc).getId();
            matched.setSignedSubjectId(revocsubjectSing);
        }
        tansDao.saveTranslation(revocsubjectSing, lang, theme.getSignedSubject(), dbc);
        Long revocHtmlSing = existingGroup.getSignedBodyId();
        if (revocHtmlSing == null) {
            revocHtmlSing = idSeqDao.nextId(dbc).getId();
            matched.setSignedBodyId(revocHtmlSing);
        }
        tansDao.saveTranslation(revocHtmlSing, lang, theme.getSignedBody(), dbc);

        Long revocsubjectAllSing = existingGroup.getSignedAllSubjectId();
        if (revocsubjectAllSing == null) {
            revocsubjectAllSing = idSeqDao.nextId(dbc).getId();
            matched.setSignedAllSubjectId(revocsubjectAllSing);
        }
        tansDao.saveTranslation(revocsubjectAllSing, lang, theme.getSignedAllSubject(), dbc);
        Long revocHtmlAllSing = existingGroup.getSignedAllBodyId();
        if (revocHtmlAllSing == null) {
            revocHtmlAllSing = idSeqDao.nextId(dbc).getId();
            matched.setSignedAllBodyId(revocHtmlAllSing);
        }
        tansDao.saveTranslation(revocHtmlAllSing, lang, theme.getSignedAllBody(), dbc);
        
        Long proposalSubjectid = existingGroup.getProposalSubjectId();
        if(proposalSubjectid == null) {
        	proposalSubjectid = idSeqDao.nextId(dbc).getId();
            matched.setProposalSubjectId(proposalSubjectid);
        }
        // The proposal subject gets a translation ID like the other texts but is never read back
        // in buildThemeFields. The proposal body is not stored here at all.
        tansDao.saveTranslation(proposalSubjectid, lang, theme.getProposalSubject(), dbc);

        Long proposalZipMailSubjectid = existingGroup.getZipSubjectId();
        if(proposalZipMailSubjectid == null) {
        	proposalZipMailSubjectid = idSeqDao.nextId(dbc).getId();
            matched.setZipSubjectId(proposalZipMailSubjectid);
        }
        tansDao.saveTranslation(proposalZipMailSubjectid, lang, theme.getZipSubject(), dbc);

        Long proposalZipMailHtmlid = existingGroup.getZipBodyId();
        if(proposalZipMailHtmlid == null) {
        	proposalZipMailHtmlid = idSeqDao.nextId(dbc).getId();
            matched.setZipBodyId(proposalZipMailHtmlid);
        }
        tansDao.saveTranslation(proposalZipMailHtmlid, lang, theme.getZipBody(), dbc);

        Long proposalZipsubjectid = existingGroup.getProposalInstructionSubjectId();
        if(proposalZipsubjectid == null) {
        	proposalZipsubjectid = idSeqDao.nextId(dbc).getId();
            matched.setProposalInstructionSubjectId(proposalZipsubjectid);
        }
        tansDao.saveTranslation(proposalZipsubjectid, lang, theme.getProposalInstructionSubject(), dbc);

        Long proposalZipHtmlid = existingGroup.getProposalInstructionBodyId();
        if(proposalZipHtmlid == null) {
        	proposalZipHtmlid = idSeqDao.nextId(dbc).getId();
            matched.setProposalInstructionBodyId(proposalZipHtmlid);
        }
        tansDao.saveTranslation(proposalZipHtmlid, lang, theme.getProposalInstructionBody(), dbc);

        
        // send update only if the hash is changed
        if(computeHash(matched) != originalHash){
            EMailGroup matcher = new EMailGroup();
            matcher.setId(groupId);
            try {
                long count = updateMatching(matched, matcher, dbc);
                if(count != 1) {
                    throw new ConfigException(
                            "Updated " + count + " email groups with ID '" + groupId + "'. Must be exactly 1!");
                }
            } catch (QueryException e) {
                throw new ConfigException("Cannot update the email group with ID '" + groupId + "': " + e.getMessage(), e);
            }
        }
    }
    
    public void updateGroupFromMap(Long groupId, String lang, Map<String, Object> values, Long orgId, Connection dbc)
            throws ConfigException, SQLException {
        EMailGroupTheme theme = mapToTheme(values);
        saveTheme(groupId, lang, theme, orgId, dbc);
    }
    
    public void saveTheme(Long groupId, String lang, EMailGroupTheme theme, Long orgId, Connection dbc)
            throws ConfigException, SQLException {
        // Layout fields are written first and the translations afterwards. The translation step
        // reloads the group and fails if it is not in the org.
        updateGroupFromTheme(groupId, theme, orgId, dbc);
        updateThemeTranslations(groupId, lang, theme, orgId, dbc);
    }
 
    /**
     * Updates EMailGroups in the given Org.
     * @param pattern EMailGroup with new values for updated fields. Must not be null.
     * @param wherePattern EMailGroup which holds the WHERE criteria. Must not be null.
     * @param inOrgID ID of the org in which to execute the update. Must not be null.
     * @throws ConfigException if the orgID of the objects doesn't match the given orgID.
     */
    public void updateWhereInOrg(@NotNull EMailGroup pattern, @NotNull EMailGroup wherePattern, @NotNull Long inOrgID, Connection dbc)
            throws ConfigException, SQLException, QueryException {
        Objects.requireNonNull(pattern, "Cannot update EMailGroup. Given pattern must not be null.");
        Objects.requireNonNull(wherePattern, "Cannot update EMailGroup. Given wherePattern must not be null.");
        Objects.requireNonNull(inOrgID, "Cannot update EMailGroup. Given orgID must not be null.");

        // The new values must carry the target org ID, and the where pattern is limited to that org.
        if (pattern.getOrgId() == null || !pattern.getOrgId().equals(inOrgID)) {
            throw new ConfigException("OrgID of given EMailGroup doesn't match currently active OrgID. Update process aborted.");
        }

        // The update is refused when the where pattern matches no group. More than one match is
        // allowed and updates all of them.
        wherePattern.setOrgId(inOrgID);
        List<EMailGroup> whereMatchedGroups = findMatching(wherePattern, dbc);
        if (whereMatchedGroups.isEmpty()) {
            throw new ConfigException("Cannot update EMailGroup. No EMailGroup found for given wherePattern.");
        }

        updateMatching(pattern, wherePattern, dbc);
    }
    
    /**
     * Creates a view of the given group in a form of a Map, with its texts
     * in language <b>lang</b>, the default senders and the group type.
     * 
     * @param emailGroup
     * @return A map representation of the EMailGroup
     */
    public static Map<String, Object> buildTemplateMap(EMailGroup emailGroup, String lang, RequestContext appCtx, Connection dbc){
        Map<String, Object> map = new LinkedHashMap<>(entityToMap(emailGroup));
        // Theme entries are added after the entity fields, so a theme entry overwrites an entity
        // field with the same key.
        map.putAll(buildThemeMap(emailGroup, lang, appCtx, dbc));

        map.put("defaultsenderaddress", getDefaultSenderAddress(emailGroup.getOrgId(), appCtx, dbc));
        map.put("defaultsendersms", getDefaultSenderSms(emailGroup.getOrgId(), appCtx, dbc));
        if (emailGroup.isDefaultGroup()) {
          map.put("emailgrouptype", "defaultemailgroup");
        }
        else
        {
          map.put("emailgrouptype", "emailgroup");
        }
        return map;
    }

    private static String getDefaultSenderSms(Long orgID, RequestContext ctx, Connection dbc)
    {
        String defSender = null;
        try {
            // A failure to get the SMS sender is logged, and the map then holds null for this key.
            defSender = AppServices.getInstance().getSenderServices().getDefaultSms(orgID);
        } catch (PortalException e) {
            Log.error(e);
        }
        return defSender;

    }

    private static String getDefaultSenderAddress(Long orgID, RequestContext ctx, Connection dbc){
        // The sender address comes from the global email settings, so orgID is not used here.
        return ctx.getEmailSettings().getSender().getAddress();
    }
  
}
