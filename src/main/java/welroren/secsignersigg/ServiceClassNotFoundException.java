/*
 * The unchecked exception BlFactory throws when a config class has no BL class mapped to it.
 */
package welroren.secsignersigg;

public class ServiceClassNotFoundException extends ServiceStateException {

    private static final long serialVersionUID = -5679711328434808825L;

    public ServiceClassNotFoundException(String s) {
        super(s);
    }
}
