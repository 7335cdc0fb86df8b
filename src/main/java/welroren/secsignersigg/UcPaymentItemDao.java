/*
 * Data access for UcPaymentItem entities; newEntity gives the inherited BaseDao operations a new
 * UcPaymentItem.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.UcPaymentItem;

/**
 * DAO for UcPaymentItem.
 */
public class UcPaymentItemDao extends BaseDao<UcPaymentItem>
{
	public UcPaymentItemDao(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected UcPaymentItem newEntity()
	{
		return new UcPaymentItem();
	}
}
