package welroren.secsignersigg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.SecTranslation;
import welroren.bo.Text;

/**
 * Provides a service for handling text translations.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class TextTranslationService {

    @Inject
    private SecTranslationService translationDao;

    @Inject
    private TextService textDao;

    /**
     * Returns the text for the provided text id in the requested language.
     *
     * @param textId ID of the text to be displayed.
     * @param lang string representing the user's language.
     * @return the translated text for the provided text id in the requested language.
     * @throws ConfigException if an error occurs during the loading of translations.
     */
    public String translateText(Long textId, String lang) throws ConfigException {
        // Any failure, including no translation being found for the language, is reported as
        // ConfigException.
        try {
            SecTranslation criterion = new SecTranslation();
            criterion.setTextId(textId);
            // The language string is mapped to its numeric ID because translations are stored by
            // language ID.
            criterion.setLanguageId((long) LanguageMapper.toLanguageId(lang));
            return translationDao.refresh(criterion).getText();
        } catch (Exception e) {
            throw new ConfigException("Error while translating text id " + textId + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Creates a text with the provided translations and returns its ID.
     *
     * @param texts Map of texts i18n key and key value to be created.
     * @return The ID of the created Text object.
     * @throws CrudException if an error occurs during the creation of the text object.
     */
    public Long createText(Map<String, String> texts) throws CrudException {
        // The empty text row is inserted first so that its generated ID can be used as the key of
        // the translations.
        Text text = new Text();
        textDao.save(text);
        // If a translation insert fails, the text row already inserted is not removed here.
        saveTranslations(text.getId(), texts);
        return text.getId();
    }

    /**
     * Saves a map of translations for a specific text ID.
     *
     * @param textId the text ID.
     * @param translations a map containing the translations.
     * @throws CrudException if an error occurs during the translations saving.
     */
    private void saveTranslations(Long textId, Map<String, String> translations) throws CrudException {
        // One translation row is written per map entry, keyed by the language ID of the entry key.
        for (Map.Entry<String, String> entry : translations.entrySet()) {
            String trans = entry.getValue();
            int lang = LanguageMapper.toLanguageId(entry.getKey());
            SecTranslation toInsert = new SecTranslation();
            toInsert.setTextId(textId);
            toInsert.setLanguageId((long) lang);
            toInsert.setText(trans);
            try {
                translationDao.save(toInsert);
            } catch (CrudException e) {
                // Rethrown with a message prefix to mark that the failure happened while inserting
                // a translation.
                throw new CrudException("Cannot insert translation:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Loads the translations for the provided text ID.
     *
     * @param textId ID of the text to load the translations for.
     * @return a map of translations, where each element's key is the language name and the value is the text.
     * @throws ConfigException if no translations are found.
     * @throws CrudException if an error occurs during the loading of translations.
     */
    public Map<String, String> loadTranslations(Long textId) throws ConfigException, CrudException {
        SecTranslation criterion = new SecTranslation();
        criterion.setTextId(textId);
        List<SecTranslation> texts = translationDao.findByExample(criterion);
        // An empty result is treated as an error, so callers never receive an empty map.
        if (!texts.isEmpty()) {
            Map<String, String> translations = new HashMap<>();
            for (SecTranslation text : texts) {
                // Language IDs are mapped back to names so the keys match the format accepted by
                // createText.
                String language = LanguageMapper.toTag(text.getLanguageId().intValue());
                String value = text.getText();
                // If two rows map to the same language name, the later row overwrites the earlier
                // one.
                translations.put(language, value);
            }
            return translations;
        } else {
            throw new ConfigException("Error while fetching translations: no results found for " + criterion);
        }

    }
}
