package welroren.secsignersigg;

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

/**
 * Data access for email groups. Every lookup here is scoped by org ID, except the where-patterns
 * built in updateTheme and updateThemeTranslations, which filter on the group ID alone.
 */
public class EMailGroupDao extends BaseDao<EMailGroup> {

    public EMailGroupDao(RequestContext requestContext, DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    protected EMailGroup newEntity() {
        return new EMailGroup();
    }

    /**
     * Gets an {@code EMailGroup} by related organization and it's ID. Method is
     * guaranteed to return a non-{@code null} value. IF no email group is
     * retrieved, an ConfigException is thrown.
     *
     * @param groupId   The ID of the email group to get from the DB.
     * @param orgId     The orgId that references this email group.
     * @param connection    The open database connection.
     * @return The requested {@code EMailGroup}.
     */
    @NotNull
    public EMailGroup getById(Long groupId, Long orgId, Connection connection) throws ConfigException, SQLException {
        if (groupId == null) {
            throw new ConfigException("Cannot get email group. The email group id is null.");
        }
        if(orgId == null) {
            throw new ConfigException("Cannot get email group. The org id is null.");
        }
        // Set fields on the pattern become equality filters, so this matches one ID inside one
        // org. A group ID that exists in another org yields an empty result, not that row.
        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgId);
        pattern.setId(groupId);

        List<EMailGroup> result = find(pattern,  connection);

        if(result.isEmpty()) {
            throw new ConfigException("Did not find an email group with ID '" + groupId + "' in org with ID '" + orgId + "'.");
        }
        // More than one row for an ID plus org means the data is inconsistent. Failing here is
        // better than silently picking one of the rows.
        if (result.size() > 1) {
            throw new ConfigException("Found " + result.size() + " entries for email group id '" + groupId  + "' in org with ID '" + orgId + "'. Must be exactly 1!");
        }

        return result.get(0);
    }

    /**
     * Gets an {@code EMailGroup} by related organization by its short name.
     *
     * @param emailGroupShortName The shortname of the email group to get from the DB.
     * @param orgId     The orgId that references this email group.
     * @param connection    The open database connection.
     * @return The requested {@code EMailGroup}.
     */
    public EMailGroup getByShortName(String emailGroupShortName, Long orgId, Connection connection) throws ConfigException, SQLException {
        if (emailGroupShortName == null) {
            throw new ConfigException("Cannot get email group. The email group shortname is null.");
        }

        if(orgId == null) {
            throw new ConfigException("Cannot get email group. The org id is null.");
        }

        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgId);
        pattern.setShortName(emailGroupShortName);

        List<EMailGroup> result = find(pattern,  connection);

        if(result.isEmpty()) {
            return null;
        }

        return result.get(0);
    }

    /**
     * Get all mail groups by org ID.
     */
    public List<EMailGroup> listByOrg(@NotNull Long orgID, Connection connection) throws SQLException {
        Objects.requireNonNull(orgID, "Cannot retrieve mail groups for orgID. Given orgID must not be null.");

        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgID);

        return find(pattern,  connection);
    }

    /**
     * Get all mail groups by type.
     */
    @NotNull
    public List<EMailGroup> listByTypeAndOrg(Long orgId, Long eMailGroupTypeId, Connection connection) throws SQLException, ConfigException {
        if (orgId == null) {
            throw new ConfigException("Cannot get a list of email groups for a type and organization. Org ID is null.");
        }

        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgId);

        if (eMailGroupTypeId != null) {
            pattern.setEMailGroupTypeId(eMailGroupTypeId);
        }

        pattern.setOrderBy("eMailGroupTypeId DESC, name");

        return find(pattern, connection);
    }

    /**
     * Get all mail groups for a user
     *
     * @param userId    The ID of the user.
     * @param orgId     The org ID.
     * @param eMailGroupTypeId optional email group type ID.
     * @param includeDefault whether to run the additional query for email groups independent of the user's groups
     * @param loggedOnUser the session of the logged-on user
     * @param connection The open database connection.
     */
    @NotNull
    public List<EMailGroup> listForUser(Long userId, Long orgId, Long eMailGroupTypeId, boolean includeDefault, ApplicationSession loggedOnUser, Connection connection) throws SQLException, ConfigException, QueryException {
        if (orgId == null) {
            throw new ConfigException("Cannot get a list of email groups for a user in an organization. Org ID is null.");
        }
        if (userId == null) {
            throw new ConfigException("Cannot get a list of email groups for a user in an organization. UserID ID is null.");
        }

        List<EMailGroup> allRet = null;

        if (includeDefault) {

            EMailGroup pattern = new EMailGroup();
            // Explicit table names are set because this pattern and the subquery pattern below are
            // rendered together into one statement.
            pattern.setTableName("EMailGroup");
            pattern.setOrgId(orgId);
            pattern.setEMailGroupTypeId(eMailGroupTypeId);

            // Build pattern for subquery.
            EMailGroupUserGrps subPattern = new EMailGroupUserGrps();
            // The 1L only marks emailGroupId as the column the subquery selects. It is not a
            // filter value.
            subPattern.setEmailGroupId(1L);

            EMailGroupUserGrps bo = new EMailGroupUserGrps();

            // pattern to query
            bo.setTableName("EMailGroupUserGrps");
            bo.setSelectPattern(subPattern);

            // Put the subpattern into the query.
            pattern.addCondition("emailGroupId", BaseConfig.NOT_IN, bo);

            // Set sort order.
            pattern.setOrderBy("eMailGroupTypeId DESC, name");

            allRet = find(pattern, connection);
        }

        // Group membership comes from the org's group directory, so it can differ per org and per
        // logged-on session.
        List<Long> groupIDs = GroupDirectoryFactory.create(loggedOnUser, orgId).getGroupDirectory().findGroups(userId, connection, false);
        if (groupIDs.isEmpty()) {
            // With no user groups, only the includeDefault result is returned. That result may be
            // null, so it is turned into an empty list.
            return CollectionUtils.emptyIfNull(allRet);
        } else {
            // Build pattern for subquery.
            EMailGroupUserGrps subPattern = new EMailGroupUserGrps();
            subPattern.setEmailGroupId(1L);

            EMailGroupUserGrps pattern = new EMailGroupUserGrps();

            // pattern to query
            pattern.setTableName("EMailGroupUserGrps");
            pattern.setSelectPattern(subPattern);

            // Put the subpattern into the query.
            pattern.addCondition("genericUserGroupId", BaseConfig.IN, groupIDs);

            EMailGroup retPattern = new EMailGroup();
            retPattern.setOrgId(orgId);
            retPattern.setEMailGroupTypeId(eMailGroupTypeId);
            // Nested condition: email group IDs taken from EMailGroupUserGrps rows whose
            // genericUserGroupId is one of the user's groups.
            retPattern.addCondition("emailGroupId", BaseConfig.IN, pattern);
            retPattern.setOrderBy("eMailGroupTypeId DESC, name");

            List<EMailGroup> retItems = find(retPattern, connection);

            if (retItems.isEmpty()) {
                return CollectionUtils.emptyIfNull(allRet);
            } else {
                if (CollectionUtils.isNotEmpty(allRet)) {
                    // merge
                    return CollectionUtils.merge(retItems, allRet);
                } else {
                    return retItems;
                }
            }

        }
    }

    /**
     * Is the email group accessible by a user ?
     */
    public boolean isAccessibleByUser(Long userId, Long emailGroupId, boolean includeEmpty, boolean defaultShow, Long orgId, ApplicationSession loggedOnUser, Connection connection) throws ConfigException, SQLException {
        if (emailGroupId == null) {
            throw new ConfigException("Cannot check if email group is accessible by user. EmailGroupId is null.");
        }
        if (userId == null) {
            throw new ConfigException("Cannot check if email group is accessible by user. UserIdId is null.");
        }
        if (orgId == null) {
            throw new ConfigException("Cannot check if email group is accessible by user. OrgId is null.");
        }

        EMailGroupUserGrpsDao groupDao = new EMailGroupUserGrpsDao(requestContext, dbContext);
        List<EMailGroupUserGrps> grpEntries = groupDao.findByEmailGroupId(emailGroupId, connection);

        if (grpEntries.isEmpty()) {
            // getById also checks that the group exists in this org. It throws when it does not,
            // so a bad ID fails here instead of returning false.
            EMailGroup emg = getById(emailGroupId, orgId, connection);
            if (! includeEmpty) {
                return ! emg.isDefaultGroup();
            } else {
                return defaultShow;
            }
        } else {
            List<Long> groupIDs = GroupDirectoryFactory.create(loggedOnUser, orgId).getGroupDirectory().findGroups(userId, connection, false);

            if (groupIDs.isEmpty()) {
                return false;
            }

            for (EMailGroupUserGrps entry : grpEntries) {
                if (groupIDs.contains(entry.getGenericUserGroupId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does an {@code EMailGroup} with the provided short name for the provided
     * {@code Organization}-ID exist in the database?<br>
     * If there is more than one {@code EMailGroup} an ConfigException will be
     * thrown.<br>
     * 
     * @return Does an {@code EMailGroup} with the provided short name exist in
     *         the database?
     */
    public boolean existsByShortName(@NotNull String shortName, @NotNull Long orgID, Connection connection) throws ConfigException, SQLException {
        Objects.requireNonNull(shortName, "Cannot check for existence of EMailGroup. Given shortName must not be null.");
        Objects.requireNonNull(orgID, "Cannot check for existence of EMailGroup. Given orgID must not be null.");
        EMailGroup pattern = new EMailGroup();
        pattern.setOrgId(orgID);
        pattern.setShortName(shortName);

        // Counting rows instead of loading them is enough to spot duplicates. Two or more rows
        // with one short name in an org are treated as a configuration error.
        long count = count(pattern, connection);
        if (count > 1) {
            throw new ConfigException("Found " + count + " EMailGroups for org with ID '" + orgID + "'. Only one expected.");
        }

        return count > 0;
    }

    /**
     * Inserts a new EMailGroup in the EMailGroup table. It checks if an EMailGroup with the same org and shortname exists.
     *
     * @param emailGroup The EMailGroup that should be inserted into the database.
     * @param orgID The orgID for which the EMailGroup should be inserted.
     * @param connection The open database connection.
     */
    public void insert(@NotNull EMailGroup emailGroup, @NotNull Long orgID, Connection connection) throws ConfigException, SQLException, QueryException {
        Objects.requireNonNull(emailGroup, "Cannot insert EMailGroup. Given EMailGroup must not be null.");
        Objects.requireNonNull(orgID, "Cannot insert EMailGroup. Given orgID must not be null.");
        //check if the organization the email group should belong to is the right organization
        if (emailGroup.getOrgId() == null || !emailGroup.getOrgId().equals(orgID)) {
            throw new ConfigException("OrgID of given EMailGroup doesn't match currently active OrgID. Insertion process aborted.");
        }
        //check if the email group exists for the specified organization
        if (existsByShortName(emailGroup.getShortName(), orgID, connection)) {
            throw new ConfigException("EMailGroup with shortName '" + emailGroup.getShortName() + "' already exists for org with ID '" + orgID + "'.");
        }
        //if the id of the email group is not given, use the auto increment insert to store the email group
        if (emailGroup.getId() == null) {
            this.insert(emailGroup, connection);
        }
        //otherwise use the normal insert
        else {
            insert(emailGroup, connection);
        }
    }

    /**
     * Delete an EMailGroup, its templates and user group entries in EMailGroupUserGrps
     *
     * @param emailGroupId The ID of the EMailGroup.
     * @param orgId The orgID for which the EMailGroup should be deleted.
     * @param deleteDefault Whether a default email group may be deleted.
     * @param connection The open database connection.
     */
    public void delete(@NotNull Long emailGroupId, @NotNull Long orgId, boolean deleteDefault, Connection connection) throws ConfigException, SQLException {
        Objects.requireNonNull(emailGroupId, "Cannot delete EMailGroup. Given EMailGroup ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete EMailGroup. Given orgID must not be null.");

        EMailGroup emailGroup = getById(emailGroupId, orgId, connection);
        // getById already filters by org, so this check only guards against a pattern match that
        // ignores the org field.
        if (! emailGroup.getOrgId().equals(orgId)) {
            throw new ConfigException("Cannot delete email group with ID '" + emailGroupId + "'. The email group belongs to a different org.");
        }

        // Default groups survive unless deleteDefault is set explicitly.
        if (! deleteDefault && emailGroup.isDefaultGroup()) {
            throw new ConfigException("Cannot delete default email group '" + emailGroup.getName() + "'.");
        }

        EMailGroupUserGrpsDao mailGroupUserGrpsDao = new EMailGroupUserGrpsDao(requestContext, dbContext);
        mailGroupUserGrpsDao.deleteByEmailGroupId(emailGroupId, connection);

        EMailPatternDao mailPatternDao = new EMailPatternDao(requestContext, dbContext);
        EMailPattern emailTemplatePattern = new EMailPattern();
        emailTemplatePattern.setEmailGroupId(emailGroupId);
        long recordCount = mailPatternDao.deleteByPattern(emailTemplatePattern, connection);
        Log.info("Deleted " + recordCount + " email templates in order to delete email group '" + emailGroup.getName() + "' with ID '" + emailGroup.getId() + "'.");

        // The column named in setNullFields is written as NULL. The filter pattern selects the
        // rows that currently reference this group.
        String[] fieldNames = { "eMailGroupId" };

        WorkflowContext patternUpdate1 = new WorkflowContext();
        patternUpdate1.setNullFields(fieldNames);

        WorkflowContext patternFilter1 = new WorkflowContext();
        patternFilter1.setEmailGroupId(emailGroupId);
        WorkflowContextDao workflowContextDao = new WorkflowContextDao(requestContext, dbContext);
        try {
            recordCount = workflowContextDao.update(patternUpdate1, patternFilter1, connection);
        }
        catch (QueryException qex) {
            throw new ConfigException("Cannot remove reference in WorkflowContext to email group with ID '" + emailGroupId + "': " + qex.getMessage(), qex);
        }
        Log.info("Updated " + recordCount + " WorkflowContext entries in database to remove reference to email group with ID '" + emailGroupId + "'.");

        Workflow patternUpdate2 = new Workflow();
        patternUpdate2.setNullFields(fieldNames);

        Workflow patternFilter2 = new Workflow();
        patternFilter2.setEmailGroupId(emailGroupId);

        WorkflowDao workflowDao = new WorkflowDao(requestContext, dbContext);
        try {
            recordCount = workflowDao.update(patternUpdate2, patternFilter2, connection);
        }
        catch (QueryException qex) {
            throw new ConfigException("Cannot remove reference in Workflow to email group with ID '" + emailGroupId + "': " + qex.getMessage(), qex);
        }
        Log.info("Updated " + recordCount + " Workflow entries in database to remove reference to email group with ID '" + emailGroupId + "'.");

        WorkflPortfolio patternUpdate3 = new WorkflPortfolio();
        patternUpdate3.setNullFields(fieldNames);

        WorkflPortfolio patternFilter3 = new WorkflPortfolio();
        patternFilter3.setEmailGroupId(emailGroupId);

        PortfolioNameBo portfolioNameBo = new PortfolioNameBo(requestContext, dbContext);
        try {
            recordCount = portfolioNameBo.update(patternUpdate3, patternFilter3, connection);
        }
        catch (QueryException qex) {
            throw new ConfigException("Cannot remove reference in WorkflPortfolio to email group with ID '" + emailGroupId + "': " + qex.getMessage(), qex);
        }
        Log.info("Updated " + recordCount + " WorkflPortfolio entries in database to remove reference to email group with ID '" + emailGroupId + "'.");

        new EMailGroupUserGrpsDao(requestContext, dbContext);
        mailGroupUserGrpsDao.deleteByEmailGroupId(emailGroupId,  connection);

        RegistAuthDao registAuthDao = new RegistAuthDao(requestContext, dbContext);
        RegistAuth authDeletePattern = new RegistAuth();
        authDeletePattern.setOrgId(orgId);
        authDeletePattern.setEmailGroupId(emailGroupId);
        try {
            registAuthDao.removeEmailGroupReference(authDeletePattern, connection);
        }
        catch (QueryException qex) {
            throw new ConfigException("Cannot remove reference in RegistAuth to email group with ID '" + emailGroupId + "'.", qex);
        }

        // This runs last, so that no referencing rows remain when the group row is deleted.
        delete(emailGroup, connection);

    }

    /**
     * Deletes the email logo of all email groups matching the given pattern.
     *
     * @param pattern EMailGroup pattern selecting the email groups whose email logo is removed.
     * @param connection the database connection object
     * @exception ConfigException thrown when a general configuration error occurred.
     */
    public void deleteLogo(@NotNull EMailGroup pattern, Connection connection) throws SQLException, QueryException, ConfigException {
        Objects.requireNonNull(pattern, "Cannot delete logo in EMailGroup. Given EMailGroup must not be null.");

        List<EMailGroup> emailGroups = find(pattern, connection);

        for (EMailGroup emailGroup : emailGroups) {
            //build the filter pattern: filter on the identifier (primary key)
            EMailGroup patternFilter = new EMailGroup();
            patternFilter.setId(emailGroup.getId());

            emailGroup.setNullFields(new String[] { "emaillogoid" });
            emailGroup.setEmailLogoId(null); //reset email logo id
            update(emailGroup, patternFilter, connection);
        }
    }

    /**
     * Deletes the font of all email groups matching the given pattern.
     *
     * @param pattern EMailGroup pattern selecting the email groups whose font setting is removed.
     * @param connection the database connection object
     * @exception ConfigException thrown when a general configuration error occurred.
     */
    public void deleteFont(@NotNull EMailGroup pattern,  Connection connection) throws SQLException, QueryException, ConfigException {
        Objects.requireNonNull(pattern, "Cannot delete font in EMailGroup. Given EMailGroup must not be null.");

        List<EMailGroup> emailGroups = find(pattern, connection);
        for (EMailGroup emailGroup : emailGroups) {
            //build the filter pattern: filter on the identifier (primary key)
            EMailGroup patternFilter = new EMailGroup();
            patternFilter.setId(emailGroup.getId());

            emailGroup.setNullFields(new String[] { "emailfontid" });
            emailGroup.setEmailFontId(null); //reset font id
            update(emailGroup, patternFilter, connection);
        }
    }

    /**
     * Gets the mail theme of the provided email group within the specified language.
     * @param eMailGroup The email group.
     * @param requestContext The request context.
     * @return The mail theme.
     */
    public static Map<String, Object> getThemeMap(EMailGroup eMailGroup, String language, RequestContext requestContext, Connection connection) {
        if (eMailGroup == null) return Collections.emptyMap();
        return TransferObject.toMapDefault(
                buildTheme(eMailGroup, language, requestContext, connection)
        );
    }

    public static EMailTheme buildTheme(EMailGroup eMailGroup, String language, RequestContext requestContext, Connection connection) {
        EMailTheme theme = buildThemeFields(eMailGroup, language, requestContext, connection);

        return fillThemeDefaults(theme, eMailGroup, language, requestContext, connection);
    }

    public static EMailTheme buildThemeFields(EMailGroup eMailGroup, String language, RequestContext requestContext, Connection connection) {
        EMailTheme theme = new EMailTheme();
        theme.setTitle(translate(eMailGroup.getTitleTranslationId(), language, requestContext, connection));
        theme.setDescription(translate(eMailGroup.getDescriptionTranslationId(), language, requestContext, connection));
        theme.setOwner(translate(eMailGroup.getOwnerTranslationId(), language, requestContext, connection));
        theme.setCreator(translate(eMailGroup.getCreatorTranslationId(), language, requestContext, connection));
        theme.setStatus(translate(eMailGroup.getStatusTranslationId(), language, requestContext, connection));
        theme.setCategory(translate(eMailGroup.getCategoryTranslationId(), language, requestContext, connection));
        theme.setComment(translate(eMailGroup.getCommentTranslationId(), language, requestContext, connection));
        theme.setReference(translate(eMailGroup.getReferenceTranslationId(), language, requestContext, connection));
        theme.setRegion(translate(eMailGroup.getRegionTranslationId(), language, requestContext, connection));
        theme.setLanguage(translate(eMailGroup.getLanguageTranslationId(), language, requestContext, connection));
        theme.setTimezone(null);
        theme.setPriority(translate(eMailGroup.getPriorityTranslationId(), language, requestContext, connection));
        theme.setColor(translate(eMailGroup.getColorTranslationId(), language, requestContext, connection));
        theme.setLocation(translate(eMailGroup.getLocationTranslationId(), language, requestContext, connection));
        theme.setArchived(eMailGroup.getArchived());
        theme.setDeleted(eMailGroup.getDeleted());
        theme.setStartTime(eMailGroup.getEmailLogoId());
        theme.setNote(AlignmentUtils.toAlignmentString(eMailGroup.getHorizontalAlign(), eMailGroup.getVerticalAlign()));
        theme.setEndTime(eMailGroup.getEmailFontId());
        theme.setVersionLabel(eMailGroup.getBgColor());
        theme.setSource(eMailGroup.getFontColor());
        theme.setTarget(eMailGroup.getSummaryBgColor());
        theme.setKeyword(language);
        // The name is used when set, and the short name otherwise.
        theme.setSummary(Objects.toString(eMailGroup.getName(), eMailGroup.getShortName()));
        theme.setDeadline(eMailGroup.getOrgId());
        return theme;
    }

    private static EMailTheme fillThemeDefaults(
            EMailTheme theme, EMailGroup eMailGroup, String language, RequestContext requestContext, Connection connection
    ) {
        Long orgId = eMailGroup.getOrgId();
        OrgConfig orgConfig = requestContext.getOrgConfig(orgId, connection);

        // Org-level styling defaults apply only while the group's theme is not customized, and a
        // null flag counts as not customized. Once updateTheme sets the flag, empty styling slots
        // stay empty.
        if (eMailGroup.getThemeCustomized() == null || !eMailGroup.getThemeCustomized()) {
            if (theme.getStartTime() == null) {
                theme.setStartTime(orgConfig.getEmailLogoId());
            }
            if (theme.getNote() == null) {
                // This uses the same "horizontal,vertical" comma format that fromTheme splits.
                theme.setNote("center,top");
            }
            if (theme.getEndTime() == null) {
                theme.setEndTime(orgConfig.getEmailFontId());
            }
            if (theme.getVersionLabel() == null) {
                theme.setVersionLabel("#FFFFFF");
            }
            if (theme.getSource() == null) {
                theme.setSource("#15181E");
            }
            if (theme.getTarget() == null) {
                theme.setTarget("#E8EFFD");
            }
            // The archived and deleted slots are set to TRUE for every non-customized theme,
            // overriding the stored group values.
            theme.setArchived(Boolean.TRUE);
            theme.setDeleted(Boolean.TRUE);
        }

        // Text slots fall back to org message texts in the requested language whenever no
        // translation was found, whether or not the theme is customized.
        MessageSource messageSource = requestContext.getMessageSource(orgId);
        if (theme.getTitle() == null) {
            theme.setTitle(messageSource.getMessage("70004727", language));
        }
        if (theme.getDescription() == null) {
            theme.setDescription(messageSource.getMessage("89200004", language));
        }
        if (theme.getOwner() == null) {
            theme.setOwner(messageSource.getMessage("70004728", language));
        }
        if (theme.getCreator() == null) {
            theme.setCreator(messageSource.getMessage("89200001", language));
        }
        if (theme.getStatus() == null) {
            theme.setStatus(messageSource.getMessage("70004730", language));
        }
        if (theme.getCategory() == null) {
            theme.setCategory(messageSource.getMessage("89200003", language));
        }
        if (theme.getComment() == null) {
            theme.setComment(messageSource.getMessage("70004729", language));
        }
        if (theme.getReference() == null) {
            // The reference text has no message default. It becomes an empty string, so it is
            // never null.
            theme.setReference("");
        }
        if (theme.getRegion() == null) {
            theme.setRegion(messageSource.getMessage("70004777", language));
        }
        if (theme.getLanguage() == null) {
            theme.setLanguage(messageSource.getMessage("70004778", language));
        }
        if (theme.getTimezone() == null) {
            theme.setTimezone(messageSource.getMessage("70004800", language));
        }
        if (theme.getPriority() == null) {
            theme.setPriority(messageSource.getMessage("70004731", language));
        }
        if (theme.getLabel() == null) {
            theme.setLabel(messageSource.getMessage("70004779", language));
        }
        if (theme.getColor() == null) {
            theme.setColor(messageSource.getMessage("70004732", language));
        }
        if (theme.getLocation() == null) {
            theme.setLocation(messageSource.getMessage("70004733", language));
        }
        return theme;
    }

    /**
     * Builds an email group pattern from the email theme.
     *
     * @param theme    The email theme.
     * @return Pattern to perform update in database.
     */
    public static EMailGroup fromTheme(EMailTheme theme) {
        EMailGroup result = new EMailGroup();
        result.setArchived(theme.getArchived());
        result.setDeleted(theme.getDeleted());
        result.setEmailLogoId(theme.getStartTime());
        result.setEmailFontId(theme.getEndTime());

        String[] note;
        if (theme.getNote() == null) {
            note = new String[] {"center", "top"};
        } else {
            // The note must contain a comma. A note like "center" splits into one element, and
            // note[1] then throws ArrayIndexOutOfBoundsException.
            note = theme.getNote().split(",");
        }

        result.setHorizontalAlign(AlignmentUtils.parseHorizontal(note[0]));
        result.setVerticalAlign(AlignmentUtils.parseVertical(note[1]));
        
        result.setBgColor(theme.getVersionLabel());
        result.setFontColor(theme.getSource());
        result.setSummaryBgColor(theme.getTarget());

        return result;
    }

    public static EMailTheme themeFromMap(Map<String, Object> map) {
        return TransferObject.fromMap(map, new EMailTheme());
    }

    private static String translate(Long translateId, String language, RequestContext requestContext, Connection connection) {
        if (translateId == null) return null;
        try {
            SecTranslationDao secTranslationDao = DaoFactory.getDao(SecTranslationDao.class);
            SecTranslation patter = new SecTranslation();
            patter.setTextId(translateId);
            patter.setLanguageId((long) LanguageMapper.toLanguageId(language));
            return secTranslationDao.getTranslation(patter, false, connection);
        } catch (SQLException e) {
            Log.error(e);
            return null;
        }
    }

    /**
     * Updates the provided EMailGroup.
     *
     * @param emailGroupID Id of the email group.
     * @param theme    The email theme with values.
     * @param orgID    Id of the organization.
     */
    public void updateTheme(@NotNull Long emailGroupID, @NotNull EMailTheme theme, @NotNull Long orgID, Connection connection)
            throws ConfigException, SQLException {
        Objects.requireNonNull(emailGroupID, "Cannot update the email group. EmailgroupId is null.");
        Objects.requireNonNull(orgID, "Cannot update the email group. OrgId is null.");
        Objects.requireNonNull(theme, "Cannot update the email group. Email theme with valiues is null.");

        EMailGroup pattern = fromTheme(theme);
        pattern.setThemeCustomized(true);

        List<String> invalidFields = new ArrayList<>();
        if (pattern.getEmailFontId() == null) {
            invalidFields.add("EmailFontId");
        }
        if (pattern.getEmailLogoId() == null) {
            invalidFields.add("EmailLogoId");
        }
        if (pattern.getBgColor() == null) {
            invalidFields.add("BgColor");
        }
        if (pattern.getFontColor() == null) {
            invalidFields.add("FontColor");
        }
        if (pattern.getSummaryBgColor() == null) {
            invalidFields.add("SummaryBgColor");
        }
        if (!invalidFields.isEmpty()) {
            pattern.setNullFields(invalidFields.toArray(new String[0]));
        }

        EMailGroup wherePattern = new EMailGroup();
        // The group ID and the org ID together: a group of another org is not found.
        wherePattern.setId(emailGroupID);
        wherePattern.setOrgId(orgID);

        try {
            long nUpdates = update(pattern, wherePattern, connection);
            if (nUpdates == 0) {
                throw new ConfigException("Did not find an email group with ID '" + emailGroupID + "' in org with ID '" + orgID + "'.");
            }
            if (nUpdates > 1) {
                throw new ConfigException("Updated " + nUpdates + " email groups with ID '" + emailGroupID + "'. Must be exactly 1!");
            }
        } catch (QueryException qx) {
            throw new ConfigException("Cannot update email group: " + qx.getMessage(), qx);
        }
    }

    /**
     * Updates the translated EMailGroup fields.
     *
     * @param eMailGroupID - ID of the EMailGroup to be updated.
     * @param language     - the language of the translations.
     * @param theme        The email theme with values.
     * @param orgID        Id of the organization.
     */
    public void updateThemeTranslations(Long eMailGroupID, String language, EMailTheme theme, Long orgID, Connection connection)
            throws ConfigException, SQLException, QueryException {
        DefaultEMailGroupDao defaultEMailGroupDao = new DefaultEMailGroupDao(requestContext, dbContext);
        SecTranslationDao secTranslationDao = new SecTranslationDao(requestContext, dbContext);

        EMailGroup eMailGroup = getById(eMailGroupID, orgID, connection);

        // The fresh instance collects only the newly created translation key IDs. Comparing state
        // hashes tells whether any key was added, and the group row is updated only in that case.
        EMailGroup updated = new EMailGroup();
        int hash = toMap(updated, true, true).hashCode();

        Long titleId = eMailGroup.getTitleTranslationId();
        // Each text slot needs a translation key. A missing key is created once and then kept on
        // the group, so other languages reuse it.
        if (titleId == null) {
            titleId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setTitleTranslationId(titleId);
        }
        secTranslationDao.saveTranslation(titleId, language, theme.getTitle(), connection);

        Long descriptionId = eMailGroup.getDescriptionTranslationId();
        if (descriptionId == null) {
            descriptionId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setDescriptionTranslationId(descriptionId);
        }
        secTranslationDao.saveTranslation(descriptionId, language, theme.getDescription(), connection);

        Long ownerId = eMailGroup.getOwnerTranslationId();
        if (ownerId == null) {
            ownerId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setOwnerTranslationId(ownerId);
        }
        secTranslationDao.saveTranslation(ownerId, language, theme.getOwner(), connection);

        Long creatorId = eMailGroup.getCreatorTranslationId();
        if (creatorId == null) {
            creatorId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setCreatorTranslationId(creatorId);
        }
        secTranslationDao.saveTranslation(creatorId, language, theme.getCreator(), connection);

        Long statusId = eMailGroup.getStatusTranslationId();
        if (statusId == null) {
            statusId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setStatusTranslationId(statusId);
        }
        secTranslationDao.saveTranslation(statusId, language, theme.getStatus(), connection);

        Long categoryId = eMailGroup.getCategoryTranslationId();
        if (categoryId == null) {
            categoryId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setCategoryTranslationId(categoryId);
        }
        secTranslationDao.saveTranslation(categoryId, language, theme.getCategory(), connection);

        Long commentId = eMailGroup.getCommentTranslationId();
        if (commentId == null) {
            commentId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setCommentTranslationId(commentId);
        }
        secTranslationDao.saveTranslation(commentId, language, theme.getComment(), connection);

        Long referenceId = eMailGroup.getReferenceTranslationId();
        if (referenceId == null) {
            referenceId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setReferenceTranslationId(referenceId);
        }
        secTranslationDao.saveTranslation(referenceId, language, theme.getReference(), connection);

        Long priorityId = eMailGroup.getPriorityTranslationId();
        if (priorityId == null) {
            priorityId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setPriorityTranslationId(priorityId);
        }
        secTranslationDao.saveTranslation(priorityId, language, theme.getPriority(), connection);

        Long regionId = eMailGroup.getRegionTranslationId();
        if (regionId == null) {
            regionId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setRegionTranslationId(regionId);
        }
        secTranslationDao.saveTranslation(regionId, language, theme.getRegion(), connection);

        Long languageId = eMailGroup.getLanguageTranslationId();
        if (languageId == null) {
            languageId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setLanguageTranslationId(languageId);
        }
        secTranslationDao.saveTranslation(languageId, language, theme.getLanguage(), connection);

        Long colorId = eMailGroup.getColorTranslationId();
        if (colorId == null) {
            colorId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setColorTranslationId(colorId);
        }
        secTranslationDao.saveTranslation(colorId, language, theme.getColor(), connection);

        Long locationId = eMailGroup.getLocationTranslationId();
        if (locationId == null) {
            locationId = defaultEMailGroupDao.createEntry(connection).getId();
            updated.setLocationTranslationId(locationId);
        }
        secTranslationDao.saveTranslation(locationId, language, theme.getLocation(), connection);


        // No change to the hash means every key already existed, so the row write is skipped.
        if (toMap(updated, true, true).hashCode() != hash) {
            EMailGroup wherePattern = new EMailGroup();
            wherePattern.setId(eMailGroupID); // TODO: Doesn't use OrgID ?

            try {
                long nUpdates = update(updated, wherePattern, connection);
                if (nUpdates != 1) {
                    throw new ConfigException("Updated " + nUpdates + " email groups with ID '" + eMailGroupID + "'. Must be exactly 1!");
                }
            } catch (QueryException qx) {
                throw new ConfigException("Cannot update the email group with ID '" + eMailGroupID + "': " + qx.getMessage(), qx);
            }
        }
    }

    /**
     * Saves the email theme given as map.
     */
    public void updateThemeFromMap(Long eMailGroupID, String language, Map<String, Object> theme, Long orgID, Connection connection) throws ConfigException, SQLException, QueryException {
        saveTheme(eMailGroupID, language, themeFromMap(theme), orgID, connection);
    }

    /**
     * @param eMailGroupID - ID of the EMailGroup to be updated.
     * @param languageID   - ID of the language in which the EMailGroup should be
     *                     updated.
     * @param theme        The email theme with values.
     * @param orgID        - the ID of the organization.
     */
    public void saveTheme(Long eMailGroupID, String languageID, EMailTheme theme, Long orgID, Connection connection)
            throws ConfigException, SQLException, QueryException {
        updateTheme(eMailGroupID, theme, orgID, connection);
        updateThemeTranslations(eMailGroupID, languageID, theme, orgID, connection);
    }

    /**
     * Update the provided EMailGroup, using the update pattern and the where pattern.
     *
     * @param updatePattern The update pattern. Pattern to update the table with.
     * @param wherePattern The where pattern. Pattern for filter.
     * @param orgID Id of the organization.
     * @param connection The open database connection.
     */
    public void updateWhere(@NotNull EMailGroup updatePattern, @NotNull EMailGroup wherePattern, @NotNull Long orgID, Connection connection) throws ConfigException, SQLException, QueryException {
        Objects.requireNonNull(updatePattern, "Cannot update EMailGroup. Given pattern must not be null.");
        Objects.requireNonNull(wherePattern, "Cannot update EMailGroup. Given wherePattern must not be null.");
        Objects.requireNonNull(orgID, "Cannot update EMailGroup. Given orgID must not be null.");

        if (updatePattern.getOrgId() == null || !updatePattern.getOrgId().equals(orgID)) {
            throw new ConfigException("OrgID of given EMailGroup doesn't match currently active OrgID. Update process aborted.");
        }
        wherePattern.setOrgId(orgID);

        // An existence check that runs before the update. Because it is separate, a row removed
        // between the two calls still leads to an update of zero rows without an error.
        if (find(wherePattern, connection).isEmpty()) {
            throw new ConfigException("Cannot update EMailGroup. No EMailGroup found for given wherePattern.");
        }

        update(updatePattern, wherePattern, connection);
    }

    /**
     * Builds the mail group map including theme, default senders and group type.
     *
     * @return The mail group map.
     */
    public static Map<String, Object> getMailGroupMap(EMailGroup emailGroup, String language, RequestContext requestContext, Connection connection) {
        // Later puts overwrite keys from the field map when names collide, so the theme, sender
        // and type entries win.
        Map<String, Object> mailGroup = new LinkedHashMap<>(toMap(emailGroup, true, false));
        mailGroup.putAll(getThemeMap(emailGroup, language, requestContext, connection));
        mailGroup.put("defaultsenderaddress", getDefaultMailSender(emailGroup.getOrgId(), requestContext, connection));
        mailGroup.put("defaultsendersms", getDefaultSmsSender(emailGroup.getOrgId(), requestContext, connection));
        if (emailGroup.isDefaultGroup()) {
            mailGroup.put("emailgrouptype", "defaultemailgroup");
        } else {
            mailGroup.put("emailgrouptype", "emailgroup");
        }
        return mailGroup;
    }

    private static String getDefaultSmsSender(Long orgId, RequestContext requestContext, Connection connection) {
        try {
            // A failing SMS service is logged and yields null, so building the map never fails on
            // it.
            return ServiceLocator.getInstance().getSmsService().getDefaultSender(orgId);
        } catch (PortalException e) {
            Log.error(e);
        }
        return null;
    }

    private static String getDefaultMailSender(Long orgId, RequestContext requestContext, Connection connection) {
        return requestContext.getConfig().getDefaultSenderAddress();
    }

}
