/*
 * Data access for StripeConfig rows; it adds nothing to BaseDao beyond supplying a blank entity
 * and its service binding.
 */
package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeConfig;

@ServiceBinding
public class StripeConfigDao2 extends BaseDao<StripeConfig> {
    @ServiceBinding
    public StripeConfigDao2(RequestContext requestContext, DbContext dbContext) {
        super(requestContext, dbContext);
    }

    @Override
    @NotNull
    protected StripeConfig newEntity() {
        return new StripeConfig();
    }
}
