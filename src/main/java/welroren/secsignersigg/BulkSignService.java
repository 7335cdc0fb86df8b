package welroren.secsignersigg;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.BulkSignProcess;

/**
 * Interface for the bulk sign service
 */
public interface BulkSignService {

    /**
     * Starts a bulk sign process
     *
     * @param documents       the documents to sign
     * @param asyncProcessing whether to process the documents asynchronous
     * @throws ParseException  If reading a document returned data with wrong types
     * @throws IOException     when loading data out of a file fails
     * @throws PortalException If an error occurs during the bulk sign
     * @throws SQLException    If a database access fails
     */
    void bulkSign(List<DocumentContent> documents, Boolean asyncProcessing) throws ParseException, IOException, PortalException, SQLException, QueryException;

    /**
     * Fetches all entries of a table
     *
     * @param tableName Name of the table to retrieve data from
     * @return A HashMap with the column name as key and the values as a List
     * @throws SQLException    If a database access fails
     * @throws ConfigException If reading a config value fails
     * @throws PortalException If loading the values fails
     */
    @NotNull
    Map<String, List<String>> loadFieldValues(String tableName) throws SQLException, ConfigException, PortalException;

    /**
     * Reads all fields out of a pdf and saves each keyword in a list
     *
     * @param pdf The content of the pdf file as a string
     * @return Map containing titles and values
     * @throws PortalException thrown if reading the pdf went wrong
     */
    @NotNull
    Map<String, List<String>> loadPdfFields(String pdf) throws PortalException;

    /**
     * Transforms a table from the DB into a double entry table
     *
     * @param table SQL Table to be transformed
     * @return Transformed table
     * @throws PortalException thrown if the transformation goes wrong
     */
    @NotNull
    Map<String, List<String>> transformFields(Map<String, List<String>> table) throws PortalException;

    /**
     * Process a batch of users
     *
     * @param users        the users
     * @param status       the batch status
     * @param archive      the document
     * @param page         the page
     * @param preview      the preview
     * @param signManually checks if user wants to sign manually
     * @throws PortalException that something went wrong
     */
    void processBatch(Map<String, List<String>> users, BulkSignBatch.Status status, DocumentContent archive, String page, String preview, Boolean signManually) throws PortalException, SQLException, QueryException;

    /**
     * Stores the current settings
     *
     * @param fields Details about the process
     * @throws PortalException thrown if anything fails
     */
    void storeSettings(Map<String, Object> fields) throws PortalException, SQLException, QueryException;

    /**
     * Creates a new Bulk Sign Process
     *
     * @param userID the users id
     * @throws PortalException that something went wrong
     * @throws ConfigException thrown when a config couldn't be loaded
     */
    BulkSignProcess getProcess(Long userID) throws ConfigException, SQLException, QueryException, PortalException, CloneNotSupportedException;
    
    /**
     * Assigns a process to a user
     *
     * @param proc
     * @param userId
     * @throws SQLException
     * @throws ConfigException
     * @throws ValidationException2
     */
    void assignProcess(Long proc, Long userId) throws SQLException, ConfigException, ValidationException2;

    /**
     * Get the BulkSignProcess of the given user
     *
     * @throws ConfigException
     * @throws SQLException
     * @throws QueryException
     * @throws PortalException
     */
    BulkSignProcess findProcess(Long userID) throws QueryException, SQLException, ConfigException, PortalException;

    /**
     * Handles an error of the process
     *
     * @param exc    The error
     * @param userId The id of the user
     */
    void handleError(PortalException exc, Long userId);

    /**
     * Saves the given process
     *
     * @param process
     */
    void saveProcess(BulkSignProcess process) throws PortalException;

    /**
     * Starts a process
     *
     * @param activeProcess id of process
     */
    void startProcess(Long activeProcess, Long userID) throws ConfigException, SQLException, QueryException, PortalException;

    /**
     * Cancels all Threads that are currently waiting for a task
     */
    void cancelAll();

    /**
     * Reset bulkSignProcess
     */
    void reset();

    /**
     * Get current status
     *
     * @return the current status
     */
    Map<String, Object> getStatus();
}
