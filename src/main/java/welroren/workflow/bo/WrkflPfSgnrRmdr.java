/*
 * Tracks reminders for one portfolio step as two independent counter-and-timestamp pairs:
 * reminderCount with lastReminder, and inactiveReminderCount with lastInactiveReminder. The class
 * only stores these values; it neither counts nor stamps times itself, so a caller must update
 * each count together with its date. It reports false for isAuditable and isVersioned.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * The reminders sent to the signers of a portfolio step.
 */
public class WrkflPfSgnrRmdr extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	private static final String[] attributeNames = {
			"portfolioId",
			"stepId",
			"reminderCount",
			"lastReminder",
			"inactiveReminderCount",
			"lastInactiveReminder"
	};

	private Long portfolioId;
	private Long stepId;
	private Integer reminderCount;
	/**
	 * java.util.Date is mutable, and the getter and setter pass the same object in and out, so
	 * changing a returned date changes this record; the same holds for lastInactiveReminder.
	 */
	private Date lastReminder;
	private Integer inactiveReminderCount;
	private Date lastInactiveReminder;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isAuditable() {
		return false;
	}

	@Override
	public boolean isVersioned() {
		return false;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Integer getReminderCount() {
		return reminderCount;
	}

	public void setReminderCount(Integer reminderCount) {
		this.reminderCount = reminderCount;
	}

	public Date getLastReminder() {
		return lastReminder;
	}

	public void setLastReminder(Date lastReminder) {
		this.lastReminder = lastReminder;
	}

	public Integer getInactiveReminderCount() {
		return inactiveReminderCount;
	}

	public void setInactiveReminderCount(Integer inactiveReminderCount) {
		this.inactiveReminderCount = inactiveReminderCount;
	}

	public Date getLastInactiveReminder() {
		return lastInactiveReminder;
	}

	public void setLastInactiveReminder(Date lastInactiveReminder) {
		this.lastInactiveReminder = lastInactiveReminder;
	}
}
