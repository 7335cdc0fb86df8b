/*
 * Reads and writes an organisation's SMTP signing, signature-check and mail-admin settings,
 * converting between stored business objects and transfer objects. Each update maps its TO into a
 * business object through toMapDefault and fromMap, forces the given org id and saves the main row
 * to get a config id. It then saves any child rows under that id, reloads the settings into the
 * org context, sends a change notification and runs applyMailRules with a matching callback. The
 * sign and check getters create a default row when the org has none, so a read can write. The DAOs
 * are built per call with the request context, and all of them use the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.MailAdminConfig;
import welroren.secpki.bo.SmtpCheckClient;
import welroren.secpki.bo.SmtpCheckConfig;
import welroren.secpki.bo.SmtpSignClients;
import welroren.secpki.bo.SmtpSignConfig;
import welroren.secpki.bo.SmtpSignDivertTo;
import welroren.secpki.bo.SmtpSignSubjRepl;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class SmtpConfigServiceImpl implements SmtpConfigService {


    @Inject
    private RequestContext propertyProvider;

    @Inject
    private Connection connection;

    /**
     * Despite the name this is the EmailEncrConService; its conditions become the TO's options.
     */
    @Inject
    private EmailEncrConService signSettingsService;

    /**
     * This EmailSignConService supplies the conditions that become the TO's signatures.
     */
    @Inject
    private EmailSignConService signConnectionService;

    @Override
    public SmtpSignConfigTO getSmtpSignConfig(@NotNull Long orgId) throws ConfigException, SQLException, CrudException, QueryException {
        Objects.requireNonNull(orgId, "Cannot get SMTP sign config. OrgId is null.");
        Log.debug("Get Smtp Sign Configuration");
        SmtpSignConfigDao smtpSignConfigDao = new SmtpSignConfigDao(propertyProvider, null);
        SmtpSignClientsDao smtpSignClientsDao = new SmtpSignClientsDao(propertyProvider, null);
        SmtpSignDivertToDao smtpSignDivertToDao = new SmtpSignDivertToDao(propertyProvider, null);
        SmtpSignSubjReplDao smtpSignSubjReplDao = new SmtpSignSubjReplDao(propertyProvider, null);

        SmtpSignConfig signConfig = smtpSignConfigDao.findByOrgId(orgId, connection);

        // Creates and stores a default when the org has no row, so there is always a config id for
        // the child lookups below.
        if (signConfig == null) {
            signConfig = smtpSignConfigDao.createDefault(orgId, connection);
        }

        List<SmtpSignDivertTo> divertToList = smtpSignDivertToDao.findByConfigId(signConfig.getId(), connection);
        List<SmtpSignClients> smtpSignClientsList = smtpSignClientsDao.findByConfigId(signConfig.getId(), connection);
        List<SmtpSignSubjRepl> smtpSignSubjReplList = smtpSignSubjReplDao.findByConfigId(signConfig.getId(), connection);
        List<EmailSignCon> conditions = signConnectionService.findSortedConditions(orgId);
        List<EmailEncrCon> options = signSettingsService.findSortedConditions(orgId);

        SmtpSignConfigTO smtpSignConfigTO = TransferObject.fromBusinessObject(signConfig, new SmtpSignConfigTO());
        // Only the client names are kept, and they go into fieldNames.
        smtpSignConfigTO.setFieldNames(smtpSignClientsList.stream().map(SmtpSignClients::getClient).collect(Collectors.toList()));
        // Builds a recipient-to-divertTo map. If two rows share a recipient, the later one in list
        // order wins because HashMap.put overwrites.
        smtpSignConfigTO.setAttributes(divertToList.stream().collect(HashMap::new, (m, c) -> {
            String previous = m.put(c.getRecipient(), c.getDivertTo());
        }, Map::putAll));
        // Builds an original-to-replacement map of subject replacements, with the same last-wins
        // rule for duplicate keys.
        smtpSignConfigTO.setMetadata(smtpSignSubjReplList.stream().collect(HashMap::new, (m, c) -> {
            String previous = m.put(c.getOriginal(), c.getReplacement());
        }, Map::putAll));

        // A null list leaves signatures unset, and null entries are dropped before conversion.
        if (conditions != null) {
            smtpSignConfigTO.setSignatures(conditions.stream().filter(Objects::nonNull).map(c -> TransferObject.fromBusinessObject(c, new EmailSignTO())).collect(Collectors.toList()));
        }

        if (options != null) {
            smtpSignConfigTO.setOptions(options.stream().filter(Objects::nonNull).map(c -> TransferObject.fromBusinessObject(c, new EmailEncrConTO())).collect(Collectors.toList()));
        }

        return smtpSignConfigTO;
    }

    @Override
    public void updateSmtpSignConfig(SmtpSignConfigTO smtpSignConfigTO, @NotNull Long orgId, @NotNull Long userId) throws ConfigException, SQLException, QueryException, CrudException {
        Objects.requireNonNull(orgId, "Cannot update SMTP sign config. OrgId is null.");
        Objects.requireNonNull(userId, "Cannot update SMTP sign config. UserIdId is null.");
        Log.debug("Update SmtpSign configuration");

        SmtpSignConfig signConfig;
        try {
            Log.debug("Convert TO to SmtpSignConfig");
            // A ConditionException is logged and rethrown unchanged.
            signConfig = BaseDao.fromMap(TransferObject.toMapDefault(smtpSignConfigTO), new SmtpSignConfig());
        } catch (ConditionException e) {
            Log.error("Could not map updated data to SmtpSignConfig BO: " + e.getMessage());
            throw e;
        }
        // The org id argument overrides any org id carried in the TO.
        signConfig.setOrgId(orgId);

        SmtpSignConfigDao smtpSignConfigDao = new SmtpSignConfigDao(propertyProvider, null);
        SmtpSignClientsDao smtpSignClientsDao = new SmtpSignClientsDao(propertyProvider, null);
        SmtpSignDivertToDao smtpSignDivertToDao = new SmtpSignDivertToDao(propertyProvider, null);
        SmtpSignSubjReplDao smtpSignSubjReplDao = new SmtpSignSubjReplDao(propertyProvider, null);

        // The id returned by save is the parent id for all three child lists below.
        Long configId = smtpSignConfigDao.save(signConfig, connection);

        // fieldNames, attributes and metadata are dereferenced directly, so the TO must carry
        // non-null values for all three.
        smtpSignClientsDao.saveAll(smtpSignConfigTO.getFieldNames().stream().map(n -> {
            SmtpSignClients smtpSignClients = new SmtpSignClients();
            smtpSignClients.setClient(n);
            return smtpSignClients;
        }).collect(Collectors.toList()), configId, connection);

        smtpSignDivertToDao.saveAll(smtpSignConfigTO.getAttributes().entrySet().stream().map(n -> {
            SmtpSignDivertTo smtpSignDivertTo = new SmtpSignDivertTo();
            smtpSignDivertTo.setRecipient(n.getKey());
            smtpSignDivertTo.setDivertTo(n.getValue());
            return smtpSignDivertTo;
        }).collect(Collectors.toList()), configId, connection);

        smtpSignSubjReplDao.saveAll(smtpSignConfigTO.getMetadata().entrySet().stream().map(n -> {
            SmtpSignSubjRepl smtpSignSubjRepl = new SmtpSignSubjRepl();
            smtpSignSubjRepl.setOriginal(n.getKey());
            smtpSignSubjRepl.setReplacement(n.getValue());
            return smtpSignSubjRepl;
        }).collect(Collectors.toList()), configId, connection);

        // Signatures and options are saved for the org under the acting user's id.
        signConnectionService.saveConditions(smtpSignConfigTO.getSignatures(), orgId, userId);
        signSettingsService.saveConditions(smtpSignConfigTO.getOptions(), orgId, userId);

        // The org context is refreshed by reading back through getSmtpSignConfig after every save,
        // so it holds what the stores now return. The notification and the mail rules run only
        // after that.
        propertyProvider.getOrgContext(orgId).setSmtpSignConfig(getSmtpSignConfig(orgId));

        propertyProvider.notifySmtpSignChanged();

        applyMailRules(orgId, new SmtpSignAction(propertyProvider, connection));
    }

    @Override
    public SmtpCheckConfigTO getSmtpCheckConfig(@NotNull Long orgId) throws QueryException, ConfigException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get SMTP sig verify config. OrgId is null.");
        Log.debug("Get SmtpSigcheck configuration");
        SmtpCheckConfigDao checkConfigDao = new SmtpCheckConfigDao(propertyProvider, null);
        SmtpCheckConfig config = checkConfigDao.findByOrgId(orgId, connection);
        if (config == null) {
            // Creates and stores a default check config when the org has none.
            config = checkConfigDao.createDefault(orgId, connection);
        }
        SmtpCheckClientDao clientDao = new SmtpCheckClientDao(propertyProvider, null);
        List<SmtpCheckClient> clients = clientDao.findByConfigId(config.getId(), connection);

        Log.debug("Convert SmtpCheckConfig and SmtpCheckClients to TO");
        SmtpCheckConfigTO checkConfigTO = TransferObject.fromBusinessObject(config, new SmtpCheckConfigTO());
        // Only the client names are kept, in ignoredFields.
        checkConfigTO.setIgnoredFields(clients.stream().map(SmtpCheckClient::getClient).collect(Collectors.toList()));

        return checkConfigTO;
    }

    @Override
    public void updateSmtpCheckConfig(SmtpCheckConfigTO checkConfigTO, @NotNull Long orgId) throws QueryException, ConfigException, SQLException {
        Objects.requireNonNull(orgId, "Cannot update SMTP sig verify config. OrgId is null.");
        Log.debug("Update SmtpSigcheck configuration");

        SmtpCheckConfig config;
        try {
            Log.debug("Convert TO to SmtpCheckConfig");
            config = BaseDao.fromMap(TransferObject.toMapDefault(checkConfigTO), new SmtpCheckConfig());
        } catch (ConditionException e) {
            Log.error("Could not map updated data to SmtpCheckConfig BO: " + e.getMessage());
            throw e;
        }
        config.setOrgId(orgId);

        SmtpCheckConfigDao checkConfigDao = new SmtpCheckConfigDao(propertyProvider, null);
        Long configId = checkConfigDao.save(config, connection);

        Log.debug("Convert allowed clients from TO to SmtpCheckClient list");
        SmtpCheckClientDao clientDao = new SmtpCheckClientDao(propertyProvider, null);
        // ignoredFields must be non-null. Each client gets the new config id before saveAll, which
        // also receives that id.
        List<SmtpCheckClient> clients = checkConfigTO.getIgnoredFields().stream().map(c -> {
            SmtpCheckClient client = new SmtpCheckClient();
            client.setConfigId(configId);
            client.setClient(c);
            return client;
        }).collect(Collectors.toList());
        clientDao.saveAll(clients, configId, connection);

        // The context is refreshed from a fresh read before the notification and the rules, as in
        // the sign update.
        propertyProvider.getOrgContext(orgId).setSmtpCheckConfig(getSmtpCheckConfig(orgId));

        propertyProvider.notifySmtpCheckChanged();

        applyMailRules(orgId, new SmtpCheckAction(propertyProvider, connection));
    }

    @Override
    public SmtpSettings getMailAdminConfig(@NotNull Long orgId) throws ConfigException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get SMTP admin config. OrgId is null.");
        Log.debug("Get MailAdmin configuration");
        MailAdminConfigDao adminConfigDao = new MailAdminConfigDao(propertyProvider, null);

        // Unlike the sign and check getters, this one creates no default when nothing is found.
        MailAdminConfig adminConfig = adminConfigDao.findByOrgId(orgId, connection);

        return TransferObject.fromBusinessObject(adminConfig, new SmtpSettings());
    }

    @Override
    public void updateMailAdminConfig(SmtpSettings smtpAdminTO, @NotNull Long orgId) throws ConfigException, SQLException, QueryException {
        Objects.requireNonNull(orgId, "Cannot update SMTP admin config. OrgId is null.");
        Log.debug("Update MailAdmin configuration");

        MailAdminConfig adminConfig;
        try {
            Log.debug("Convert TO to MailAdminConfig");
            adminConfig = BaseDao.fromMap(TransferObject.toMapDefault(smtpAdminTO), new MailAdminConfig());
        } catch (ConditionException e) {
            Log.error("Could not map updated data to MailAdminConfig BO" + e.getMessage());
            throw e;
        }
        adminConfig.setOrgId(orgId);
        MailAdminConfigDao adminConfigDao = new MailAdminConfigDao(propertyProvider, null);
        adminConfigDao.save(adminConfig, connection);

        propertyProvider.getOrgContext(orgId).setMailAdminConfig(getMailAdminConfig(orgId));

        propertyProvider.notifyMailAdminChanged();

        applyMailRules(orgId, new MailAdminAction(propertyProvider));
    }

    /**
     * Builds an ActionProcessor from repositories obtained through DaoFactory and runs it for the
     * org with a single callback, which decides the settings-specific work.
     */
    private final void applyMailRules(Long orgId, ActionCallback callback) {
        ActionTypeRepository actionTypeRepository = DaoFactory.getDao(ActionTypeRepository.class);
        ActionStateRepository actionStateRepository = DaoFactory.getDao(ActionStateRepository.class);
        OrgHierarchy orgHierarchy = DaoFactory.getDao(OrgHierarchy.class);
        UserIdRepository userIdRepository = DaoFactory.getDao(UserIdRepository.class);

        ActionProcessor processor = new ActionProcessor(actionTypeRepository, actionStateRepository, userIdRepository, orgHierarchy, propertyProvider);

        List<ActionCallback> callbacks = new ArrayList<>();
        callbacks.add(callback);
        processor.process(orgId, callbacks, connection);
    }
}
