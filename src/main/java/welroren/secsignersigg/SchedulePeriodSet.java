/*
 * Sorted set of schedule periods whose getTotal adds up their durations, giving 0 when empty.
 */
package welroren.secsignersigg;

import java.util.TreeSet;

import welroren.bo.SchedulePeriod;

public class SchedulePeriodSet extends TreeSet<SchedulePeriod> {

	public int getTotal() {
		int total = 0;
		for (SchedulePeriod period : this) {
			total += period.getDuration();
		}
		return total;
	}
}
