/*
 * Declares the CRUD service contract for ExtLdapUseCase entities, adding no methods.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.ExtLdapUseCase;

public interface ExtLdapUseCaseRepository extends CrudService<ExtLdapUseCase> {
}
