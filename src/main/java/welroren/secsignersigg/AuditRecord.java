package welroren.secsignersigg;

import java.util.Date;

/**
 * <p>One step of a certificate check for the audit: its code (see the checks that write them)
 * and, where the step has one, the time it names (e.g. when an OCSP response was produced).
 */
public class AuditRecord
{
	private final int code;
	/**
	 * Null when the step names no time; toString then prints the code alone, e.g. "5" instead of
	 * "5 <time>".
	 */
	private final Date time;

	public AuditRecord(int code)
	{
		this(code, null);
	}

	public AuditRecord(int code, Date time)
	{
		this.code = code;
		this.time = time;
	}

	public int getCode()
	{
		return code;
	}

	public Date getTime()
	{
		return time;
	}

	@Override
	public String toString()
	{
		return null == time ? String.valueOf(code) : code + " " + time;
	}
}
