-- The server's database schema (H2). One table per entity class, named as the class; the id column is
-- <Class>Id; the other columns are the entity's defAttributes(). Applied at start when its tables are missing.

-- welroren.secpki.bo
CREATE TABLE IF NOT EXISTS ContactDirectory (ContactDirectoryId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL, ownerId BIGINT NOT NULL, isDefault BOOLEAN NOT NULL, entryType VARCHAR(64) DEFAULT 'ContactDirectory',
  directoryTypeId BIGINT);
CREATE TABLE IF NOT EXISTS ContactDirEntry (ContactDirEntryId BIGINT AUTO_INCREMENT PRIMARY KEY, contactDirectoryId BIGINT NOT NULL,
  emailAddress VARCHAR(255), secSignId VARCHAR(255), userIdId BIGINT, title VARCHAR(255), firstName VARCHAR(255),
  lastName VARCHAR(255), department VARCHAR(255), companyName VARCHAR(255), mobilePhoneNr VARCHAR(255));
CREATE TABLE IF NOT EXISTS ContactDirGroup (ContactDirGroupId BIGINT AUTO_INCREMENT PRIMARY KEY, contactDirectoryId BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL, allMustSign BOOLEAN NOT NULL, dateCreated TIMESTAMP, dateChanged TIMESTAMP, createdBy BIGINT,
  modifiedBy BIGINT);
CREATE TABLE IF NOT EXISTS ContactDirGrpEnt (ContactDirGrpEntId BIGINT AUTO_INCREMENT PRIMARY KEY, contactDirGroupId BIGINT NOT NULL,
  contactDirEntryId BIGINT NOT NULL, dateCreated TIMESTAMP, createdBy BIGINT, UNIQUE (contactDirGroupId, contactDirEntryId));
CREATE TABLE IF NOT EXISTS ContactDirShare (ContactDirShareId BIGINT AUTO_INCREMENT PRIMARY KEY, contactDirectoryId BIGINT NOT NULL,
  sharedWithUserIdId BIGINT, sharedWithOrgId BIGINT, allowAdd BOOLEAN NOT NULL, allowEdit BOOLEAN NOT NULL, dateCreated TIMESTAMP,
  createdBy BIGINT);
CREATE TABLE IF NOT EXISTS PFViewSettings (PFViewSettingsId BIGINT AUTO_INCREMENT PRIMARY KEY, dateCreated TIMESTAMP, orgId BIGINT,
  reference VARCHAR(255), viewType VARCHAR(255), isAccessible BOOLEAN, showInfo BOOLEAN, showDetails BOOLEAN, enableDownload BOOLEAN,
  enableSharingLink BOOLEAN, defaultTitle VARCHAR(255), defaultNote VARCHAR(4000));
CREATE TABLE IF NOT EXISTS RemoteSigProv (RemoteSigProvId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, remSigProvTypeId BIGINT,
  name VARCHAR(255), active BOOLEAN, simpleSigAllowed BOOLEAN, advancedSigAllowed BOOLEAN, qualSigAllowed BOOLEAN,
  digSealSigAllowed BOOLEAN, signmeApiUrl VARCHAR(1024), signmeWebUrl VARCHAR(1024), signUrl VARCHAR(1024), pendingUrl VARCHAR(1024),
  verifyEvidenceUrl VARCHAR(1024), mabRedirectUri VARCHAR(1024), mabWellKnownUrl VARCHAR(1024), mabEidas VARCHAR(255),
  prefIdentVerType VARCHAR(255), httpBasicAuthUser VARCHAR(255), httpBasicAuthPwd VARCHAR(1024), partnerRole VARCHAR(255),
  partnerAccount VARCHAR(255), partnerAccountPwd VARCHAR(1024), mabClientId VARCHAR(255), mabClientSecret VARCHAR(1024),
  claimedIdentity BOOLEAN, signUnitId BIGINT, cloudSigCBaseUrl VARCHAR(1024), cloudSigCAccountId VARCHAR(255));
CREATE TABLE IF NOT EXISTS SoftSignUnit (SoftSignUnitId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userIdId BIGINT,
  certOwnerEmail VARCHAR(255), holder VARCHAR(255), keyBytes VARBINARY, certificate VARBINARY, authPassword VARCHAR(1024),
  encrPassword VARCHAR(1024) NOT NULL, authPwdIsInitial BOOLEAN NOT NULL, authPwdDateChanged TIMESTAMP, active BOOLEAN NOT NULL,
  isSeal BOOLEAN NOT NULL, activationDate TIMESTAMP, certProfileId BIGINT, certValidNotAfter TIMESTAMP, certValidNotBefore TIMESTAMP,
  downloadTicket VARCHAR(255), dwnldTicketCreated TIMESTAMP, procedureName VARCHAR(255), description VARCHAR(255));
CREATE TABLE IF NOT EXISTS CollectedCert (CollectedCertId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, recipient VARCHAR(255),
  validNotBefore TIMESTAMP, validNotAfter TIMESTAMP, active BOOLEAN, certificateData VARBINARY(1000000));
CREATE TABLE IF NOT EXISTS EmailEncrCon (EmailEncrConId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userIdId BIGINT,
  condition VARCHAR(4000), conditionIndex INT);
CREATE TABLE IF NOT EXISTS EmailEncrConHist (EmailEncrConHistId BIGINT AUTO_INCREMENT PRIMARY KEY, conditionId BIGINT, orgId
  BIGINT, condition VARCHAR(4000), conditionIndex INT);
CREATE TABLE IF NOT EXISTS EmailSignCon (EmailSignConId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userIdId BIGINT,
  condition VARCHAR(4000), conditionIndex INT, flags INT);
CREATE TABLE IF NOT EXISTS EmailSignConHist (EmailSignConHistId BIGINT AUTO_INCREMENT PRIMARY KEY, conditionId BIGINT, orgId
  BIGINT, condition VARCHAR(4000), conditionIndex INT, flags INT);
CREATE TABLE IF NOT EXISTS MailAdminConfig (MailAdminConfigId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT);
CREATE TABLE IF NOT EXISTS MailInbox (MailInboxId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, address VARCHAR(255));
CREATE TABLE IF NOT EXISTS OrgCACheckConf (OrgCACheckConfId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, trustedCAId BIGINT,
  checkType INT);
CREATE TABLE IF NOT EXISTS RemSigHstryConf (RemSigHstryConfId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, retentionDays INT);
CREATE TABLE IF NOT EXISTS RemSigProvAccnt (RemSigProvAccntId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, username
  VARCHAR(255), password VARCHAR(255), identifierId VARCHAR(255), mobileNumber VARCHAR(255));
CREATE TABLE IF NOT EXISTS RemoteSigHstry (RemoteSigHstryId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userId BIGINT,
  secUserId VARCHAR(255), processId VARCHAR(255), requestId VARCHAR(255), parentHistoryId BIGINT, providerType BIGINT, providerKey
  VARCHAR(255), actionId INT, actionType INT, created TIMESTAMP, clientIp VARCHAR(255), serverId VARCHAR(255), sessionId
  VARCHAR(255), portfolioId BIGINT, stepId BIGINT, documentId BIGINT, documentName VARCHAR(255), revisionDocId BIGINT, certSubject
  VARCHAR(255), certSerialNr VARCHAR(255), fingerprint VARBINARY(1000000));
CREATE TABLE IF NOT EXISTS SecSigExtData (SecSigExtDataId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignatureId BIGINT, sigExtDataId
  BIGINT);
CREATE TABLE IF NOT EXISTS SecSigOcspResp (SecSigOcspRespId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignatureId BIGINT, ocspRespId
  BIGINT);
CREATE TABLE IF NOT EXISTS SmtpCheckClient (SmtpCheckClientId BIGINT AUTO_INCREMENT PRIMARY KEY, configId BIGINT, client
  VARCHAR(255));
CREATE TABLE IF NOT EXISTS SmtpCheckConfig (SmtpCheckConfigId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT);
CREATE TABLE IF NOT EXISTS SmtpInboxClient (SmtpInboxClientId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS SmtpInboxConfig (SmtpInboxConfigId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS SmtpSignClients (SmtpSignClientsId BIGINT AUTO_INCREMENT PRIMARY KEY, configId BIGINT, client
  VARCHAR(255));
CREATE TABLE IF NOT EXISTS SmtpSignConfig (SmtpSignConfigId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT);
CREATE TABLE IF NOT EXISTS SmtpSignDivertTo (SmtpSignDivertToId BIGINT AUTO_INCREMENT PRIMARY KEY, configId BIGINT, recipient
  VARCHAR(255), divertTo VARCHAR(255));
CREATE TABLE IF NOT EXISTS SmtpSignSubjRepl (SmtpSignSubjReplId BIGINT AUTO_INCREMENT PRIMARY KEY, configId BIGINT, original
  VARCHAR(255), replacement VARCHAR(255));
CREATE TABLE IF NOT EXISTS TrustedCA (TrustedCAId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), contextId BIGINT);
CREATE TABLE IF NOT EXISTS TrustedCAAccess (TrustedCAAccessId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, trustedCAId
  BIGINT);
CREATE TABLE IF NOT EXISTS TrustedCACerts (TrustedCACertsId BIGINT AUTO_INCREMENT PRIMARY KEY, trustedCAId BIGINT, certificate
  VARBINARY(1000000));
CREATE TABLE IF NOT EXISTS TrustedCAURL (TrustedCAURLId BIGINT AUTO_INCREMENT PRIMARY KEY, trustedCAId BIGINT, url VARCHAR(1000));
CREATE TABLE IF NOT EXISTS UserSetting (UserSettingId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, "KEY" VARCHAR(255),
  dataTypeId BIGINT, booleanValue BOOLEAN);

-- welroren.workflow.bo
CREATE TABLE IF NOT EXISTS AutoSigPos (AutoSigPosId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, workflowStepId BIGINT, templateId BIGINT, signerId BIGINT, signerName VARCHAR(255), assignedUsername VARCHAR(255), signerIdentifierType VARCHAR(255), wflActionTypeId BIGINT, teaserText VARCHAR(255), positionPage BIGINT, positionTop BIGINT, positionLeft BIGINT, positionWidth BIGINT, positionHeight BIGINT, templatePageWidth BIGINT, templatePageHeight BIGINT, xAlignment VARCHAR(255), yAlignment VARCHAR(255), pageMode VARCHAR(255), pageIndices VARCHAR(255), searchPhrase VARCHAR(255), active BOOLEAN, deleted BOOLEAN, autoSeal BOOLEAN, signatureCompleted BOOLEAN, scopeId BIGINT, priorityIndex BIGINT, firstName VARCHAR(255), lastName VARCHAR(255), dateCreated TIMESTAMP, createdBy BIGINT);
CREATE TABLE IF NOT EXISTS BulkSignProcess (BulkSignProcessId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS DataProcess (DataProcessId BIGINT AUTO_INCREMENT PRIMARY KEY, shortName VARCHAR(255), parentId BIGINT, childNr BIGINT);
CREATE TABLE IF NOT EXISTS FormHistory (FormHistoryId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowHistoryId BIGINT, formStatusId BIGINT, formFieldName VARCHAR(255), fieldValueBefore VARCHAR(255), fieldValueAfter VARCHAR(255), formId BIGINT);
CREATE TABLE IF NOT EXISTS PflDwnldHistory (PflDwnldHistoryId BIGINT AUTO_INCREMENT PRIMARY KEY, dateDownloaded TIMESTAMP, secSignId VARCHAR(255), emailAddress VARCHAR(255), apiUserName VARCHAR(255), documentType INT, documentName VARCHAR(255), portfolioId BIGINT, wflPortfolioStepId BIGINT, loginId VARCHAR(255), workflowId BIGINT);
CREATE TABLE IF NOT EXISTS UserGroupIpRange (UserGroupIpRangeId BIGINT AUTO_INCREMENT PRIMARY KEY, userGroupId BIGINT, ipRange VARCHAR(255));
CREATE TABLE IF NOT EXISTS WfPfAnnotOptions (WfPfAnnotOptionsId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, sigAnnotId BIGINT, showContactInfo BOOLEAN, showDate BOOLEAN, showReason BOOLEAN, sigReason VARCHAR(255));
CREATE TABLE IF NOT EXISTS WflActionOption (WflActionOptionId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowActionId BIGINT, wflActionTypeId BIGINT, sigApprovalId BIGINT, accessTypeId BIGINT, dfltAlternative BOOLEAN);
-- The new ids of workflow actions (WflActionOption.workflowActionId): each value is drawn once, also by uncommitted transactions.
CREATE SEQUENCE IF NOT EXISTS WorkflowActionIdSeq;
CREATE TABLE IF NOT EXISTS WflDocSigAnnot (WflDocSigAnnotId BIGINT AUTO_INCREMENT PRIMARY KEY, documentId BIGINT, stepId BIGINT, annotation VARCHAR(4000), referenceId BIGINT, endorsement BOOLEAN, initials BOOLEAN, qrCode BOOLEAN, signStack BOOLEAN, editFlag BOOLEAN, keyId BIGINT, page INT, "LABEL" VARCHAR(255), posX DOUBLE, posY DOUBLE, width DOUBLE, height DOUBLE);
CREATE TABLE IF NOT EXISTS WflEmailHistory (WflEmailHistoryId BIGINT AUTO_INCREMENT PRIMARY KEY, dateSent TIMESTAMP, emailAddress VARCHAR(255), reason VARCHAR(255), documentId BIGINT, userIdId BIGINT, documentType VARCHAR(255), subject VARCHAR(255), status INT, documentName VARCHAR(255), workflowId BIGINT, workflowStepId BIGINT, wflPfTransactionId BIGINT, messageId VARCHAR(255), portfolioId BIGINT);
CREATE TABLE IF NOT EXISTS WflMetaDataType (WflMetaDataTypeId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255), shortName VARCHAR(255), dataType BIGINT, settingId BIGINT, required BOOLEAN, requiredForApi BOOLEAN);
CREATE TABLE IF NOT EXISTS WflPfDocSigAnnot (WflPfDocSigAnnotId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, documentId BIGINT, stepId BIGINT, sigAnnotId BIGINT, annotation VARCHAR(4000), endorsement BOOLEAN, initials BOOLEAN, qrCode BOOLEAN, signStack BOOLEAN, editFlag BOOLEAN, forAllDocs BOOLEAN, page INT, "LABEL" VARCHAR(255), posX DOUBLE, posY DOUBLE, width DOUBLE, height DOUBLE);
CREATE TABLE IF NOT EXISTS WflPfEmailPattern (WflPfEmailPatternId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, pattern VARCHAR(4000));
CREATE TABLE IF NOT EXISTS WflPfSgnrChange (WflPfSgnrChangeId BIGINT AUTO_INCREMENT PRIMARY KEY, signerId BIGINT, dateCreated TIMESTAMP, createdBy BIGINT);
CREATE TABLE IF NOT EXISTS WflPfStepSigner (WflPfStepSignerId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, stepId BIGINT, username VARCHAR(255), signerType BIGINT, secSignIdId BIGINT, userGroupId BIGINT, contactDirGroupId BIGINT, genericUserGroupId BIGINT, extUserGroup VARCHAR(255), remoteUserName VARCHAR(255), remoteUserGroupName VARCHAR(255), remoteUserGroupId BIGINT, emailAddress VARCHAR(255), contactEmailAddress VARCHAR(255), groupEmailAddress VARCHAR(255), mobilePhoneNr VARCHAR(255), title VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), salutation VARCHAR(255), mailLanguage VARCHAR(255), mailSender VARCHAR(255), mailSubject VARCHAR(255), mailText VARCHAR(4000), mailHtml VARCHAR(4000), informSignerToSign BOOLEAN, informSignerAtEnd BOOLEAN, informOnStatus BOOLEAN, delegate BOOLEAN, substitute BOOLEAN, external BOOLEAN, placeholder BOOLEAN, procurationId BIGINT, procurationDefault BOOLEAN, patternId BIGINT, ownAccess BOOLEAN, active BOOLEAN, mustSign BOOLEAN, placeholderSignerId BIGINT, "CURRENT" BOOLEAN, reminded BOOLEAN, toBeInformed BOOLEAN, enabled BOOLEAN, invite BOOLEAN, groupSigner BOOLEAN, accessToken VARCHAR(255));
CREATE TABLE IF NOT EXISTS WflPresetGrps (WflPresetGrpsId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowPresetId BIGINT, userGroupId BIGINT);
CREATE TABLE IF NOT EXISTS WflProcureGrps (WflProcureGrpsId BIGINT AUTO_INCREMENT PRIMARY KEY, wflProcurePttrnId BIGINT, genericUserGroupId BIGINT);
CREATE TABLE IF NOT EXISTS WflPermalinkConf (WflPermalinkConfId BIGINT AUTO_INCREMENT PRIMARY KEY, active BOOLEAN, validUntil TIMESTAMP, maxUses BIGINT);
CREATE TABLE IF NOT EXISTS WflProcurePttrn (WflProcurePttrnId BIGINT AUTO_INCREMENT PRIMARY KEY, customerId BIGINT, workflowId BIGINT, principal VARCHAR(255), signerNameAddition VARCHAR(255), procurePttrnIndex BIGINT);
CREATE TABLE IF NOT EXISTS WflSigPos (WflSigPosId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), width INT, height INT);
CREATE TABLE IF NOT EXISTS WflSigPosObj (WflSigPosObjId BIGINT AUTO_INCREMENT PRIMARY KEY, wflSigPosId BIGINT, "TYPE" BIGINT, "LABEL" VARCHAR(255), x DOUBLE, y DOUBLE, width DOUBLE, height DOUBLE);
CREATE TABLE IF NOT EXISTS WflSigPosObjType (WflSigPosObjTypeId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS WorkflAccess (WorkflAccessId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, userGroupId BIGINT, genericUserGroupId BIGINT, extUserGroup VARCHAR(255), userIdId BIGINT, contactDirGroupId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflActionType (WorkflActionTypeId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS WorkflAdmin (WorkflAdminId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, userGroupId BIGINT, genericUserGroupId BIGINT, userIdId BIGINT, contactDirGroupId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflApprovData (WorkflApprovDataId BIGINT AUTO_INCREMENT PRIMARY KEY, workflPfApprovalId BIGINT, name VARCHAR(255), approvalValue VARCHAR(255));
CREATE TABLE IF NOT EXISTS WorkflApproval (WorkflApprovalId BIGINT AUTO_INCREMENT PRIMARY KEY, stepId BIGINT, approvalType INT);
CREATE TABLE IF NOT EXISTS WorkflClosure (WorkflClosureId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, emailAddress VARCHAR(255), mailSender VARCHAR(255), mailSubject VARCHAR(255), mailText VARCHAR(4000), sendWhenRejected BOOLEAN, sendWhenError BOOLEAN, sendDoc BOOLEAN, sendSignedDoc BOOLEAN, sendReport BOOLEAN, sendPubProtocol BOOLEAN, sendCompltProtocol BOOLEAN);
CREATE TABLE IF NOT EXISTS WorkflDocAccess (WorkflDocAccessId BIGINT AUTO_INCREMENT PRIMARY KEY, documentId BIGINT, stepId BIGINT, signable BOOLEAN, viewable BOOLEAN, visible BOOLEAN);
CREATE TABLE IF NOT EXISTS WorkflDocHistory (WorkflDocHistoryId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowHistoryId BIGINT, documentId BIGINT, active BOOLEAN);
CREATE TABLE IF NOT EXISTS WorkflDocPattern (WorkflDocPatternId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, name VARCHAR(255), externalSignAllowed BOOLEAN, externalViewAllowed BOOLEAN);
CREATE TABLE IF NOT EXISTS WorkflDocTmplt (WorkflDocTmpltId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, workflDocPatternId BIGINT, workflowDocIndex INT, workflowDocType VARCHAR(255), description VARCHAR(255), note VARCHAR(4000), documentName VARCHAR(255), document BLOB, documentSize BIGINT, docStoredFileName VARCHAR(255), numberOfPages INT, numberOfSignatures INT, formFields VARCHAR(4000), useInWorkflow BOOLEAN, signInWorkflow BOOLEAN, formId BIGINT, dateCreated TIMESTAMP, formInstanceId BIGINT, workflDocTypeID INT);
CREATE TABLE IF NOT EXISTS WorkflDocument (WorkflDocumentId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, name VARCHAR(255), description VARCHAR(255), note VARCHAR(4000), fileName VARCHAR(255), originalFileName VARCHAR(255), content BLOB, storagePath VARCHAR(255), contentSize BIGINT, originalContent BLOB, originalContentPath VARCHAR(255), templateContent BLOB, templatePath VARCHAR(255), templateSize BIGINT, templateFileName VARCHAR(255), isTemplate BOOLEAN, toolType INT, binaryDocTypeId BIGINT, documentType INT, docCategory INT, formId BIGINT, patternId BIGINT, "INDEX" INT, annotationData VARCHAR(4000), signaturePath VARCHAR(255), userSignedData BLOB, userSignedDataName VARCHAR(255), signable BOOLEAN, invalidated BOOLEAN, revocationComment VARCHAR(255), revocationDate TIMESTAMP, revokedBy BIGINT, storageId BIGINT, "ACTION" INT, version INT, dateCreated TIMESTAMP, createdBy BIGINT);
CREATE TABLE IF NOT EXISTS WorkflNotesHistory (WorkflNotesHistoryId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, note VARCHAR(4000), dateCreated TIMESTAMP, createdBy BIGINT);
CREATE TABLE IF NOT EXISTS WorkflPfApproval (WorkflPfApprovalId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, stepId BIGINT, approvalType INT, dateCreated TIMESTAMP, createdBy BIGINT);
CREATE TABLE IF NOT EXISTS WorkflPfClosure (WorkflPfClosureId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, emailAddress VARCHAR(255), mailSender VARCHAR(255), mailSubject VARCHAR(255), mailText VARCHAR(4000), mailHtml VARCHAR(4000), sendWhenRejected BOOLEAN, sendWhenError BOOLEAN, sendDoc BOOLEAN, sendSignedDoc BOOLEAN, sendReport BOOLEAN, sendPubProtocol BOOLEAN, sendCompltProtocol BOOLEAN);
CREATE TABLE IF NOT EXISTS WorkflPfDocAccess (WorkflPfDocAccessId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, documentId BIGINT, pfStepId BIGINT, workflowId BIGINT, signable BOOLEAN, viewable BOOLEAN, visible BOOLEAN);
CREATE TABLE IF NOT EXISTS WorkflPfDocCheck (WorkflPfDocCheckId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, documentId BIGINT, stepId BIGINT, workflowId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflPfManager (WorkflPfManagerId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, userIdId BIGINT, userGroupId BIGINT, genericUserGroupId BIGINT, contactDirGroupId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflPfMessage (WorkflPfMessageId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, stepId BIGINT, messageId VARCHAR(255), messageBody VARCHAR(4000), dateCreated TIMESTAMP, createdBy BIGINT, dateChanged TIMESTAMP, modifiedBy BIGINT);
CREATE TABLE IF NOT EXISTS WorkflPfRead (portfolioId BIGINT NOT NULL, userIdId BIGINT NOT NULL, dateRead TIMESTAMP, PRIMARY KEY (portfolioId, userIdId));
CREATE TABLE IF NOT EXISTS WorkflPfMetaData (WorkflPfMetaDataId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, name VARCHAR(255), metaDataTypeId BIGINT, metaDataValue VARCHAR(4000), settingId BIGINT, externalAuthorId BIGINT, createdBy BIGINT);
CREATE TABLE IF NOT EXISTS WorkflPfObserver (WorkflPfObserverId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, userIdId BIGINT, userGroupId BIGINT, genericUserGroupId BIGINT, contactDirGroupId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflPfRefuse (WorkflPfRefuseId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, documentId BIGINT, stepId BIGINT, userIdId BIGINT, dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS WorkflPfStep (WorkflPfStepId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, workflowStepId BIGINT, workflowId BIGINT, requirementId BIGINT, stepOrder BIGINT, description VARCHAR(255), note VARCHAR(4000), welcomeNote VARCHAR(4000), uploadNote VARCHAR(4000), noteEditable BOOLEAN, signerNote VARCHAR(255), profileId BIGINT, state INT, finished BOOLEAN, skipped BOOLEAN, active BOOLEAN, deleted BOOLEAN, completedById BIGINT, sigPosBySigner BOOLEAN, dateCreated TIMESTAMP, createdBy BIGINT, dateChanged TIMESTAMP, modifiedBy BIGINT);
CREATE TABLE IF NOT EXISTS WorkflPfUpldDoc (WorkflPfUpldDocId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, stepId BIGINT, workflowId BIGINT, name VARCHAR(255), "POSITION" BIGINT, required BOOLEAN);
CREATE TABLE IF NOT EXISTS WorkflPortfolio (WorkflPortfolioId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, orgId BIGINT, name VARCHAR(255), description VARCHAR(255), note VARCHAR(4000), portfolioState INT, status INT, statusCode INT, statusMsg VARCHAR(1023), errorMsg VARCHAR(1023), currentStepId BIGINT, starterUserIdId BIGINT, starterName VARCHAR(255), startDate TIMESTAMP, dateCreated TIMESTAMP, createdBy BIGINT, dateChanged TIMESTAMP, modifiedBy BIGINT, version INT, lockedBy BIGINT, dateLocked TIMESTAMP, contextId BIGINT, contextName VARCHAR(255), presetId BIGINT, workflowShortName VARCHAR(255), presetOptions VARCHAR(255), templateName VARCHAR(255), organization VARCHAR(255), department VARCHAR(255), noteEditable BOOLEAN, departmentEditable BOOLEAN, sealDocsAtEnd BOOLEAN, sealProtocolAtEnd BOOLEAN, informStarterAtEnd BOOLEAN, sealOnly BOOLEAN, autoSeal BOOLEAN, starterMailConfig BOOLEAN, signOrderConfig VARCHAR(255), ordered BOOLEAN, directSignature BOOLEAN, pdfOnly BOOLEAN, sigPosBySigner BOOLEAN, emailGroupId BIGINT, minDocuments INT, maxDocuments INT, "TYPE" INT, transactionId VARCHAR(255), bulkSignProcessId BIGINT, workflowCollectionId BIGINT, clonedFrom BIGINT, revision INT, scheduledStart TIMESTAMP, readOnly BOOLEAN, createdViaApi BOOLEAN, startedFromTemplate BOOLEAN, stepFixed BOOLEAN, inactiveRemindersDisabled BOOLEAN, informAllOnFinish BOOLEAN, informInvolvedSignersOnly BOOLEAN, autoAssignFirstStep BOOLEAN, documentAssignment INT, signerAssignment INT, serverUrl VARCHAR(255), signerCanChangeSigPos BOOLEAN, stepIndependent BOOLEAN, starterIsSigner BOOLEAN, "DATE" TIMESTAMP);
CREATE TABLE IF NOT EXISTS WorkflProtConf (WorkflProtConfId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflRevsnDoc (WorkflRevsnDocId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, documentId BIGINT, name VARCHAR(255), description VARCHAR(255), fileName VARCHAR(255), filePath VARCHAR(255), revision INT, externallySigned BOOLEAN, signed BOOLEAN, documentType INT, docCategory INT, revisionContent BLOB, revisionContentPath VARCHAR(255), revisionContentSize BIGINT, pdfData BLOB, pdfDataPath VARCHAR(255), pdfDataSize BIGINT, transactionId VARCHAR(255), confId BIGINT, docName VARCHAR(255), dateCreated TIMESTAMP, createdBy BIGINT);
CREATE TABLE IF NOT EXISTS WorkflStepSigner (WorkflStepSignerId BIGINT AUTO_INCREMENT PRIMARY KEY, stepId BIGINT, username VARCHAR(255), signerType BIGINT, secSignIdId BIGINT, userGroupId BIGINT, contactDirGroupId BIGINT, genericUserGroupId BIGINT, extUserGroup VARCHAR(255), remoteUserName VARCHAR(255), remoteUserGroupName VARCHAR(255), remoteUserGroupId BIGINT, emailAddress VARCHAR(255), contactEmailAddress VARCHAR(255), groupEmailAddress VARCHAR(255), mobilePhoneNr VARCHAR(255), title VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), salutation VARCHAR(255), mailLanguage VARCHAR(255), mailSender VARCHAR(255), mailSubject VARCHAR(255), mailText VARCHAR(4000), mailHtml VARCHAR(4000), informSignerToSign BOOLEAN, informSignerAtEnd BOOLEAN, informOnStatus BOOLEAN, delegate BOOLEAN, substitute BOOLEAN, external BOOLEAN, placeholder BOOLEAN, procurationId BIGINT, procurationDefault BOOLEAN, patternId BIGINT, ownAccess BOOLEAN, active BOOLEAN, mustSign BOOLEAN);
CREATE TABLE IF NOT EXISTS Workflow (WorkflowId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255), description VARCHAR(255), note VARCHAR(4000), shortName VARCHAR(255), contextId BIGINT, contextName VARCHAR(255), presetId BIGINT, templateName VARCHAR(255), organization VARCHAR(255), department VARCHAR(255), noteEditable BOOLEAN, departmentEditable BOOLEAN, emailGroupId BIGINT, minDocuments INT, maxDocuments INT, signersOrdered BOOLEAN, pdfOnly BOOLEAN, sigPosBySigner BOOLEAN, sigPosByWorkflowUser BOOLEAN, directSign BOOLEAN, sealDocsAtEnd BOOLEAN, sealProtocolAtEnd BOOLEAN, informStarterAtEnd BOOLEAN, sealOnly BOOLEAN, autoSeal BOOLEAN, starterMailConfig BOOLEAN, signOrderConfig VARCHAR(255), starterIsSigner BOOLEAN, published BOOLEAN, restricted BOOLEAN, deleted BOOLEAN, mailInboxId BIGINT, workflowCfgId BIGINT, permalinkConfId BIGINT, userId BIGINT, dateCreated TIMESTAMP, createdBy BIGINT, dateChanged TIMESTAMP, modifiedBy BIGINT);
CREATE TABLE IF NOT EXISTS WorkflowConf (WorkflowConfId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, workflowId BIGINT, defaultLanguage INT, externalLanguage INT, certId BIGINT, pwsId BIGINT, saHsmType INT, virusScanTimeout INT, virusScanWait BIGINT, mailOtpRequired BOOLEAN, smsOtpRequired BOOLEAN, notifySigners BOOLEAN, notifySignersDelayed BOOLEAN, allowExternalSigners BOOLEAN, allowUserGroupSigners BOOLEAN, allowPlaceholderSigners BOOLEAN, allowSubstitutes BOOLEAN, allowDelegates BOOLEAN, closuresAllowed BOOLEAN, downloadLinkLifetime INT, finishDocumentFlags INT, finishSignatureFlags INT, finishReportFlags INT, finishProtocolFlags INT, cancelDocumentFlags INT, cancelSignatureFlags INT, cancelReportFlags INT, cancelProtocolFlags INT, errorDocumentFlags INT, errorSignatureFlags INT, errorReportFlags INT, errorProtocolFlags INT, uniqueNames BOOLEAN, signersOrdered BOOLEAN, pdfOnly BOOLEAN, useIdProfile BOOLEAN, createTsp BOOLEAN, protocolTsp BOOLEAN, sealDocsAtEnd BOOLEAN, sealProtocolAtEnd BOOLEAN, localSignaturesAllowed BOOLEAN, remoteSignaturesAllowed BOOLEAN, sealApprovalRequired BOOLEAN, sealApprovalRestricted BOOLEAN, formsReadOnly BOOLEAN, skipAnnotationForSealedDocs BOOLEAN, defaultSigPositionEnabled BOOLEAN, displayKeywordAnnotation BOOLEAN, addressSignerEnabled BOOLEAN, groupSignerEnabled BOOLEAN, placeholderAssignmentEnforced BOOLEAN, managerMechanismEnabled BOOLEAN, observerMechanismEnabled BOOLEAN, greekEtcSetting BOOLEAN, archiveEmailAddress VARCHAR(255), errorEmailAddress VARCHAR(255), cancelEmailAddress VARCHAR(255), finishMailAddress VARCHAR(255), finishMailAddDocuments BOOLEAN, finishMailAddSignatures BOOLEAN, finishMailAddReport BOOLEAN, finishMailAddProtocol BOOLEAN, sendDownloadLink BOOLEAN, informExternalOnEdit BOOLEAN, informSignerOnEdit BOOLEAN, maxSignerReminders INT, signerReminderDays INT, maxInactiveReminders INT, inactiveReminderDays INT, showPrevNextSigner BOOLEAN, informSignersOnFinish BOOLEAN, informExternalsOnFinish BOOLEAN, informStarterOnFinish BOOLEAN, informSignersOnCancel BOOLEAN, informExternalsOnCancel BOOLEAN, informStarterOnCancel BOOLEAN, informSignersOnError BOOLEAN, informExternalsOnError BOOLEAN, informStarterOnError BOOLEAN, usernameAsEmail BOOLEAN, roleInDashboardUrl BOOLEAN, nextSignerShown BOOLEAN, maxMailAttachmentSize VARCHAR(255), checkSettings VARCHAR(255), defaultPdfPageNumber INT, signingTimeOffset INT, signatureBlockDetection BOOLEAN, autoSignatureFields BOOLEAN, startTime INT, endTime INT, historyRetention INT, lockDuration INT, reminderInterval INT, signatureExpiry INT, signatureExpiryReminder INT, fixedSignatureDays INT, fixedSignatureReminderDays INT, workflowUiEnabled BOOLEAN, templateUiEnabled BOOLEAN, adhocWorkflowEnabled BOOLEAN, newPortalEnabled BOOLEAN, permalinkAllowed BOOLEAN, enabledDocTypes VARCHAR(255), signerApprovalEnabled BOOLEAN, mobilePhoneApproval BOOLEAN, otpApproval BOOLEAN, ldapApproval BOOLEAN,
  tenantScopeEnabled BOOLEAN, contingentScopeEnabled BOOLEAN, addressbookScopeEnabled BOOLEAN);
CREATE TABLE IF NOT EXISTS WorkflowContext (WorkflowContextId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255), description VARCHAR(255), shortName VARCHAR(255), organization VARCHAR(255), contextIndex BIGINT, menuKey VARCHAR(255), menuItemLabel VARCHAR(255), emailGroupId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflowHistory (WorkflowHistoryId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, stepId BIGINT, status INT, statusMsg VARCHAR(255), "ACTION" INT, userIdId BIGINT, clientInfo VARCHAR(255), dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS WorkflowManager (WorkflowManagerId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, userIdId BIGINT, userGroupId BIGINT, genericUserGroupId BIGINT, contactDirGroupId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflowObserver (WorkflowObserverId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, userIdId BIGINT, userGroupId BIGINT, genericUserGroupId BIGINT, contactDirGroupId BIGINT);
CREATE TABLE IF NOT EXISTS WorkflowPreset (WorkflowPresetId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255), description VARCHAR(255), shortName VARCHAR(255), actionId BIGINT, actionType BIGINT, options VARCHAR(4000), directSig BOOLEAN, docTypeId BIGINT, header VARCHAR(255), hidden BOOLEAN, menuItemIndex BIGINT, menuItemLabel VARCHAR(255));
CREATE TABLE IF NOT EXISTS WorkflowSettings (WorkflowSettingsId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255), "VALUE" VARCHAR(4000), dateChanged TIMESTAMP);
CREATE TABLE IF NOT EXISTS WorkflowStep (WorkflowStepId BIGINT AUTO_INCREMENT PRIMARY KEY, workflowId BIGINT, requirementId BIGINT, stepOrder BIGINT, description VARCHAR(255), note VARCHAR(4000), welcomeNote VARCHAR(4000), uploadNote VARCHAR(4000), noteEditable BOOLEAN, initialState INT, dateCreated TIMESTAMP, createdBy BIGINT, dateChanged TIMESTAMP, modifiedBy BIGINT);
CREATE TABLE IF NOT EXISTS WrflPfStepChange (WrflPfStepChangeId BIGINT AUTO_INCREMENT PRIMARY KEY, stepId BIGINT, dateCreated TIMESTAMP, createdBy BIGINT);
CREATE TABLE IF NOT EXISTS WrkflPfSgnrRmdr (WrkflPfSgnrRmdrId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, stepId BIGINT, reminderCount INT, lastReminder TIMESTAMP, inactiveReminderCount INT, lastInactiveReminder TIMESTAMP);
CREATE TABLE IF NOT EXISTS WrkflSgnrPattern (WrkflSgnrPatternId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, stepId BIGINT, name VARCHAR(255), signerType BIGINT, externalOnly BOOLEAN);

-- welroren.user.bo
CREATE TABLE IF NOT EXISTS ActionState (ActionStateId BIGINT AUTO_INCREMENT PRIMARY KEY, actionTypeId BIGINT, userIdId BIGINT, active BOOLEAN, dateChanged TIMESTAMP);
CREATE TABLE IF NOT EXISTS ActionType (ActionTypeId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS ExternalUser (ExternalUserId BIGINT AUTO_INCREMENT PRIMARY KEY, emailAddress VARCHAR(255), emailAddressSha256 VARCHAR(255), title VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), mobilePhoneNr VARCHAR(255), language VARCHAR(255), orgId BIGINT, userIdId BIGINT, dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS GroupTemplate (GroupTemplateId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255), userGroupIds VARCHAR(255));
CREATE TABLE IF NOT EXISTS IdCard (IdCardId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS IdProfile (IdProfileId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, title VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), emailAddress VARCHAR(255), commonName VARCHAR(255), "POSITION" VARCHAR(255), companyName VARCHAR(255), department VARCHAR(255), address1 VARCHAR(255), zipCode VARCHAR(255), city VARCHAR(255), state VARCHAR(255), country VARCHAR(255), idName VARCHAR(255), userPrincipalName VARCHAR(255), adObjectGUID VARCHAR(255), language VARCHAR(255), mobilPhoneNr VARCHAR(255), mobilPhoneNrVerifd BOOLEAN, titlePublic BOOLEAN, firstNamePublic BOOLEAN, lastNamePublic BOOLEAN, emailAddressPublic BOOLEAN, departmentPublic BOOLEAN, companyNamePublic BOOLEAN, extLdapDirId BIGINT);
CREATE TABLE IF NOT EXISTS IdProfileConf (IdProfileConfId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT);
CREATE TABLE IF NOT EXISTS IpBlockConfig (IpBlockConfigId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS IpBlockLog (IpBlockLogId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS PersUsrIdSecSignId (PersUsrIdSecSignIdId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignId VARCHAR(255));
CREATE TABLE IF NOT EXISTS Person (PersonId BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), emailAddress VARCHAR(255));
CREATE TABLE IF NOT EXISTS SignUpConf (SignUpConfId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255), usecase BIGINT, pubSignUpPath BIGINT, userGroupIds VARCHAR(255), loginTypeIds VARCHAR(255), inviteDuration BIGINT, enableIdReuse BOOLEAN, enableDiffMail BOOLEAN, eIdIdentActive BOOLEAN, languageCode VARCHAR(255), modifiedBy BIGINT, dateChanged TIMESTAMP);
CREATE TABLE IF NOT EXISTS PersonDataType (PersonDataTypeId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255), external BOOLEAN);
CREATE TABLE IF NOT EXISTS SignUpItem (SignUpItemId BIGINT AUTO_INCREMENT PRIMARY KEY, signUpConfId BIGINT, columnIndex INT, columnName VARCHAR(255), columnAlias VARCHAR(255), mandatoryColumn BOOLEAN, forUserName BOOLEAN);
CREATE TABLE IF NOT EXISTS SmsProvConfig (SmsProvConfigId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, webSmsAccessToken VARCHAR(255), webSmsMaxSmsPerMsg BIGINT, nexmoApiKey VARCHAR(255), nexmoReqSigSecret VARCHAR(255), senderNameOrNmbr VARCHAR(255), dateChanged TIMESTAMP);
CREATE TABLE IF NOT EXISTS UserCertificate (UserCertificateId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, certificate BLOB, hashCertificate BIGINT, certificateTypeId BIGINT, issuerCommonName VARCHAR(255), serialNumber VARCHAR(255), subjectCommonName VARCHAR(255), validNotBefore TIMESTAMP, validNotAfter TIMESTAMP);
CREATE TABLE IF NOT EXISTS UserConfig (UserConfigId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, enableUserContngnt BOOLEAN, enblPrflChngHstry BOOLEAN, tosVersion VARCHAR(255), delProfileAftrIna BIGINT, delExtUserAftrIna BIGINT, lockAfterInactive BIGINT, dltUsageHistOlder BIGINT, dltTransHistOlder BIGINT, secSignIdDelTypeId BIGINT);
CREATE TABLE IF NOT EXISTS UserContingent (UserContingentId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, admin BIGINT, tenantId BIGINT, invitecode VARCHAR(255), confirmRequired BOOLEAN, dateCreated TIMESTAMP, createdBy BIGINT);
CREATE TABLE IF NOT EXISTS UserContingentSU (UserContingentSUId BIGINT AUTO_INCREMENT PRIMARY KEY, signUpInviteId BIGINT, orgId BIGINT, name VARCHAR(255), validDays BIGINT, dateCreated TIMESTAMP, createdBy BIGINT, simpleSig BIGINT, advancedSig BIGINT, advancedSeal BIGINT, qualifiedSealId BIGINT, qualifiedSig BIGINT, qualifiedSeal BIGINT, simpleRmtSig BIGINT, advancedRmtSig BIGINT, qualifiedRmtSig BIGINT, qualifiedRmtSeal BIGINT, identification BIGINT, sms BIGINT, ulSimpleSig BOOLEAN, ulAdvancedSig BOOLEAN, ulAdvancedSeal BOOLEAN, ulQualifiedSealId BOOLEAN, ulQualifiedSig BOOLEAN, ulQualifiedSeal BOOLEAN, ulSimpleRmtSig BOOLEAN, ulAdvancedRmtSig BOOLEAN, ulQualifiedRmtSig BOOLEAN, ulQualifiedRmtSeal BOOLEAN, ulIdentification BOOLEAN, ulSms BOOLEAN);
CREATE TABLE IF NOT EXISTS UserGroup (UserGroupId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS UserId (UserIdId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userIdTypeId BIGINT, personId BIGINT);
CREATE TABLE IF NOT EXISTS UserIdLgnType (UserIdLgnTypeId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS UserIdOtp (UserIdOtpId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, usecase BIGINT, otp VARCHAR(255), orgId BIGINT, email VARCHAR(255), dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS UserIdType (UserIdTypeId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS UserReminderType (UserReminderTypeId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS UserRole (UserRoleId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, userGroupId BIGINT);
CREATE TABLE IF NOT EXISTS UserStatus (UserStatusId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, userStatusTypeId BIGINT, statusChangeDate TIMESTAMP, statusDescription VARCHAR(255), pinErrorCount BIGINT, confirmedBy BIGINT, modifiedBy BIGINT);
CREATE TABLE IF NOT EXISTS UserStatusHistory (UserStatusHistoryId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, userStatusTypeId BIGINT, statusChangeDate TIMESTAMP, statusDescription VARCHAR(255), pinErrorCount BIGINT, confirmedBy BIGINT, modifiedBy BIGINT);
CREATE TABLE IF NOT EXISTS UserStatusShadow (UserStatusShadowId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, userStatusTypeId BIGINT, statusChangeDate TIMESTAMP, statusDescription VARCHAR(255), pinErrorCount BIGINT, confirmedBy BIGINT, modifiedBy BIGINT, shadowCreatedBy BIGINT, shadowDateCreated TIMESTAMP, shadowOrgId BIGINT);
CREATE TABLE IF NOT EXISTS UserStatusType (UserStatusTypeId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS UsrCntngntAssign (UsrCntngntAssignId BIGINT AUTO_INCREMENT PRIMARY KEY, userContingentId BIGINT, userIdID BIGINT, confirmed BOOLEAN);
CREATE TABLE IF NOT EXISTS UsrCntngntHistry (UsrCntngntHistryId BIGINT AUTO_INCREMENT PRIMARY KEY, userContingentId BIGINT, userIdID BIGINT, username VARCHAR(255), extSignerEmail VARCHAR(255), stripePayment BOOLEAN, dateCreated TIMESTAMP, simpleSig BIGINT, advancedSig BIGINT, advancedSeal BIGINT, qualifiedSealId BIGINT, qualifiedSig BIGINT, qualifiedSeal BIGINT, simpleRmtSig BIGINT, advancedRmtSig BIGINT, qualifiedRmtSig BIGINT, qualifiedRmtSeal BIGINT, identification BIGINT, sms BIGINT);
CREATE TABLE IF NOT EXISTS UsrCntngntPckg (UsrCntngntPckgId BIGINT AUTO_INCREMENT PRIMARY KEY, userContingentId BIGINT, orgId BIGINT, name VARCHAR(255), notValidBefore TIMESTAMP, notValidAfter TIMESTAMP, dateCreated TIMESTAMP, createdBy BIGINT, simpleSig BIGINT, advancedSig BIGINT, advancedSeal BIGINT, qualifiedSealId BIGINT, qualifiedSig BIGINT, qualifiedSeal BIGINT, simpleRmtSig BIGINT, advancedRmtSig BIGINT, qualifiedRmtSig BIGINT, qualifiedRmtSeal BIGINT, identification BIGINT, sms BIGINT, ulSimpleSig BOOLEAN, ulAdvancedSig BOOLEAN, ulAdvancedSeal BOOLEAN, ulQualifiedSealId BOOLEAN, ulQualifiedSig BOOLEAN, ulQualifiedSeal BOOLEAN, ulSimpleRmtSig BOOLEAN, ulAdvancedRmtSig BOOLEAN, ulQualifiedRmtSig BOOLEAN, ulQualifiedRmtSeal BOOLEAN, ulIdentification BOOLEAN, ulSms BOOLEAN);
CREATE TABLE IF NOT EXISTS WorksFor (WorksForId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, userGroupId BIGINT);

-- welroren.mobile.bo
CREATE TABLE IF NOT EXISTS ContactDirConfig (ContactDirConfigId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, active BOOLEAN);
CREATE TABLE IF NOT EXISTS EidConfig (EidConfigId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, activeType BIGINT,
  baseUrl VARCHAR(255), alternateBaseUrl VARCHAR(255));
CREATE TABLE IF NOT EXISTS ExtLdapAutoGroup (ExtLdapAutoGroupId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS ExtLdapDir (ExtLdapDirId BIGINT AUTO_INCREMENT PRIMARY KEY, ldapConnectorId BIGINT,
  loginAttribute VARCHAR(255), userAttributeName VARCHAR(255), options VARCHAR(4000), orgId BIGINT, serverUrl VARCHAR(255),
  bindDn VARCHAR(255), bindPassword VARCHAR(255), baseDn VARCHAR(255));
CREATE TABLE IF NOT EXISTS ExtLdapUseCase (ExtLdapUseCaseId BIGINT AUTO_INCREMENT PRIMARY KEY, useCaseType BIGINT,
  permission BIGINT);
CREATE TABLE IF NOT EXISTS ExtUserGroup (ExtUserGroupId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS FidoCredential (FidoCredentialId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignIdId BIGINT,
  userHandle VARCHAR(255), rpId VARCHAR(255), rpName VARCHAR(255), origin VARCHAR(255), credentialId VARCHAR(255),
  rawCredentialId VARBINARY(1000000), publicKey VARBINARY(1000000), signatureCount BIGINT, lastSentChallenge VARCHAR(255),
  lastSentOptions VARBINARY(1000000), conformanceTest BOOLEAN, authenticatorAttachment VARCHAR(255), productName VARCHAR(255),
  nickname VARCHAR(255), attestationFormat VARCHAR(255), attestationType VARCHAR(255), attestationTrusted BOOLEAN,
  attestationCertificate VARBINARY(1000000), attestationCertificateChain VARBINARY(1000000), attestationMetadata VARCHAR(4000),
  attestationDescription VARCHAR(4000), created TIMESTAMP, lastUsed TIMESTAMP);
CREATE TABLE IF NOT EXISTS FidoSettings (FidoSettingsId BIGINT AUTO_INCREMENT PRIMARY KEY, userVerification VARCHAR(255),
  attestationPreference VARCHAR(255), edDsaEnabled BOOLEAN, attestationNoneAllowed BOOLEAN, attestationBasicAllowed BOOLEAN,
  attestationCaAllowed BOOLEAN, attestationSelfAllowed BOOLEAN, attestationAnonymizationCaAllowed BOOLEAN);
CREATE TABLE IF NOT EXISTS GenericUserGroup (GenericUserGroupId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT,
  name VARCHAR(255), type BIGINT, userGroupId BIGINT);
CREATE TABLE IF NOT EXISTS LicenceOldIds (LicenceOldIdsId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS MobileDevice (MobileDeviceId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignIdId BIGINT,
  mobileDeviceTypeId BIGINT, deviceIndex BIGINT, deviceName VARCHAR(255), deviceModel VARCHAR(255), osVersion VARCHAR(255),
  appBuild BIGINT, keyId VARCHAR(255), createdByApp BOOLEAN, savedInTEE BOOLEAN, publicKeyType BIGINT, languageId BIGINT,
  deviceHash VARBINARY(1000000), dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS OidcIdentityProv (OidcIdentityProvId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT,
  name VARCHAR(255), baseUrl VARCHAR(255));
CREATE TABLE IF NOT EXISTS SecSignID (SecSignIDId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignId VARCHAR(255), userIdId BIGINT,
  orgId BIGINT, language VARCHAR(255), idServerUrl VARCHAR(255), psk VARCHAR(255), pskSalt VARCHAR(255), loginType BIGINT,
  dateCreated TIMESTAMP, lockState INT);
CREATE TABLE IF NOT EXISTS SecSignIDUse (SecSignIDUseId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignIdId BIGINT, useType BIGINT,
  ipAddress VARCHAR(255), requestPath VARCHAR(255), deviceId VARCHAR(255), dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS SignUpInvite (SignUpInviteId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, signUpConfigId BIGINT,
  email VARCHAR(255), otp VARCHAR(255), state BIGINT, acceptedBy BIGINT, modifiedDate TIMESTAMP, dateCreated TIMESTAMP,
  createdBy BIGINT, modifiedBy BIGINT);
CREATE TABLE IF NOT EXISTS StripeConfig (StripeConfigId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, apiKeyLive VARCHAR(255),
  apiKeyTest VARCHAR(255), webHookKeyLive VARCHAR(255), webHookKeyTest VARCHAR(255), liveEnv BOOLEAN, invoiceEnabled BOOLEAN,
  userContingentEnabled BOOLEAN);
CREATE TABLE IF NOT EXISTS StripeTA (StripeTAId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, userIdId BIGINT,
  userName VARCHAR(255), type BIGINT, liveEnv BOOLEAN, deleted BOOLEAN, fulfilled BOOLEAN DEFAULT FALSE, checkoutSessionId VARCHAR(255),
  checkoutSessionStatus VARCHAR(255), paymentStatus VARCHAR(255), paymentIntentId VARCHAR(255), paymentIntentStatus VARCHAR(255),
  paymentMethodType VARCHAR(255), customerEmail VARCHAR(255), customerName VARCHAR(255), customerPhone VARCHAR(255),
  country VARCHAR(255), city VARCHAR(255), addressLine1 VARCHAR(255), addressLine2 VARCHAR(255), postalCode VARCHAR(255),
  stateProvince VARCHAR(255), updatedDate TIMESTAMP, dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS StripeTACntngnt (StripeTACntngntId BIGINT AUTO_INCREMENT PRIMARY KEY, stripeTaId BIGINT,
  paymentItemId BIGINT, name VARCHAR(255), price BIGINT, currency VARCHAR(255), titleDe VARCHAR(255), titleEn VARCHAR(255),
  status VARCHAR(255), simpleSig BIGINT, advancedSig BIGINT, advancedSeal BIGINT, qualifiedSealId BIGINT, qualifiedSig BIGINT,
  qualifiedSeal BIGINT, simpleRmtSig BIGINT, advancedRmtSig BIGINT, qualifiedRmtSig BIGINT, qualifiedRmtSeal BIGINT,
  identification BIGINT, sms BIGINT);
CREATE TABLE IF NOT EXISTS StripeTAType (StripeTATypeId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS UcPaymentItem (UcPaymentItemId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255),
  price BIGINT, currency VARCHAR(255), titleEnglish VARCHAR(255), titleGerman VARCHAR(255), orderNr BIGINT, simpleSig BIGINT,
  advancedSig BIGINT, advancedSeal BIGINT, qualifiedSealId BIGINT, qualifiedSig BIGINT, qualifiedSeal BIGINT,
  simpleRmtSig BIGINT, advancedRmtSig BIGINT, qualifiedRmtSig BIGINT, qualifiedRmtSeal BIGINT, identification BIGINT, sms BIGINT);
CREATE TABLE IF NOT EXISTS UsrGrpExtGrpMap (UsrGrpExtGrpMapId BIGINT AUTO_INCREMENT PRIMARY KEY, userGroupId BIGINT,
  extUserGroupId BIGINT);
-- AllSecSignIDUse is a view: the SecSign IDs with their profile names and status (no login date is recorded).
CREATE OR REPLACE VIEW AllSecSignIDUse AS SELECT s.SecSignIDId AS AllSecSignIDUseId, s.secSignId AS userName,
  p.firstName, p.lastName, p.emailAddress, p.mobilPhoneNr, s.dateCreated, CAST(NULL AS TIMESTAMP) AS lastLoginDate, s.userIdId,
  st.userStatusTypeId, s.orgId FROM SecSignID s LEFT JOIN IdProfile p ON p.userIdId = s.userIdId
  LEFT JOIN UserStatus st ON st.userIdId = s.userIdId;

-- welroren.mobile.portal.bo
CREATE TABLE IF NOT EXISTS AddressBookEntry (AddressBookEntryId BIGINT AUTO_INCREMENT PRIMARY KEY, ownerSecSignId VARCHAR(255),
  describedSecSignId VARCHAR(255), note VARCHAR(4000), validatedByOwner BOOLEAN, UNIQUE (ownerSecSignId, describedSecSignId));
CREATE TABLE IF NOT EXISTS DocHashSig (DocHashSigId BIGINT AUTO_INCREMENT PRIMARY KEY, documentId BIGINT, hash VARBINARY(1000000),
  hashAlgorithm VARCHAR(255), signature VARBINARY(1000000), signedDocumentId BIGINT, verificationDate TIMESTAMP, valid BOOLEAN,
  serialNumber VARCHAR(255), issuer VARCHAR(1000), subject VARCHAR(1000));
CREATE TABLE IF NOT EXISTS DocStatus (DocStatusId BIGINT AUTO_INCREMENT PRIMARY KEY, documentId BIGINT, name VARCHAR(255),
  folderId BIGINT, signatureState INT, encryptionState INT, creationDate TIMESTAMP, lastModified TIMESTAMP, changedBySecSignId
  VARCHAR(255), changeTypeId BIGINT, comment VARCHAR(255));
CREATE TABLE IF NOT EXISTS DocStatusHstry (DocStatusHstryId BIGINT AUTO_INCREMENT PRIMARY KEY, documentId BIGINT, folderId BIGINT,
  sourceFolderId BIGINT, targetFolderId BIGINT, status BIGINT, name VARCHAR(255), comment VARCHAR(255), changeTypeId BIGINT,
  changedBySecSignId VARCHAR(255), affectedSecSignId VARCHAR(255), statusChangeDate TIMESTAMP);
CREATE TABLE IF NOT EXISTS DocumentFlags (DocumentFlagsId BIGINT AUTO_INCREMENT PRIMARY KEY, documentId BIGINT, secSignId
  VARCHAR(255), read BOOLEAN, signed BOOLEAN);
CREATE TABLE IF NOT EXISTS DraftDocument (DraftDocumentId BIGINT AUTO_INCREMENT PRIMARY KEY, messageDraftId BIGINT, sdeDocumentId
  BIGINT);
CREATE TABLE IF NOT EXISTS DraftReceiver (DraftReceiverId BIGINT AUTO_INCREMENT PRIMARY KEY, messageDraftId BIGINT, secSignId
  VARCHAR(255), type INT);
CREATE TABLE IF NOT EXISTS EncrDocReceiver (EncrDocReceiverId BIGINT AUTO_INCREMENT PRIMARY KEY, documentId BIGINT, secSignId
  VARCHAR(255));
CREATE TABLE IF NOT EXISTS Folder (FolderId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), description VARCHAR(255), owner
  VARCHAR(255), parentId BIGINT, folderType BIGINT, applicationId VARCHAR(255), accessType BIGINT, viewMode BIGINT, systemFlag INT,
  deletedFlag BIGINT, notification INT, label INT, sortOrder BIGINT, dateCreated TIMESTAMP, dateDeleted TIMESTAMP);
CREATE TABLE IF NOT EXISTS FolderAccess (FolderAccessId BIGINT AUTO_INCREMENT PRIMARY KEY, folderId BIGINT, secSignId
  VARCHAR(255), secSignIdGroupId BIGINT, generalAccess BOOLEAN, applicationId VARCHAR(255), accepted BOOLEAN, active BOOLEAN DEFAULT TRUE, read
  BOOLEAN, write BOOLEAN, canDelete BOOLEAN, canAdmin BOOLEAN, permissions BIGINT, accessOptions BIGINT, accessType BIGINT,
  accessFlags BIGINT, inviter VARCHAR(255), dateCreated TIMESTAMP, UNIQUE (folderId, secSignId, secSignIdGroupId));
CREATE TABLE IF NOT EXISTS FolderFlags (FolderFlagsId BIGINT AUTO_INCREMENT PRIMARY KEY, folderId BIGINT, secSignId VARCHAR(255),
  dateUpdated TIMESTAMP, deleted BOOLEAN);
CREATE TABLE IF NOT EXISTS FolderStatus (FolderStatusId BIGINT AUTO_INCREMENT PRIMARY KEY, folderId BIGINT, parentFolderId BIGINT,
  name VARCHAR(255), lastModified TIMESTAMP, status VARCHAR(255), changedBySecSignId VARCHAR(255), changeTypeId BIGINT, comment
  VARCHAR(255), changeDetail INT);
CREATE TABLE IF NOT EXISTS FolderStatusHstry (FolderStatusHstryId BIGINT AUTO_INCREMENT PRIMARY KEY, folderId BIGINT,
  targetFolderId BIGINT, status INT, name VARCHAR(255), comment VARCHAR(255), changeTypeId BIGINT, changedBySecSignId VARCHAR(255),
  affectedSecSignId VARCHAR(255), statusChangeDate TIMESTAMP);
CREATE TABLE IF NOT EXISTS HttpReferrer (HttpReferrerId BIGINT AUTO_INCREMENT PRIMARY KEY, cookie VARCHAR(255), referrer
  VARCHAR(2000), ipAddress VARCHAR(255), userAgent VARCHAR(1000), deletedFlag BIGINT, dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS LastPortalLogin (LastPortalLoginId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignId VARCHAR(255),
  dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS MessageDraft (MessageDraftId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignId VARCHAR(255), creatorId
  BIGINT, subject VARCHAR(1000), body VARBINARY(1000000), dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS MessageFlags (MessageFlagsId BIGINT AUTO_INCREMENT PRIMARY KEY, messageId BIGINT, secSignId
  VARCHAR(255), read BOOLEAN, marked BOOLEAN, replied BOOLEAN);
CREATE TABLE IF NOT EXISTS MessageReceiver (MessageReceiverId BIGINT AUTO_INCREMENT PRIMARY KEY, messageId BIGINT, rcvSecSignId
  VARCHAR(255), accessLevel BIGINT);
CREATE TABLE IF NOT EXISTS Note (NoteId BIGINT AUTO_INCREMENT PRIMARY KEY, folderId BIGINT, documentId BIGINT, secSignId
  VARCHAR(255), content VARBINARY(1000000), dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS NoteFlags (NoteFlagsId BIGINT AUTO_INCREMENT PRIMARY KEY, noteId BIGINT, secSignId VARCHAR(255), read
  BOOLEAN, flagged BOOLEAN, UNIQUE (noteId, secSignId));
CREATE TABLE IF NOT EXISTS PortalApiApp (PortalApiAppId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), applicationId
  VARCHAR(255));
CREATE TABLE IF NOT EXISTS PortalLogin (PortalLoginId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignId VARCHAR(255), httpReferrerId
  BIGINT, dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS PortalOptions (PortalOptionsId BIGINT AUTO_INCREMENT PRIMARY KEY, secSignId VARCHAR(255), dualSignature
  BOOLEAN, dualSignatureAll BOOLEAN, encryptedDocument BOOLEAN, encryptedDocumentAll BOOLEAN, encryptedMail BOOLEAN,
  encryptedMailAll BOOLEAN, showTransactionPinOnSecSignId BOOLEAN, archiveFilesOnDeleteOrRemove BOOLEAN, documentUrl BOOLEAN,
  documentUrlAll BOOLEAN, protectedFile BOOLEAN, protectedFileAll BOOLEAN, receiveNotifyingEmails BOOLEAN, shareAllFolders BOOLEAN,
  additionalOption BOOLEAN, emailAddress VARCHAR(255), UNIQUE (secSignId));
CREATE TABLE IF NOT EXISTS SdeDocument (SdeDocumentId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), description
  VARCHAR(255), folderId BIGINT, messageId BIGINT, senderId VARCHAR(255), size BIGINT, storageType BIGINT, s3Key VARCHAR(255),
  version INT, linkId BIGINT, baseSdeDocumentId BIGINT, originalId BIGINT, contentId BIGINT, label INT, signatureState INT,
  encryptionState INT, dateCreated TIMESTAMP, dateDeleted TIMESTAMP);
CREATE TABLE IF NOT EXISTS SdeMessage (SdeMessageId BIGINT AUTO_INCREMENT PRIMARY KEY, folderId BIGINT, inReplyToId BIGINT,
  subject VARCHAR(1000), senderId VARCHAR(255), priority INT, status INT, read BOOLEAN, deleted BOOLEAN, messageType INT, label INT,
  body VARBINARY(1000000), dateCreated TIMESTAMP, dateDeleted TIMESTAMP);
CREATE TABLE IF NOT EXISTS SecSignIdGroup (SecSignIdGroupId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), ownerSecSignId
  VARCHAR(255), UNIQUE (ownerSecSignId, name));
CREATE TABLE IF NOT EXISTS SecSnIdGroupMbr (SecSnIdGroupMbrId BIGINT AUTO_INCREMENT PRIMARY KEY, groupId BIGINT, secSignId
  VARCHAR(255), UNIQUE (groupId, secSignId));
CREATE TABLE IF NOT EXISTS SharedAccess (SharedAccessId BIGINT AUTO_INCREMENT PRIMARY KEY, documentId BIGINT, messageId BIGINT,
  folderId BIGINT, ownerSecSignId VARCHAR(255), secret VARBINARY(1000000), passwordHash VARBINARY(1000000), readPermission BOOLEAN,
  writePermission BOOLEAN, deletePermission BOOLEAN, sharePermission BOOLEAN, singleAccess BOOLEAN, timeoutMinutes INT,
  notifyDonorMode INT, accessCount INT, maxAccessCount INT, comment VARCHAR(255), receiverAddress VARCHAR(255), sharedName
  VARCHAR(255), dateCreated TIMESTAMP);

-- welroren.bo
CREATE TABLE IF NOT EXISTS Contact (ContactId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS Country (CountryId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS EMailGroup (EMailGroupId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, name VARCHAR(255), shortName
  VARCHAR(255), eMailGroupTypeId BIGINT, defaultGroup BOOLEAN, titleTranslationId BIGINT, descriptionTranslationId BIGINT,
  ownerTranslationId BIGINT, creatorTranslationId BIGINT, statusTranslationId BIGINT, categoryTranslationId BIGINT,
  commentTranslationId BIGINT, referenceTranslationId BIGINT, regionTranslationId BIGINT, languageTranslationId BIGINT,
  priorityTranslationId BIGINT, colorTranslationId BIGINT, locationTranslationId BIGINT, archived BOOLEAN, deleted BOOLEAN,
  emailLogoId BIGINT, emailFontId BIGINT, horizontalAlign BIGINT, verticalAlign BIGINT, bgColor VARCHAR(255), fontColor
  VARCHAR(255), summaryBgColor VARCHAR(255), themeCustomized BOOLEAN);
CREATE TABLE IF NOT EXISTS EMailGroupType (EMailGroupTypeId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS EMailGroupUserGrps (EMailGroupUserGrpsId BIGINT AUTO_INCREMENT PRIMARY KEY, emailGroupId BIGINT,
  genericUserGroupId BIGINT);
CREATE TABLE IF NOT EXISTS EMailPattern (EMailPatternId BIGINT AUTO_INCREMENT PRIMARY KEY, emailGroupId BIGINT);
CREATE TABLE IF NOT EXISTS OcspResp (OcspRespId BIGINT AUTO_INCREMENT PRIMARY KEY, data VARBINARY(1000000), flag BIGINT);
CREATE TABLE IF NOT EXISTS Org (OrgId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), shortName VARCHAR(255), parentId
  BIGINT, ltaConnectionId VARCHAR(255));
CREATE TABLE IF NOT EXISTS OrgConfig (OrgConfigId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, baseUrl VARCHAR(255),
  uniqueIdsOrgTenants BOOLEAN, emailLogoId BIGINT, emailFontId BIGINT);
CREATE TABLE IF NOT EXISTS ThemeLink (ThemeLinkId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, language VARCHAR(255),
  rel VARCHAR(255), href VARCHAR(1023));
CREATE TABLE IF NOT EXISTS ConfirmationItem (ConfirmationItemId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT);
CREATE TABLE IF NOT EXISTS OrgInheritAction (OrgInheritActionId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, actionName
  VARCHAR(255), active BOOLEAN, "VALUE" VARCHAR(255));
CREATE TABLE IF NOT EXISTS OrgInheritConfig (OrgInheritConfigId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, configName
  VARCHAR(255), inheritanceType BIGINT, visible BOOLEAN, editable BOOLEAN, hasCopy BOOLEAN, configField VARCHAR(255), "VALUE"
  VARCHAR(255));
CREATE TABLE IF NOT EXISTS OrgRestriction (OrgRestrictionId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, maxSecSignUsers
  BIGINT);
CREATE TABLE IF NOT EXISTS OrgSchedule (OrgScheduleId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, scheduleId BIGINT,
  extraData VARCHAR(255), active BOOLEAN);
CREATE TABLE IF NOT EXISTS OrgThemeFont (OrgThemeFontId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), orgId BIGINT,
  fontStyle VARCHAR(255), fontWeight VARCHAR(255));
CREATE TABLE IF NOT EXISTS SchedulePeriod (SchedulePeriodId BIGINT AUTO_INCREMENT PRIMARY KEY, scheduleId BIGINT, dayOfWeek INT,
  "HOUR" INT, "MINUTE" INT, duration INT, intervalSeconds INT);
CREATE TABLE IF NOT EXISTS SecSignature (SecSignatureId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, description
  VARCHAR(4000), document VARBINARY(1000000), signature VARBINARY(1000000), timestamp VARBINARY(1000000), timestampSerialNumber
  BIGINT, signatureTypeId BIGINT, signedDataTypeId BIGINT, transactionNumber VARCHAR(255), signedDocHashId BIGINT, signerUserId
  BIGINT, signerPersonId BIGINT, dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS SecTranslation (SecTranslationId BIGINT AUTO_INCREMENT PRIMARY KEY, textId BIGINT, languageId BIGINT,
  text VARCHAR(4000));
CREATE TABLE IF NOT EXISTS SigAnnotation (SigAnnotationId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, type INT, hidden
  BOOLEAN, description VARCHAR(255), location VARCHAR(255), reason VARCHAR(255), contactInfoTypeId INT, width INT, height INT,
  padding INT, paddingLeft INT, paddingTop INT, paddingRight INT, paddingBottom INT, showDate BOOLEAN, showTime BOOLEAN,
  showContactInfo BOOLEAN, showReason BOOLEAN, showLocation BOOLEAN, showDescription BOOLEAN, annotLabels BOOLEAN,
  showSignedPhrase BOOLEAN, scaleAnnotElements BOOLEAN, adjustWidth BOOLEAN, adjustHeight BOOLEAN, fontSize INT, initialFontSize
  INT, initialHandwritingFontFace BOOLEAN, fontColor VARCHAR(255), backgroundColor VARCHAR(255), transparentBackground BOOLEAN,
  backgroundImageLayout INT, backgroundImage VARBINARY(1000000), frameColor VARCHAR(255), frameThickness INT, signerIcon
  VARBINARY(1000000), showSignerIcon BOOLEAN, signerIconAsHighAsAnnotation BOOLEAN, signerIconLayout INT, signerIconIndex INT,
  userSignatureImageAsHighAsAnnotation BOOLEAN, userSignatureImageLayout INT, userSignatureImageIndex INT,
  userSignatureImageAsBackgroundImage BOOLEAN, backgroundImageTextOverlay BOOLEAN, signatureUploadEnabled BOOLEAN, forceSignature
  BOOLEAN, imageSelectEnabled BOOLEAN, useProfileSignatureImage BOOLEAN, workflowOptionsEnabled BOOLEAN, textOverrideEnabled
  BOOLEAN, sizeAdjustable BOOLEAN, x INT, y INT);
CREATE TABLE IF NOT EXISTS SigExtData (SigExtDataId BIGINT AUTO_INCREMENT PRIMARY KEY, data VARBINARY(1000000));
CREATE TABLE IF NOT EXISTS HashTreeEntry (HashTreeEntryId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, hash VARBINARY(64),
  hashType BIGINT, linkId BIGINT, stored BOOLEAN, sealed BOOLEAN, dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS EvidenceRecordSet (EvidenceRecordSetId BIGINT AUTO_INCREMENT PRIMARY KEY, hash VARBINARY(64),
  records VARBINARY(10000000), dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS AuditEntry (AuditEntryId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, code BIGINT,
  message VARCHAR(4000), refId BIGINT, refType VARCHAR(255), dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS SigImg (SigImgId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, image VARBINARY(1000000));
CREATE TABLE IF NOT EXISTS Text (TextId BIGINT AUTO_INCREMENT PRIMARY KEY);

-- welroren.forms.bo
CREATE TABLE IF NOT EXISTS Component (ComponentId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS Field (FieldId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS FieldOption (FieldOptionId BIGINT AUTO_INCREMENT PRIMARY KEY, fieldId BIGINT);
CREATE TABLE IF NOT EXISTS Form (FormId BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS FormComponent (FormComponentId BIGINT AUTO_INCREMENT PRIMARY KEY, formId BIGINT, sequence INT, required
  BOOLEAN);
CREATE TABLE IF NOT EXISTS FormFieldValue (FormFieldValueId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS FormInstance (FormInstanceId BIGINT AUTO_INCREMENT PRIMARY KEY, formId BIGINT);
CREATE TABLE IF NOT EXISTS FormSection (FormSectionId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS FormSectionComp (FormSectionCompId BIGINT AUTO_INCREMENT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS FormWorkflPfStep (FormWorkflPfStepId BIGINT AUTO_INCREMENT PRIMARY KEY, formInstanceId BIGINT, pfStepId
  BIGINT);
CREATE TABLE IF NOT EXISTS FormWorkflowStep (FormWorkflowStepId BIGINT AUTO_INCREMENT PRIMARY KEY, stepId BIGINT, formId BIGINT);

-- welroren.pintan.bo, welroren.ca.certmanage.bo, welroren.archive.bo
CREATE TABLE IF NOT EXISTS Pin (PinId BIGINT AUTO_INCREMENT PRIMARY KEY, userIdId BIGINT, orgId BIGINT, extAccountName
  VARCHAR(255));
CREATE TABLE IF NOT EXISTS PinTanAdmin (PinTanAdminId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, pinMaxAgeMinutes BIGINT);
CREATE TABLE IF NOT EXISTS CertProfile (CertProfileId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, givenNameMode INT,
  givenNameValue VARCHAR(255), surnameMode INT, surnameValue VARCHAR(255), titleMode INT, titleValue VARCHAR(255), countryMode INT,
  countryValue VARCHAR(255), stateMode INT, stateValue VARCHAR(255), localityMode INT, localityValue VARCHAR(255), streetAddressMode
  INT, streetAddressValue VARCHAR(255), postalCodeMode INT, postalCodeValue VARCHAR(255), organizationNameMode INT,
  organizationNameValue VARCHAR(255), organizationUnitNameMode INT, organizationUnitNameValue VARCHAR(255), emailAddressMode INT,
  emailAddressValue VARCHAR(255), userPrincipalNameMode INT, userPrincipalNameValue VARCHAR(255));
CREATE TABLE IF NOT EXISTS RegistAuth (RegistAuthId BIGINT AUTO_INCREMENT PRIMARY KEY, orgId BIGINT, emailGroupId BIGINT);
CREATE TABLE IF NOT EXISTS ArchPortfolio (ArchPortfolioId BIGINT AUTO_INCREMENT PRIMARY KEY, portfolioId BIGINT, directoryName
  VARCHAR(255), archiveId VARCHAR(255), archiveDate TIMESTAMP);

-- welroren.secsignersigg
