/*
 * Exposes smart-card calls in the PC/SC style to Java as native methods on one object. The
 * constructor runs initLib on libPath before any other call can be made. Context and card handles
 * come back as long values and are passed into later calls, so SCardEstablishContext comes first
 * and SCardConnect needs its context.
 */
package welroren.smartcard.pcsc;

import java.text.ParseException;

import welroren.secsignerext.LibraryLoader;

public class Pcsc {

	/**
	 * Every public call is synchronized on this object, so two threads that share one Pcsc never
	 * run two of these calls at the same time.
	 */
	public synchronized native long SCardEstablishContext() throws ParseException;
	public synchronized native void SCardReleaseContext(long hContext) throws ParseException;
	public synchronized native long SCardConnect(long hContext, String szReader, long dwShareMode, long dwPreferredProtocols, long[] pdwActiveProtocol) throws ParseException;
	public synchronized native void SCardReconnect(long hCard, long dwShareMode, long dwPreferredProtocols, long dwInitialization, long[] pdwActiveProtocol) throws ParseException;
	public synchronized native void SCardDisconnect(long hCard, long dwDisposition) throws ParseException;
	public synchronized native String SCardListReaders(long hContext) throws ParseException;
	public synchronized native byte[] SCardTransmit(long hCard, long pioSendPci, byte[] pbSendBuffer) throws ParseException;
	public synchronized native byte[] SCardControl(long hCard, long dwControlCode, byte[] lpInBuffer) throws ParseException;
	public synchronized native byte[] SCardGetAttrib(long hCard, long dwAttrId) throws ParseException;
	public synchronized native byte[] SCardStatus(long hCard, long[] pdwState, long[] pdwProtocol) throws ParseException;
	public synchronized native void SCardBeginTransaction(long hCard) throws ParseException;

	private native void initLib(String libPath);
	
	public Pcsc(String libPath) {
		new LibraryLoader();
		initLib(libPath);
	}

}
