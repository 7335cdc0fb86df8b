package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Klasse für die Verschlüsselten Erweiterungen (EncryptedExtensions) der TLS Version 1.3
 */
class TlsEncryptedExtensions extends TlsHandshakeMessage {

    /**
     * TLS extension type: server_name
     */
    private static final int EXTENSION_TYPE_SERVER_NAME = 0x0000;

    /**
     * TLS extension type: supported_groups (was previously named elliptic curves)
     */
    private static final int EXTENSION_TYPE_SUPPORTED_GROUPS = 0x000a;

    /**
     * TLS extension type: application layer protocol negotiation
     */
    private static final int EXTENSION_TYPE_APPLICATION_LAYER_PROTOCOL_NEGOTIATION = 0x0010;

    /**
     * TLS extension type: early data
     */
    static final int EXTENSION_TYPE_EARLY_DATA = 0x002a;

    // The server name contained in the EncryptedExtensions.
    private String name;
    /**
     * Raw ALPN protocol name bytes. When non-null, encode writes them as a one-entry protocol list
     * with a single length byte.
     */
    private byte[] alpn;

    /**
     * Constructor
     * @param name String, der Name des Servers
     * @param alpn byte[], gesetzte Applikationsprotokolls
     */
    public TlsEncryptedExtensions(String name, byte[] alpn) {
        this.name = name;
        this.alpn = alpn;
    }

    /**
     * Constructor
     * Serialisiert den Data-Array in entsprechende variablen.
     *
     * @param data byte[], Zahlen Array um schrittweise einzelne types her zu nehmen und in Entsprechende Variablen zu speichern
     * @throws TlsException
     */
    public TlsEncryptedExtensions(byte[] data) throws TlsException {
        // The enclosed message is encoded as a list of extensions.
        if (data == null || data.length < 2) {
            throw new TlsException("EOF when reading TLS encrypted extensions.");
        }
        // Two-byte big-endian length of the whole extension list. It counts bytes, not extensions,
        // and each loop pass subtracts 4 plus the extension length from it.
        int alExtensionsCount = (data[0] & 0xff) << 8 | data[1] & 0xff;
        int index = 2;
        // The declared list length must fit in what follows the two length bytes, so a truncated
        // message is rejected before any extension is read.
        if (alExtensionsCount > data.length - index) {
            throw new TlsException("Length of TLS encrypted extensions " + alExtensionsCount + " exceeds message length.");
        }
        while (alExtensionsCount > 0) {
            // Each extension starts with a 4-byte header, two bytes of type and two of length, so
            // at least 4 bytes must remain.
            if (index + 4 > data.length) {
                throw new TlsException("EOF when reading extension header of TLS encrypted extensions.");
            }
            final int type = (data[index] & 0xff) << 8 | data[index + 1] & 0xff;
            final int extLength = (data[index + 2] & 0xff) << 8 | data[index + 3] & 0xff;
            final int extEnd = index + 4 + extLength;
            if (extEnd > data.length) {
                throw new TlsException("Extension length " + extLength + " exceeds length of TLS encrypted extensions.");
            }
            switch (type) {

                // Server Name: The hostname is contained in the HandshakeExtension. Since the hostname might contain UTF-8, String must receive it in UTF-8.
                case EXTENSION_TYPE_SERVER_NAME:
                    // Five bytes or fewer cannot hold the list length plus one name entry header,
                    // so such a server_name extension is skipped without any error.
                    if (extLength > 5) {
                        // total length of list of server names: data[index+4..5].
                        final int serverNameListCount = (data[index + 4] & 0xff) << 8 | data[index + 5] & 0xff;
                        if (serverNameListCount > extLength - 2) {
                            throw new TlsException("Server name list length " + serverNameListCount
                                    + " exceeds extension length " + extLength + ".");
                        }
                        int p = 0;
                        while (p < serverNameListCount) {
                            // Each entry needs 3 header bytes, one name type and two length, ahead
                            // of its name, which is why the bound is index + 9 + p.
                            if (index + 9 + p > extEnd) {
                                throw new TlsException("EOF when reading server name in TLS encrypted extensions.");
                            }
                            // Name Type: data[index+6]
                            if (data[index + 6 + p] != 0) {
                                throw new TlsException("Unknown name type " + data[index + 6 + p] + ". Encrypted extensions="
                                        + FingerprintFormatter.format(data));
                            } else {
                                // Name type is host_name -> parse name.
                                final int serverNameLen = (data[index + 7 + p] & 0xff) << 8 | data[index + 8 + p] & 0xff;
                                // The name must end inside this extension, not merely inside the
                                // message, so the bound is extEnd.
                                if (serverNameLen > extEnd - (index + 9 + p)) {
                                    throw new TlsException("Server name length " + serverNameLen
                                            + " exceeds extension length " + extLength + ".");
                                }
                                final byte[] snBytes = new byte[serverNameLen];
                                System.arraycopy(data, index + 9 + p, snBytes, 0, serverNameLen);
                                try {
                                    final String serverName = new String(snBytes, StandardCharsets.UTF_8);
                                    // Only the first host name is kept. Later names, or a name
                                    // already given to the constructor, are logged and dropped.
                                    if (null != this.name) {
                                        Log.warn("TLS encrypted extensions contains more than one DNS name. Ignoring " + serverName);
                                    } else {
                                        this.name = serverName;
                                    }
                                } catch (Exception e) {
                                    throw new TlsException(e.toString(), e);
                                }
                                // Advances past the entry: 3 header bytes plus the name. A 4-byte
                                // name advances p by 7.
                                p += 3 + serverNameLen;
                            }
                        }
                    }
                    break;

                // Supported Groups (was supported Elliptic Curves) is ignored.
                case EXTENSION_TYPE_SUPPORTED_GROUPS:
                    Log.debug("Received supported_groups in TLS 1.3 server's EncryptedExtensions ignored.");
                    break;
                default:
                    Log.debug("Received unknown extension type in TLS 1.3 server's EncryptedExtensions: " + type);
            }
            // The extension length decides the step for every type, including ignored and unknown
            // ones, so unknown extensions are skipped safely.
            index += extLength + 4;
            alExtensionsCount -= extLength + 4;
        }
    }

    /**
     * Schreibt die Verschlüsselten Extensions Daten-Array (zusammengefasste Daten inkl. Header)
     * @param out OutputStream
     */
    public void encode(OutputStream out) throws IOException {
        // The handshake header is the type byte, then a 3-byte body length, then the body.
        out.write(8);//Handshake Type 8 für encrypted extensions

        int fullLength = 0;
        //Name
        byte[] eeData = null;
        if (name != null) {
            int dataLength = 0;

            // dataLength counts the bytes after the list length: 2 for the name length, 1 for the
            // type, plus the name. For "a.de" that is 7, so the extension length becomes 9.
            byte[] serverNameBytes = name.getBytes(StandardCharsets.UTF_8);
            // Länge des Names und type Daten
            dataLength += 2 + 1 + serverNameBytes.length;

            ByteArrayOutputStream eeBytes = new ByteArrayOutputStream();

            // Extensions Type
            eeBytes.write(EXTENSION_TYPE_SERVER_NAME >> 8 & 0xff);
            eeBytes.write(EXTENSION_TYPE_SERVER_NAME & 0xff);

            // Länge des Extension
            eeBytes.write((dataLength + 2) >> 8 & 0xff);
            eeBytes.write((dataLength + 2) & 0xff);

            // Server Name List Data
            eeBytes.write(dataLength >> 8 & 0xff);
            eeBytes.write(dataLength & 0xff);

            // TLS-serve Name Type host_name: 0
            eeBytes.write(0);

            // ServerName
            eeBytes.write(serverNameBytes.length >> 8 & 0xff);
            eeBytes.write(serverNameBytes.length & 0xff);
            eeBytes.write(serverNameBytes);
            eeData = eeBytes.toByteArray();
            fullLength += eeData.length;
        }

        byte[] alpnData = null;
        if (this.alpn != null) {
            // The protocol list holds one entry, a length byte plus the name. The length byte
            // keeps only the low 8 bits, so names are expected to be at most 255 bytes.
            int prefixedAlpnLen = 1 + this.alpn.length;
            ByteArrayOutputStream eeBytes = new ByteArrayOutputStream();
            // The ALPN type 0x0010 fits in the low byte, so the high byte is written as 0 and the
            // low byte written as is.
            eeBytes.write(0);
            eeBytes.write(EXTENSION_TYPE_APPLICATION_LAYER_PROTOCOL_NEGOTIATION);
            eeBytes.write((prefixedAlpnLen + 2) >> 8 & 0xff);
            eeBytes.write((prefixedAlpnLen + 2) & 0xff);
            eeBytes.write(prefixedAlpnLen >> 8 & 0xff);
            eeBytes.write(prefixedAlpnLen & 0xff);
            eeBytes.write(this.alpn.length & 0xff);
            eeBytes.write(this.alpn);
            alpnData = eeBytes.toByteArray();
            fullLength += alpnData.length;
        }

        // fullLength is the handshake body length, which includes the 2-byte extensions length.
        // The list length written below excludes those 2 bytes.
        fullLength += 2; //für length field

        ByteArrayOutputStream eeBytes = new ByteArrayOutputStream();
        // Länge aller Extensions (ohne das length field)
        eeBytes.write((fullLength - 2) >> 8 & 0xff);
        eeBytes.write((fullLength - 2) & 0xff);

        if (eeData != null) {
            eeBytes.write(eeData);
        }

        if (alpnData != null) {
            eeBytes.write(alpnData);
        }

        // The 3-byte body length comes before the body. With no name and no ALPN the body is just
        // 00 00 and the length is 2.
        out.write(fullLength >> 16 & 0xff);
        out.write(fullLength >> 8 & 0xff);
        out.write(fullLength & 0xff);
        out.write(eeBytes.toByteArray());
    }
}
