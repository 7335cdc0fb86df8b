/*
 * Subclass of GeneralOptions that adds no fields or behaviour of its own.
 */
package welroren.secsignersigg;

import welroren.common.GeneralOptions;

public class SignatureOptions extends GeneralOptions {

    public SignatureOptions() {
    }

}
