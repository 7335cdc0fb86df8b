package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.FormInstance;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflEmailHistory;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApproval;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WrkflPfSgnrRmdr;
import welroren.secsignerext.ExtEmailAddressTemplate;
import welroren.secsignerext.ExtendedMailTemplate;
import welroren.secsignerext.MailContext;
import welroren.secsignerext.PlainMailTemplate;
import welroren.secsignerext.PortfolioMailTemplate;
import welroren.secsignerext.PortfolioSizeInfo;
import welroren.secsignerext.SignatureUrlTemplate;
import welroren.secsignerext.SignerEmailNotifier;
import welroren.secsignerext.SignerLoginNotifier;
import welroren.secsignerext.SignerMailBase;
import welroren.secsignerext.SignerPlainNotifier;
import welroren.secsignerext.WorkstepInfo;

/**
 * As a MailContext, this mailer is handed to the mail templates in sendEditedWorkflowMail, both
 * for buildParams and for getRequiredPlaceholders, so the template objects build their parameters
 * with this instance at hand. getBaseUrl at the end of the class is the overridden MailContext
 * method.
 */
public class WorkflowMailer implements MailContext {

  /**
   * The workflow configuration decides which mails go out at all, which languages are used when a
   * profile has none, which attachments are built, whether usernames may serve as email addresses
   * and whether previous and next signers appear in mails.
   */
  private final WorkflowConf config;

  /**
   * Holds the org id taken from config in the constructor; it is the key passed to the email
   * templates, URL builders, SecSignID lookups, LDAP connector lookups, approval texts and
   * download policies throughout the class.
   */
  private Long workflowId;

  /**
   * The application session is registered in ServiceLocator by openConnection, gives the user id
   * used for contact directory queries, feeds GroupDirectoryFactory, and allows the Azure profile
   * lookup in findProfile when it is an AzureSession.
   */
  private ApplicationSession context;

  // When multiple profiles are loaded and one of them has an unknown (e.g. wrong or deleted) value in a foreign key,
  // then profiles are loaded again and again so we must keep track of wrong keys
  private Set<Long> unknownUserIds;

  // Don't remember globally all sent email addresses but separately by email type
  // Otherwise a signer could not be allowed to informed by two enabled settings in workflow config,
  // e.g. "Inform signer about his signature after signing" and "Inform signer if invited"
  private Map<String, Set<String>> sentAddresses;

  /**
   * Both the sent-address sets and the unknown ids start empty and live as long as this mailer, so
   * one instance must be reused across a batch for deduplication to cover the batch; a fresh
   * instance will mail the same addresses again.
   */
  public WorkflowMailer(WorkflowConf config, ApplicationSession context) {
    this.config = config;
    this.unknownUserIds = new HashSet<>();
    this.sentAddresses = new HashMap<>();
    this.context = context;
    // The org id of the configuration becomes workflowId, so a mailer only ever sends for the
    // organization of the configuration it was built with.
    this.workflowId = config.getOrgId();
  }

  public void informSigner(WflPfStepSigner signer, WorkflPortfolio portfolio,
                           RequestContext ctx, Connection conn)
          throws ConfigException, PortalException, SQLException {
    // Nothing is sent when the signer's informSignerAtEnd option reads as false through
    // BeanMapper.isFalse; in every other case the signer gets the plain notification, which
    // sendSignerNotification then dispatches by the kind of the wrapped item.
    if (BeanMapper.isFalse(signer.getInformSignerAtEnd())) {
      Log.info("Do not inform signer " + signer
                    + " about signing. Workflow step signer option " + "informSignerAtEnd is set and false.");
    } else {
      // SignerPlainNotifier wraps signer and portfolio into the item type that
      // sendSignerNotification and sendSignerNotificationTo inspect through isDelegation,
      // isReminder and isEdit.
      SignerMailBase info = new SignerPlainNotifier(signer, portfolio);
      sendSignerNotification(info, ctx, conn);
    }
  }

  /**
   * Informs the signer of the given item by mail, depending on the type of the signer and on the kind of
   * notification (delegation, reminder, edit or invitation).
   *
   * @param info The item that denotes the signer and decides about the way to inform
   */
  private void sendSignerNotification(SignerMailBase info, RequestContext ctx, Connection conn)
          throws ConfigException, PortalException, SQLException {
    // The signer of the item is cast to WflPfStepSigner; an item holding another signer type fails
    // here with a ClassCastException before any lookup is done.
    WflPfStepSigner signer = (WflPfStepSigner) info.getSigner();
    WorkflPortfolio portfolio = info.getPortfolio();
    Log.info("About to inform signer " + signer + " via mail");
    // The numeric signer type decides the branch below: skipped types get no mail, external types
    // are mailed at their own address, user, generic and contact groups are expanded or mailed at
    // the group address, and all remaining types are treated as individual users.
    SignerTypeCheck checker = new SignerTypeCheck(signer.getSignerType().intValue());

    // A skipped signer type ends the method before any recipient is collected, so such signers get
    // no mail of any kind from this method.
    if (checker.isSkipped()) {
      return;
    }

    // Holds recipients of same group (abstract "group" in workflow or in AD/LDAP) to be informed and the ID, so
    // that we can handle duplicates in inform below.
    Map<String, SecSignID> duplicates = new HashMap<>();
    // For external signers the checks run in a fixed order: delegation first, then reminder, then
    // edit with document assignment, then plain edit, and finally the invitation. An item that is
    // both a delegation and an edit is therefore handled as a delegation.
    if (checker.isExternal()) {
      if (info.isDelegation()) {
        // Delegations to externals go out once per address through the delegationExtern set.
        sendExternalDelegation(signer, portfolio, info.getDelegation(), ctx, conn);
      } else if (info.isReminder()) {
        // External reminders share the signerReminderAndEditing set with internal reminders and
        // edit mails, so an address reminded in this mailer gets no edit mail later, and the
        // reverse.
        sendExternalReminder(signer, portfolio, ctx, conn);
      } else if (info.isEdit() && portfolio.getDocumentAssignment() != null) {
        // With document assignment on the portfolio, an edit sends the external signing-info mail
        // (template 18) only when SignerFlagRepo reports a signer flag for the step; when it
        // reports false, no mail goes out.
        Boolean signerFlag = findSignerFlag(conn, signer.getStepId());
        if (signerFlag) {
          sendExternalSigningInfo(signer, portfolio, ctx, conn);
        }
      } else if (info.isEdit()) {
        // For external edits the signer's email address is also used as the recipient name.
        // ExtEmailAddressTemplate selects template 41 in sendEditedWorkflowMail.
        PortfolioMailTemplate recipient = new ExtEmailAddressTemplate();
        // Subject and signer email both hold the external's own address, so createRecipient in
        // sendEditedWorkflowMail takes the address directly without resolving it.
        recipient.setSubject(signer.getEmailAddress());
        recipient.setSignerEmail(signer.getEmailAddress());
        sendEditedWorkflowMail(recipient, null, portfolio, signer, ctx, conn);
      } else {
        // Any other external item, typically the first invitation, gets the signing-info mail with
        // a freshly created signer token in its signature URL.
        sendExternalSigningInfo(signer, portfolio, ctx, conn);
      }
    } else if (checker.isUserGroup() || checker.isGenericGroup() || checker.isContactGroup()) {
      String address = signer.getGroupEmailAddress();
      if (StringUtils.isBlank(address)) {
        // No email address, try secsign id
        if (signer.getUserGroupId() != null) {
          // When the configuration forbids the same signer anywhere, only members that
          // signerAccess allows for this portfolio are collected; otherwise every member with a
          // SecSignID is collected.
          boolean omit = WorkflowConfigService.isAnySameSignerForbidden(config);
          // findUserIds may return null, which is treated as a group without members, and the loop
          // is skipped.
          Long[] ids = DaoFactory.getDao(UserGroupDao2.class).findUserIds(signer.getUserGroupId(), conn);
          if (ids != null) {
            for (Long id : ids) {
              // Members whose user id has no SecSignID are only logged; they get no mail because a
              // recipient address cannot be resolved for them here.
              SecSignID secsignId = findSecSignId(id, ctx, conn);
              if (secsignId == null) {
                Log.info("Did not find a secsign id for useridid " + id);
              } else if (!omit || ServiceLocator.getInstance().signerAccess()
                      .isSignerAllowed(portfolio, secsignId.getUserIdId(), config)) {
                // Keying by the SecSignID string collapses members that resolve to the same ID, so
                // each ID is mailed once in the loop after the branches.
                duplicates.put(secsignId.getSecSignId(), secsignId);
              }
            }
          }
        } else if (signer.getContactDirGroupId() != null) {
          boolean omit = WorkflowConfigService.isAnySameSignerForbidden(config);
          // The contact directory is queried with the org id, the session user's id and the group
          // id; each entry is handled according to whether it carries a SecSignID name or only an
          // email address.
          for (ContactEntryRefTO entry : ServiceLocator.getInstance()
                  .getContactDirGroupService()
                  .getAllEntriesForGroup(workflowId, context.getUserIdId(), signer.getContactDirGroupId())) {
            // Contact entries with a username are resolved to a SecSign ID and collected. Entries
            // with only an email are mailed right away, with a profile holding that address.
            if (StringUtils.isNotBlank(entry.getSecSignId())) {
              // Names are resolved case-insensitively through the lowercased name cache in
              // findSecSignIdByName, with a database lookup for the org on a miss.
              SecSignID secsignId = findSecSignIdByName(entry.getSecSignId(), ctx, conn);
              if (secsignId == null) {
                Log.info("Did not find a secsign id for username " + entry.getSecSignId());
              } else if (!omit || ServiceLocator.getInstance()
                      .signerAccess()
                      .isSignerAllowed(portfolio, secsignId.getUserIdId(), config)) {
                duplicates.put(secsignId.getSecSignId(), secsignId);
              }
            } else if (StringUtils.isNotBlank(entry.getEmailAddress())) {
              // The address is lowercased for the profile, while the template subject keeps the
              // entry's original spelling; markAddressSent lowercases again, so the case
              // difference does not defeat deduplication.
              IdProfile profile = new EmailOnlyProfile(entry.getEmailAddress().toLowerCase());
              profile.setFirstName(entry.getFirstName());
              profile.setLastName(entry.getLastName());
              profile.setTitle(entry.getTitle());
              PortfolioMailTemplate template = new ExtendedMailTemplate();
              template.setSubject(entry.getEmailAddress());
              template.setSignerEmail(profile.getEmailAddress());
              // Email-only contacts are mailed immediately inside the loop, before the collected
              // SecSignIDs further down, and the recipient methods apply the per-kind sent-address
              // check to each.
              sendSignerNotificationTo(info, entry.getEmailAddress(), template, profile, ctx, conn);
            }
          }
        } else if (signer.getExtUserGroup() != null && signer.getGenericUserGroupId() == null) {
          // An external user group without a generic group id only produces this warning, and no
          // member is mailed.
          Log.warn("Not yet implemented: WorkflStepSigner::getExtUserGroup is set, but "
                        + "WorkflStepSigner::getGenericUserGroupId isn't");
        } else if (signer.getGenericUserGroupId() != null) {
          // The group is searched in an LDAP directory, registered with the value 14, and in Azure
          // AD for this org; the third argument of findGroup is true.
          DirectoryGroup group = GroupDirectoryFactory.create(context, config.getOrgId())
                  .addDirectory(DirectoryType.LDAP, Integer.valueOf(14))
                  .addDirectory(DirectoryType.AZUREAD)
                  .findGroup(signer.getGenericUserGroupId(), conn, true);
          // Each directory member gets a separate mail. A member without an email yields a profile
          // with a null address, and the recipient methods then skip that member with a warning
          // unless the username-as-email rule yields one.
          for (DirectoryGroupMember member : group.findMembers(conn)) {
            String emailAddress = null;
            if (member.getEmail().isPresent()) {
              emailAddress = ((String) member.getEmail().get()).toLowerCase();
            }
            EmailOnlyProfile profile = new EmailOnlyProfile(emailAddress);

            PortfolioMailTemplate recipient = new SignatureUrlTemplate();
            recipient.setSubject(group.getName());
            recipient.setSignerEmail(emailAddress);
            // The name passed here is the group address, which is blank in this branch, so
            // delegation and reminder mails take the member's address from the email-only profile
            // built just above.
            sendSignerNotificationTo(info, signer.getGroupEmailAddress(), recipient, profile, ctx, conn);
          }
        }
      } else {
        PortfolioMailTemplate recipient;
        if (checker.isUserGroup() || checker.isContactGroup()) {
          // User and contact groups use ExtendedMailTemplate, while generic groups use SignatureUrlTemplate.
          // In sendEditedWorkflowMail the recipient type decides whether the mail counts as
          // external or edited.
          recipient = new ExtendedMailTemplate();
        } else {
          // Generic groups get SignatureUrlTemplate, while user and contact groups get
          // ExtendedMailTemplate.
          recipient = new SignatureUrlTemplate();
        }
        // The group address doubles as the recipient name, so the mail and its deduplication key
        // are the group address itself rather than any member's.
        recipient.setSubject(signer.getGroupEmailAddress()); // name = email
        // The email-only profile carries the group address so that language lookup and signer
        // placeholders work without a real user profile behind it.
        EmailOnlyProfile profile = new EmailOnlyProfile(address);
        recipient.setSignerEmail(resolveEmail(signer.getGroupEmailAddress(), profile));

        sendSignerNotificationTo(info, signer.getGroupEmailAddress(), recipient, profile, ctx, conn);
        // Returning here skips the member loop below; the duplicates map is still empty in this
        // branch, so nothing further would be sent anyway.
        return;
      }
    } else {
      // Individual signers are looked up by username first; only when there is no username is the
      // numeric SecSignID reference used, and that path joins the shared member loop below.
      if (signer.getUsername() != null) {
        // findProfile never returns null; when no source knows the user, an empty IdProfile comes
        // back, and the address may then only come from the username-as-email rule.
        IdProfile profile = findProfile(signer.getUsername(), ctx, conn);
        String address = signer.getGroupEmailAddress();
        if (!StringUtils.isBlank(address)) {
          // A configured group address replaces the profile's own email for this mail, on a copy,
          // so the cached profile keeps the user's own address.
          try {
            profile = (IdProfile) profile.clone();
          } catch (CloneNotSupportedException e) {
            throw new ConfigException(e.getMessage(), e);
          }
          profile.setEmailAddress(address);
        }

        // The kind checks mirror sendSignerNotificationTo, but here the username is given to
        // delegation and reminder mails, and the edit and invitation mails get a PlainMailTemplate
        // built from it.
        if (info.isDelegation()) {
          informSignerAboutDelegation(signer.getUsername(), signer, profile, portfolio, info.getDelegation(), ctx,
                                      conn);
        } else if (info.isReminder()) {
          remindSigner(signer.getUsername(), signer, profile, portfolio, ctx, conn);
        } else if (info.isEdit()) {
          PortfolioMailTemplate recipient = new PlainMailTemplate();
          recipient.setSubject(signer.getUsername());
          // The signer email on the template is resolved now, from the profile or from the
          // username when the configuration allows it, so createRecipient does not have to resolve
          // it again.
          recipient.setSignerEmail(resolveEmail(signer.getUsername(), profile));

          sendEditedWorkflowMail(recipient, profile, portfolio, signer, ctx, conn);
        } else {
          PortfolioMailTemplate recipient = new PlainMailTemplate();
          recipient.setSubject(signer.getUsername());
          recipient.setSignerEmail(resolveEmail(signer.getUsername(), profile));

          informAboutStartedWorkflow(recipient, signer, profile, portfolio, ctx, conn);
        }
      } else if (signer.getSecSignIdId() != null) {
        // A signer referenced only by SecSignID number is collected like a group member, so it
        // gets its profile through profilesFor and the ExtendedMailTemplate path.
        SecSignID id = findSecSignId(signer.getSecSignIdId(), ctx, conn);
        if (id != null) {
          duplicates.put(id.getSecSignId(), id);
        }
      }
    }

    // Send email for each SecSignID in user id group. But multiple, different SecSignIds can refer to the same email.
    // So collect these duplicates in a map, send email and mark each sent address in sentAddresses to prevent
    // further sending to the same real recipient, i.e. duplicate email address.
    if (!duplicates.isEmpty()) {
      // The user group is loaded only when the signer references one; it is set on each recipient
      // template and from there copied onto the SignerIdentity by createRecipient.
      UserGroup group = null;
      if (signer.getUserGroupId() != null) {
        group = DaoFactory.getDao(UserGroupDao2.class).findGroup(signer.getUserGroupId(), workflowId, conn);
      }
      ContactDirGroup contactDirGroup = null;
      if (signer.getContactDirGroupId() != null) {
        // Likewise the contact directory group is attached to each recipient only when the signer
        // references one.
        contactDirGroup = ServiceLocator.getInstance().getContactDirGroupService().getContactDirGroup(signer.getContactDirGroupId());
      }
      // profilesFor loads each profile once and, when the signer has a group address, replaces the
      // address on a copy, so every collected ID is mailed at the group address instead of its
      // own.
      Map<String, IdProfile> profiles = profilesFor(duplicates.keySet(), signer.getGroupEmailAddress(), ctx, conn);
      // HashMap iteration order is unspecified, so the order in which the collected IDs are mailed
      // can differ between runs; the sent-address sets then decide which ID of a shared address
      // gets the mail.
      for (String secSignID : duplicates.keySet()) {
        PortfolioMailTemplate recipient = new ExtendedMailTemplate();
        recipient.setSubject(secSignID);
        recipient.setUserGroup(group);
        recipient.setContactDirGroup(contactDirGroup);
        // The signer email is resolved per ID from the possibly overridden profile, falling back
        // to the SecSignID string itself when it is a valid address and the configuration allows
        // usernames as emails.
        recipient.setSignerEmail(resolveEmail(secSignID, profiles.get(secSignID)));
        sendSignerNotificationTo(info, secSignID, recipient, profiles.get(secSignID), ctx, conn);
      }
    }
  }

  /**
   * Dispatches one recipient by the kind of the item: delegation and reminder mails use the plain
   * name and profile, edit and invitation mails use the prepared template. Each target method
   * checks its own sent-address set.
   */
  private void sendSignerNotificationTo(SignerMailBase info, String name,
                                        PortfolioMailTemplate recipient, IdProfile profile,
                                        RequestContext ctx, Connection conn) throws PortalException, ConfigException,
          SQLException {
    WflPfStepSigner signer = (WflPfStepSigner) info.getSigner();
    if (info.isDelegation()) {
      informSignerAboutDelegation(name, signer, profile, info.getPortfolio(), info.getDelegation(), ctx, conn);
    } else if (info.isReminder()) {
      remindSigner(name, signer, profile, info.getPortfolio(), ctx, conn);
    } else if (info.isEdit()) {
      sendEditedWorkflowMail(recipient, profile, info.getPortfolio(), signer, ctx, conn);
    } else {
      informAboutStartedWorkflow(recipient, signer, profile, info.getPortfolio(), ctx, conn);
    }
  }

  /**
   * Central send used by every mail in this class: it configures the template builder for the org,
   * adds recipient, placeholders, removal markers and attachments, commits, sends, and returns the
   * built message whose id the callers store in the email history.
   */
  private MailMessage sendWorkflowEmail(WorkflPortfolio portfolio,
                                        int templateId, int languageId,
                                        SignerIdentity recipient,
                                        String subject, String text, String html,
                                        MailAttachments attachments,
                                        Map<String, String> placeholderList, Set<String> removePlaceholders,
                                        Connection conn)
          throws PortalException, ConfigException {
    // These two empty markers are passed in a second withPatterns call after the caller's map, so
    // every mail has a value for the note and document-name removal markers even when the caller
    // did not set them.
    Map<String, String> finalPlaceholderList = new HashMap<>();
    finalPlaceholderList.put("%WORKFLOW_NOTE%", "");
    finalPlaceholderList.put("%REMOVE_DOCUMENT_NAMES%", "");
    // The language id is turned into a tag for template selection; template id and org id choose
    // which stored template is used.
    EmailSenderBuilder emailBuilder = EmailSender.forTemplate(templateId,
            LanguageMapper.toTag(languageId), workflowId)
            .withPatterns(placeholderList)
            .withPatterns(finalPlaceholderList)
            .withRecipient(recipient)
            .withDocuments(removePlaceholders)
            .withAttachments(attachments);
    // Deletion notices and creator notifications pass no portfolio, so their mails get neither a
    // context id nor portfolio-specific patterns.
    if (portfolio != null) {
      // The context id given to the builder is an email group id, taken from the portfolio's
      // workflow context when that context loads, and otherwise from the portfolio.
      Long contextId = resolveContextId(portfolio, conn);
      if (contextId != null) {
        emailBuilder.withContextId(contextId);
      }
      // Email patterns stored for this portfolio are added to the builder as a pattern list in
      // addition to the placeholder maps.
      emailBuilder.withPatternList(DaoFactory.getDao(EmailPatternDao.class).findPatterns(portfolio.getId(), conn));
    }
    // Subject, text and HTML are overrides taken from signer or closure settings; null keeps the
    // stored template's own part.
    if (subject != null) {
      emailBuilder.withSubject(subject);
    }
    if (text != null) {
      emailBuilder.withText(text);
    }
    if (html != null) {
      emailBuilder.withHtml(html);
    }
    // Config, auth and database failures are wrapped as PortalException with code 500. Any other
    // exception from send propagates unchanged. What the mail's links name (a signer's access
    // token made for it) is committed before the mail leaves: its recipient may follow them at once.
    try {
      // Because of this commit, a rollback in a task's catch block only undoes work done on the
      // connection after the last mail was sent; everything before each mail, including history
      // rows of earlier mails, is already permanent.
      conn.commit();
      emailBuilder.send(conn);
    } catch (ConfigException | AuthException | SQLException e) {
      throw new PortalException("Could not sent an email: " + e.getMessage(), 500, e);
    }
    // The message is built after sending; callers read its message id for the history entry, so a
    // mail that fails in send leaves no history row.
    return emailBuilder.build();
  }

  /**
   * Informs a signer that the workflow has started and the signer is requested to sign.
   *
   * @param recipient A identifier with email address and name to which the email is sent
   * @param signer    The configured signer of the current step
   * @param profile   Profile holding supplementary information for recipient used to fill mail placeholder like
   *                  first and last name of the recipient
   * @param portfolio The workflow/portfolio on which the signer should be informed
   */
  private void informAboutStartedWorkflow(PortfolioMailTemplate recipient, WflPfStepSigner signer, IdProfile profile,
                                          WorkflPortfolio portfolio,
                                          RequestContext ctx, Connection conn)
          throws PortalException, ConfigException, SQLException {
    // 1. prepare
    int languageId = LanguageMapper.toLanguageId(signer.getMailLanguage());
    // A mail language of 0 on the signer means none is set; the profile's language is then tried,
    // and languageOf falls back to the configuration default or -1.
    if (languageId == 0) {
      languageId = languageOf(profile);
    }

    // createRecipient prefers the address already stored on the template and only resolves one
    // from subject and profile when it is blank.
    final SignerIdentity identity = createRecipient(recipient, profile, conn);
    identity.setRole(UserAccount.Role.SIGNER);
    // A recipient without any address gets a warning and no mail; the address sets stay untouched,
    // so a later attempt in this mailer is not blocked.
    if (StringUtils.isBlank(identity.getEmailAddress())) {
      Log.warn("Cannot send an email to workflow signer " + recipient
                    + " as no email address in user's profile nor the username is an email address.");
      return;
    }

    // The signer set is used only for invitations; delegations, reminders and status mails keep
    // their own sets, so one signer may receive one mail of each kind.
    Set<String> sentAddresses = sentAddressSet("signer");
    // The address is marked before sending, so when the send fails it is still counted as informed
    // for the rest of this mailer's life.
    if (markAddressSent(sentAddresses, identity.getEmailAddress())) {
      Log.info("Skip email address '" + identity
                    + "' of workflow step signer '"
                    + recipient.getSubject()
                    + "' as the user was already informed to sign.");
      return;
    }

    Long stepId = signer.getStepId();
    String mailHtml = signer.getMailHtml();
    String mailText = signer.getMailText();
    String mailSubject = signer.getMailSubject();
    // 2. Fill email with workflow data
    List<String> names = visibleSignerNames(portfolio, stepId, ctx, conn);
    // The identity's username goes into the dashboard URL as a parameter, and the step id makes
    // buildPlaceholders fill step links, action text and notes.
    Map<String, String> placeholderList = buildPlaceholders(portfolio, stepId, identity.getUsername(), languageId,
                                                            ctx, conn);
    final Set<String> removePlaceholders = new HashSet<>();
    // With previous and next signers shown, the removal markers are mapped to empty strings and
    // names filled; otherwise the markers end up in removePlaceholders, which sendWorkflowEmail
    // hands to the builder through withDocuments.
    fillRemovePlaceholders(recipient.getSubject(), portfolio, stepId, placeholderList, removePlaceholders, ctx, conn);
    placeholderList.put("DOCUMENT_NAMES", CollectionUtils.join(names, ", "));

    // Passing the profile and no signer makes the signer first name, last name and title come from
    // the profile.
    fillSignerPlaceholders(recipient.getSubject(), profile, null, portfolio, placeholderList, ctx, conn);

    Log.info("Send email about started workflow in workflow step " + stepId
                  + " to user '" + recipient.getSubject()
                  + "' with email address '" + identity + "' to inform about signing.");
    // Template 23 is used, with the signer's own subject, text and HTML overriding the stored
    // template parts whenever they are not null.
    MailMessage mailed = sendWorkflowEmail(portfolio, 23,
                                           languageId, identity, mailSubject, mailText, mailHtml, null,
                                           placeholderList, removePlaceholders, conn);

    // The history row stores the profile's user id, which stays null for email-only and empty
    // profiles.
    recordEmailHistory(identity, EmailHistoryType.INFORM_SIGNER_ABOUT_SIGNATURE,
                       null, profile.getUserIdId(), mailed.getMessageId(), portfolio.getId(), stepId, ctx, conn);
  }

  /**
   * Writes one history row per attached document triple, or a single row without document data
   * when the set is null or empty; all rows of one call share one timestamp and one message id.
   * Three attachments therefore give three rows with equal date and message id.
   */
  private static void recordEmailHistory(SignerIdentity recipient, EmailHistoryType type,
                                         Set<Triple<Long, String, DownloadType>> attachments,
                                         Long userIdId, String messageId,
                                         Long portfolioId, Long stepId,
                                         RequestContext ctx, Connection conn) throws ConfigException {
    // A new writer is created per call from the request context, and every row is saved on the
    // caller's connection, inside the caller's transaction.
    EmailHistoryWriter writer = new EmailHistoryWriter(ctx);
    Date mailDate = new Date();
    if (CollectionUtils.isEmpty(attachments)) {
      writer.save(createEmailHistory(mailDate, recipient.getEmailAddress(), type,
                                     null, userIdId, messageId, portfolioId, stepId), conn);
      return;
    }
    for (Triple<Long, String, DownloadType> dwl : attachments) {
      writer.save(createEmailHistory(mailDate, recipient.getEmailAddress(), type,
                                     dwl, userIdId, messageId, portfolioId, stepId), conn);
    }
  }

  /**
   * Builds one history entity; document fields are set only when a triple is given, and the
   * document id only when its download type is among the supported types.
   */
  private static WflEmailHistory createEmailHistory(Date mailDate, String address, EmailHistoryType type,
                                                    Triple<Long, String, DownloadType> downloadType,
                                                    Long userIdId, String messageId,
                                                    Long portfolioId, Long stepId) {
    WflEmailHistory entry = new WflEmailHistory();
    entry.setDateSent(mailDate);
    entry.setEmailAddress(address);
    // The numeric code of the history type is stored, not the enum name.
    entry.setType(type.code);
    entry.setMessageId(messageId);
    entry.setPortfolioId(portfolioId);
    entry.setWorkflowStepId(stepId);
    if (downloadType != null) {
      // For an unsupported download type, the document name and type are still recorded, but the
      // document id stays unset.
      if (DownloadType.supportedTypes().contains(downloadType.getThird())) {
        entry.setDocumentId(downloadType.getFirst());
      }
      entry.setDocumentName(downloadType.getSecond());
      entry.setDownloadType(downloadType.getThird());
    }
    entry.setUserIdId(userIdId);
    return entry;
  }

  /**
   * Delegation mails use template 34 with no custom subject or text; the language comes only from
   * the profile or the configuration default, never from the signer's mail language.
   */
  private void informSignerAboutDelegation(String signerName, WflPfStepSigner signer, IdProfile profile,
                                           WorkflPortfolio portfolio, WorkstepInfo delegation,
                                           RequestContext ctx, Connection conn) throws PortalException,
          ConfigException, SQLException {
    // 1. prepare
    int languageId = languageOf(profile);

    // The address comes from the profile or, when the configuration allows it, from a signer name
    // that is a valid email address.
    final SignerIdentity identity = createRecipientWithProfile(signerName, profile, conn);
    identity.setRole(UserAccount.Role.SIGNER);
    if (StringUtils.isBlank(identity.getEmailAddress())) {
      Log.warn("Cannot send an email to workflow signer " + signerName
                    + " as no email address in user's profile nor the username is an email address.");
      return;
    }

    // Delegation mails to internal signers have their own set, separate from the externals'
    // delegationExtern set.
    Set<String> sentAddresses = sentAddressSet("delegationSigner");
    if (markAddressSent(sentAddresses, identity.getEmailAddress())) {
      Log.info("Skip email address '" + identity
                    + "' of workflow step signer '"
                    + signerName
                    + "' as the user was already informed to be delegated.");
      return;
    }

    Long stepId = signer.getStepId();

    List<String> names = visibleSignerNames(portfolio, stepId, ctx, conn);
    Map<String, String> placeholderList = buildPlaceholders(portfolio, stepId, identity.getUsername(), languageId,
                                                            ctx, conn);
    final Set<String> removePlaceholders = new HashSet<>();
    fillRemovePlaceholders(signerName, portfolio, stepId, placeholderList, removePlaceholders, ctx, conn);

    // WORKFLOW_SIGNER_DELEGATED_NAME receives the display name of the recipient identity built
    // above.
    fillDelegatedName(identity, delegation, placeholderList, conn);
    placeholderList.put("DOCUMENT_NAMES", CollectionUtils.join(names, ", "));
    fillSignerPlaceholders(signerName, profile, null, portfolio, placeholderList, ctx, conn);

    Log.info("Send email about delegation in workflow step " + stepId
                  + " to user '" + signerName
                  + "' with email address '" + identity + "'  to inform about delegation.");

    // No subject, text or HTML overrides are given, so the stored template 34 parts are used as
    // they are.
    MailMessage mailed = sendWorkflowEmail(portfolio, 34,
                                           languageId, identity, null, null, null, null,
                                           placeholderList, removePlaceholders, conn);

    recordEmailHistory(identity, EmailHistoryType.INFORM_SIGNER_ABOUT_DELEGATION,
                       null, profile.getUserIdId(), mailed.getMessageId(), portfolio.getId(), stepId, ctx, conn);
  }

  /**
   * Sends a reminder email to an internal, identified signer.
   *
   * @param signerName Can be a username, secsign id, or email address
   * @param signer     Data from the workflow config for this signer
   * @param profile    Data from the user profile (e.g. LDAP or non-Secsign ID)
   */
  private void remindSigner(String signerName, WflPfStepSigner signer, IdProfile profile,
                            WorkflPortfolio portfolio, RequestContext ctx, Connection conn)
          throws PortalException, ConfigException, SQLException {
    // 1. prepare
    final SignerIdentity identity = createRecipientWithProfile(signerName, profile, conn);
    // Reminders use the signer role like invitations, but are deduplicated in the
    // signerReminderAndEditing set, shared with edit mails and external reminders.
    identity.setRole(UserAccount.Role.SIGNER);
    if (StringUtils.isBlank(identity.getEmailAddress())) {
      Log.warn("Cannot send an email reminder to workflow signer " + signerName
                    + " as no email address in user's profile nor the username is an email address.");
      return;
    }

    // A signer already reminded or told about an edit through this mailer is skipped here,
    // whichever of those mails came first.
    Set<String> sentAddresses = sentAddressSet("signerReminderAndEditing");
    if (markAddressSent(sentAddresses, identity.getEmailAddress())) {
      Log.info("Skip email address '" + identity
                    + "' of workflow step signer '"
                    + signerName
                    + "' as the user was already informed to sign.");
      return;
    }

    Long stepId = signer.getStepId();
    String mailHtml = signer.getMailHtml();
    String mailText = signer.getMailText();
    String mailSubject = signer.getMailSubject();
    List<String> names = visibleSignerNames(portfolio, stepId, ctx, conn);
    // The language is resolved only after the duplicate check, preferring the signer's mail
    // language over the profile's.
    int languageId = LanguageMapper.toLanguageId(signer.getMailLanguage());
    if (languageId == 0) {
      languageId = languageOf(profile);
    }

    // 2. Fill email with workflow data
    Map<String, String> placeholderList = buildPlaceholders(portfolio, stepId, identity.getUsername(), languageId,
                                                            ctx, conn);
    fillRemovePlaceholders(signerName, portfolio, stepId, placeholderList, new HashSet<>(), ctx, conn);
    // DOCUMENT_NAMES is set after fillRemovePlaceholders, so the step's visible document names are
    // always present in the map that is sent.
    placeholderList.put("DOCUMENT_NAMES", CollectionUtils.join(names, ", "));
    fillSignerPlaceholders(signerName, profile, null, portfolio, placeholderList, ctx, conn);

    Log.info("Send email to remind signing in workflow step " + stepId
                  + " to user '" + signerName
                  + "' with email address '" + identity + "' to inform about signing.");

    // Template 36 is used, with the signer's custom subject, text and HTML, and no removal markers
    // are passed.
    MailMessage mailed = sendWorkflowEmail(portfolio, 36,
                                           languageId, identity, mailSubject, mailText, mailHtml, null,
                                           placeholderList, null, conn);

    recordEmailHistory(identity, EmailHistoryType.REMIND_USER_ABOUT_SIGNATURE,
                       null, profile.getUserIdId(), mailed.getMessageId(), portfolio.getId(), stepId, ctx, conn);
    sentAddresses.add(identity.getEmailAddress());
  }

  /**
   * Sends an email to notify an internal signer or an external user about edited workflow steps.
   *
   * @param recipient Represents a signer, either internal or external and holds the email address as ID to
   *                  which the mail is sent
   * @param profile   A profile with data like first or last name to fill placeholders in the mail template
   * @param portfolio The workflow to which the signer belongs to
   * @param signer    The configured signer of the step
   */
  private void sendEditedWorkflowMail(PortfolioMailTemplate recipient, @Nullable IdProfile profile,
                                      WorkflPortfolio portfolio, WflPfStepSigner signer,
                                      RequestContext ctx, Connection conn)
          throws PortalException, ConfigException, SQLException {
    // Whether the mail counts as external or edited is decided by the recipient template type, and
    // each case has its own configuration switch that can suppress the mail before anything is
    // looked up.
    boolean external = recipient.isPortalEnabled();
    boolean edited = recipient.isPortalDisabled();
    if (external && !config.isInformExternalOnEdit()) {
      Log.info("Informing an external signer about edited or updated workflow portfolio steps was switched off "
                    + "in workflow config.");
      return;
    } else if (edited && !config.isInformSignerOnEdit()) {
      Log.info(
              "Informing an signer about edited or updated workflow portfolio steps " + "was switched off in workflow "
                      + "config.");
      return;
    }
    // Template 41 is used for ExtEmailAddressTemplate (external edits from sendSignerNotification); every
    // other recipient type gets template 40.
    int templateId = (recipient instanceof ExtEmailAddressTemplate) ? 41 : 40;

    // 1. prepare
    int languageId;
    if (external) {
      // Externals use the configured external language or -1; internal recipients use their
      // profile language with the default fallback in languageOf.
      languageId = config.getExternalLanguage() != null ? config.getExternalLanguage() : -1;
    } else {
      languageId = languageOf(profile);
    }
    // An external edit passes a null profile, so createRecipient relies on the signer email
    // already set on the template.
    final SignerIdentity identity = createRecipient(recipient, profile, conn);
    if (StringUtils.isBlank(identity.getEmailAddress())) {
      Log.warn("Cannot send an email to workflow signer " + recipient.getSubject()
                    + " as no email address in user's profile nor the username is an email address.");
      return;
    }

    // Edit mails share this set with reminders, so an address that was reminded in this mailer
    // gets no edit notice afterwards.
    Set<String> sentAddresses = sentAddressSet("signerReminderAndEditing");
    if (markAddressSent(sentAddresses, identity.getEmailAddress())) {
      Log.info("Skip email address '" + identity
                    + "' of workflow step signer '"
                    + recipient.getSubject()
                    + "' as the user was already informed to sign.");
      return;
    }
    // The role is set only after the duplicate check; externals get EXTERN_SIGNER and all others
    // SIGNER.
    identity.setRole(external ? UserAccount.Role.EXTERN_SIGNER : UserAccount.Role.SIGNER);

    Long stepId = signer.getStepId();
    // The template builds its own placeholder map with this mailer as MailContext, instead of the
    // buildPlaceholders and fill calls the other signer mails use.
    Map<String, String> replacements = recipient.buildParams(
            this, ctx, conn, portfolio, stepId, languageId, profile, signer);
    // The required placeholders from the template are passed as the removal set to
    // sendWorkflowEmail.
    Set<String> documentSet = recipient.getRequiredPlaceholders(
            this, ctx, conn, portfolio, stepId, languageId, profile, replacements);

    Log.info("Send email about edited workflow in workflow step " + stepId
                  + " to user '" + recipient.getSubject() + "'"
                  + " with email address '" + identity
                  + "'  to inform about signing.");
    // Template 41 or 40 is used with no subject, text or HTML overrides and no attachments.
    MailMessage mailed = sendWorkflowEmail(portfolio, templateId, languageId, identity,
                                           null, null, null, null,
                                           replacements, documentSet, conn);

    // The profile may be null for externals, so the user id in the history row is null then.
    Long userId = null;
    if (profile != null) {
      userId = profile.getUserIdId();
    }
    recordEmailHistory(identity, EmailHistoryType.WORKFLOW_EDITED,
                       null, userId, mailed.getMessageId(), portfolio.getId(), stepId, ctx, conn);
  }

  /**
   * Builds the identity the builder mails to: the stored signer email wins, otherwise the address
   * is resolved from subject and profile, and user group and contact directory group are copied
   * from the template.
   */
  private SignerIdentity createRecipient(PortfolioMailTemplate recipient, IdProfile profile, Connection conn)
          throws ConfigException {
    String address = recipient.getSignerEmail();
    if (StringUtils.isBlank(address)) {
      address = resolveEmail(recipient.getSubject(), profile);
    }
    SignerIdentity identity = SignerIdentity.ofProfile(recipient.getSubject(), profile, address);
    identity.setUserGroup(recipient.getUserGroup());
    identity.setContactDirGroup(recipient.getContactDirGroup());
    return identity;
  }

  /**
   * Informs workflow starters and managers about portfolios that are going to be deleted.
   */
  public void notifyDeletedPortfolios(
          List<WorkflPortfolio> portfolios, Date deletionDate, RequestContext ctx, Connection conn)
          throws SQLException, ConfigException, PortalException {
    // Groups the portfolios by participant so that each starter or manager gets a single mail
    // listing all of their portfolios to be deleted.
    if (CollectionUtils.isEmpty(portfolios)) {
      return;
    }

    Map<Long, List<WorkflPortfolio>> userPortfolios = new HashMap<>();
    for (WorkflPortfolio portfolio : portfolios) {
      // Starters and managers are collected by user id; observers are not included in deletion
      // notices.
      List<Long> participantIds = collectParticipantIds(portfolio, true, true, false, ctx, conn);
      if (CollectionUtils.isEmpty(participantIds)) {
        continue;
      }

      for (Long participantId : participantIds) {
        // A user who starts one portfolio and manages another ends up with both in one list, and
        // receives one mail with a count of two.
        userPortfolios.computeIfAbsent(participantId, key -> new ArrayList<>()).add(portfolio);
      }
    }

    int templateId = 62;
    for (Map.Entry<Long, List<WorkflPortfolio>> entry : userPortfolios.entrySet()) {
      List<WorkflPortfolio> portfolioList = entry.getValue();
      // Names pass through a Set, so equal portfolio names appear once in %DELETED_PORTFOLIOS%
      // while %NUMBER_DELETED_PORTFOLIOS% counts every entry in the list.
      Set<String> names = portfolioList.stream().map(WorkflPortfolio::getName).collect(Collectors.toSet());

      // Participants without a SecSignID are skipped silently, since their profile and address are
      // looked up by SecSignID name.
      SecSignID secsignId = findSecSignId(entry.getKey(), ctx, conn);
      if (secsignId == null) {
        continue;
      }
      SignerIdentity recipient = createRecipientByName(secsignId.getSecSignId(), ctx, conn);
      if (StringUtils.isBlank(recipient.getEmailAddress())) {
        Log.warn("Cannot send an email to workflow starter " + secsignId.getSecSignId()
                      + " as no email address in user's profile nor the username is an email address.");
        continue;
      }
      recipient.setRole(UserAccount.Role.WORKFLOW_STARTER);

      int languageId = languageOf(recipient.getProfile());
      // The deletion date is formatted with medium date and time style in the recipient's
      // language, using "en" when the language id maps to no tag.
      String dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                                               Locale.forLanguageTag(Objects.toString(LanguageMapper.toTag(languageId), "en")))
                                               .format(deletionDate);
      Map<String, String> placeholders = new HashMap<>();
      placeholders.put("%NUMBER_DELETED_PORTFOLIOS%", String.valueOf(portfolioList.size()));
      placeholders.put("%DELETED_PORTFOLIOS%", CollectionUtils.join(names, ", "));
      placeholders.put("%DELETION_DATE%", dateString);

      // With no portfolio, all five starter placeholders are set to empty strings.
      fillStarterPlaceholders(null, placeholders, ctx, conn);

      Log.info("Send email to workflow starter '" + secsignId.getSecSignId()
                    + "' with email address '" + recipient
                    + "' to inform that workflows and portfolios are going to be deleted.");
      // Template 62 is sent without a portfolio, so no context id or portfolio pattern list is
      // applied.
      MailMessage mailed = sendWorkflowEmail(null, templateId,
                                             languageId, recipient, null, null, null, null,
                                             placeholders, null, conn);
      // One history row is written per portfolio in the list, each with the same message id and
      // the portfolio's current step id.
      for (WorkflPortfolio portfolio : portfolioList) {
        recordEmailHistory(recipient, EmailHistoryType.INFORM_STARTER_ABOUT_DELETION,
                           null, secsignId.getUserIdId(), mailed.getMessageId(), portfolio.getId(),
                           portfolio.getCurrentStepId(), ctx, conn);
      }
    }
  }

  /**
   * Informs starter and managers about refused portfolio.
   */
  public void notifyManagersRejected(WorkflPortfolio portfolio, RequestContext ctx, Connection conn)
          throws SQLException, ConfigException, PortalException {
    // Rejection notices go to the starter and the managers; a null portfolio returns without any
    // lookup.
    if (portfolio == null) {
      return;
    }

    // The participant list holds raw user ids, including the starter id as stored on the
    // portfolio.
    final List<Long> userIdIds = collectParticipantIds(portfolio, true, true, false, ctx, conn);
    if (CollectionUtils.isEmpty(userIdIds)) {
      Log.warn("Couldn't find a workflow starter or any workflow managers for given portfolio.");
      Log.warn("No mail(s) will be send.");
      return;
    }

    int templateId = 69;
    for (Long userIdId : userIdIds) {
      SecSignID starter = findSecSignId(userIdId, ctx, conn);
      if (starter == null) {
        continue;
      }
      SignerIdentity recipient = createRecipientByName(starter.getSecSignId(), ctx, conn);
      if (StringUtils.isBlank(recipient.getEmailAddress())) {
        Log.warn("Couldn't send mail to workflow manager " + starter.getSecSignId()
                      + ": no mail address available.");
        continue;
      }
      recipient.setRole(UserAccount.Role.WORKFLOW_MANAGER);

      int languageId = languageOf(recipient.getProfile());
      // Placeholders are built for the current step, so step links, action text and notes refer to
      // the step the portfolio is in now.
      Map<String, String> placeholderList = buildPlaceholders(portfolio, portfolio.getCurrentStepId(),
                                                              recipient.getUsername(), languageId, ctx, conn);

      Log.info("Sending mail to workflow manager '" + starter.getSecSignId()
                    + "' with mail address '" + recipient.getEmailAddress()
                    + "' to inform about refused portfolio.");

      // Template 69 is used, and the history row is typed WORKFLOWSTATUS_CHANGED.
      MailMessage mailed = sendWorkflowEmail(portfolio, templateId,
                                             languageId, recipient, null, null, null, null,
                                             placeholderList, null, conn);

      recordEmailHistory(recipient, EmailHistoryType.WORKFLOWSTATUS_CHANGED,
                         null, starter.getUserIdId(), mailed.getMessageId(), portfolio.getId(),
                         portfolio.getCurrentStepId(), ctx, conn);

    }
  }

  /**
   * Informs starter and managers about an eID name mismatch.
   *
   * @param data some data about the eID certificate, the key being placeholder for the email template, the value the
   *             content to put there
   */
  public void notifyManagersNameMismatch(WorkflPortfolio portfolio, Map<String, String> data,
                                         RequestContext ctx, Connection conn)
          throws SQLException, ConfigException, PortalException {
    if (portfolio == null) {
      return;
    }

    // Name mismatch notices go to starter and managers, without a sent-address check, so every
    // participant with an address gets one mail.
    List<Long> userIdIds = collectParticipantIds(portfolio, true, true, false, ctx, conn);
    if (CollectionUtils.isEmpty(userIdIds)) {
      Log.warn("Couldn't find a workflow starter or any workflow managers for given portfolio.");
      Log.warn("No mail(s) will be send.");
      return;
    }

    int templateId = 70;
    for (Long userIdId : userIdIds) {
      SecSignID starter = findSecSignId(userIdId, ctx, conn);
      if (starter == null) {
        continue;
      }
      SignerIdentity recipient = createRecipientByName(starter.getSecSignId(), ctx, conn);
      if (StringUtils.isBlank(recipient.getEmailAddress())) {
        Log.warn("Couldn't send mail to workflow manager " + starter.getSecSignId()
                      + ": no mail address available.");
        continue;
      }
      recipient.setRole(UserAccount.Role.WORKFLOW_MANAGER);

      final int languageId = languageOf(recipient.getProfile());
      Map<String, String> placeholderList = buildPlaceholders(portfolio, portfolio.getCurrentStepId(),
                                                              recipient.getUsername(), languageId, ctx, conn);
      // The caller's certificate data is merged last, so its keys replace any built placeholder of
      // the same name.
      placeholderList.putAll(data);

      Log.info("Sending mail to workflow manager '" + starter.getSecSignId()
                    + "' with mail address '" + recipient.getEmailAddress()
                    + "' to inform about a eID name mismatch.");

      // Template 70 is used, and each mail is recorded with the eID mismatch history type.
      MailMessage mailed = sendWorkflowEmail(portfolio, templateId,
                                             languageId, recipient, null, null, null, null,
                                             placeholderList, null, conn);

      recordEmailHistory(recipient, EmailHistoryType.INFORM_STARTER_ABOUT_EID_MISMATCH,
                         null, starter.getUserIdId(), mailed.getMessageId(), portfolio.getId(),
                         portfolio.getCurrentStepId(), ctx, conn);
    }
  }

  /* Informs the workflow creator and managers that a workflow was created and is waiting to be started. */
  public Callable<Void> creatorNotificationTask(WorkflPortfolio portfolio) {
    // A null portfolio yields a task that does nothing and returns null.
    if (portfolio == null) {
      return () -> null;
    }
    // The lambda reads RequestContext.current() when it runs, so it uses the context of the
    // executing thread, not that of the thread that created the task.
    return () -> {
      Connection conn = null;
      RequestContext ctx = RequestContext.current();
      try {
        // Each run opens its own connection and resets the ServiceLocator registrations of the
        // running thread.
        conn = openConnection(ctx);
        List<Long> userIdIds = collectParticipantIds(portfolio, true, true, false, ctx, conn);
        if (CollectionUtils.isEmpty(userIdIds)) {
          Log.info("Cannot inform workflow creator and workflow manager for portfolio with ID '" + portfolio
                  .getId() + ". No workflow manager set for the workflow portfolio.");
          return null;
        }

        int templateId = 64;
        for (Long userIdId : userIdIds) {
          SecSignID secsignId = findSecSignId(userIdId, ctx, conn);
          if (secsignId == null) {
            continue;
          }
          SignerIdentity recipient = createRecipientByName(secsignId.getSecSignId(), ctx, conn);
          if (StringUtils.isBlank(recipient.getEmailAddress())) {
            Log.warn("Cannot send an email to workflow starter " + secsignId.getSecSignId()
                          + " as no email address in user's profile nor the username is an email address.");
            continue;
          } else if (markAddressSent(sentAddressSet("workflowStarterInform"), recipient.getEmailAddress())) {
            Log.info("Skip email address '" + recipient.getEmailAddress()
                          + "' of workflow starter '"
                          + secsignId.getSecSignId()
                          + "' as the user was already informed that a workflow was created and is waiting to be "
                          + "started.");
            continue;
          }
          recipient.setRole(UserAccount.Role.WORKFLOW_STARTER);
          int languageId = languageOf(recipient.getProfile());
          // A null step id makes the dashboard link use the creator path when roles are in the
          // URL, and it points the signature and download links at the dashboard.
          Map<String, String> placeholders = buildPlaceholders(
                  portfolio, null, recipient.getUsername(), languageId, ctx, conn);

          Log.info("Send email to workflow creator '" + secsignId.getSecSignId() + "' with email address '"
                  + recipient.getEmailAddress()
                  + "' to inform that workflows and portfolios are going to be deleted.");
          // Template 64 is sent without a portfolio, so neither context nor patterns apply, and no
          // history row is written for these mails.
          sendWorkflowEmail(null, templateId, languageId, recipient,
                            null, null, null, null, placeholders, null, conn);
        }
        // This final commit covers anything done after the last send; each send has already
        // committed its own part.
        conn.commit();
      } catch (SQLException | PortalException | ConfigException e) {
        // Errors are rolled back and rethrown as a PortalException that names the running thread,
        // so the executor sees the failure.
        ctx.rollback(conn, e);
        throw new PortalException(
                "SignaturePortalMailer-WorkflowCreator-" + ThreadNameUtils.threadName(Thread.currentThread())
                        + " Reason: "
                        + e.getMessage(), e);
      } finally {
        // The connection is closed on every path, including the early return when no participant
        // is found.
        ctx.close(conn);
      }
      return null;
    };
  }

  /**
   * Informs one or more signers of a given step to remind them about the pending signature.
   */
  public void sendSignerReminders(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection conn)
          throws ConfigException, SQLException, QueryException {
    // Reminds the signers of one step at most the configured number of times, and only after the
    // configured number of days since the last reminder.
    if (portfolio == null || step == null) {
      return;
    }
    final ReminderRepo repo = new ReminderRepo(ctx, null);
    // The reminder record for portfolio and step holds the count and the date of the last signer
    // reminder.
    WrkflPfSgnrRmdr lastReminder = repo.findReminder(portfolio, step.getId(), conn);
    boolean hasReminder = lastReminder != null;
    int numReminders = 0;
    if (hasReminder && lastReminder.getReminderCount() != null) {
      numReminders = lastReminder.getReminderCount();
    }
    // Once the count reaches the maximum no more reminders go out; with a maximum of 3 and a
    // stored count of 3 the method returns here.
    if (hasReminder && numReminders >= config.getMaxSignerReminders()) {
      return;
    }
    Date now = new GregorianCalendar().getTime();
    if (hasReminder && lastReminder.getLastReminder() != null) {
      // The next reminder is due the configured number of days after the last one; with a last
      // reminder on the 1st and 2 days configured, runs before the 3rd at that time of day return
      // here.
      Date nextReminder = DateUtils.addDays(lastReminder.getLastReminder(), config.getSignerReminderDays());
      if (now.before(nextReminder)) {
        return;
      }
    }

    // Without signers for the step, nothing is sent and the reminder record is not updated.
    final List<WflPfStepSigner> signers = new StepSignerLoader(ctx, null).findByStep(step.getId(),
                                                                                      portfolio.getId(), conn);
    if (signers.isEmpty()) {
      return;
    }

    for (WflPfStepSigner signer : signers) {
      try {
        // Each signer is wrapped as a SignerLoginNotifier and goes through the same dispatch as
        // other notifications, so group signers are expanded there.
        SignerMailBase info = new SignerLoginNotifier(signer, portfolio);
        sendSignerNotification(info, ctx, conn);
      } catch (ConfigException | PortalException | SQLException e) {
        // The first failing signer aborts the loop; later signers get no reminder, and the
        // reminder record is not saved.
        throw new ConfigException("Error while sending reminder email to workflow signer: " + signer, e);
      }
    }
    // The reminder is recorded after all signers were handled, with the current time and the count
    // increased by one; false marks a signer reminder.
    repo.saveReminder(portfolio, step, now, numReminders + 1, false, conn);

  }

  /**
   * Reminds the workflow starter and managers about an inactive portfolio.
   */
  public void sendInactiveReminders(WorkflPortfolio portfolio, RequestContext ctx, Connection conn)
          throws ConfigException, SQLException, PortalException, QueryException {
    if (portfolio == null) {
      return;
    }
    // A portfolio with inactivity reminders disabled gets none, even when limits and days would
    // allow one.
    if (BeanMapper.isTrue(portfolio.getInactiveRemindersDisabled())) {
      return;
    }

    // Without a loadable current step there is no step for the placeholders or the reminder
    // record, so nothing is sent.
    WorkflPfStep step = loadStep(portfolio.getCurrentStepId(), conn);
    if (step == null) {
      Log.warn("No current WorkflowPortfolioStep for portfolio with ID '" + portfolio.getId()
                    + "' found. Skipping mail reminder.");
      return;
    }

    final ReminderRepo repo = new ReminderRepo(ctx, null);
    WrkflPfSgnrRmdr lastReminder = repo.findReminder(portfolio, portfolio.getCurrentStepId(), conn);
    boolean hasReminder = lastReminder != null;
    // A missing record or a null count means no inactivity reminder was sent yet, counted as zero.
    int numReminders = hasReminder && lastReminder.getInactiveReminderCount() != null ? lastReminder.getInactiveReminderCount().intValue() : 0;
    // Inactivity reminders have their own maximum and day interval, counted separately from the
    // signer reminder fields of the same record.
    if (hasReminder && numReminders >= config.getMaxInactiveReminders()) {
      return;
    }
    Date now = new GregorianCalendar().getTime();
    if (hasReminder && lastReminder.getLastInactiveReminder() != null) {
      Date nextReminder = DateUtils.addDays(lastReminder.getLastInactiveReminder(),
                                            config.getInactiveReminderDays());
      if (now.before(nextReminder)) {
        return;
      }
    }
    // When neither starter nor managers have a SecSignID, only the reason is logged and the
    // reminder record is left as it was.
    List<SecSignID> ids = collectParticipants(portfolio, true, true, false, ctx, conn);
    if (CollectionUtils.isEmpty(ids)) {
      final UserId userId = findUserId(portfolio.getStarterUserIdId(), ctx, conn);
      if (userId == null) {
        Log.warn("Cannot send an email to workflow starter as the user with ID '" + portfolio.getStarterUserIdId()
                      + "' could not be found.");
      } else {
        Log.info("Cannot send an email to workflow starter as it is not a SecSign ID. "
                      + "Workflow was started by user with ID '" + userId + "'.");
      }
      return;
    }

    for (SecSignID id : ids) {
      SignerIdentity recipient = createRecipientByName(id.getSecSignId(), ctx, conn);
      recipient.setRole(UserAccount.Role.WORKFLOW_STARTER);
      if (StringUtils.isBlank(recipient.getEmailAddress())) {
        Log.warn("Cannot send an email to workflow starter " + id.getSecSignId()
                      + " as no email address in user's profile nor the username is an email address.");
        continue;
      }
      Set<String> sentAddresses = sentAddressSet("workflowStarterInform");
      if (markAddressSent(sentAddresses, recipient.getEmailAddress())) {
        Log.info("Skip email address '" + recipient
                      + "' of workflow starter '"
                      + id.getSecSignId()
                      + "' as the user was already informed about inactive portfolios.");
        continue;
      }

      final int languageId = languageOf(recipient.getProfile());
      Map<String, String> placeholders = buildPlaceholders(portfolio, step.getId(), recipient.getUsername(),
                                                           languageId, ctx, conn);
      final Set<String> removePlaceholders = new HashSet<>();
      // The previous and next signer sections are removed from every inactivity mail, whatever the
      // configuration says about showing them.
      removePlaceholders.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
      removePlaceholders.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
      List<WflPfStepSigner> stepSigners = null;
      try {
        // Lookup failures are logged and treated as a step without signers, so the mail is still
        // sent with empty or name-based signer fields.
        stepSigners = signersOfStep(portfolio, step.getId(), ctx, conn);
      } catch (SQLException | ConfigException | PortalException e) {
        Log.error(e);
      }
      IdProfile profile = null;
      String extMail = null;
      if (CollectionUtils.isNotEmpty(stepSigners)) {
        // Only the first signer of the step supplies the signer placeholders; a SecSignID-type
        // signer with a username gets its profile, any other signer with an address is named by
        // that address.
        WflPfStepSigner signer = stepSigners.get(0);
        extMail = signer.getUsername();
        if (new SignerTypeCheck(signer.getSignerType().intValue()).isSecSignId()
                && StringUtils.isNotBlank(extMail)) {
          profile = findProfile(extMail, ctx, conn);
        } else if (StringUtils.isNotBlank(signer.getEmailAddress())) {
          // An external signer is named by his address, as his own mails name him, not by the
          // name generated for his row.
          extMail = signer.getEmailAddress();
        }
      }
      fillSignerPlaceholders(extMail, profile, null, portfolio, placeholders, ctx, conn);

      // DOCUMENT_NAMES lists every document of the portfolio, not only those visible in the
      // current step.
      placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(loadDocumentNames(portfolio, ctx, conn), ", "));

      Log.info("Send email to workflow starter '" + id.getSecSignId()
                    + "' with email address '" + recipient
                    + "' to inform about inactive workflow for portfolio status "
                    + PortfolioTypeUtils.toName(portfolio.getStatus().intValue()) + '.');
      // Template 38 is used, with the fixed removal markers for previous and next signer.
      MailMessage mailed = sendWorkflowEmail(portfolio, 38,
                                             languageId, recipient, null, null, null, null,
                                             placeholders, removePlaceholders, conn);

      recordEmailHistory(recipient, EmailHistoryType.INACTIVE_PORTFOLIOS,
                         null, id.getUserIdId(), mailed.getMessageId(), portfolio.getId(), step.getId(), ctx, conn);
    }
    // The inactivity reminder is recorded once after the loop, with true marking it as an
    // inactivity reminder, also when every recipient was skipped.
    repo.saveReminder(portfolio, step, now, numReminders + 1, true, conn);
  }

  /**
   * Mails the status of a portfolio to starters, managers or observers with the given role. The
   * status picks the template: status 19 gives 28, status 33 gives 52, and an unlisted status
   * gives 32 after an error log.
   */
  private void sendWorkflowStatusMail(int status, WorkflPortfolio portfolio, List<SecSignID> ids,
                                      UserAccount.Role role, MailAttachments attachments,
                                      Set<Triple<Long, String, DownloadType>> docTypes, PortfolioStatus receipt,
                                      RequestContext ctx, Connection conn)
          throws PortalException, ConfigException, SQLException {
    int templateId;
    switch (status) {
      case 3:
      case 11:
        templateId = 25;
        break;
      case 4:
      case 19:
        templateId = 28;
        break;
      case 5:
      case 8:
      case 9:
      case 41:
        templateId = 32;
        break;
      case 33:
        templateId = 52;
        break;
      default:
        templateId = 32;
        Log.error("Unknown portfolio status '" + status
                          + "'. Will sent 'error on workflow' email to the worklow starter.");
        break;
    }
    // With no recipients, the starter's user is looked up only to log who started the workflow,
    // and no mail is sent.
    if (CollectionUtils.isEmpty(ids)) {
      UserId userId = findUserId(portfolio.getStarterUserIdId(), ctx, conn);
      Log.warn("Cannot send an email to workflow starter as it is not a SecSign ID. Workflow was started by " + userId
                    + '.');
      return;
    }
    for (SecSignID id : ids) {
      SignerIdentity recipient = createRecipientByName(id.getSecSignId(), ctx, conn);
      recipient.setRole(role);
      if (StringUtils.isBlank(recipient.getEmailAddress())) {
        Log.warn("Cannot send an email to workflow starter " + id.getSecSignId()
                      + " as no email address in user's profile nor the username is an email address.");
        continue;
      }
      // Status mails to staff share the workflowStarterInform set, so a user who is both starter
      // and manager gets only the first of the two mails.
      if (markAddressSent(sentAddressSet("workflowStarterInform"), recipient.getEmailAddress())) {
        Log.info("Skip email address '" + recipient + "' of workflow starter '" + id.getSecSignId()
                      + "' as the user was already informed about the portfolio status " + status + '.');
        continue;
      }
      int languageId = languageOf(recipient.getProfile());
      Map<String, String> placeholders = buildPlaceholders(portfolio, null, recipient.getUsername(), languageId,
                                                           ctx, conn);
      // All document names of the portfolio go into DOCUMENT_NAMES, and only invalidated ones into
      // INVALIDATED_DOCUMENT_NAMES.
      placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(loadDocumentNames(portfolio, ctx, conn), ", "));
      placeholders.put("INVALIDATED_DOCUMENT_NAMES",
                       CollectionUtils.join(invalidatedDocumentNames(portfolio, ctx, conn), ", "));
      // A receipt with a reason fills the reason and the signer who gave it; otherwise both
      // placeholders are set to empty strings.
      if (receipt != null && receipt.hasReason()) {
        placeholders.put("WORKFLOW_EMAIL_REASON", receipt.getReason());
        placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtils.nullToEmpty(receipt.getReasonSigner()));
      } else {
        placeholders.put("WORKFLOW_EMAIL_REASON", "");
        placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
      }
      Log.info("Send email to workflow starter '" + id.getSecSignId() + "' with email address '" + recipient
                    + "' for portfolio status " + PortfolioTypeUtils.toName(status) + '.');
      // The same attachments object is passed to each recipient of this role, so all staff of one
      // role receive identical attachments.
      MailMessage mailed = sendWorkflowEmail(portfolio, templateId, languageId, recipient, null, null, null,
                                             attachments, placeholders, null, conn);
      // The document triples make recordEmailHistory write one row per attached document for each
      // recipient.
      recordEmailHistory(recipient, EmailHistoryType.WORKFLOWSTATUS_CHANGED, docTypes, id.getUserIdId(),
                         mailed.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(), ctx, conn);
    }
  }

  /**
   * Informs the workflow starter and managers that the portfolio is waiting for an approval.
   */
  public void notifyStarterAboutApproval(WorkflPortfolio portfolio, WorkflApproval approval, RequestContext ctx,
                                         Connection conn) throws ConfigException, PortalException, SQLException {
    // Approval notices go to starter and managers; an empty list only logs the starter's user.
    List<SecSignID> ids = collectParticipants(portfolio, true, true, false, ctx, conn);
    if (CollectionUtils.isEmpty(ids)) {
      UserId userId = findUserId(portfolio.getStarterUserIdId(), ctx, conn);
      Log.warn("Cannot send an email to workflow starter for approval as it is not a SecSign ID. "
                    + "Workflow was started by " + userId + '.');
      return;
    }
    int templateId = 30;
    for (SecSignID id : ids) {
      SignerIdentity recipient = createRecipientByName(id.getSecSignId(), ctx, conn);
      recipient.setRole(UserAccount.Role.WORKFLOW_STARTER);
      if (StringUtils.isBlank(recipient.getEmailAddress())) {
        Log.warn("Cannot send an email to workflow starter " + id.getSecSignId()
                      + " for approval as no email address in user's profile nor the username is an email address.");
        continue;
      }
      if (markAddressSent(sentAddressSet("workflowStarterInform"), recipient.getEmailAddress())) {
        Log.info("Skip email address '" + recipient + "' of workflow starter '" + id.getSecSignId()
                      + "' as the user was already informed about something waiting for approval.");
        continue;
      }
      // A missing approval or approval type is passed on as -1 to the text lookup and the log
      // name.
      int approvalType = approval != null && approval.getApprovalType() != null
              ? approval.getApprovalType().intValue() : -1;
      int languageId = languageOf(recipient.getProfile());
      Map<String, String> placeholders = buildPlaceholders(portfolio, null, recipient.getUsername(), languageId,
                                                           ctx, conn);
      placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(loadDocumentNames(portfolio, ctx, conn), ", "));
      // The approval text is looked up by approval type, language tag and org id.
      placeholders.put("WORKFLOW_APPROVAL",
                       ApprovalTexts.approvalText(approvalType, LanguageMapper.toTag(languageId), workflowId));
      Log.info("Send email to workflow starter '" + id.getSecSignId() + "' with email address '" + recipient
                    + "' for portfolio approval " + ApprovalTypes.nameOf(approvalType) + '.');
      // Template 30 is used, and each mail is recorded as WORKFLOW_APPROVAL_NEEDED.
      MailMessage mailed = sendWorkflowEmail(portfolio, templateId, languageId, recipient, null, null, null, null,
                                             placeholders, null, conn);
      recordEmailHistory(recipient, EmailHistoryType.WORKFLOW_APPROVAL_NEEDED, null, id.getUserIdId(),
                         mailed.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(), ctx, conn);
    }
  }

  /**
   * Informs the workflow starter and managers that placeholders of the portfolio need to be set.
   */
  private void notifyStarterAboutPlaceholders(WorkflPortfolio portfolio, RequestContext ctx, Connection conn)
          throws PortalException, ConfigException, SQLException {
    // Sent from signerNotificationTask when all reminded signers of a step are of a skipped type;
    // it goes to starter and managers with template 39.
    List<SecSignID> ids = collectParticipants(portfolio, true, true, false, ctx, conn);
    if (CollectionUtils.isEmpty(ids)) {
      UserId userId = findUserId(portfolio.getStarterUserIdId(), ctx, conn);
      Log.warn("Cannot send an email to workflow starter to inform that placeholder needs to be set. "
                    + "Workflow was started by " + userId + '.');
      return;
    }
    int templateId = 39;
    for (SecSignID id : ids) {
      SignerIdentity recipient = createRecipientByName(id.getSecSignId(), ctx, conn);
      recipient.setRole(UserAccount.Role.WORKFLOW_STARTER);
      if (StringUtils.isBlank(recipient.getEmailAddress())) {
        Log.warn("Cannot send an email to workflow starter " + id.getSecSignId()
                      + " as no email address in user's profile nor the username is an email address.");
        continue;
      }
      if (markAddressSent(sentAddressSet("workflowStarterInform"), recipient.getEmailAddress())) {
        Log.info("Skip email address '" + recipient + "' of workflow starter '" + id.getSecSignId()
                      + "' as the user was already informed that placeholder need to be set.");
        continue;
      }
      int languageId = languageOf(recipient.getProfile());
      Map<String, String> placeholders = buildPlaceholders(portfolio, null, recipient.getUsername(), languageId,
                                                           ctx, conn);
      placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(loadDocumentNames(portfolio, ctx, conn), ", "));
      placeholders.put("INVALIDATED_DOCUMENT_NAMES",
                       CollectionUtils.join(invalidatedDocumentNames(portfolio, ctx, conn), ", "));
      Log.info("Send email to workflow starter '" + id.getSecSignId() + "' with email address '" + recipient
                    + "' to inform that placeholder need to be set.");
      MailMessage mailed = sendWorkflowEmail(portfolio, templateId, languageId, recipient, null, null, null, null,
                                             placeholders, null, conn);
      recordEmailHistory(recipient, EmailHistoryType.WAITING_FOR_PLACEHOLDERS, null, id.getUserIdId(),
                         mailed.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(), ctx, conn);
    }
  }

  private void sendExternalStatusMail(int status, WflPfStepSigner signer, MailAttachments attachments,
                                      WorkflPortfolio portfolio, Set<Triple<Long, String, DownloadType>> docTypes,
                                      PortfolioStatus receipt, RequestContext ctx, Connection conn)
          throws PortalException, ConfigException, SQLException {
    // The external's address and names come only from the signer configuration, with no profile
    // lookup.
    SignerIdentity recipient = recipientFromSigner(signer);
    if (StringUtils.isBlank(recipient.getEmailAddress())) {
      Log.warn("Cannot send an email to external user '"
                    + signer.describe(true)
                    + "' as no email address was specified.");
      return;
    }
    // Each external address gets one status mail per mailer through the portfolioStatusExternal
    // set.
    Set<String> sentAddresses = sentAddressSet("portfolioStatusExternal");
    if (markAddressSent(sentAddresses, recipient.getEmailAddress())) {
      Log.info("Skip email address '" + recipient
                    + "' of workflow step signer '"
                    + signer.describe(false)
                    + "' as the user was already informed about the finished portfolio.");
      return;
    }
    recipient.setRole(UserAccount.Role.EXTERN_SIGNER);

    // The template comes from templateIdForStatus, so externals get their own template ids for the
    // same statuses.
    int templateId = templateIdForStatus(status);
    int languageId = config.getExternalLanguage() != null ? config.getExternalLanguage() : -1;
    Map<String, String> placeholders = buildPlaceholders(portfolio, signer.getStepId(), recipient.getUsername(),
                                                         languageId, ctx, conn);
    // The external's address serves as the signer name, so the address itself fills the name and
    // id placeholders.
    fillSignerPlaceholders(recipient.getEmailAddress(), null, signer, portfolio, placeholders, ctx, conn);

    // Document names are those visible in the signer's step, filtered by assignment, while
    // invalidated names cover the whole portfolio.
    placeholders.put("DOCUMENT_NAMES",
                     CollectionUtils.join(visibleSignerNames(portfolio, signer.getStepId(), ctx, conn), ", "));
    List<String> invalidated = invalidatedDocumentNames(portfolio, ctx, conn);
    placeholders.put("INVALIDATED_DOCUMENT_NAMES", CollectionUtils.join(invalidated, ", "));

    if (receipt != null && receipt.hasReason()) {
      placeholders.put("WORKFLOW_EMAIL_REASON", receipt.getReason());
      placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtils.nullToEmpty(receipt.getReasonSigner()));
    } else {
      placeholders.put("WORKFLOW_EMAIL_REASON", "");
      placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
    }

    Log.info("Send email to external user '" + recipient
                  + "' for portfolio status " + PortfolioTypeUtils.toName(status) + '.');
    MailMessage mailed = sendWorkflowEmail(portfolio, templateId, languageId,
                                           recipient, null, null, null, attachments,
                                           placeholders, null, conn);

    // The history row stores the signer's SecSignID reference, which may be null for externals.
    recordEmailHistory(recipient, EmailHistoryType.WORKFLOWSTATUS_CHANGED,
                       docTypes, signer.getSecSignIdId(), mailed.getMessageId(), portfolio.getId(),
                       signer.getStepId(), ctx, conn);
  }

  /**
   * Fills common placeholders about the current signer/sender.
   *
   * @param profile Can be null if not available
   * @param signer  Can be null if not available
   */
  public void fillSignerPlaceholders(String signerName, IdProfile profile, WflPfStepSigner signer,
                                     WorkflPortfolio portfolio, Map<String, String> placeholderList,
                                     RequestContext ctx, Connection conn)
          throws ConfigException {
    // With a profile, the identity is built from name and profile; without one, it is built from
    // the signer's address and names, and a null signer gives an empty identity.
    SignerIdentity recipient;
    if (profile != null) {
      recipient = createRecipientWithProfile(signerName, profile, null);
    } else {
      recipient = recipientFromSigner(signer);
    }
    // The username is overwritten with the given name in both cases, so the display name is
    // computed with the name the mail addresses.
    recipient.setUsername(signerName);

    String name = EmailSender.displayName(recipient, conn);
    placeholderList.put("WORKLOW_SIGNER_NAME", name);

    // The same name goes into the external address and the SecSignID placeholders, whatever kind
    // of name it is.
    placeholderList.put("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS", signerName);
    placeholderList.put("WORKLOW_SIGNER_SECSIGNID", signerName);

    if (profile != null) {
      placeholderList.put("WORKLOW_SIGNER_FIRSTNAME", profile.getFirstName());
      placeholderList.put("WORKLOW_SIGNER_LASTNAME", profile.getLastName());
      placeholderList.put("WORKLOW_SIGNER_TITLE", profile.getTitle());
    } else if (signer != null) {
      placeholderList.put("WORKLOW_SIGNER_FIRSTNAME", signer.getFirstName());
      placeholderList.put("WORKLOW_SIGNER_LASTNAME", signer.getLastName());
      placeholderList.put("WORKLOW_SIGNER_TITLE", signer.getTitle());
    } else if (signerName != null) {
      // No profile available: use the signer name as last name
      placeholderList.put("WORKLOW_SIGNER_FIRSTNAME", "");
      placeholderList.put("WORKLOW_SIGNER_LASTNAME", signerName);
      placeholderList.put("WORKLOW_SIGNER_TITLE", "");
    } else {
      // no profile, personalized values are missing
      placeholderList.put("WORKLOW_SIGNER_FIRSTNAME", "");
      placeholderList.put("WORKLOW_SIGNER_LASTNAME", "");
      placeholderList.put("WORKLOW_SIGNER_TITLE", "");
    }
  }

  public void fillRemovePlaceholders(String signerName, WorkflPortfolio portfolio, Long stepId,
                                     Map<String, String> emailPlaceholders, Collection<String> removePlaceholders,
                                     RequestContext ctx, Connection conn) throws ConfigException, SQLException {
    // Showing previous and next signers maps both removal markers to empty strings so the sections
    // stay; otherwise both markers are removed and no signer lookup happens.
    if (config.isShowPrevNextSigner()) {
      emailPlaceholders.put("REMOVE_WORKFLOW_PREV_SIGNER", "");
      emailPlaceholders.put("REMOVE_WORKFLOW_NEXT_SIGNER", "");
    } else {
      removePlaceholders.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
      removePlaceholders.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
      return;
    }

    List<WflPfStepSigner> stepSigners = null;
    try {
      // The previous step's signers are loaded from the linked step cache; a failure is logged and
      // treated as no previous step.
      stepSigners = delegatedSigners(portfolio, stepId, ctx, conn);
    } catch (SQLException | ConfigException | PortalException e) {
      Log.error(e);
    }

    if (CollectionUtils.isEmpty(stepSigners)) {
      // Without previous signers only the previous section is removed; the next section is decided
      // independently below.
      removePlaceholders.add("%REMOVE_WORKFLOW_PREV_SIGNER%");
    } else {
      // Only the first signer of the neighboring step is named, even when that step has several.
      fillPrevNextSigner(true, stepSigners.get(0), emailPlaceholders, ctx, conn);
    }

    // Resetting the variable keeps a failed next-signer lookup from reusing the previous step's
    // list.
    stepSigners = null;

    try {
      stepSigners = nextSigners(portfolio, stepId, ctx, conn);
    } catch (SQLException | ConfigException | PortalException e) {
      Log.error(e);
    }
    if (CollectionUtils.isEmpty(stepSigners)) {
      removePlaceholders.add("%REMOVE_WORKFLOW_NEXT_SIGNER%");
    } else {
      fillPrevNextSigner(false, stepSigners.get(0), emailPlaceholders, ctx, conn);
    }
  }

  /**
   * Puts the recipient's display name into WORKFLOW_SIGNER_DELEGATED_NAME.
   */
  private static void fillDelegatedName(SignerIdentity recipient, WorkstepInfo delegation,
                                        Map<String, String> placeholderList, Connection conn) {
    String name = EmailSender.displayName(recipient, conn);
    placeholderList.put("WORKFLOW_SIGNER_DELEGATED_NAME", name);
  }

  private void fillStarterPlaceholders(WorkflPortfolio portfolio, @NotNull Map<String, String> data,
                                       RequestContext ctx, Connection conn)
          throws SQLException, ConfigException {
    // A null map fails fast with this message rather than later inside the fill steps.
    Objects.requireNonNull(data, "Cannot add WorkflowStarterPattern. Given pattern map must not be null.");

    // Without a portfolio all five starter placeholders become empty strings, so templates always
    // receive a value for each.
    if (portfolio == null) {
      // Set workflow starter placeholders to empty strings if we have no means to fill them
      data.put("WORKFLOW_STARTER_FIRSTNAME", "");
      data.put("WORKFLOW_STARTER_LASTNAME", "");
      data.put("WORKFLOW_STARTER_SECSIGNID", "");
      data.put("WORKFLOW_STARTER_NAME", "");
      data.put("WORKFLOW_STARTER_MAIL", "");
      return;
    }

    // A starter with a SecSignID is described from the profile; the mail placeholder is set only
    // when an address resolves, so otherwise the key stays absent.
    final SecSignID starterId = starterId(portfolio, ctx, conn);
    if (starterId != null) {
      IdProfile profile = findProfile(starterId.getSecSignId(), ctx, conn);
      data.put("WORKFLOW_STARTER_FIRSTNAME", profile.getFirstName());
      data.put("WORKFLOW_STARTER_LASTNAME", profile.getLastName());
      data.put("WORKFLOW_STARTER_SECSIGNID", starterId.getSecSignId());

      final SignerIdentity recipient = createRecipientWithProfile(starterId.getSecSignId(), profile, conn);
      data.put("WORKFLOW_STARTER_NAME", EmailSender.displayName(recipient, conn));
      if (StringUtils.isNotBlank(recipient.getEmailAddress())) {
        data.put("WORKFLOW_STARTER_MAIL", recipient.getEmailAddress());
      }
    } else {
      data.put("WORKFLOW_STARTER_FIRSTNAME", "");
      data.put("WORKFLOW_STARTER_LASTNAME", "");

      // A starter without a SecSignID but with a stored starter name gets only that name; first
      // name, last name and mail are empty, and the SecSignID key is not set.
      if (portfolio.getStarterName() != null) { // try if there is a userIdInfo
        data.put("WORKFLOW_STARTER_NAME", portfolio.getStarterName());

        // not available
        data.put("WORKFLOW_STARTER_MAIL", "");
      } else {
        // finally try database
        UserId userId = findUserId(portfolio.getStarterUserIdId(), ctx, conn);
        // A starter id with no user behind it, or a null or non-positive id, leaves every
        // remaining starter placeholder empty.
        if (userId == null) {
          data.put("WORKFLOW_STARTER_SECSIGNID", "");
          data.put("WORKFLOW_STARTER_NAME", "");
          data.put("WORKFLOW_STARTER_MAIL", "");
        } else {
          Log.info("Workflow portfolio started by " + userId + '.');
          // For user ids of type 4 the account name from the stored pin serves as both SecSignID
          // and name, and the mail is left empty.
          if (userId.getUserIdTypeId().longValue() == 4L) {
            String extAccountName = DaoFactory.getDao(PinRepository.class)
                    .findPin(userId.getId(), userId.getOrgId(), conn)
                    .getExtAccountName();
            data.put("WORKFLOW_STARTER_SECSIGNID", extAccountName);
            data.put("WORKFLOW_STARTER_NAME", extAccountName);
            data.put("WORKFLOW_STARTER_MAIL", "");
          } else {
            // Other user ids use their string form as SecSignID and name, and the email stored for
            // the user id in the repository.
            String idString = userId.toString();
            data.put("WORKFLOW_STARTER_SECSIGNID", idString);
            data.put("WORKFLOW_STARTER_NAME", idString);
            data.put("WORKFLOW_STARTER_MAIL",
                     DaoFactory.getDao(UserIdRepository.class).findEmail(userId.getId(), conn));
          }
        }
      }
    }
  }

  /**
   * Mails a portfolio status to one internal signer or group member; the SecSignID name is
   * preferred over the signer's username, and a null name remains when neither exists.
   */
  private void sendSignerStatusMail(int status, WflPfStepSigner signer, SecSignID signerId, IdProfile profile,
                                    MailAttachments attachments, WorkflPortfolio portfolio,
                                    Set<Triple<Long, String, DownloadType>> docTypes,
                                    PortfolioStatus receipt, RequestContext ctx,
                                    Connection conn) throws PortalException, ConfigException, SQLException {
    String signerName = null;
    if (signerId != null) {
      signerName = signerId.getSecSignId();
    } else if (!StringUtils.isBlank(signer.getUsername())) {
      signerName = signer.getUsername();
    }

    SignerIdentity recipient = createRecipientWithProfile(signerName, profile, conn);
    recipient.setRole(UserAccount.Role.SIGNER);

    if (StringUtils.isBlank(recipient.getEmailAddress())) {
      Log.info("Did not find an email address for workflow step signer '" + signer.describe(false) + "'.");
      return;
    }
    // Each signer address gets one status mail per mailer, through the portfolioStatusSigner set.
    Set<String> sentAddresses = sentAddressSet("portfolioStatusSigner");
    if (markAddressSent(sentAddresses, recipient.getEmailAddress())) {
      Log.info("Skip email address '" + recipient
                    + "' of workflow step signer '"
                    + signer.describe(false)
                    + "' as the user was already informed about the finished portfolio.");
      return;
    }

    // Status 4 or 19 gives template 27, 5 gives 31, 33 gives 51, and any other status 24; for
    // example status 3 uses 24.
    int templateId;
    switch (status) {
      case 4:
      case 19:
        templateId = 27;
        break;
      case 5:
        templateId = 31;
        break;
      case 33:
        templateId = 51;
        break;
      default:
        templateId = 24;
        break;
    }

    // The placeholders are built for the signer's own step, while the history row records the
    // portfolio's current step.
    final WorkflPfStep step = loadStep(signer.getStepId(), conn);

    int languageId = languageOf(profile);
    Map<String, String> placeholders = buildPlaceholders(portfolio, step.getId(), recipient.getUsername(),
                                                         languageId, ctx, conn);
    // Document names are those visible in the signer's step, filtered to the assigned documents
    // when assignment is on.
    placeholders.put("DOCUMENT_NAMES",
                     CollectionUtils.join(visibleSignerNames(portfolio, step.getId(), ctx, conn), ", "));
    // INVALIDATED_DOCUMENT_NAMES keeps only the invalidated documents among those visible in the
    // step.
    placeholders.put("INVALIDATED_DOCUMENT_NAMES",
                     CollectionUtils.join(signableSignerNames(portfolio, step.getId(), ctx, conn), ", "));

    if (receipt != null && receipt.hasReason()) {
      placeholders.put("WORKFLOW_EMAIL_REASON", receipt.getReason());
      placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", StringUtils.nullToEmpty(receipt.getReasonSigner()));
    } else {
      placeholders.put("WORKFLOW_EMAIL_REASON", "");
      placeholders.put("WORKFLOW_SIGNER_NAME_FOR_REASON", "");
    }
    // Both profile and signer are passed, so names come from the profile when one exists and
    // otherwise from the signer configuration.
    fillSignerPlaceholders(signerName, profile, signer, portfolio, placeholders, ctx, conn);

    Log.info("Send email to workflow step signer '" + signerName + "' with email address '" + recipient
            + "' for portfolio with ID '"
            + portfolio.getId() + "' with status " + PortfolioTypeUtils.toName(status) + '.');
    MailMessage mailed = sendWorkflowEmail(portfolio, templateId, languageId, recipient,
                                           null, null, null, attachments,
                                           placeholders, null, conn);

    // The history row takes the resolved SecSignID's user id, or the signer's SecSignID reference
    // for email-only members.
    Long userId = signerId != null ? signerId.getUserIdId() : signer.getSecSignIdId();
    recordEmailHistory(recipient, EmailHistoryType.WORKFLOWSTATUS_CHANGED,
                       docTypes, userId, mailed.getMessageId(), portfolio.getId(), portfolio.getCurrentStepId(), ctx,
                       conn);
  }

  /**
   * Template ids for externals: status 4 or 19 gives 29, 33 gives 53, and every other status gives
   * 26.
   */
  private static int templateIdForStatus(int status) {
    switch (status) {
      case 4:
      case 19:
        return 29;
      case 33:
        return 53;
      default:
        return 26;
    }
  }

  /**
   * Sends an external the status mail with a download link instead of attachments; it has no
   * sent-address check, so each call mails again.
   */
  private void sendExternalDownloadLink(WflPfStepSigner signer, WorkflPortfolio portfolio,
                                        RequestContext ctx, Connection conn)
          throws ConfigException, PortalException, SQLException {
    SignerIdentity identity = recipientFromSigner(signer);
    if (StringUtils.isBlank(identity.getEmailAddress())) {
      Log.warn("Cannot send an email to external workflow signer " + signer
                    + " with download link as"
                    + " no email address in user's profile nor the username is an email address.");
      return;
    }
    identity.setRole(UserAccount.Role.EXTERN_SIGNER);

    // The portfolio's current status, not the task's status code, picks the template here.
    int status = portfolio.getStatus().intValue();
    int templateId = templateIdForStatus(status);
    int languageId = config.getExternalLanguage() != null ? config.getExternalLanguage().intValue() : -1;

    // A new signer token is created for every mail, and the commit in sendWorkflowEmail stores it
    // before the link leaves.
    String sessionToken = SecSignerSession.createSignerToken(signer, ctx, conn);
    Map<String, String> placeholders = buildPlaceholders(portfolio, signer.getStepId(), identity.getUsername(),
                                                         languageId, ctx, conn);
    // The link carries the token so the external can download without logging in.
    placeholders.put("DOWNLOAD_PORTFOLIO_LINK",
                     DownloadLinks.buildLink(portfolio, sessionToken));

    // The lifetime is taken from the configuration as text, and an unset lifetime gives an empty
    // string.
    placeholders.put("DOWNLOAD_PF_LINK_LIFE", Objects.toString(config.getDownloadLinkLifetime(), ""));

    fillSignerPlaceholders(identity.getEmailAddress(), null, signer, portfolio, placeholders, ctx, conn);

    Log.info("Send mail to external user '" + identity
                  + "' with download link for portfolio " + portfolio.getId() + '.');
    MailMessage mailed = sendWorkflowEmail(portfolio, templateId, languageId,
                                           identity, null, null, null, null,
                                           placeholders, null, conn);

    recordEmailHistory(identity, EmailHistoryType.INFORM_EXTERNAL_ABOUT_DOWNLOAD,
                       null, signer.getSecSignIdId(), mailed.getMessageId(), portfolio.getId(), signer.getStepId(),
                       ctx, conn);
  }

  /**
   * Sends an external the request to sign with a link into the signature editor; there is no
   * sent-address check, so every call sends again and creates a new token.
   */
  private void sendExternalSigningInfo(WflPfStepSigner signer, WorkflPortfolio portfolio,
                                       RequestContext ctx, Connection conn) throws ConfigException, PortalException
          , SQLException {
    final SignerIdentity identity = recipientFromSigner(signer);
    identity.setRole(UserAccount.Role.EXTERN_SIGNER);

    if (StringUtils.isBlank(identity.getEmailAddress())) {
      Log.warn("Cannot send an email to external workflow signer "
                    + signer
                    + " to inform about signing as"
                    + " no email address in user's profile nor the username is an email address.");
      return;
    }

    String text = signer.getMailText();
    String subject = signer.getMailSubject();
    String html = signer.getMailHtml();

    // 1. prepare
    int languageId = LanguageMapper.toLanguageId(signer.getMailLanguage());
    // A mail language of 0 falls back to the configured external language, or -1 when none is set.
    if (languageId == 0) {
      languageId = config.getExternalLanguage() != null ? config.getExternalLanguage().intValue() : -1;
    }

    Map<String, String> placeholders = buildPlaceholders(portfolio, signer.getStepId(), identity.getUsername(),
                                                         languageId, ctx, conn);
    fillSignerPlaceholders(identity.getEmailAddress(), null, signer, portfolio, placeholders, ctx, conn);
    placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(visibleSignerNames(portfolio, signer.getStepId(), ctx,
                                                                               conn), ", "));

    // The signature URL embeds a new signer token, which sendWorkflowEmail commits before sending.
    String sessionToken = SecSignerSession.createSignerToken(signer, ctx, conn);
    placeholders.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL",
                     SignatureEditorUrls.build(workflowId, sessionToken, null));

    // Template 18 is used, with the signer's own subject, text and HTML overrides when set.
    MailMessage mailed = sendWorkflowEmail(portfolio, 18,
                                           languageId, identity, subject, text, html, null,
                                           placeholders, null, conn);

    // The history row records the portfolio's current step, not the signer's step.
    recordEmailHistory(identity, EmailHistoryType.INFORM_EXTERNAL_SIGNATURE,
                       null, signer.getSecSignIdId(), mailed.getMessageId(), portfolio.getId(),
                       portfolio.getCurrentStepId(), ctx, conn);
  }

  /**
   * Informs an external signer that a signature was delegated to her or him.
   */
  private void sendExternalDelegation(WflPfStepSigner signer, WorkflPortfolio portfolio, WorkstepInfo delegation,
                                      RequestContext ctx, Connection conn) throws ConfigException, PortalException,
          SQLException {
    // Sends an external a delegation notice with template 35, at most once per address in this
    // mailer.
    SignerIdentity recipient = recipientFromSigner(signer);
    recipient.setRole(UserAccount.Role.EXTERN_SIGNER);
    if (StringUtils.isBlank(recipient.getEmailAddress())) {
      Log.warn("Cannot send an email to external user '" + signer.describe(true)
                    + "' to inform that she or he was delegated as no email address was specified.");
      return;
    }
    Set<String> sentAddresses = sentAddressSet("delegationExtern");
    if (markAddressSent(sentAddresses, recipient.getEmailAddress())) {
      Log.info("Skip email address '" + recipient
                    + "' of workflow step signer '"
                    + signer.describe(false)
                    + "' as the user was already informed about the delegation.");
      return;
    }

    // Delegation mails to externals use the configured external language only, ignoring the
    // signer's mail language.
    int languageId = config.getExternalLanguage() != null ? config.getExternalLanguage().intValue() : -1;

    Map<String, String> placeholders = buildPlaceholders(portfolio, signer.getStepId(), recipient.getUsername(),
                                                         languageId, ctx, conn);
    // The delegated name is the display name of the external recipient, built from the configured
    // names and address.
    fillDelegatedName(recipient, delegation, placeholders, conn);
    fillSignerPlaceholders(recipient.getEmailAddress(), null, signer, portfolio, placeholders, ctx, conn);

    placeholders.put("DOCUMENT_NAMES",
                     CollectionUtils.join(visibleSignerNames(portfolio, signer.getStepId(), ctx, conn), ", "));

    MailMessage mailed = sendWorkflowEmail(portfolio, 35,
                                           languageId, recipient,
                                           null, null, null, null,
                                           placeholders, null, conn);

    recordEmailHistory(recipient, EmailHistoryType.INFORM_EXTERNAL_ABOUT_DELEGATION,
                       null, signer.getSecSignIdId(), mailed.getMessageId(), portfolio.getId(), signer.getStepId(),
                       ctx, conn);
  }

  /**
   * Reminds an external to sign with template 37, a fresh signing link and the signer's custom
   * texts.
   */
  private void sendExternalReminder(WflPfStepSigner signer, WorkflPortfolio portfolio,
                                    RequestContext ctx, Connection conn)
          throws ConfigException, PortalException, SQLException {
    SignerIdentity recipient = recipientFromSigner(signer);
    recipient.setRole(UserAccount.Role.EXTERN_SIGNER);
    String address = recipient.getEmailAddress();
    if (StringUtils.isBlank(address)) {
      Log.warn("Cannot send an email to external user '" + signer.describe(true)
                    + "' to remind that she or he is requested a signature"
                    + " as no email address was specified.");
      return;
    }

    String mailText = signer.getMailText();
    String mailSubject = signer.getMailSubject();
    String mailHtml = signer.getMailHtml();

    // 1. prepare
    int languageId = LanguageMapper.toLanguageId(signer.getMailLanguage());
    // The duplicate check comes before the language fallback and the token, so a skipped reminder
    // creates no token.
    Set<String> sentAddresses = sentAddressSet("signerReminderAndEditing");
    if (markAddressSent(sentAddresses, address)) {
      Log.info("Skip email address '" + address
                    + "' of workflow step signer '"
                    + signer.describe(false)
                    + "' as the user was already informed to sign.");
      return;
    }

    // The external language, or -1, replaces a missing signer mail language only after the
    // duplicate check.
    if (languageId == 0) {
      languageId = config.getExternalLanguage() != null ? config.getExternalLanguage().intValue() : -1;
    }

    // 2. fill email template
    Map<String, String> placeholders = buildPlaceholders(portfolio, signer.getStepId(), recipient.getUsername(),
                                                         languageId, ctx, conn);
    fillSignerPlaceholders(address, null, signer, portfolio, placeholders, ctx, conn);
    placeholders.put("DOCUMENT_NAMES",
                     CollectionUtils.join(visibleSignerNames(portfolio, signer.getStepId(), ctx, conn), ", "));

    // Each reminder creates a new signer token for the signature URL, committed before the mail is
    // sent.
    String sessionToken = SecSignerSession.createSignerToken(signer, ctx, conn);
    placeholders.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL",
                     SignatureEditorUrls.build(workflowId, sessionToken, null));

    MailMessage mailed = sendWorkflowEmail(portfolio, 37,
                                           languageId, recipient, mailSubject, mailText, mailHtml, null,
                                           placeholders, null, conn);

    recordEmailHistory(recipient, EmailHistoryType.REMIND_EXTERNAL_SIGNATURE,
                       null, signer.getSecSignIdId(), mailed.getMessageId(), portfolio.getId(),
                       portfolio.getCurrentStepId(), ctx, conn);
  }

  /**
   * Informs the signers of the given notification items.
   *
   * @param infos List of items obtained from querying pending notifications
   */
  public Callable<Void> signerNotificationTask(List<SignerMailBase> infos) {
    // An empty or null list yields a task that does nothing.
    if (CollectionUtils.isEmpty(infos)) {
      return () -> null;
    }
    // All items are processed on one connection opened by the task; any failure rolls back what
    // followed the last mail and stops the remaining items.
    return () -> {
      Connection conn = null;
      RequestContext ctx = RequestContext.current();
      try {
        conn = openConnection(ctx);

        // Reminded items grouped by step
        Map<Long, List<SignerMailBase>> reminded = new HashMap<>();

        // Items are handled in list order; each is either an inform item or a notification
        // dispatched by kind.
        for (SignerMailBase info : infos) {
          WorkflPortfolio portfolio = info.getPortfolio();
          WflPfStepSigner signer = (WflPfStepSigner) info.getSigner();
          SignerTypeCheck checker = new SignerTypeCheck(signer.getSignerType().intValue());
          // Reminded signers are grouped by step before the type check, so a step whose reminded
          // signers are all skipped types still appears in the map.
          if (signer.isReminded()) {
            reminded.computeIfAbsent(signer.getStepId(), key -> new ArrayList<>()).add(info);

            // Reminded signers of a skipped type are not mailed; the per-step check below then
            // alerts starter and managers instead.
            if (checker.isSkipped()) {
              continue;
            }
          }
          // Inform items go through informSigner, which applies the informSignerAtEnd option
          // before dispatching.
          if (info.isInform()) {
            informSigner(signer, portfolio, ctx, conn);
            continue;
          }
          sendSignerNotification(info, ctx, conn);
        }

        for (List<SignerMailBase> same : reminded.values()) {
          // When every reminded signer of a step is a skipped type, starter and managers get the
          // placeholder notice once for that step; a step with one skipped and one mailed signer
          // triggers nothing.
          if (same.stream().allMatch(
                  n -> new SignerTypeCheck(n.getSigner().getSignerType().intValue()).isSkipped())) {
            notifyStarterAboutPlaceholders(same.get(0).getPortfolio(), ctx, conn);
          }
        }
        // The final commit stores what was done after the last mail of the run.
        conn.commit();
      } catch (SQLException | PortalException | ConfigException e) {
        ctx.rollback(conn, e);
        throw new PortalException(
                "SignaturePortalMailer-SignerInformer-" + ThreadNameUtils.threadName(Thread.currentThread())
                        + " Reason: " + e.getMessage(), e);
      } finally {
        ctx.close(conn);
      }
      return null;
    };
  }

  /**
   * Builds the task that mails a status change to signers, externals, starters, managers and
   * observers; the status code chooses the configuration group for recipients and attachments.
   */
  public Callable<Void> portfolioStatusTask(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioStatus status) {
    return () -> {
      Connection conn = null;
      RequestContext ctx = RequestContext.current();
      try {
        conn = openConnection(ctx);
        // status must be non-null, since its code is read first and chooses every setting below.
        final int statusCode = status.getStatus();
        // The size info decides whether attachments are replaced by links because the portfolio
        // exceeds the configured attachment limit.
        PortfolioSizeInfo portfolioFlags = new PortfolioSizeInfo(portfolio, conn);
        boolean finish = false;
        boolean allSigners = true;
        boolean skipCurrentSigners = false;
        // The download kind derived from the status is what the download policies check when
        // deciding on signed documents.
        DownloadFactory.Kind type = DownloadFactory.Kind.of(statusCode);
        // Each flag value holds one bit per recipient kind (1 signer, 2 external, 4 starter, 8 manager, 16 observer)
        int documentFlags;
        int signatureFlags;
        int reportFlags;
        int protocolFlags;
        boolean informSigners;
        boolean informExternals;
        boolean informStarter;
        boolean informManager;
        boolean informObserver;
        // Statuses 3 and 11 use the finish settings, 4, 19 and 33 the cancel settings, and 5, 8,
        // 9, 25 and 41 the error settings; any other status ends the task without mails and closes
        // the connection.
        switch (statusCode) {
          case 3:
          case 11:
            documentFlags = config.getFinishDocumentFlags() != null ? config.getFinishDocumentFlags() : 0;
            signatureFlags = config.getFinishSignatureFlags() != null ? config.getFinishSignatureFlags() : 0;
            reportFlags = config.getFinishReportFlags() != null ? config.getFinishReportFlags() : 0;
            protocolFlags = config.getFinishProtocolFlags() != null ? config.getFinishProtocolFlags() : 0;
            informSigners = config.isInformSignersOnFinish();
            informExternals = config.isInformExternalsOnFinish();
            informStarter = config.isInformStarterOnFinish();
            informManager = config.isEnabled("infrm_wflmanager_onfinish");
            informObserver = config.isEnabled("infrm_wflobserver_onfinish");
            finish = true;
            // A portfolio-level setting overrides starter, manager and observer informing for this
            // group of statuses only; the signer and external switches stay as configured.
            if (portfolio.getInformAllOnFinish() != null) {
              boolean informAll = portfolio.getInformAllOnFinish();
              informObserver = informAll;
              informManager = informAll;
              informStarter = informAll;
            }
            break;
          case 4:
          case 19:
          case 33:
            allSigners = false;
            // Status 19 still includes the current step's signers when only involved signers are
            // informed; statuses 4 and 33 leave them out.
            skipCurrentSigners = statusCode != 19;
            documentFlags = config.getCancelDocumentFlags() != null ? config.getCancelDocumentFlags() : 0;
            signatureFlags = config.getCancelSignatureFlags() != null ? config.getCancelSignatureFlags() : 0;
            reportFlags = config.getCancelReportFlags() != null ? config.getCancelReportFlags() : 0;
            protocolFlags = config.getCancelProtocolFlags() != null ? config.getCancelProtocolFlags() : 0;
            informSigners = config.isInformSignersOnCancel();
            informExternals = config.isInformExternalsOnCancel();
            informStarter = config.isInformStarterOnCancel();
            informManager = config.isEnabled("infrm_wflmanager_oncancel");
            informObserver = config.isEnabled("infrm_wflobserver_oncancel");
            break;
          case 5:
          case 8:
          case 9:
          case 25:
          case 41:
            allSigners = false;
            documentFlags = config.getErrorDocumentFlags() != null ? config.getErrorDocumentFlags() : 0;
            signatureFlags = config.getErrorSignatureFlags() != null ? config.getErrorSignatureFlags() : 0;
            reportFlags = config.getErrorReportFlags() != null ? config.getErrorReportFlags() : 0;
            protocolFlags = config.getErrorProtocolFlags() != null ? config.getErrorProtocolFlags() : 0;
            informSigners = config.isInformSignersOnError();
            informExternals = config.isInformExternalsOnError();
            informStarter = config.isInformStarterOnError();
            informManager = config.isEnabled("infrm_wflmanager_onerror");
            informObserver = config.isEnabled("infrm_wflobserver_onerror");
            break;
          default:
            return null;
        }

        // Bit 1 of each flag value selects content for signers and bit 2 for externals; a document
        // flag of 5 attaches documents for signers and starters but not for externals.
        boolean signerDocuments = (documentFlags & 1) != 0;
        boolean signerSignatures = (signatureFlags & 1) != 0;
        boolean signerReport = (reportFlags & 1) != 0;
        boolean signerProtocol = (protocolFlags & 1) != 0;
        boolean externalDocuments = (documentFlags & 2) != 0;
        boolean externalSignatures = (signatureFlags & 2) != 0;
        boolean externalReport = (reportFlags & 2) != 0;
        boolean externalProtocol = (protocolFlags & 2) != 0;

        /*
         * Emails to internal and external signers
         */
        if (informSigners || informExternals) {
          final Long portfolioId = portfolio.getId();
          List<WflPfStepSigner> signers = new ArrayList<>();

          StepSignerLoader ssDao = new StepSignerLoader(ctx, null);
          // For non-finish statuses with involved-only informing, the processed signers are used,
          // plus the current step's signers unless skipped; otherwise every signer of the
          // portfolio is loaded.
          if (!allSigners && portfolio.isInformInvolvedSignersOnly()) {
            signers.addAll(ssDao.findProcessed(portfolio.getId(), conn));
            if (!skipCurrentSigners) {
              List<WflPfStepSigner> current = ssDao.findCurrent(portfolio.getCurrentStepId(), portfolioId, conn);
              if (!CollectionUtils.isEmpty(current)) {
                signers.addAll(current);
              }
            }
          } else {
            signers.addAll(ssDao.findByPortfolio(portfolio.getId(), conn));
          }

          if (!CollectionUtils.isEmpty(signers)) {
            // Signer rows are deduplicated by id because a current signer can also appear among
            // the processed ones; rows without an id are never deduplicated.
            Set<Long> signerIds = new HashSet<>();

            for (WflPfStepSigner signer : signers) {

              if (signer.getId() != null) {
                if (signerIds.contains(signer.getId())) {
                  Log.info("Do not inform signer " + signer
                                + " about portfolio status. Workflow step signer was already informed.");
                  continue;
                }
                signerIds.add(signer.getId());
              }
              // Do not inform finished signer if configured to be informed at the end of workflow
              if (finish && BeanMapper.isFalse(signer.getInformSignerAtEnd())) {
                Log.info("Do not inform signer " + signer
                              + " about finished worklow. Workflow step signer option informSignerAtEnd is "
                              + "set and false.");
                continue;
              }
              // Skipped signer types get no status mail, even when they would pass the informing
              // switches.
              SignerTypeCheck checker = new SignerTypeCheck(signer.getSignerType().intValue());
              if (checker.isSkipped()) {
                continue;
              }
              // Only an external type with an address counts as external; an external type without
              // an address falls through to the internal branches, where none of its type matches
              // and nothing is sent.
              final boolean externalUser = checker.isExternal() && signer.getEmailAddress() != null;
              // The signer or external switch that applies to the recipient decides; a set
              // external switch does not inform internal signers.
              if (externalUser && !informExternals || !externalUser && !informSigners) {
                continue;
              }

              Set<Triple<Long, String, DownloadType>> docTypes = new HashSet<>();
              final Long stepId = signer.getStepId();

              boolean withAttachments;
              // Attachments need both a selected content kind for the recipient group and the
              // matching attachment setting in the configuration.
              if (externalUser) {
                withAttachments = (externalDocuments || externalSignatures || externalReport || externalProtocol)
                        && config.isEnabled("external_user_mail_documents_as_attachment");
              } else {
                withAttachments = (signerDocuments || signerSignatures || signerReport || signerProtocol)
                        && config.isEnabled("signer_mail_documents_as_attachment");
              }

              MailAttachments senderAttachments = null;
              // Status 25 never builds attachments, even with every attachment flag set.
              if (withAttachments && statusCode != 25) {
                senderAttachments = new MailAttachments();
                // Above the attachment limit the attachment object is still created, but marked as
                // link-only.
                if (portfolioFlags.exceedsAttachmentLimit(config)) {
                  senderAttachments.setLinkOnly(true);
                }
                final ZipOptions zipOptions = new ZipOptions();
                zipOptions.setDocuments(externalUser ? externalDocuments : signerDocuments);
                zipOptions.setSignatures(externalUser ? externalSignatures : signerSignatures);
                zipOptions.setReport(externalUser ? externalReport : signerReport);
                zipOptions.setProtocol(externalUser ? externalProtocol : signerProtocol);
                // Whether signed documents may be included depends on the download policy for this
                // status kind and for the external or signer audience.
                zipOptions.setSignedAllowed(ServiceLocator.getInstance()
                                                    .downloadPolicies().isAllowed(type,
                                                                                  externalUser ?
                                                                                          DownloadFactory.Audience.EXTERNAL :
                                                                                          DownloadFactory.Audience.SIGNER,
                                                                                  workflowId));
                // Signers pass true as eligible signer, while staff mails below pass false.
                boolean eligibleSigner = true;
                boolean asZip = externalUser ?
                        config.isEnabled("external_user_mail_documents_zip") :
                        config.isEnabled("signer_mail_documents_zip");
                // The zip setting decides between one archive and the list of single documents; in
                // both cases the document triples collect what was attached.
                if (asZip) {
                  DocumentContent content = DownloadFactory.createDocument(portfolioId, stepId,
                                                                           signer, zipOptions, eligibleSigner,
                                                                           false, docTypes, true, false,
                                                                           ctx, conn);
                  if (content != null) {
                    senderAttachments.add(new SignedContent(content));
                  }
                } else {
                  senderAttachments.addAll(DownloadFactory.createDocumentList(portfolioId, stepId, signer,
                                                                              zipOptions, eligibleSigner, docTypes,
                                                                              ctx, conn)
                                                   .stream()
                                                   .map(SignedContent::new)
                                                   .collect(Collectors.toList()));
                }
              }

              if (externalUser) {
                // Externals get a status mail only when their informOnStatus option is true; with
                // the download-link setting TRUE they get the link mail instead and no
                // attachments.
                if (BeanMapper.isTrue(signer.getInformOnStatus())) {
                  if (Boolean.TRUE.equals(config.getSendDownloadLink())) {
                    sendExternalDownloadLink(signer, portfolio, ctx, conn);
                    continue;
                  }
                  sendExternalStatusMail(statusCode, signer, senderAttachments, portfolio, docTypes, status, ctx,
                                         conn);
                }
              } else if (checker.isSecSignId()) {
                // A SecSignID signer that cannot be resolved is still mailed through its username,
                // with no profile; without a username it is skipped.
                SecSignID signerId = resolveSignerId(portfolioId, signer, ctx, conn);
                IdProfile profile = null;
                if (signerId == null) {
                  Log.info("Did not find a secsign id for workflow step signer " + signer.describe(true));
                  if (StringUtils.isBlank(signer.getUsername())) {
                    continue;
                  }
                } else {
                  profile = findProfile(signerId.getSecSignId(), ctx, conn);
                }
                sendSignerStatusMail(statusCode, signer, signerId, profile, senderAttachments,
                                     portfolio, docTypes, status, ctx, conn);
              } else if (checker.isUserGroup() || checker.isGenericGroup() || checker.isContactGroup()) {
                String address = signer.getGroupEmailAddress();

                // A group with an address gets one mail to that address, using an email-only
                // profile.
                if (StringUtils.isNotBlank(address)) {
                  sendSignerStatusMail(statusCode, signer, null, new EmailOnlyProfile(address),
                                       senderAttachments, portfolio, docTypes, status, ctx, conn);
                } else if (signer.getUserGroupId() != null) {
                  // User group members are mailed one by one; a failure for one member is logged
                  // and the others still get their mail.
                  Long[] ids = new UserGroupDao2(ctx, null).findUserIds(signer.getUserGroupId(), conn);
                  if (ids != null) {
                    for (Long id : ids) {
                      SecSignID secsignId = findSecSignId(id, ctx, conn);
                      if (secsignId == null) {
                        Log.info("Did not find a secsign id for useridid " + id + " and workflow step signer "
                                      + signer.describe(true));
                      } else {
                        IdProfile profile = findProfile(secsignId.getSecSignId(), ctx, conn);
                        try {
                          sendSignerStatusMail(statusCode, signer, secsignId, profile, senderAttachments,
                                               portfolio, docTypes, status, ctx, conn);
                        } catch (SQLException | ConfigException | PortalException e) {
                          Log.error(e, "Cannot send email to group member '" + secsignId + "'");
                        }
                      }
                    }
                  }
                } else if (signer.getGenericUserGroupId() != null) {
                  // Generic group members come from the LDAP directory registered with 14 and from
                  // Azure AD, and members without an address are skipped.
                  for (DirectoryGroupMember member : GroupDirectoryFactory.create(this.context, workflowId)
                          .addDirectory(DirectoryType.LDAP, Integer.valueOf(14))
                          .addDirectory(DirectoryType.AZUREAD)
                          .findGroup(signer.getGenericUserGroupId(), conn, true)
                          .findMembers(conn)) {
                    if (!member.getEmail().isPresent()) {
                      // We can't email to users without email address
                      continue;
                    }
                    String emailAddress = ((String) member.getEmail().get()).toLowerCase();
                    IdProfile profile = new EmailOnlyProfile(emailAddress);
                    // Names and title set on the signer take precedence over those from the
                    // directory entry, field by field.
                    if (StringUtils.isNotBlank(signer.getFirstName())) {
                      profile.setFirstName(signer.getFirstName());
                    } else if (member.getFirstName().isPresent()) {
                      profile.setFirstName((String) member.getFirstName().get());
                    }
                    if (StringUtils.isNotBlank(signer.getLastName())) {
                      profile.setLastName(signer.getLastName());
                    } else if (member.getLastName().isPresent()) {
                      profile.setLastName((String) member.getLastName().get());
                    }
                    if (StringUtils.isNotBlank(signer.getTitle())) {
                      profile.setTitle(signer.getTitle());
                    } else if (member.getTitle().isPresent()) {
                      profile.setTitle((String) member.getTitle().get());
                    }
                    sendSignerStatusMail(statusCode, signer, null, profile, senderAttachments,
                                         portfolio, docTypes, status, ctx, conn);
                  }
                } else if (signer.getContactDirGroupId() != null) {
                  // Contact entries with a SecSignID name that does not resolve are skipped; an
                  // entry with neither name nor address is mailed through the signer's username.
                  for (ContactEntryRefTO entry : ServiceLocator.getInstance()
                          .getContactDirGroupService()
                          .getAllEntriesForGroup(workflowId, this.context.getUserIdId(), signer.getContactDirGroupId())) {
                    SecSignID id = null;
                    IdProfile profile = null;
                    if (StringUtils.isNotBlank(entry.getSecSignId())) {
                      id = findSecSignIdByName(entry.getSecSignId(), ctx, conn);
                      if (id == null) {
                        Log.info("Did not find a secsign id for username " + entry.getSecSignId()
                                      + " and workflow step signer "
                                      + signer.describe(true));
                        continue;
                      }
                      profile = findProfile(id.getSecSignId(), ctx, conn);
                    } else if (StringUtils.isNotBlank(entry.getEmailAddress())) {
                      profile = new EmailOnlyProfile(entry.getEmailAddress().toLowerCase());
                      if (StringUtils.isNotBlank(entry.getFirstName())) {
                        profile.setFirstName(entry.getFirstName());
                      }
                      if (StringUtils.isNotBlank(entry.getLastName())) {
                        profile.setLastName(entry.getLastName());
                      }
                      if (StringUtils.isNotBlank(entry.getTitle())) {
                        profile.setTitle(entry.getTitle());
                      }
                    }
                    // A failing entry is logged and the loop continues with the next entry.
                    try {
                      sendSignerStatusMail(statusCode, signer, id, profile, senderAttachments,
                                           portfolio, docTypes, status, ctx, conn);
                    } catch (SQLException | ConfigException | PortalException e) {
                      Log.error(e, "Cannot send email to group member '" + id + "'");
                    }
                  }
                }
              }
            }
          }
        }

        /*
         * Inform workflow starter, managers and observers
         */
        if (statusCode != 25 && (informStarter || informManager || informObserver)) {

          // Be sure to add each file once to the ZIP file or attachments
          Set<Triple<Long, String, DownloadType>> docTypes = new HashSet<>();
          // Web forms are collected once and attached to every staff mail.
          List<SignedContent> webForms = new ArrayList<>();
          try {
            // Form instances are looked up with the id of the step passed to the task.
            List<FormInstance> forms = new FormInstanceQuery(ctx, null).findForPortfolio(step.getId(), conn);
            if (!forms.isEmpty()) {
              WorkflDocumentDao2 dao = new WorkflDocumentDao2(ctx, null);
              for (FormInstance instance : forms) {
                List<WorkflDocument> documents = dao.findWebForms(instance.getId(), conn);
                if (documents.isEmpty()) {
                  Log.warn("Form instance assigned to portfolio, but no web forms were found!");
                  continue;
                }
                for (WorkflDocument document : documents) {
                  if (DocumentChecks.isWebForm(document)) {
                    // Each web form is read fully into memory, with Integer.MAX_VALUE as the size
                    // limit.
                    byte[] bytes = WorkflDocumentDao2.readBytes(document, Integer.MAX_VALUE);
                    webForms.add(new SignedContent(document.getFileName(), bytes));
                    // The web form triples go into the shared set, so their history rows appear
                    // for every staff recipient.
                    docTypes.add(new Triple<>(document.getId(), document.getFileName(), DownloadType.WEB_FORM));
                  }
                }
              }
            }
          } catch (QueryException e) {
            // A query failure becomes a ConfigException, which the outer catch rolls back and
            // rethrows.
            throw new ConfigException(
                    "Error while preparing web form date as PDF attachments " + portfolio.getId() + " Reason: "
                            + e.getLocalizedMessage(), e);
          }

          // The three arrays run in parallel: index 1, for example, is the manager switch, flag
          // bit 8 and the WORKFLOW_MANAGER role.
          boolean[] mail = {informStarter, informManager, informObserver};
          int[] flags = {4, 8, 16};
          UserAccount.Role[] staff = {UserAccount.Role.WORKFLOW_STARTER, UserAccount.Role.WORKFLOW_MANAGER,
                  UserAccount.Role.WORKFLOW_OBSERVER};
          for (int i = 0; i < flags.length; ++i) {
            if (!mail[i]) {
              continue;
            }
            boolean asZip = true;
            boolean asAttachment = true;
            boolean signedDocuments = true;
            List<SecSignID> ids = null;
            // Each role has its own zip, attachment and download-policy settings, and the
            // recipients are looked up for that role only.
            switch (flags[i]) {
              case 4:
                ids = findStarters(portfolio, ctx, conn);
                asZip = config.isEnabled("workflow_starter_mail_documents_zip");
                asAttachment = config.isEnabled("workflow_starter_mail_documents_as_attachment");
                signedDocuments = ServiceLocator.getInstance().downloadPolicies()
                        .isAllowed(type, DownloadFactory.Audience.STARTER, workflowId);
                break;
              case 8:
                ids = findManagers(portfolio, ctx, conn);
                asZip = config.isEnabled("workflow_manager_mail_documents_zip");
                asAttachment = config.isEnabled("workflow_manager_mail_documents_as_attachment");
                signedDocuments = ServiceLocator.getInstance().downloadPolicies()
                        .isAllowed(type, DownloadFactory.Audience.MANAGER, workflowId);
                break;
              case 16:
                ids = findObservers(portfolio, ctx, conn);
                asZip = config.isEnabled("workflow_observer_mail_documents_zip");
                asAttachment = config.isEnabled("workflow_observer_mail_documents_as_attachment");
                signedDocuments = ServiceLocator.getInstance().downloadPolicies()
                        .isAllowed(type, DownloadFactory.Audience.OBSERVER, workflowId);
                break;
              default:
                break;
            }
            // A role with no SecSignID recipients is skipped without building attachments.
            if (CollectionUtils.isEmpty(ids)) {
              continue;
            }

            final ZipOptions zipOptions = new ZipOptions();
            // The role's bit in each flag value selects the content kinds for the archive or list.
            zipOptions.setDocuments((documentFlags & flags[i]) != 0);
            zipOptions.setSignatures((signatureFlags & flags[i]) != 0);
            zipOptions.setReport((reportFlags & flags[i]) != 0);
            zipOptions.setProtocol((protocolFlags & flags[i]) != 0);
            zipOptions.setSignedAllowed(signedDocuments);

            MailAttachments attachments = null;
            // Attachments are built only when the role's attachment setting is on and at least one
            // content kind is selected.
            if (asAttachment && zipOptions.hasSelection()) {
              attachments = new MailAttachments();
              if (portfolioFlags.exceedsAttachmentLimit(config)) {
                attachments.setLinkOnly(true);
              }
              final boolean eligibleSigner = false;
              if (asZip) {
                DocumentContent content = DownloadFactory.createDocument(portfolio.getId(), null, null,
                                                                         zipOptions, eligibleSigner, false, docTypes,
                                                                         true, false, ctx, conn);
                if (content != null) {
                  // The archive is copied into a new SignedContent from its name and bytes.
                  attachments.add(new SignedContent(content.getName(), content.getContent()));
                }
              } else {
                attachments.addAll(DownloadFactory.createDocumentList(portfolio.getId(), null, null,
                                                                      zipOptions, eligibleSigner, docTypes, ctx, conn)
                                           .stream().map(SignedContent::new).collect(Collectors.toList()));
              }
            }
            // If web forms exist, they are always attached to mail
            if (CollectionUtils.isNotEmpty(webForms)) {
              if (attachments == null) {
                attachments = new MailAttachments(webForms);
              } else {
                attachments.addAll(webForms);
              }
            }
            // The role is passed on so each identity carries the right role; the shared starter
            // set still skips an address already mailed under another role.
            sendWorkflowStatusMail(statusCode, portfolio, ids, staff[i], attachments, docTypes, status, ctx, conn);
          }
        }
        // The closing commit covers the work done after the last mail of the run.
        conn.commit();
      } catch (SQLException | ConfigException | PortalException e) {
        ctx.rollback(conn, e);
        throw new PortalException(
                "SignaturePortalMailer-PortfolioStatusInformer-" + ThreadNameUtils.threadName(
                        Thread.currentThread()) + " Reason: "
                        + e.getMessage(), e);
      } finally {
        ctx.close(conn);
      }
      return null;
    };
  }

  private List<SecSignID> findStarters(WorkflPortfolio portfolio, RequestContext ctx,
                                       Connection conn) throws SQLException {
    // Only the starter, resolved to a SecSignID when one exists.
    return collectParticipants(portfolio, true, false, false, ctx, conn);
  }

  private List<SecSignID> findManagers(WorkflPortfolio portfolio, RequestContext ctx,
                                       Connection conn) throws SQLException {
    // Only the managers with a user id and a SecSignID.
    return collectParticipants(portfolio, false, true, false, ctx, conn);
  }

  private List<SecSignID> findObservers(WorkflPortfolio portfolio, RequestContext ctx,
                                        Connection conn) throws SQLException {
    // Only the observers with a user id and a SecSignID.
    return collectParticipants(portfolio, false, false, true, ctx, conn);
  }

  /**
   * Gets the SecSignID of participants of the portfolio like manager or starter depending on the
   * selected type.
   *
   * @param starter   true if the portfolio starter is to be part of the result
   * @param managers  true if the portfolio managers are to be part of the result
   * @param observers true if the portfolio observers are to be part of the result
   * @return collected and resolved SecSignIDs or empty list if no SecSignID was found
   * @throws SQLException on error while reading secsign ids from the DB
   */
  private List<SecSignID> collectParticipants(WorkflPortfolio portfolio, boolean starter, boolean managers,
                                              boolean observers, RequestContext ctx,
                                              Connection conn) throws SQLException {
    // The list is filled in the order starter, managers, observers; a user holding several roles
    // appears several times, and the sent-address sets later keep one mail per address.
    List<SecSignID> participants = new ArrayList<>();
    if (starter) {
      SecSignID secSignId = findSecSignId(portfolio.getStarterUserIdId(), ctx, conn);
      if (secSignId != null) {
        participants.add(secSignId);
      }
    }
    if (managers) {
      for (WorkflPfManager manager : new ManagerRepo(ctx, null).findByPortfolio(portfolio.getId(), conn)) {
        if (manager.getUserIdId() != null) {
          SecSignID secSignId = findSecSignId(manager.getUserIdId(), ctx, conn);
          if (secSignId != null) {
            participants.add(secSignId);
          }
        }
      }
    }
    if (observers) {
      for (WorkflPfObserver observer : new ObserverRepo(ctx, null).findByPortfolio(portfolio.getId(), conn)) {
        if (observer.getUserIdId() != null) {
          SecSignID secSignId = findSecSignId(observer.getUserIdId(), ctx, conn);
          if (secSignId != null) {
            participants.add(secSignId);
          }
        }
      }
    }
    return participants;
  }

  /**
   * Gets user id ids of participants of the portfolio like manager or starter depending on the
   * selected type.
   *
   * @param starter   true if the portfolio starter is to be part of the result
   * @param managers  true if the portfolio managers are to be part of the result
   * @param observers true if the portfolio observers are to be part of the result
   * @return collected user id ids or empty list if no user id id was found
   * @throws SQLException on error while reading user id ids from the DB
   */
  private static List<Long> collectParticipantIds(WorkflPortfolio portfolio, boolean starter, boolean managers,
                                                  boolean observers, RequestContext ctx,
                                                  Connection conn) throws SQLException {
    // The starter's id is added as stored, even when it is null, while managers and observers
    // without a user id are left out.
    List<Long> participantIds = new ArrayList<>();
    if (starter) {
      participantIds.add(portfolio.getStarterUserIdId());
    }
    if (managers) {
      for (WorkflPfManager manager : new ManagerRepo(ctx, null).findByPortfolio(portfolio.getId(), conn)) {
        if (manager.getUserIdId() != null) {
          participantIds.add(manager.getUserIdId());
        }
      }
    }
    if (observers) {
      for (WorkflPfObserver observer : new ObserverRepo(ctx, null).findByPortfolio(portfolio.getId(), conn)) {
        if (observer.getUserIdId() != null) {
          participantIds.add(observer.getUserIdId());
        }
      }
    }
    return participantIds;
  }

  /* Sends the documents of a closed portfolio to the closure addresses and to the address from the workflow config. */
  public Callable<Void> closureTask(List<WorkflPfClosure> closures, PortfolioStatus portfolioStatus,
                                    WorkflPortfolio portfolio, WorkflPfStep step) {
    // An empty closure list yields a task that does nothing, even when the configuration has a
    // status address.
    if (CollectionUtils.isEmpty(closures)) {
      return () -> null;
    }
    return () -> {
      Connection conn = null;
      RequestContext ctx = RequestContext.current();
      try {
        conn = openConnection(ctx);
        int status = portfolioStatus.getStatus();
        PortfolioSizeInfo portfolioFlags = new PortfolioSizeInfo(portfolio, conn);
        // The maps are keyed by address, so a later closure with the same address replaces the
        // earlier one's attachments and texts.
        Map<String, List<SignedContent>> toDocuments = new HashMap<>();
        Map<String, String> toSubject = new HashMap<>();
        Map<String, String> toText = new HashMap<>();
        Map<String, String> toHtml = new HashMap<>();
        Set<Triple<Long, String, DownloadType>> senderDocTypes = new HashSet<>();

        for (WorkflPfClosure closure : closures) {
          String toAddress = closure.getEmailAddress();
          String subject = closure.getMailSubject();
          String html = closure.getMailHtml();
          String text = closure.getMailText();
          // Closures without an address are logged and skipped.
          if (StringUtils.isBlank(toAddress)) {
            Log.warn("WorkflClosure for workflow portfolio with ID '" + portfolio.getId()
                          + "' has an empty email address.");
            continue;
          }
          Log.info("Send email about finished workflow in workflow portfolio step '" + step.getId()
                        + "' to email address '"
                        + toAddress
                        + '.');

          final ZipOptions zipOptions = new ZipOptions();
          zipOptions.setDocuments(BeanMapper.isTrue(closure.getSendDoc()));
          zipOptions.setSignatures(BeanMapper.isTrue(closure.getSendSignedDoc()));
          zipOptions.setReport(BeanMapper.isTrue(closure.getSendReport()));
          zipOptions.setProtocol(BeanMapper.isTrue(closure.getSendCompltProtocol()));
          // Closure recipients may receive signed documents without any download policy check.
          zipOptions.setSignedAllowed(true);

          List<SignedContent> attachments2 = new LinkedList<>();
          // Above the attachment limit no attachment is built, and the mail goes out without
          // documents or a link-only marker.
          if (!portfolioFlags.exceedsAttachmentLimit(config) && zipOptions.hasSelection()) {
            DocumentContent content = DownloadFactory.createDocument(portfolio.getId(), null, null, zipOptions,
                                                                     false, false, senderDocTypes, true,
                                                                     false, ctx, conn);
            if (content != null) {
              attachments2.add(new SignedContent(content.getName(), content.getContent()));
            }
          }
          // Even a closure without selected content gets an entry, so it still receives a mail
          // with no attachments.
          toDocuments.put(toAddress, attachments2);
          toSubject.put(toAddress, subject);
          toText.put(toAddress, text);
          toHtml.put(toAddress, html);
        }

        boolean addDocuments = false;
        boolean addSignatures = true;
        boolean addReport = true;
        boolean addProtocol = true;
        String mailTo = null;
        // The configuration address for the status group gets its own content settings; unlisted
        // statuses have no address.
        switch (status) {
          case 3:
          case 11:
            mailTo = config.getFinishMailAddress();
            addDocuments = BeanMapper.isTrue(config.getFinishMailAddDocuments());
            addSignatures = BeanMapper.isTrue(config.getFinishMailAddSignatures());
            addReport = BeanMapper.isTrue(config.getFinishMailAddReport());
            addProtocol = BeanMapper.isTrue(config.getFinishMailAddProtocol());
            break;
          case 4:
          case 19:
          case 33:
            mailTo = config.getCancelEmailAddress();
            addDocuments = config.isEnabled("mailaddressoncancl_adddocuments");
            addSignatures = config.isEnabled("mailaddressoncancl_addsignatures");
            addReport = config.isEnabled("mailaddressoncancl_addvrfyreport");
            addProtocol = config.isEnabled("mailaddressoncancl_addprotocol");
            break;
          case 5:
          case 8:
          case 9:
          case 41:
            mailTo = config.getErrorEmailAddress();
            addDocuments = config.isEnabled("mailaddressonerror_adddocuments");
            addSignatures = config.isEnabled("mailaddressonerror_addsignatures");
            addReport = config.isEnabled("mailaddressonerror_addvrfyreport");
            addProtocol = config.isEnabled("mailaddressonerror_addprotocol");
            break;
          default:
            break;
        }

        if (!StringUtils.isBlank(mailTo)) {
          final ZipOptions zipOptions = new ZipOptions();
          zipOptions.setDocuments(addDocuments);
          zipOptions.setSignatures(addSignatures);
          zipOptions.setReport(addReport);
          zipOptions.setProtocol(addProtocol);
          zipOptions.setSignedAllowed(true);

          List<SignedContent> attachments = new LinkedList<>();
          if (!portfolioFlags.exceedsAttachmentLimit(config) && zipOptions.hasSelection()) {
            DocumentContent content = DownloadFactory.createDocument(portfolio.getId(), null, null, zipOptions,
                                                                     false, false, senderDocTypes, true,
                                                                     false, ctx, conn);
            if (content != null) {
              attachments.add(new SignedContent(content.getName(), content.getContent()));
            }
          }
          // The configuration address only adds or replaces attachments; when it equals a closure
          // address, that closure's subject and texts stay, otherwise the template parts are used.
          toDocuments.put(mailTo, attachments);
        }

        if (toDocuments.isEmpty()) {
          Log.info("Found no email address for closures or in the workflow configuration to send documents "
                        + "from portfolio with ID '"
                        + portfolio.getId() + "' for workflow portfolio status '"
                        + PortfolioTypeUtils.toName(status) + "'.");
        } else {
          // One mail goes to each distinct address, all recording the same shared set of document
          // triples.
          for (Map.Entry<String, List<SignedContent>> entry : toDocuments.entrySet()) {
            String address = entry.getKey();
            List<SignedContent> list = entry.getValue();
            sendClosureMail(status, address, toSubject.get(address), toText.get(address), toHtml.get(address),
                            MailAttachments.fromList(list),
                            portfolio, step, senderDocTypes, ctx, conn);
          }
        }
        conn.commit();
      } catch (SQLException | ConfigException | PortalException e) {
        ctx.rollback(conn, e);
        throw new PortalException(
                "SignaturePortalMailer-Closures-" + ThreadNameUtils.threadName(Thread.currentThread()) + " Reason: "
                        + e.getMessage(), e);
      } finally {
        ctx.close(conn);
      }
      return null;
    };
  }

  /**
   * Opens a connection and registers it together with the current database context and the session in the
   * ServiceLocator.
   */
  private Connection openConnection(RequestContext ctx) throws SQLException {
    // Each task runs with its own connection. The ServiceLocator is reset and filled with the
    // server's context, this connection, the database context and the session before any DAO is
    // used.
    Connection conn = ctx.openConnection();
    ServiceLocator.getInstance().initThread();
    ServiceLocator.getInstance().register(RequestContext.class, ctx);
    ServiceLocator.getInstance().register(Connection.class, conn);
    ServiceLocator.getInstance().register(DbContext.class, DbContext.current());
    ServiceLocator.getInstance().register(ApplicationSession.class, context);
    return conn;
  }

  /**
   * Closure mails use template 21 for statuses 4, 19 and 33, 20 for 5, 8, 9 and 41, and 19 for
   * every other status.
   */
  private void sendClosureMail(int statusCode, String address, String subject, String text, String html,
                               MailAttachments attachments, WorkflPortfolio portfolio, WorkflPfStep step,
                               Set<Triple<Long, String, DownloadType>> senderDocTypes, RequestContext ctx,
                               Connection conn) throws SQLException, ConfigException, PortalException {
    int templateId;
    switch (statusCode) {
      case 4:
      case 19:
      case 33:
        templateId = 21;
        break;
      case 5:
      case 8:
      case 9:
      case 41:
        templateId = 20;
        break;
      default:
        templateId = 19;
        break;
    }

    // The closure address alone forms the identity, so names come from no profile, and the role is
    // CLOSURE.
    final SignerIdentity identity = SignerIdentity.ofEmail(address);
    identity.setRole(UserAccount.Role.CLOSURE);

    // 1. prepare
    int languageId = config.getExternalLanguage() != null ? config.getExternalLanguage() : -1;

    // 2. fill email template
    Map<String, String> placeholders = buildPlaceholders(portfolio, null, identity.getUsername(),
                                                         languageId, ctx, conn);

    // All document names and the invalidated ones are listed, independent of any step's
    // visibility.
    placeholders.put("DOCUMENT_NAMES", CollectionUtils.join(loadDocumentNames(portfolio, ctx, conn), ", "));
    List<String> invalidated = invalidatedDocumentNames(portfolio, ctx, conn);
    placeholders.put("INVALIDATED_DOCUMENT_NAMES", CollectionUtils.join(invalidated, ", "));
    MailMessage mailed = sendWorkflowEmail(portfolio, templateId, languageId, identity,
                                           subject, text, html, attachments,
                                           placeholders, null, conn);

    // No user id is stored, and the history rows record the step passed to the task.
    recordEmailHistory(identity, EmailHistoryType.CLOSURE,
                       senderDocTypes, null, mailed.getMessageId(), portfolio.getId(), step.getId(), ctx, conn);
  }

  /**
   * Loads workflow context for context-specific data while sending the email.
   */
  private WorkflowContext loadWorkflowContext(Long contextId, Connection conn) {
    // Results are cached per context id, including a null result after an error, so a failed
    // lookup is not retried while the entry stays cached.
    final CacheMap<Long, WorkflowContext> cache = CacheFactory.getInstance().getCache(getClass(), Long.class,
                                                                                   WorkflowContext.class);
    WorkflowContext context = cache.get(contextId);
    if (context == null) {
      try {
        context = DaoFactory.getDao(WorkflowContextDao.class).findContext(contextId, workflowId, conn);
      } catch (SQLException | ConfigException e) {
        Log.error(e);
      }
      cache.put(contextId, context);
    }
    return context;
  }

  private WorkflPfStep loadStep(@NotNull Long stepId, Connection conn) {
    // Steps loaded here are cached without signers or links, and signersOfStep reloads all steps
    // when it finds such a step; a database error becomes an unchecked exception.
    return stepCache().getOrCompute(stepId, () -> {
      try {
        return DaoFactory.getDao(PortfolioStepBo.class).findById(stepId, conn);
      } catch (SQLException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    });
  }

  private List<WorkflDocument> loadDocuments(WorkflPortfolio portfolio, RequestContext ctx,
                                             Connection conn) throws PortalException, ConfigException, SQLException {
    // Documents are cached per portfolio; an empty result throws a PortalException with code 500
    // and is not cached.
    CacheMap<Long, CachedDocuments> cache = CacheFactory.getInstance().getCache(getClass(), Long.class,
                                                                             CachedDocuments.class);
    List<WorkflDocument> docs = cache.get(portfolio.getId());
    if (docs == null) {
      docs = DaoFactory.getDao(WorkflDocumentDao2.class).findDocuments(portfolio.getId(), false, conn);
      if (CollectionUtils.isEmpty(docs)) {
        throw new PortalException("No documents found for workflow portfolio  with ID '" + portfolio.getId() + "'.",
                                  500);
      }
      cache.put(portfolio.getId(), CachedDocuments.of(docs));
    }
    return docs;
  }

  private List<String> loadDocumentNames(WorkflPortfolio portfolio, RequestContext ctx,
                                         Connection conn) throws PortalException, ConfigException, SQLException {
    return DownloadFactory.documentNames(loadDocuments(portfolio, ctx, conn));
  }

  private List<String> invalidatedDocumentNames(WorkflPortfolio portfolio, RequestContext ctx,
                                                Connection conn)
          throws PortalException, ConfigException, SQLException {
    List<WorkflDocument> docs = loadDocuments(portfolio, ctx, conn);
    // The cached list is copied first, so removing valid documents does not alter the cache.
    docs = new LinkedList<>(docs);
    docs.removeIf(document -> BeanMapper.isNotTrue(document.getInvalidated()));
    return DownloadFactory.documentNames(docs);
  }

  /**
   * Gets the names of the documents visible in the given step.
   */
  public List<String> visibleSignerNames(final WorkflPortfolio portfolio, final Long stepId, final RequestContext ctx,
                                         Connection conn) throws PortalException, ConfigException, SQLException {
    // The cache key combines portfolio, step and both flags, for example "12@34 (visibleOnly=true,
    // signableOnly=false)".
    boolean signer = true;
    boolean allowSignable = false;
    final String portfolioKey = portfolio.getId() + "@" + stepId + " (visibleOnly=" + signer +
            ", signableOnly=" + allowSignable + ')';

    CacheMap<String, CachedNames> cache = CacheFactory.getInstance().getCache(getClass(), String.class,
                                                                           CachedNames.class);
    List<StepDocument> docs = cache.get(portfolioKey);
    if (docs == null) {
      docs = DownloadFactory.visibleDocuments(loadDocuments(portfolio, ctx, conn), portfolio, stepId, signer,
                                              allowSignable, ctx, conn);
      if (portfolio.getDocumentAssignment() != null) {
        // With document assignment, only documents whose ids SignerFlagRepo returns for the step
        // are kept, and the filtered list is what gets cached.
        List<Long> docIds = loadSignerIds(conn, loadStep(stepId, conn).getId());
        docs = docs.stream().filter(document -> docIds.contains(document.getId())).collect(Collectors.toList());
      }
      cache.put(portfolioKey, CachedNames.of(docs));
    }
    return DownloadFactory.documentNames(docs);
  }

  /**
   * Gets the names of the invalidated documents visible in the given step.
   */
  private List<String> signableSignerNames(final WorkflPortfolio portfolio, final Long stepId,
                                           final RequestContext ctx, Connection conn)
          throws PortalException, ConfigException, SQLException {
    // The same key as in visibleSignerNames is built, so both methods read and write one cache
    // entry per portfolio and step.
    boolean signer = true;
    boolean allowSignable = false;
    final String portfolioKey = portfolio.getId() + "@" + stepId + " (visibleOnly=" + signer +
            ", signableOnly=" + allowSignable + ')';

    CacheMap<String, CachedNames> cache = CacheFactory.getInstance().getCache(getClass(), String.class,
                                                                           CachedNames.class);
    List<StepDocument> docs = cache.get(portfolioKey);
    if (docs == null) {
      docs = DownloadFactory.visibleDocuments(loadDocuments(portfolio, ctx, conn), portfolio, stepId, signer,
                                              allowSignable, ctx, conn);
      cache.put(portfolioKey, CachedNames.of(docs));
    }
    // A copy is filtered so the cached list keeps all visible documents; only invalidated ones are
    // named.
    docs = new LinkedList<>(docs);
    docs.removeIf(document -> BeanMapper.isNotTrue(document.getInvalidated()));
    return DownloadFactory.documentNames(docs);
  }

  private static boolean markAddressSent(Collection<String> sentAddresses, String address) {
    if (StringUtils.isBlank(address)) {
      return false;
    }
    address = address.toLowerCase();
    boolean seen = sentAddresses.contains(address);
    if (!seen) {
      sentAddresses.add(address);
    }
    return seen;
  }

  /**
   * Finds the SecSignID of the starter of the given portfolio.
   *
   * @return null if the starter does not have a SecSign ID
   * @throws SQLException if the data cannot be read from the DB
   */
  private SecSignID starterId(WorkflPortfolio portfolio, RequestContext ctx,
                              Connection conn) throws SQLException {
    return findSecSignId(portfolio.getStarterUserIdId(), ctx, conn);
  }

  /**
   * Resolves the SecSignID of the given signer for the given portfolio.
   *
   * @param portfolioId ID of the portfolio
   * @param signer      The signer of a step
   * @return null, if the signer id could not be resolved, otherwise the signer id
   */
  private SecSignID resolveSignerId(Long portfolioId, WflPfStepSigner signer,
                                    RequestContext ctx, Connection conn) throws SQLException, ConfigException {
    // Group signers are resolved through the workflow history for portfolio and step; direct
    // signers use their SecSignID reference unless a generic group is set; otherwise the username
    // is tried.
    Long userIdId = null;
    if (signer.getUserGroupId() != null || signer.getContactDirGroupId() != null) { // Group refs
      Long stepId = signer.getStepId();
      userIdId = new WorkflowHistoryQuery(ctx, null).findSignerId(portfolioId, stepId, conn);
    } else if (signer.getGenericUserGroupId() == null && signer.getSecSignIdId() != null) {
      userIdId = signer.getSecSignIdId();
    }
    if (userIdId != null) {
      return findSecSignId(userIdId, ctx, conn);
    } else if (signer.getUsername() != null) {
      return findSecSignIdByName(signer.getUsername(), ctx, conn);
    }
    return null;
  }

  /**
   * Creates a recipient with profile information for the given username or SecSignId.
   */
  private SignerIdentity createRecipientByName(String secSignName, RequestContext ctx,
                                               Connection conn)
          throws SQLException, ConfigException {
    // The profile lookup never yields null, so the identity always has a profile object, possibly
    // empty.
    IdProfile profile = findProfile(secSignName, ctx, conn);
    return createRecipientWithProfile(secSignName, profile, conn);
  }

  /**
   * Creates a recipient with profile information for the given name and given profile. First tries to acquire the
   * email address from the user's profile. If that is not existing, yet the setting in workflow config allows it,
   * then the username is used as email address.
   */
  private SignerIdentity createRecipientWithProfile(String secSignName, IdProfile profile, Connection conn)
          throws ConfigException {
    // Only resolveEmail decides the address, from the profile or from a name that is a valid email
    // when allowed.
    return SignerIdentity.ofProfile(secSignName, profile, resolveEmail(secSignName, profile));
  }

  /**
   * Creates a recipient from the email address and the names configured for the signer.
   */
  private static SignerIdentity recipientFromSigner(WflPfStepSigner signer) {
    // A null signer yields an empty identity without address, which callers then skip as not
    // mailable.
    if (signer == null) {
      return new SignerIdentity();
    }
    final SignerIdentity recipient = SignerIdentity.ofEmail(signer.getEmailAddress());
    recipient.setFirstName(signer.getFirstName());
    recipient.setLastName(signer.getLastName());
    return recipient;
  }

  /**
   * Finds the SecSignID with the given user id id, using a cache.
   */
  private SecSignID findSecSignId(Long secSignIdId, RequestContext ctx,
                                  Connection conn) throws SQLException {
    // Two caches are kept in step: by user id and by lowercased SecSignID name; a miss that finds
    // nothing is not cached and is queried again next time.
    CacheMap<Long, SecSignID> cache = CacheFactory.getInstance().getCache(getClass(), Long.class, SecSignID.class);
    SecSignID id = cache.get(secSignIdId);
    if (id == null) {
      final SecSignIdDao2 dao = new SecSignIdDao2(ctx, null);
      id = dao.findByUserIdId(secSignIdId, conn);
      if (id == null) {
        return null;
      }
      cache.put(secSignIdId, id);
      CacheFactory.getInstance().getCache(getClass(), String.class, SecSignID.class)
              .put(id.getSecSignId().toLowerCase(), id);
    }
    return id;
  }

  private SecSignID findSecSignIdByName(String secSignName, RequestContext ctx,
                                        Connection conn) throws SQLException, ConfigException {
    // A null name returns null without touching the cache.
    if (secSignName == null) {
      return null;
    }
    CacheMap<String, SecSignID> cache = CacheFactory.getInstance().getCache(getClass(), String.class, SecSignID.class);
    SecSignID id = cache.get(secSignName.toLowerCase());
    if (id == null) {
      final SecSignIdDao2 dao = new SecSignIdDao2(ctx, null);
      id = dao.findByName(secSignName, workflowId, false, conn);
      if (id == null) {
        return null;
      }
      cache.put(id.getSecSignId().toLowerCase(), id);
      CacheFactory.getInstance().getCache(getClass(), Long.class, SecSignID.class)
              .put(id.getUserIdId(), id);
    }
    return id;
  }

  private UserId findUserId(Long userIdId, RequestContext ctx, Connection conn)
          throws SQLException, ConfigException {
    // Null and non-positive ids are rejected before any cache or database access.
    if (userIdId == null || userIdId < 1L) {
      return null;
    }

    // Ids found missing earlier in this mailer are rejected without a query.
    if (unknownUserIds.contains(userIdId)) {
      return null;
    }
    CacheMap<Long, UserId> cache = CacheFactory.getInstance().getCache(getClass(), Long.class, UserId.class);
    UserId id = cache.get(userIdId);
    if (id == null) {
      try {
        // A database error is logged and handled like a missing user, so the id is remembered as
        // unknown for the rest of this mailer.
        id = DaoFactory.getDao(UserIdRepository.class).findById(userIdId, conn);
      } catch (SQLException e) {
        Log.error(e);
      }
      if (id != null) {
        // User ids of type 4 get their pin attached before caching, which fillStarterPlaceholders
        // reads through the repository.
        if (id.getUserIdTypeId().intValue() == 4) {
          id.setPin(DaoFactory.getDao(PinRepository.class).findPin(id.getId(), id.getOrgId(), conn));
        }
        cache.put(userIdId, id);
      } else {
        unknownUserIds.add(userIdId);
      }
    }
    return id;
  }

  /**
   * Never returns null, but can return a profile without information about the user profile in AD or the DB
   *
   * @param secSignName SecSign ID or username of the user
   */
  private @NotNull
  IdProfile findProfile(String secSignName, RequestContext ctx, Connection conn)
          throws SQLException, ConfigException {
    // Lookup order is cache, SecSignID profile, Azure, then the LDAP connectors; the empty profile
    // returned at the end is not cached, so a later call searches again. The name must not be
    // null.
    CacheMap<String, IdProfile> cache = CacheFactory.getInstance().getCache(getClass(), String.class, IdProfile.class);
    IdProfile profile = cache.get(secSignName.toLowerCase());
    if (profile != null) {
      return profile;
    }
    SecSignID secSignID = findSecSignIdByName(secSignName, ctx, conn);
    if (secSignID != null) {
      profile = new ProfileFactory(ctx, null).createProfile(secSignID, conn);
      cache.put(secSignName.toLowerCase(), profile);
      return profile;
    }

    if (this.context instanceof AzureSession) {
      AzureSession azureSession = (AzureSession) this.context;
      // Azure is consulted only when the session is an AzureSession with lookup enabled and a
      // graph client available.
      if (azureSession.isAzureLookupEnabled()) {
        // Get the MS Graph client to search the user in AzureAD for profile data
        AzureGraphClient graph = azureSession.getGraphClient();
        if (null != graph) {
          try {
            Log.info("Looking for user data of '" + secSignName + "' in Azure since this user has never logged in "
                    + "here before and hence has no profile here.");
            profile = graph.findProfile(secSignName);
            if (null != profile) {
              Log.info("User profile data of '" + secSignName + "' have been retrieved from Azure since this user "
                      + "has never logged in here before and hence has no profile here.");
              cache.put(secSignName.toLowerCase(), profile);
              return profile;
            }
            Log.warn("No user '" + secSignName + "' in Azure found. Therefore no profile data about this user is"
                          + " available from Azure.");
          } catch (ParseException | ConfigException e) {
            Log.error(e, "Could not look up the user profile data of '" + secSignName + "' in Azure");
          }
        }
      }
    }

    List<LdapUserSearch> ldapConnectors = null;
    List<LdapUserSearch> extConnectors = null;
    LdapConnectorDao connectorDao = new LdapConnectorDao(ctx, null);
    try {
      // Connectors of kinds 14 and 3 are loaded for the org; a failure is logged and the lists
      // stay null, so no LDAP search runs.
      ldapConnectors = connectorDao.findConnectors(14, workflowId, conn);
      extConnectors = connectorDao.findConnectors(3, workflowId, conn);
    } catch (SQLException | ConfigException e1) {
      Log.error(e1, "Could not get LDAP connectors to look up the e-mail address of the workflow user '" +
              secSignName + "'");
    }
    // Connectors are merged by server URL; a URL present in both lists keeps the second connector
    // but the position of the first.
    Map<String, LdapUserSearch> ldapConnectorUnion = new LinkedHashMap<>();
    if (null != ldapConnectors) {
      for (LdapUserSearch ldapConnector : ldapConnectors) {
        if (ldapConnector.getServerUrl() != null) {
          ldapConnectorUnion.put(ldapConnector.getServerUrl(), ldapConnector);
        }
      }
    }
    if (null != extConnectors) {
      for (LdapUserSearch ldapConnector : extConnectors) {
        if (ldapConnector.getServerUrl() != null) {
          ldapConnectorUnion.put(ldapConnector.getServerUrl(), ldapConnector);
        }
      }
    }
    for (LdapUserSearch ldapConnector : ldapConnectorUnion.values()) {
      Log.info("Looking for user data of '" + secSignName + "' at the LDAP server at " + ldapConnector
              .getServerUrl() + " since this user has never logged in here before and hence has no profile here.");
      String attributeToUse = null;
      ExtLdapDir ldapDir = ldapConnector.getExtDir();
      if (null == ldapDir) {
        Log.error("Signature portal mailer: The ldapConnector for " + ldapConnector.getServerUrl() + " does not " +
                "have an ExtLdapDir object.");
        attributeToUse = "sAMAccountName";
      } else if (StringUtils.isBlank(ldapDir.getLoginAttribute())) {
        attributeToUse = "sAMAccountName";
      }

      List<LdapUserEntry> ldapProfiles;
      try {
        // A search failure on one connector aborts the whole lookup with a ConfigException instead
        // of trying the next connector.
        ldapProfiles = ldapConnector.searchUsers(secSignName, false, true);
      } catch (ConfigException e) {
        throw new ConfigException(
                "Could not look up the user '" + secSignName + "' at the LDAP server: " + e.getMessage(), e);
      }
      // The first entry carrying a profile is used and cached; entries without one are skipped.
      for (LdapUserEntry ldapProfile : ldapProfiles) {
        profile = ldapProfile.getProfile();
        if (null != profile) {
          Log.debug("Found user's '" + secSignName + "' data at the LDAP server: '" + profile.getFirstName() + "', '"
                        + profile.getLastName() + "', '" + profile.getEmailAddress() + "'.");
          cache.put(secSignName.toLowerCase(), profile);
          return profile;
        }
      }
    }

    // No profile found
    return new IdProfile();
  }

  /**
   * Looks up the profiles of the given users and sets the given email address into each profile if it is not blank.
   */
  private Map<String, IdProfile> profilesFor(Set<String> signerIds, String address, RequestContext ctx,
                                             Connection conn) throws SQLException, ConfigException {
    // Each ID's profile comes from findProfile, and a non-blank address replaces the email on a
    // clone, so the cached profile stays unchanged.
    Map<String, IdProfile> profiles = new HashMap<>();
    if (signerIds != null) {
      for (String id : signerIds) {
        // A group address is set on a copy, so the cached profile keeps the member's own address.
        IdProfile profile = findProfile(id, ctx, conn);
        if (!StringUtils.isBlank(address)) {
          try {
            profile = (IdProfile) profile.clone();
          } catch (CloneNotSupportedException e) {
            throw new ConfigException(e.getMessage(), e);
          }
          profile.setEmailAddress(address);
        }
        profiles.put(id, profile);
      }
    }
    return profiles;
  }

  /**
   * Returns the email address of the user's profile. If the profile has none and the workflow config allows it,
   * the username is used as email address if it is a valid email address.
   */
  private String resolveEmail(String userName, IdProfile profile) throws ConfigException {
    String address = profile != null ? profile.getEmailAddress() : null;
    if (StringUtils.isBlank(address) && config.isUsernameAsEmail() && !StringUtils.isBlank(userName)) {
      Log.info("Did not find an email address for user '" + userName + "' but will use the username "
                    + "as email address as it is set in the workflow config.");

      // The DNS check in validation is switched by the dnscheck_email_address setting.
      if (EmailValidator.isValid(userName, config.isEnabled("dnscheck_email_address"), false)) {
        return userName;
      }
      Log.info("User name '" + userName + "' is not an email address. Cannot use it to inform signer.");
    }
    return address;
  }

  /**
   * Resolves the context id of the given portfolio, either from its workflow context or from the portfolio itself.
   */
  private Long resolveContextId(WorkflPortfolio portfolio, Connection conn) {
    // The email group id of the portfolio's context is used when that context loads, even if that
    // id is null; otherwise the portfolio's own email group id.
    if (portfolio == null) {
      return null;
    }
    if (portfolio.getContextId() != null) {
      final WorkflowContext context = loadWorkflowContext(portfolio.getContextId(), conn);
      if (context != null) {
        return context.getEmailGroupId();
      }
    }
    return portfolio.getEmailGroupId();
  }

  private int languageOf(IdProfile profile) {
    // Language ids below 1 mean none; the configured default is used instead, or -1 when the
    // configuration has none.
    int lang = profile != null ? LanguageMapper.toLanguageId(profile.getLanguage()) : -1;
    if (lang < 1) {
      Log.info("Did not find any language in user profile. " + "Use workflow configuration default value " + config
              .getDefaultLanguage());
      return config.getDefaultLanguage() != null ? config.getDefaultLanguage() : -1;
    }
    return lang;
  }

  /**
   * Gets signers of the given step.
   *
   * @param portfolio The portfolio given signers belong to
   * @param stepId    The workflow step whose signers should be returned
   * @return Null, if the step was not found
   */
  private @Nullable
  List<WflPfStepSigner> signersOfStep(WorkflPortfolio portfolio, Long stepId,
                                      RequestContext ctx, Connection conn)
          throws ConfigException, SQLException, PortalException {
    // A cache miss, or a step cached alone by loadStep (without signers and links), loads and links
    // all steps of the portfolio once. A step id that is still missing gives null.
    WorkflPfStep step = stepCache().get(stepId);
    if (step == null || step.getSigners() == null) {
      loadSteps(portfolio, ctx, conn);
      step = stepCache().get(stepId);
    }
    return step == null ? null : step.getSigners();
  }

  /**
   * Gets signers of the step before the given step.
   *
   * @param portfolio The portfolio given signers belong to
   * @param stepId    The workflow step whose previous signers should be returned
   * @return Null, if there is no previous step
   */
  private @Nullable
  List<WflPfStepSigner> delegatedSigners(WorkflPortfolio portfolio, Long stepId,
                                         RequestContext ctx, Connection conn)
          throws PortalException, ConfigException, SQLException {
    // The previous step comes from the links set by loadSteps; a bare step from loadStep triggers
    // a full reload first.
    WorkflPfStep step = stepCache().get(stepId);
    if (step == null || step.getSigners() == null) {
      loadSteps(portfolio, ctx, conn);
      step = stepCache().get(stepId);
    }

    return (step == null || step.getPrevious() == null) ? null : step.getPrevious().getSigners();
  }

  /**
   * Gets signers of the step after the given step.
   *
   * @param portfolio The portfolio given signers belong to
   * @param stepId    The workflow step whose next signers should be returned
   * @return Null, if there is no next step
   */
  private @Nullable
  List<WflPfStepSigner> nextSigners(WorkflPortfolio portfolio, Long stepId,
                                    RequestContext ctx, Connection conn)
          throws ConfigException, SQLException, PortalException {
    // The next step likewise comes from the links set by loadSteps, with the same reload of bare
    // cached steps.
    WorkflPfStep step = stepCache().get(stepId);
    if (step == null || step.getSigners() == null) {
      loadSteps(portfolio, ctx, conn);
      step = stepCache().get(stepId);
    }
    return (step == null || step.getNext() == null) ? null : step.getNext().getSigners();
  }

  private void loadSteps(WorkflPortfolio portfolio, RequestContext ctx,
                         Connection conn) throws ConfigException, SQLException, PortalException {
    // The list order defines the chain: with three steps the first has only a next, the middle
    // both, and the last only a previous link.
    List<WorkflPfStep> steps = new PortfolioStepBo(ctx, null).getSteps(portfolio.getId(), conn);
    if (steps.isEmpty()) {
      throw new PortalException("Could not get next workflow step. " + "No workflow steps found in workflow "
              + "portfolio with ID '"
              + portfolio.getId() + "'.", 500);
    }

    StepSignerLoader ssDao2 = new StepSignerLoader(ctx, null);
    int numSteps = steps.size();
    for (int i = 0; i < numSteps; ++i) {
      WorkflPfStep step = steps.get(i);
      if (i == 0) {
        step.setPrevious((WorkflPfStep) null);
        if (numSteps > 1) {
          step.setNext(steps.get(1));
        } else {
          step.setNext((WorkflPfStep) null);
        }
      } else {
        step.setPrevious(steps.get(i - 1));
        if (numSteps > i + 1) {
          step.setNext(steps.get(i + 1));
        } else {
          step.setNext((WorkflPfStep) null);
        }
      }
      final List<WflPfStepSigner> signers = ssDao2.findByStep(step.getId(), portfolio.getId(), conn);

      // The signer list is copied before it is attached to the step.
      step.setSigners(new ArrayList<>(signers));
      // Each linked step replaces any bare cached step with the same id, so later lookups see
      // signers and links.
      stepCache().put(step.getId(), step);
    }
  }

  private Set<String> sentAddressSet(String kind) {
    // One set per kind is created on first use; the kinds used are signer, delegationSigner,
    // signerReminderAndEditing, workflowStarterInform, portfolioStatusExternal,
    // portfolioStatusSigner and delegationExtern.
    return this.sentAddresses.computeIfAbsent(kind, k -> new HashSet<>());
  }

  /**
   * Builds the common placeholders: names, dates, action text, dashboard and step links, starter
   * data and, for a given step, the notes.
   */
  public Map<String, String> buildPlaceholders(WorkflPortfolio portfolio, final Long stepId,
                                               String profileId, int languageId, RequestContext ctx,
                                               Connection conn) throws ConfigException, SQLException,
          PortalException {
    Map<String, String> placeholders = new HashMap<>();

    WorkflPfStep step = stepId != null ? loadStep(stepId, conn) : null;

    placeholders.put("WORKFLOW_NAME", portfolio.getName());

    // A language id without a tag falls back to "en", so dates are formatted in English.
    String langTag = LanguageMapper.toTag(languageId);
    if (langTag == null) {
      langTag = "en";
    }
    DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale(langTag));
    if (portfolio.getDateCreated() != null) {
      placeholders.put("WORKFLOW_CREATE_DATE", fmt.format(portfolio.getDateCreated()));
    } else {
      placeholders.put("WORKFLOW_CREATE_DATE", "");
    }
    if (portfolio.getStartDate() != null) {
      placeholders.put("WORKFLOW_START_DATE", fmt.format(portfolio.getStartDate()));
    } else {
      placeholders.put("WORKFLOW_START_DATE", "");
    }

    if (step != null) {
      final String tag = langTag;
      final StepRequirementDao reqDao = DaoFactory.getDao(StepRequirementDao.class);
      // The action text joins the localized texts of the step's requirement approval ids with
      // commas.
      String action = reqDao.getSigApprovalIds(step.getRequirementId(), conn).stream()
              .map(r -> ApprovalTexts.requirementText(r.intValue(), tag, workflowId))
              .collect(Collectors.joining(", "));
      placeholders.put("WORKFLOW_ACTION", action);
    } else {
      placeholders.put("WORKFLOW_ACTION", "");
    }

    fmt = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, new Locale(langTag));
    // The rejection date is the current time in long format, whatever the portfolio's state.
    placeholders.put("WORKFLOW_REJECTION_DATE", fmt.format(new Date()));
    // A null step id marks the recipient as starter for the dashboard path and makes the signature
    // and download links point to the dashboard.
    fillDashboardLinks(portfolio, step, profileId, placeholders, ctx, langTag, stepId == null, conn);
    fillStarterPlaceholders(portfolio, placeholders, ctx, conn);

    if (step != null) {
      // Notes are filled only when a step exists; otherwise PORTFOLIO_NOTE, WORKFLOW_NOTE and
      // WORKFLOW_SIGNER_NOTE are not set here.
      fillNotePlaceholders(step, portfolio, placeholders, ctx, conn);
    }
    return placeholders;
  }

  private void fillDashboardLinks(WorkflPortfolio portfolio, WorkflPfStep step,
                                  String recipient, Map<String, String> placeholderList,
                                  RequestContext ctx, String languageTag,
                                  boolean isStarter, Connection conn)
          throws ConfigException, PortalException, SQLException {
    final UrlBuilder base = UrlBuilder.of(workflowId)
            .path("/rest/signatureportal/v1/ui/Dashboard/");
    // The recipient name becomes the username parameter of the dashboard URL when given.
    if (recipient != null) {
      base.addParameter("username", recipient);
    }
    // With roles in the URL, starters get the Creator path and all others the Signer path.
    if (config.isRoleInDashboardUrl()) {
      if (isStarter) {
        base.path("Creator");
      } else {
        base.path("Signer");
      }
    }
    final String dashboardUrl = base.getBaseUrl();
    placeholderList.put("SIGNATURE_PORTAL_DASHBOARD_URL", dashboardUrl);

    placeholderList.put("DASHBOARD_LOGIN_URL", UrlBuilder.loginUrl(workflowId, CurrentTokens.current()));

    String urlSignature, urlDownload;
    if (step != null) {
      final StepSignerLoader ssILoader = DaoFactory.getDao(StepSignerLoader.class);
      List<WflPfStepSigner> signers = ssILoader.findByStep(step.getId(), portfolio.getId(), conn);
      // When any signer of the step is external, a token is created for the first signer and both
      // links use it; this happens for every mail built with such a step.
      if (SignerTypeCheck.isAnyExternal(signers)) {
        // external signer, so create external links
        String signerToken = SecSignerSession.createSignerToken(SignerTypeCheck.firstSigner(signers), ctx, conn);
        urlSignature = SignatureEditorUrls.build(portfolio.getOrgId(), signerToken, null);
        urlDownload = DownloadLinks.buildLink(portfolio, signerToken);
      } else {
        // internal signer, so create regular links
        urlSignature = SignatureEditorUrls.forStep(portfolio, step.getId(), recipient);
        urlDownload = DownloadLinks.buildLink(portfolio, step.getId(), recipient);
      }
    } else {
      // If no step is given, then use the dashboard link
      urlSignature = dashboardUrl;
      urlDownload = dashboardUrl;
    }

    placeholderList.put("DOWNLOAD_PF_LINK_LIFE", Objects.toString(config.getDownloadLinkLifetime(), ""));
    placeholderList.put("SIGNATURE_PORTAL_SIGNATURE_URL", urlSignature);
    placeholderList.put("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL", urlDownload);
  }

  private static void fillNotePlaceholders(WorkflPfStep step, WorkflPortfolio portfolio, Map<String, String> data,
                                           RequestContext ctx, Connection conn) throws SQLException {
    // Portfolio and workflow notes get the portfolio's note, or empty strings when it is blank.
    if (portfolio != null && !StringUtils.isBlank(portfolio.getNote())) {
      data.put("PORTFOLIO_NOTE", portfolio.getNote());
      data.put("WORKFLOW_NOTE", portfolio.getNote());
    } else {
      data.put("PORTFOLIO_NOTE", "");
      data.put("WORKFLOW_NOTE", "");
    }

    final StepMessageBo messageDao = new StepMessageBo(ctx, null);
    // All message bodies of the step are joined with commas into one text.
    String portfolioNote = messageDao.findMessages(step.getPortfolioId(), step.getId(), conn).stream()
            .map(WorkflPfMessage::getMessageBody)
            .collect(Collectors.joining(", "));
    String signerNote = step.getSignerNote();
    String workflowSignerNote = StringUtils.join(", ", new String[]{signerNote, portfolioNote});
    // The joined signer note is replaced by an empty string when blank.
    data.put("WORKFLOW_SIGNER_NOTE", StringUtils.isBlank(workflowSignerNote) ? "" : workflowSignerNote);
  }

  private void fillPrevNextSigner(boolean isPrevSigner, WflPfStepSigner signer,
                                  Map<String, String> data, RequestContext ctx, Connection conn)
          throws ConfigException, SQLException {
    // All four keys are reset to empty strings first, so a branch that fills fewer of them leaves
    // the rest empty.
    String nameP, firstNameP, lastNameP, idP;
    if (isPrevSigner) {
      nameP = "WORKFLOW_PREV_SIGNER_NAME";
      firstNameP = "WORKFLOW_PREV_SIGNER_FIRSTNAME";
      lastNameP = "WORKFLOW_PREV_SIGNER_LASTNAME";
      idP = "WORKFLOW_PREV_SIGNER_SECSIGNID";
    } else {
      nameP = "WORKFLOW_NEXT_SIGNER_NAME";
      firstNameP = "WORKFLOW_NEXT_SIGNER_FIRSTNAME";
      lastNameP = "WORKFLOW_NEXT_SIGNER_LASTNAME";
      idP = "WORKFLOW_NEXT_SIGNER_SECSIGNID";
    }

    data.put(nameP, "");
    data.put(firstNameP, "");
    data.put(lastNameP, "");
    data.put(idP, "");

    // The signer is described by the first reference found, in this order: SecSignID, user group,
    // generic group, contact group, external address, username.
    if (signer.getSecSignIdId() != null) {
      SecSignID secsignId = findSecSignId(signer.getSecSignIdId(), ctx, conn);
      // The identity is created before the null check, so an unresolved SecSignID still yields a
      // display name, without profile data.
      SignerIdentity recipient = SignerIdentity.ofSecSignId(secsignId);

      if (secsignId != null) {
        IdProfile profile = findProfile(secsignId.getSecSignId(), ctx, conn);
        recipient.setProfile(profile);
        data.put(firstNameP, profile.getFirstName());
        data.put(lastNameP, profile.getLastName());
        data.put(idP, secsignId.getSecSignId());
      }
      data.put(nameP, EmailSender.displayName(recipient, conn));
    } else if (signer.getUserGroupId() != null) {
      final UserGroupDao2 ugDao2 = new UserGroupDao2(ctx, null);
      UserGroup group = ugDao2.findGroup(signer.getUserGroupId(), config.getOrgId(), conn);
      data.put(lastNameP, group.getName());
      data.put(nameP, group.getName());
    } else if (signer.getGenericUserGroupId() != null) {
      final GenericUserGroupMapper ugDao2 = new GenericUserGroupMapper(ctx, null);
      BaseConfig group = ugDao2.findGroup(signer.getGenericUserGroupId(), conn);
      data.put(lastNameP, group.getName());
      data.put(nameP, group.getName());
    } else if (signer.getContactDirGroupId() != null) {
      ContactDirGroup group;
      try {
        group = ServiceLocator.getInstance().getContactDirGroupService().getContactDirGroup(signer.getContactDirGroupId());
      } catch (PortalException e) {
        throw new ConfigException("Could not get contact directory group " + signer.getContactDirGroupId(), e);
      }
      data.put(lastNameP, group.getName());
      data.put(nameP, group.getName());
    } else if (signer.getEmailAddress() != null && signer.isExternal()) {
      data.put(firstNameP, signer.getFirstName());
      data.put(lastNameP, signer.getLastName());
      data.put(idP, signer.getEmailAddress());
      data.put(nameP, EmailSender.displayName(recipientFromSigner(signer), conn));
    } else if (signer.getUsername() != null) {
      // A username signer takes names from its profile, and the display name from the signer's
      // configured address and names.
      IdProfile profile = findProfile(signer.getUsername(), ctx, conn);
      data.put(firstNameP, profile.getFirstName());
      data.put(lastNameP, profile.getLastName());
      data.put(idP, signer.getUsername());
      data.put(nameP, EmailSender.displayName(recipientFromSigner(signer), conn));
    }
  }

  private List<Long> loadSignerIds(Connection conn, Long stepId) throws SQLException {
    final SignerFlagRepo dao = DaoFactory.getDao(SignerFlagRepo.class);
    return dao.findSignerIds(conn, stepId);
  }

  private Boolean findSignerFlag(Connection conn, Long stepId) throws SQLException {
    // The flag read here gates the external signing mail in sendSignerNotification for portfolios
    // with document assignment.
    final SignerFlagRepo dao = DaoFactory.getDao(SignerFlagRepo.class);
    return dao.hasSignerFlag(conn, stepId);
  }

  /**
   * The server's address as the users of the workflow's org reach it.
   */
  @Override
  public String getBaseUrl() {
    // The server URL is the one configured for the org this mailer serves.
    return UrlBuilder.getServerUrl(workflowId);
  }

  public Long getWorkflowId() {
    return workflowId;
  }

  private @NotNull
  CacheMap<Long, WorkflPfStep> stepCache() {
    // The step cache is kept per class, so steps loaded by one mailer are seen by the other
    // instances.
    return CacheFactory.getInstance().getCache(getClass(), Long.class, WorkflPfStep.class);
  }

}
