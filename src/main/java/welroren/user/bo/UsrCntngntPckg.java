/*
 * Keeps one package of a user contingent, with a validity window running from notValidBefore to
 * notValidAfter. To what ContingentLimits holds it adds these two dates plus the contingent and
 * org ids.
 */
package welroren.user.bo;

import java.util.Date;


/**
 * A package of signatures of a user contingent, valid for a period.
 */
public class UsrCntngntPckg extends ContingentLimits
{
	private static final long serialVersionUID = 1L;
	/**
	 * The limit names match UserContingentSU. In place of the invite id and validDays, this list
	 * starts with userContingentId, orgId, name and the two validity dates.
	 */
	private static final String[] attributeNames = {
		"userContingentId", "orgId", "name", "notValidBefore", "notValidAfter", "dateCreated", "createdBy",
		"simpleSig", "advancedSig", "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal",
		"simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms",
		"ulSimpleSig", "ulAdvancedSig", "ulAdvancedSeal", "ulQualifiedSealId", "ulQualifiedSig", "ulQualifiedSeal",
		"ulSimpleRmtSig", "ulAdvancedRmtSig", "ulQualifiedRmtSig", "ulQualifiedRmtSeal", "ulIdentification", "ulSms"
	};

	private Long userContingentId;
	private Long orgId;
	/**
	 * Both bounds are nullable Dates, and the getters return the stored objects themselves.
	 * Nothing here checks that notValidBefore comes before notValidAfter.
	 */
	private Date notValidBefore;
	private Date notValidAfter;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserContingentId()
	{
		return userContingentId;
	}

	public void setUserContingentId(Long userContingentId)
	{
		this.userContingentId = userContingentId;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Date getNotValidBefore()
	{
		return notValidBefore;
	}

	public void setNotValidBefore(Date notValidBefore)
	{
		this.notValidBefore = notValidBefore;
	}

	public Date getNotValidAfter()
	{
		return notValidAfter;
	}

	public void setNotValidAfter(Date notValidAfter)
	{
		this.notValidAfter = notValidAfter;
	}
}
