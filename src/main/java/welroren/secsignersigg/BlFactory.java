/*
 * Keeps one configuration DAO per config entity class and builds it the first time that class is
 * asked for. getServiceFor looks the class up in a static concurrent map and calls
 * createServiceFor only when the class has no entry yet. createServiceFor checks the class by
 * identity against fourteen entity classes and builds the matching nested subclass with the
 * current request context and a null DbContext. Any other class raises
 * ServiceClassNotFoundException. Each nested class only forwards its constructor arguments to the
 * DAO it extends.
 */
package welroren.secsignersigg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.mobile.bo.ContactDirConfig;
import welroren.mobile.bo.StripeConfig;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SmsProvConfig;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowSettings;

public class BlFactory {

    /**
     * Shared static cache, safe for concurrent access; each entry keeps the request context current
     * when it was first created.
     */
    private static Map<Class<? extends BaseConfig>, BaseDao> factories = new ConcurrentHashMap<>();

    @NotNull
    public static <T extends BaseConfig, U extends BaseDao<T>> U getServiceFor(@NotNull Class<T> clazz) {
        return (U) factories.computeIfAbsent(clazz, BlFactory::createServiceFor);
    }

    @NotNull
    private static <T extends BaseConfig> BaseDao<T> createServiceFor(@NotNull Class<T> clazz) {
        if (clazz == IdProfileConf.class) {
            // The double cast through raw BaseDao is needed because the nested type is not
            // statically a BaseDao<T>. RequestContext.current() is read only here, so every later
            // caller gets the instance bound to the first caller's context.
            return (BaseDao<T>) (BaseDao) new IdProfileBl(RequestContext.current(), null);
        } else if (clazz == SignUpConf.class) {
            return (BaseDao<T>) (BaseDao) new SignUpConfBl(RequestContext.current(), null);
        } else if (clazz == RemoteSigProv.class) {
            return (BaseDao<T>) (BaseDao) new RemoteSigProvBl(RequestContext.current(), null);
        } else if (clazz == SoftSignUnit.class) {
            return (BaseDao<T>) (BaseDao) new SoftSignUnitBl(RequestContext.current(), null);
        } else if (clazz == WorkflowConf.class) {
            return (BaseDao<T>) (BaseDao) new WorkflowConfBl(RequestContext.current(), null);
        } else if (clazz == WorkflowSettings.class) {
            return (BaseDao<T>) (BaseDao) new WorkflowSettingsBl(RequestContext.current(), null);
      } else if (clazz == WorkflProtConf.class) {
            return (BaseDao<T>) (BaseDao) new WorkflowProtBl(RequestContext.current(), null);
        } else if (clazz == WorkflowPreset.class) {
            return (BaseDao<T>) (BaseDao) new WorkflowPresetBl(RequestContext.current(), null);
        } else if (clazz == SigAnnotation.class) {
            return (BaseDao<T>) (BaseDao) new SigAnnotationBl(RequestContext.current(), null);
        } else if (clazz == UserConfig.class) {
            return (BaseDao<T>) (BaseDao) new UserConfigBl(RequestContext.current(), null);
        } else if (clazz == StripeConfig.class) {
            return (BaseDao<T>) (BaseDao) new StripeBl(RequestContext.current(), null);
        } else if (clazz == SmsProvConfig.class) {
            return (BaseDao<T>) (BaseDao) new SmsProvBl(RequestContext.current(), null);
        } else if (clazz == ContactDirConfig.class) {
            return (BaseDao<T>) (BaseDao) new ContactDirBl(RequestContext.current(), null);
        } else if (clazz == TrustedCA.class) {
            return (BaseDao<T>) (BaseDao) new TrustedCABl(RequestContext.current(), null);
        } else {
            // This is unchecked (an IllegalStateException subtype), so callers of getServiceFor
            // need no throws clause.
            throw new ServiceClassNotFoundException("Did not find an service BL class for config class '" + clazz + "'.");
        }
    }

    /**
     * The nested subclasses give each DAO a concrete type under this factory's control and add no
     * behaviour of their own.
     */
    private static class IdProfileBl extends IdProfileConfDao {
        public IdProfileBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    private static class SignUpConfBl extends SignUpConfDao {
        public SignUpConfBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    private static class RemoteSigProvBl extends RemoteSigProvDao {
        public RemoteSigProvBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    private static class SoftSignUnitBl extends SoftSignUnitDao {
        public SoftSignUnitBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    private static class WorkflowConfBl extends WorkflowConfDao {
        public WorkflowConfBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    /**
     * WorkflowSettings is served by the WorkflowSettingsDao2 base rather than a class named
     * without the suffix.
     */
    private static class WorkflowSettingsBl extends WorkflowSettingsDao2 {
        public WorkflowSettingsBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    /**
     * This backs WorkflProtConf, which appears in createServiceFor as a separate branch from
     * WorkflowConf.
     */
    private static class WorkflowProtBl extends WorkflProtConfDao {
        public WorkflowProtBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    private static class WorkflowPresetBl extends WorkflowPresetDao {
        public WorkflowPresetBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    private static class SigAnnotationBl extends SigAnnotationDao {
        public SigAnnotationBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    /**
     * UserConfig uses ConfigDao as its base.
     */
    private static class UserConfigBl extends ConfigDao {
        public UserConfigBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    /**
     * StripeConfig likewise uses the StripeConfigDao2 base.
     */
    private static class StripeBl extends StripeConfigDao2 {
      public StripeBl(RequestContext requestContext, DbContext dbContext) {
        super(requestContext, dbContext);
      }
    }

  private static class SmsProvBl extends SmsProvConfigDao {
    public SmsProvBl(RequestContext requestContext, DbContext dbContext) {
      super(requestContext, dbContext);
    }
  }

    private static class ContactDirBl extends ContactDirConfigDao {
        public ContactDirBl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }

    private static class TrustedCABl extends TrustedCADao {
        public TrustedCABl(RequestContext requestContext, DbContext dbContext) {
            super(requestContext, dbContext);
        }
    }
}
