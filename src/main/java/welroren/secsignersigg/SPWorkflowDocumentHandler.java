package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The REST resource SPWorkflowDocument: POST .../SPWorkflowDocument uploads the documents of the
 * body's "documents" (each "name" and Base64 "content") into the portfolio "portfolioid", or into
 * a new one (createPortfolioDocuments); DELETE .../SPWorkflowDocument/&lt;document ids&gt; deletes
 * documents (deleteWorkflowPortfolioDocuments).
 */
public class SPWorkflowDocumentHandler extends SignaturePortalPage {

    @Override
    protected Set<Integer> getAllowedStates() {
        // GET is not allowed on this resource.
        return Set.of(POST, DELETE);
    }

    @Override
    protected void handlePost(RequestContext ctx, Connection connection) throws SQLException, ConfigException, PortalException {
        List<DocumentContent> documents = new ArrayList<>();
        // Every document is decoded into memory first, then all are created in one call.
        for (Map<String, Object> document : ParamUtils.<Map<String, Object>>getList(getBody(), "documents")) {
            documents.add(new DocumentContent(Base64Codec.decode(ParamUtils.getString(document, "content")), ParamUtils.getString(document, "name")));
        }
        // A missing portfolioid lets createPortfolioDocuments make a new portfolio.
        result = createPortfolioDocuments(null, getLongParam("portfolioid"), null, null, null, documents, null, ctx, connection);
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection connection) throws SQLException, ConfigException, PortalException {
        // No ids are read here; passing null leaves selecting the documents to
        // deleteWorkflowPortfolioDocuments.
        deleteWorkflowPortfolioDocuments(null, ctx, connection);
    }
}
