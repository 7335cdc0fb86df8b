/*
 * Read access to an identity's numeric id and its label.
 */
package welroren.secsignersigg;

public interface ProfileIdentity {
    Long getIdentityId();
    
    String getIdentityLabel();
}
