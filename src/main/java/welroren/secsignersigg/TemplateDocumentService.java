/*
 * Loads, filters, caches and updates workflow document templates and their access entries through
 * the injected DAOs. Template lists are cached per user and workflow type under a key that the
 * find and cache methods build the same way, and the cache is cleared per org.
 * getTemplatesForWorkflow builds on listTemplates and getTemplateAccess. getTemplatePdf and
 * getTemplate build on loadTemplate, which either reads the stored content or runs a filtered
 * lookup without it.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.Workflow;
import welroren.secsignerext.FileUtils;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class TemplateDocumentService {

    @Inject
    private ApplicationSession context;

    @Inject
    private WorkflDocTmpltDao templateDao;

    @Inject
    private WorkflDocAccessDao accessDao;

    /**
     * Tries to find the cached templates for the given user and workflow type
     *
     * @param userId     the ID of the user
     * @param workflType the workflow type
     * @return the cached list of templates
     */
    public Optional<TemplateList> findTemplates(Long userId, String workflType) {
        // Reads the session-scoped cache for this class with the same key cacheTemplates builds,
        // so workflow type and user must match exactly for a hit.
        return CacheFactory.getInstance()
                .getCache(getClass(), context, String.class, TemplateList.class)
                .find(CacheMap.buildKey("TemplatesForUserIdId", workflType, userId));
    }

    /**
     * Caches the given workflow templates for the given user and workflow type
     *
     * @param userId     the ID of the user
     * @param workflType the workflow type
     * @param templates  the templates to store in cache
     * @param duration   the duration to store the templates in cache
     */
    public void cacheTemplates(Long userId, String workflType, List<Workflow> templates, long duration) {
        // Only a null list is skipped; an empty list still goes through fromWorkflows and put.
        if (templates == null) {
            return;
        }
        CacheFactory.getInstance()
                .getCache(getClass(), context, String.class, TemplateList.class)
                .put(CacheMap.buildKey("TemplatesForUserIdId", workflType, userId),
                        TemplateList.fromWorkflows(templates), duration);
    }

    /**
     * Clear the cached lists of templates.
     *
     * @throws PortalException if resolving the cache fails
     */
    public void clearTemplateCache() throws PortalException {
        // Clears by the session's org ID and this class rather than by key, so no single user's
        // entry is targeted.
        CacheFactory.getInstance()
                .clearCache(context.getOrgId(), getClass(), String.class, TemplateList.class);
    }

    /**
     * Loads the template with content, reads its bytes with Integer.MAX_VALUE as the limit and
     * parses them as a workflow PDF; a missing template ends in getTemplate's not-found exception.
     */
    public PdfDocument getTemplatePdf(Long templateId) throws PortalException, SQLException, ConfigException, CrudException {
        WorkflDocTmplt template = getTemplate(templateId, true);

        byte[] bytes;
        try {
            bytes = WorkflDocumentDao2.readContent(template, Integer.MAX_VALUE);
        } catch (Exception ex) {
            // Any failure of the read, checked or not, is wrapped in a ConfigException naming the
            // template ID.
            throw new ConfigException("Could not read the template document with ID "
                    + template.getId() + " to parse a PDF document from it: " + ex.getMessage(), ex);
        }

        return AbstractPortfolioWorkflowBuilder.parseWorkflowPdf(bytes);
    }

    /**
     * Returns the workflow's templates in workflowDocIndex order that pass three checks in turn;
     * each kept item gets its access entry attached when one exists.
     */
    public List<WorkflDocTmplt> getTemplatesForWorkflow(Workflow workflow)
            throws SQLException, PortalException, CrudException {
        List<WorkflDocTmplt> templates = listTemplates(workflow.getId(), true);
        List<WorkflDocTmplt> workflTemplates = new ArrayList<>();

        for (WorkflDocTmplt item : templates) {
            // An item has content if either the inline document or a stored file name is set; it
            // is dropped only when both are null.
            if (item.getDocument() == null && item.getDocStoredFileName() == null) {
                Log.warn("Found workflow template document with ID '" + item.getId()
                        + "' which does not have a document. Will not add it into the workflow.");
                continue;
            }
            // The item is kept when at least one of the use and sign flags is true.
            if (!BooleanUtil.isTrue(item.getUseInWorkflow()) && !BooleanUtil.isTrue(item.getSignInWorkflow())) {
                Log.warn("Found workflow template document with ID '" + item.getId()
                        + "' which shall not be used or signed in workflow. Will not add it into the workflow.");
                continue;
            }
            WorkflDocAccess access = getTemplateAccess(item.getId());
            // Without an access entry the item is kept, even in a restricted workflow.
            if (access != null) {
                // Access rights only filter restricted workflows: for example canUse false and
                // canSign true still keeps the item, and in an unrestricted workflow the entry is
                // attached whatever it allows.
                if (BooleanUtil.isTrue(workflow.getRestricted())) {
                    if (!access.canUse() && !access.canSign()) {
                        Log.warn("Found workflow template document with ID '" + item.getId()
                                + "' which shall not be used or signed in workflow. Will not add it into the workflow.");
                        continue;
                    }
                }
                item.setDocAccess(access);
            }
            workflTemplates.add(item);
        }
        return workflTemplates;
    }

    /**
     * Turns a null from loadTemplate into the REST not-found exception, so callers never get null
     * back.
     */
    public WorkflDocTmplt getTemplate(Long templateDocumentId, boolean withContent)
            throws SQLException, PortalException, ConfigException, CrudException {
        WorkflDocTmplt tmplt = loadTemplate(templateDocumentId, withContent);
        if (tmplt == null) {
            throw AbstractRestHandler.notFoundException("workflow template document", (Object) templateDocumentId);
        }
        return tmplt;
    }

    /**
     * With documents, loads the row by ID after refreshing the DAO connection and fills in the
     * bytes from readContent; without them, it queries by example under the WorkflDocTmpltQuery
     * filter and allows at most one row.
     */
    public WorkflDocTmplt loadTemplate(Long templateDocumentId, boolean withDocuments) throws ConfigException, SQLException, CrudException {
        if (withDocuments) {
            templateDao.refreshConnection();
            WorkflDocTmplt tmplt = templateDao.findById(templateDocumentId);
            try {
                byte[] byteDocument = WorkflDocumentDao2.readContent(tmplt, Integer.MAX_VALUE);
                tmplt.setDocument(byteDocument);
            } catch (ConfigException ex) {
                // Keeps the original error code and adds the template ID to the message.
                throw new ConfigException(ex.getCode(),
                        "Could not read the template document with ID "
                                + tmplt.getId() + ": " + ex.getMessage(), ex);
            }
            return tmplt;
        } else {
            WorkflDocTmplt query = WorkflDocTmpltQuery.createFilter();
            WorkflDocTmplt filter = new WorkflDocTmplt();
            filter.setId(templateDocumentId);
            filter.setFilter(query);
            List<WorkflDocTmplt> documents = templateDao.findByExample(filter);
            if (documents.isEmpty()) {
                return null;
            }
            // More than one row for a single ID is reported as a ConfigException rather than one
            // being picked.
            if (documents.size() > 1) {
                throw new ConfigException(115, "Found " + documents.size()
                        + " instances of WorkflDocTmplt in database for ID '" + templateDocumentId + "'. Must be exactly 1.");
            }
            return documents.get(0);
        }
    }

    /**
     * Looks up the access entry by document ID: a null ID gives a 400, no entry returns null, and
     * more than one entry gives a 500.
     */
    public WorkflDocAccess getTemplateAccess(Long templateDocumentId) throws PortalException, SQLException, CrudException {
        if (templateDocumentId == null) {
            throw new PortalException("Cannot get workflow template document access entry. The "
                    + "workflow template document ID is null.", 400);
        }
        WorkflDocAccess example = new WorkflDocAccess();
        example.setDocumentId(templateDocumentId);
        List<WorkflDocAccess> list = accessDao.findByExample(example);

        if (list.isEmpty()) {
            return null;
        }
        if (list.size() != 1) {
            throw new PortalException("Found " + list.size() + " workflow template doc access entries "
                    + "for ID. Must be exactly 1! (workflDocTmpltId=" + templateDocumentId + ")",
                    500);
        }
        return list.get(0);
    }

    /**
     * updateMatching takes the match filter first and the values second, so document selects the
     * rows and template supplies the new values; the count of updated rows is discarded.
     */
    public void updateTemplate(WorkflDocTmplt template, WorkflDocTmplt document) throws CrudException {
        templateDao.updateMatching(document, template);
    }

    /**
     * Writes new content wherever the row keeps it and records its size; both arguments must be
     * non-null.
     */
    public void updateTemplateDocument(Long templateDocumentId, byte[] documentData)
            throws ConfigException, IOException, SQLException, CrudException {

        if (templateDocumentId == null) {
            throw new ConfigException("Cannot update document data in workflow document. Workflow document ID is null.");
        }

        if (documentData == null) {
            throw new ConfigException("Cannot update document data in workflow document. Document data is null.");
        }

        WorkflDocTmplt doc = templateDao.findById(templateDocumentId);
        WorkflDocTmplt filter = new WorkflDocTmplt();
        filter.setId(templateDocumentId);
        WorkflDocTmplt values = new WorkflDocTmplt();
        // The size is the byte length, for example 2048 bytes gives documentSize 2048, and it is
        // set in both branches.
        values.setDocumentSize((long) documentData.length);
        String filename = doc.getDocStoredFileName();
        // A row with a stored file name keeps its content on disk. The file is overwritten before
        // the row update, and the inline document column is set to null, so the content lives in
        // one place only.
        if (null != filename) {
            FileUtils.writeFile(filename, documentData);
            values.setNullFields(new String[]{"document"});
        } else {
            // Otherwise the bytes go inline and docStoredFileName is set to null, the mirror of
            // the other branch.
            values.setDocument(documentData);
            values.setNullFields(new String[]{"docStoredFileName"});
        }
        long count;
        try {
            // The filter matches by ID alone, so any count other than one updated row is an error;
            // a CrudException is rewrapped as a ConfigException.
            count = templateDao.updateMatching(filter, values);
        } catch (CrudException ex) {
            throw new ConfigException("Cannot update the document in template document: " + ex.getMessage(), ex);
        }
        if (1L != count) {
            throw new ConfigException("Could not update the document in template document "
                    + doc.getId() + ". Updated " + count + " rows instead of 1.");
        }
    }

    /**
     * Declared non-null. Rows are ordered by workflowDocIndex ascending; without documents the
     * WorkflDocTmpltQuery filter is attached, and with documents no filter is set.
     */
    @NotNull
    public List<WorkflDocTmplt> listTemplates(Long workflowId, boolean withDocuments)
            throws CrudException {
        WorkflDocTmplt filter = new WorkflDocTmplt();
        filter.setWorkflowId(workflowId);
        filter.setOrderBy("workflowDocIndex ASC");
        if (!withDocuments) {
            filter.setFilter(WorkflDocTmpltQuery.createFilter());
        }
        return templateDao.findByExample(filter);
    }

}
