/*
 * Starts or stops an org's scheduled jobs to match a saved config. Each block looks up the org's
 * schedule for one schedule type by that type's extra data. If the org has that schedule, it is
 * started when the config value driving it is positive and stopped otherwise; a schedule the org
 * lacks is left alone. The three public methods cover user, workflow and remote signature history
 * config. Each first requires a non-null config and org id, and each ends with
 * ScheduleCleanup.cleanup for the org. All queries use the connection the caller passes; the
 * injected request context only goes to the cleanup.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflowConf;

@Service(module = Module.IDSERVER, scope = Scope.STATELESS)
public class ScheduleUpdater {
    @Inject
    private RequestContext dataContext;
    
    /**
     * Fetched from DaoFactory on each call instead of held in a field.
     */
    private final ScheduleService getScheduleService() {
        return DaoFactory.getDao(ScheduleService.class);
    }
    
    public void updateUserSchedules(@NotNull UserConfig userConfig, Connection connection) throws ConfigException, SQLException {
        // A null config or org id fails fast with a NullPointerException before any schedule is
        // touched.
        Objects.requireNonNull(userConfig, "Cannot check whether schedules must be started or stopped. UserConfig is null.");
        Objects.requireNonNull(userConfig.getOrgId(), "Cannot check whether schedules must be started or stopped. OrgId is null.");
        Long orgId = userConfig.getOrgId();
        ScheduleService scheduleService = getScheduleService();
        
        String extraData = new InactiveProfileScheduleType().getExtraData();
        // A null result skips the block, so neither start nor stop is called for this type.
        OrgSchedule orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // A null or non-positive value stops the job: 0 or null stops it, and 30 starts it.
            if (userConfig.getDelProfileAftrIna() != null && userConfig.getDelProfileAftrIna().intValue() > 0) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        // Both locals are reassigned before use, so nothing from the previous block carries over.
        extraData = new InactiveExtUserScheduleType().getExtraData();
        orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // Same rule, driven by getDelExtUserAftrIna.
            if (userConfig.getDelExtUserAftrIna() != null && userConfig.getDelExtUserAftrIna().intValue() > 0) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        extraData = new InactiveUserLockScheduleType().getExtraData();
        orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // Same rule, driven by getLockAfterInactive.
            if (userConfig.getLockAfterInactive() != null && userConfig.getLockAfterInactive().intValue() > 0) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        extraData = new UsageHistoryScheduleType().getExtraData();
        orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // The null check has to come first because the comparison unboxes the value, and
            // unboxing null throws.
            if (userConfig.getDltUsageHistOlder() != null && userConfig.getDltUsageHistOlder() > 0) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        extraData = new TransactionHistoryScheduleType().getExtraData();
        orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // Same rule, driven by getDltTransHistOlder.
            if (userConfig.getDltTransHistOlder() != null && userConfig.getDltTransHistOlder() > 0) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        // Runs even when none of the schedules exist for the org.
        ScheduleCleanup.cleanup(orgId, dataContext, connection);
    }
    
    public void updateWorkflowSchedules(WorkflowConf conf, Connection connection) throws ConfigException, SQLException {
        Objects.requireNonNull(conf, "Cannot check whether schedules must be started or stopped. WorkflowConfig is null.");
        Objects.requireNonNull(conf.getOrgId(), "Cannot check whether schedules must be started or stopped. OrgId is null.");
        Long orgId = conf.getOrgId();
        ScheduleService scheduleService = getScheduleService();
        
        String extraData = new WorkflowScheduleType().getExtraData();
        OrgSchedule orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        // Either a positive start time or a positive end time is enough to start the workflow
        // schedule; both at zero or below stop it.
        if (orgSchedule != null) {
            // check if any of the start/end times is set
            if (conf.getStartTime() > 0 || conf.getEndTime() > 0) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        extraData = new WorkflowHistoryScheduleType().getExtraData();
        orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // Started for a positive history retention, stopped otherwise.
            if (conf.getHistoryRetention() > 0) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        extraData = new WorkflowLockScheduleType().getExtraData();
        orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // Started for a positive lock duration, stopped otherwise.
            if (conf.getLockDuration() > 0) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        extraData = new WorkflowSignatureScheduleType().getExtraData();
        orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // Either a positive expiry or a positive expiry reminder starts this job; both null or
            // non-positive stop it. For example, a null expiry with a reminder of 3 starts it.
            if ((conf.getSignatureExpiry() != null && conf.getSignatureExpiry().intValue() > 0) || (conf.getSignatureExpiryReminder() != null && conf.getSignatureExpiryReminder().intValue() > 0)) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        // stop the reminder schedule if no reminder interval is set
        extraData = new WorkflowReminderScheduleType().getExtraData();
        orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            if ((conf.getReminderInterval() != null && conf.getReminderInterval().intValue() > 0)) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        extraData = new FixedSignatureScheduleType().getExtraData();
        orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // Same either-or rule as the signature schedule: one positive day count is enough.
            if ((conf.getFixedSignatureDays() != null && conf.getFixedSignatureDays().intValue() > 0) || (conf.getFixedSignatureReminderDays() != null && conf.getFixedSignatureReminderDays().intValue() > 0)) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        extraData = new FixedSignatureImageScheduleType().getExtraData();
        orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // Unlike the blocks above, all three settings are needed: the feature flag must be on
            // and both day counts must be positive. For example, the flag on with 10 days and a
            // reminder of 0 stops the job.
            if (conf.isEnabled("fixed_signature_image_enabled") && conf.getIntValue("fixed_signature_images_activated_from_days") > 0
                    && conf.getIntValue("fixed_signature_images_activated_from_days_reminder") > 0) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        // Cleanup runs after all seven workflow schedule types are handled.
        ScheduleCleanup.cleanup(orgId, dataContext, connection);
    }
    
    /**
     * Handles the single remote signature history schedule, with the same null checks and closing
     * cleanup as the other two methods.
     */
    public void updateRemSigHistorySchedules(RemSigHstryConf conf, Connection connection) throws ConfigException, SQLException {
        Objects.requireNonNull(conf, "Cannot check whether schedules must be started or stopped. RemSigHstryConf is null.");
        Objects.requireNonNull(conf.getOrgId(), "Cannot check whether schedules must be started or stopped. OrgId is null.");
        Long orgId = conf.getOrgId();
        ScheduleService scheduleService = getScheduleService();
        
        String extraData = new RemSigHistoryScheduleType().getExtraData();
        OrgSchedule orgSchedule = scheduleService.findSchedule(extraData, orgId, connection);
        if (orgSchedule != null) {
            // Positive retention days start it; null or non-positive retention stops it.
            if (conf.getRetentionDays() != null && conf.getRetentionDays().intValue() > 0) {
                scheduleService.startSchedule(orgSchedule.getScheduleId(), orgId, connection);
            } else {
                scheduleService.stopSchedule(orgSchedule.getScheduleId(), orgId, connection);
            }
        }
        
        ScheduleCleanup.cleanup(orgId, dataContext, connection);
    }
}
