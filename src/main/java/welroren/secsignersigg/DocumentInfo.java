package welroren.secsignersigg;

/**
 * <p>The information on a document that an {@link AuthService} builds for a permission
 * ({@link AuthService#buildDocumentInfo}) and signs it with ({@link AuthService#createSoftSignUnit}).
 * A remote service ({@link RemoteAuthService}) builds none.
 */
public class DocumentInfo
{
}
