package welroren.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Options of the desktop client, read from its properties file: the layout of its bean tables and
 * the OCSP settings. Missing keys give the defaults named at each getter.
 */
public class GeneralOptions {

    /**
     * Holds every key loaded so far. It is never cleared, so a key missing from a later stream
     * keeps its earlier value.
     */
    private final Properties properties = new Properties();

    public GeneralOptions() {
    }

    /**
     * Adds the options of a properties stream; later loads replace keys loaded before.
     */
    public void load(InputStream in) throws IOException {
        // Properties.load on a byte stream reads ISO 8859-1 with backslash escapes, not UTF-8.
        properties.load(in);
    }

    protected String get(String key) {
        String value = properties.getProperty(key);
        // A blank value counts as missing, so the getters fall back to their defaults. Other
        // values are trimmed, e.g. " 5 " gives "5".
        return null == value || value.trim().isEmpty() ? null : value.trim();
    }

    protected int getInt(String key, int defaultValue) {
        String value = get(key);
        // A value that is not a decimal int throws NumberFormatException instead of giving the
        // default.
        return null == value ? defaultValue : Integer.parseInt(value);
    }

    /** Key table.&lt;table&gt;.checkfield: the bean field of the check column, or null. */
    public String getTableCheckFieldName(String tableName) {
        return get("table." + tableName + ".checkfield");
    }

    /** Key table.&lt;table&gt;.checkfield.truevalue: the number that means checked, default 1. */
    public int getTableCheckFieldTrueValue(String tableName) {
        return getInt("table." + tableName + ".checkfield.truevalue", 1);
    }

    /** Key table.&lt;table&gt;.italicsfield: the bean field that shows a row in italics, or null. */
    public String getTableRowItalicsFieldName(String tableName) {
        return get("table." + tableName + ".italicsfield");
    }

    /** Key table.&lt;table&gt;.italicsfield.truevalue: the number that means italic, default 1. */
    public int getTableRowItalicsFieldTrueValue(String tableName) {
        return getInt("table." + tableName + ".italicsfield.truevalue", 1);
    }

    /** Key table.&lt;table&gt;.column.&lt;i&gt;: the bean field shown in column i (0-based). */
    public String getTableColumnName(String tableName, int column) {
        return get("table." + tableName + ".column." + column);
    }

    /** Key table.&lt;table&gt;.column.&lt;i&gt;.title: the column's header, default its field name. */
    public String getTableColumnDisplayName(String tableName, int column) {
        String title = get("table." + tableName + ".column." + column + ".title");
        // For example, table.users.column.0=name with no title key gives the header "name". With
        // neither key the result is null.
        return null == title ? getTableColumnName(tableName, column) : title;
    }

    /** Key ocsp.connecterror.retrymillis: how long a responder that failed to connect is skipped, default 60000. */
    public long getOcspConnectErrorRetryThresholdMillis() {
        String value = get("ocsp.connecterror.retrymillis");
        // Parsed as a long; a malformed number throws NumberFormatException, as in getInt.
        return null == value ? 60000L : Long.parseLong(value);
    }

    /** Key ocsp.readtimeout: read timeout of OCSP requests in milliseconds, default 30000. */
    public int getOcspReadTimeout() {
        return getInt("ocsp.readtimeout", 30000);
    }

    /** Key ocsp.timetolerance: accepted age of an OCSP response in seconds, default 30; 0 or less turns the check off. */
    public int getOcspTimeTolerance() {
        return getInt("ocsp.timetolerance", 30);
    }

    /** Key http.usejdkurlconnection: true makes OCSP requests through the JDK's URL connection. */
    public boolean isUseJdkUrlConnection() {
        // Only "true", in any case, gives true. A missing or blank key gives false.
        return Boolean.parseBoolean(get("http.usejdkurlconnection"));
    }
}
