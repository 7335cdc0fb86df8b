/*
 * Config rule for SignUpConf on top of ConfigService. It supplies the config type and one REST
 * method name each for read and write permission. Defaults come from SignUpConfDao.createDefault,
 * and it also gives the entity and DAO classes the base service works with.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SignUpConf;

public class SignUpConfigRule
    extends ConfigService<SignUpConf, SignUpConfDao> {

    /**
     * Collections.singleton sets are immutable, so callers of the permission getters cannot add
     * entries.
     */
    @NotNull
    private static Set<String> readMethods =
        Collections.singleton("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration");

    @NotNull
    private static Set<String> writeMethods =
        Collections.singleton("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration");

    @Override
    @NotNull
    public ConfigType getType() {
        return ConfigType.SIGNUP_CONFIG;
    }

    @Override
    @NotNull
    public Set<String> getReadPermissions() {
        return readMethods;
    }

    @Override
    @NotNull
    public Set<String> getWritePermissions() {
        return writeMethods;
    }

    @Override
    @NotNull
    public SignUpConf createDefault(@NotNull Long orgId) {
        // Default content comes entirely from SignUpConfDao for the given organisation id.
        return SignUpConfDao.createDefault(orgId);
    }

    @Override
    @NotNull
    public SignUpConf newEntity() {
        return new SignUpConf();
    }

    @Override
    @NotNull
    public Class<SignUpConf> getEntityClass() {
        return SignUpConf.class;
    }

    @Override
    @NotNull
    public Class<SignUpConfDao> getDaoClass() {
        return SignUpConfDao.class;
    }
}
