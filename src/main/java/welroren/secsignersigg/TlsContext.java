package welroren.secsignersigg;

/**
 * State of one TLS connection that the parsing of later handshake messages depends on: the
 * negotiated protocol minor version and cipher suite.
 */
class TlsContext {

    private int minorVersion;
    private int cipherSuite;

    /**
     * @param minorVersion int, 3 = TLS 1.2, 4 = TLS 1.3
     * @param cipherSuite  int, the cipher suite chosen in the server hello
     */
    public TlsContext(int minorVersion, int cipherSuite) {
        this.minorVersion = minorVersion;
        this.cipherSuite = cipherSuite;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getCipherSuite() {
        return cipherSuite;
    }

    /**
     * True for the TLS 1.2 ECDHE suites (0xC0xx and 0xCCA8/0xCCA9), whose client key exchange
     * carries an EC point with a one-byte length; the RSA suites carry the encrypted pre-master
     * secret with a two-byte length.
     */
    public boolean isEcdhe() {
        // Example: 0xC02F & 0xff00 = 0xC000 gives true; 0x009C gives false.
        return (cipherSuite & 0xff00) == 0xc000 || cipherSuite == 0xcca8 || cipherSuite == 0xcca9;
    }
}
