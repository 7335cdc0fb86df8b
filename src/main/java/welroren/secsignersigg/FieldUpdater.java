/*
 * Saves a form field first, then stamps each option with the id the field holds after that save
 * and saves all options in one batch.
 */
package welroren.secsignersigg;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.Field;
import welroren.forms.bo.FieldOption;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class FieldUpdater {

    @Inject
    private FieldRepository fieldValidator;

    @Inject
    private FieldOptionRepository optionSaver;

    public Field updateField(@NotNull Field field, @Nullable List<FieldOption> options) throws CrudException {
        fieldValidator.save(field);
        // A null options list saves only the field and leaves the options untouched.
        if (options != null) {
            // This runs after the field save, so the id is read from the saved field; an empty
            // list still reaches saveAll.
            options.forEach(fieldOption -> fieldOption.setFieldId(field.getId()));
            optionSaver.saveAll(options);
        }
        return field;
    }
}
