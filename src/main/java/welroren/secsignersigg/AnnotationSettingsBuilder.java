/*
 * Builds maps of signature-annotation settings for an organisation. Each SigAnnotation fetched
 * from AnnotationService is turned into a map with BaseDao.toMap. The settings stored under the
 * type number plus 1000 are attached to it under "externalannotsettings". buildAnnotationSettings
 * covers every type in AnnotationTypeUtil.TYPES for a workflow context and keys the result by the
 * type as a string. buildAnnotationSettingsForType does the same for one type, without a context.
 * getWorkflowConf only passes the call through to WorkflowConfigService.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class AnnotationSettingsBuilder {

    @Inject
    private WorkflowConfigService workflowConfigService;

    @Inject
    private AnnotationService annotationService;

    @NotNull
    public WorkflowConf getWorkflowConf(Long orguuid)
        throws PortalException {
        return workflowConfigService.getConfig(orguuid);
    }

    /**
     * forEdit flips the third toMap flag for each main entry, while external entries here always
     * get false; the result holds one entry per element of TYPES plus, optionally, key "24".
     */
    public Map<String, Object> buildAnnotationSettings(
        WorkflowContext context, boolean forEdit, boolean addExistingPados, Long orguuid
    ) {
        Map<String, Object> result = new HashMap<>();

        // Memoises per converted type, so two entries of TYPES that convert to the same settings
        // type load the context settings only once and share the same SigAnnotation.
        Map<Integer, SigAnnotation> settings = new HashMap<>();
        for (int annotationType : AnnotationTypeUtil.TYPES) {
            int converted = AnnotationTypeUtil.toSettingsType(annotationType);

            SigAnnotation sigAnnotation =
                settings.computeIfAbsent(
                    converted,
                    t -> annotationService.getAnnotationForContext(converted, context, orguuid)
                );

            Map<String, Object> annotationJson =
                BaseDao.toMap(sigAnnotation, false, !forEdit);

            // External settings sit at 1000 plus the converted type, e.g. converted 3 gives 1003,
            // and are fetched without the workflow context.
            int externalAnnotationType = 1000 + converted;
            SigAnnotation externalAnnotationSettings =
                annotationService.getAnnotation(externalAnnotationType, orguuid);
            Map<String, Object> externalAnnotationJson =
                BaseDao.toMap(externalAnnotationSettings, false, false);
            annotationJson.put("externalannotsettings", externalAnnotationJson);

            // Keyed by the unconverted type, so two types sharing a converted type still get
            // separate entries with equal content.
            result.put(String.valueOf(annotationType), annotationJson);
        }

        String existingPadoKey = String.valueOf(24);
        // Added only when requested and the loop produced no "24" entry; the settings of type 6
        // then fill that key, with no "externalannotsettings" inside.
        if (addExistingPados && !result.containsKey(existingPadoKey)) {
            SigAnnotation padoSettings =
                annotationService.getAnnotation(6, orguuid);
            Map<String, Object> padoJson =
                BaseDao.toMap(padoSettings, false, false);
            result.put(existingPadoKey, padoJson);
        }

        return result;
    }

    /**
     * Unlike the loop, this reads settings without a workflow context and applies !forEdit to the
     * external map as well.
     */
    public Map<String, Object> buildAnnotationSettingsForType(int annotationType, boolean forEdit, Long orguuid) {
        int converted = AnnotationTypeUtil.toSettingsType(annotationType);

        SigAnnotation sigAnnotationSettings =
            annotationService.getAnnotation(converted, orguuid);
        Map<String, Object> result = BaseDao.toMap(sigAnnotationSettings, false, !forEdit);

        int externalAnnotationType = 1000 + converted;
        SigAnnotation externalAnnotationSettings = annotationService.getAnnotation(externalAnnotationType, orguuid);
        Map<String, Object> externalAnnotations =
            BaseDao.toMap(externalAnnotationSettings, false, !forEdit);
        result.put("externalannotsettings", externalAnnotations);

        return result;
    }

}
