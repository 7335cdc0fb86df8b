package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wrapper of the data fields needed for processing the pis result of the pis.object.
 */
public class PaymentInitiationResponse {

    private String transactionId;
    private Map<String,Object> pisObject;
    private Map<String,Object> standingOrder;

    /**
     * The transaction id given here is what getPaymentId returns.
     */
    public PaymentInitiationResponse( //
            String ourTransactionId, //
            Map<String,Object> pisObject, //
            Map<String,Object> standingOrderInfo //
    ) {
        this.transactionId = ourTransactionId;
        this.pisObject = pisObject;
        this.standingOrder = standingOrderInfo;
    }

    public String getPaymentId() {
        return transactionId;
    }

    /**
     * Throws NullPointerException if pisObject is null.
     */
    public String getServiceType() {
        return (String) this.pisObject.get("serviceType");
    }

    /**
     * The payment at the given position of the payments list in the request.
     * 
     * @return the payment data set
     * @throws PortalException if no such payment is found
     */
    public Map<String,Object> getPayment(int idx) throws PortalException {
        if(this.pisObject != null) {
            try {
                Map<String,Object> req = ParamUtils.getMap(this.pisObject, new String[] {"request"});
                if(req != null) {
                    List<?> payments = ParamUtils.getList(req, "payments");
                    if(payments != null && idx >= 0 && idx < payments.size() && payments.get(idx) != null) {
                        return (Map<String,Object>) payments.get(idx);
                    }
                }
            }
            catch (IllegalArgumentException e) {
                throw new PortalException(e.getMessage(), e);
            }
        }
        throw new PortalException("No payment found in PIS object");
    }

    /**
     * Gives you the number of payment that is within this pis object.
     * 
     * @return the number of payments
     * @throws PortalException if no payments list is found
     */
    public int countPayments() throws PortalException {
        if(this.pisObject != null) {
            try {
                Map<String,Object> req = ParamUtils.getMap(this.pisObject, new String[] {"request"});
                if(req != null) {
                    // Unlike getPayment, this casts directly, so a non-list "payments" value
                    // throws ClassCastException.
                    List<?> payments = (List<?>) req.get("payments");
                    if(payments != null) {
                        return payments.size();
                    }
                }
            }
            catch (IllegalArgumentException e) {
                throw new PortalException(e.getMessage(), e);
            }
        }
        throw new PortalException("No payment found in PIS object");
    }

    /**
     * Use this iterator to walk through the payments list.
     * 
     * @return iterator over the payments, empty if there are none
     * @throws PortalException
     */
    public Iterator<?> iteratePayments() throws PortalException {
        if(this.pisObject != null) {
            try {
                Map<String,Object> req = ParamUtils.getMap(this.pisObject, new String[] {"request"});
                if(req != null) {
                    List<?> payments = (List<?>) req.get("payments");
                    if(payments != null) {
                        return payments.iterator();
                    }
                }
            }
            catch (IllegalArgumentException e) {
                throw new PortalException(e.getMessage(), e);
            }
        }
        return Collections.emptyIterator();
    }

    /**
     * Extract amount from the first payment in the list.
     * 
     * @return
     * @throws PortalException
     */
    public String getAmount() throws PortalException {
        return extractAmount(getPayment(0));
    }

    /**
     * Extract currency from the first payment in the list.
     * 
     * @return
     * @throws PortalException
     */
    public String getCurrency() throws PortalException {
        return extractCurrency(getPayment(0));
    }

    /**
     * Extract beneficiary name from the first payment in the list.
     * 
     * @return
     * @throws PortalException
     */
    public String getBeneficiaryName() throws PortalException {
        return extractBeneficiaryName(getPayment(0));
    }

    /**
     * Extract beneficiary account number / iban from the first payment in the list.
     * 
     * @return
     * @throws PortalException
     */
    public String getBeneficiaryAccount() throws PortalException {
        return extractBeneficiaryAccount(getPayment(0));
    }

    /**
     * Extract beneficiary bic from the first payment in the list.
     * 
     * @return
     * @throws PortalException
     */
    public String getBeneficiaryBic() throws PortalException {
        return extractBeneficiaryBic(getPayment(0));
    }

    /**
     * use this method when using the iterator on pis.object. It extracts values out of the individual payment data sets.
     * 
     * @return
     */
    public static String extractAmount( //
            Map<String,Object> payment //
    ) {
        // A missing "amount" map throws NullPointerException. A missing inner value gives the
        // string "null".
        return String.valueOf(((Map<String,Object>) payment.get("amount")).get("amount"));
    }

    /**
     * use this method when using the iterator on pis.object. It extracts values out of the individual payment data sets.
     * 
     * @return
     */
    public static String extractCurrency( //
            Map<String,Object> payment //
    ) {
        return String.valueOf(((Map<String,Object>) payment.get("amount")).get("currency"));
    }

    /**
     * use this method when using the iterator on pis.object. It extracts values out of the individual payment data sets.
     * 
     * @return
     */
    public static String extractBeneficiaryName( //
            Map<String,Object> payment //
    ) {
        // A missing key gives the string "null", never null.
        return String.valueOf(payment.get("beneficiaryName"));
    }

    /**
     * use this method when using the iterator on pis.object. It extracts values out of the individual payment data sets.
     * 
     * @return
     */
    public static String extractBeneficiaryAccount( //
            Map<String,Object> payment //
    ) {
        return String.valueOf(payment.get("beneficiaryAccountNumber"));
    }

    /**
     * use this method when using the iterator on pis.object. It extracts values out of the individual payment data sets.
     * 
     * @return
     */
    public static String extractBeneficiaryBic( //
            Map<String,Object> payment //
    ) {
        return String.valueOf(payment.get("beneficiaryAgentBic"));
    }

    /**
     * Looks for the first execution value in the standing order, either as firstExecution or as firstExecutionDate.
     * 
     * @return the value or null
     */
    private final Object findFirstExecution() {
        // "firstExecution" takes precedence over "firstExecutionDate" when both are set.
        if(this.standingOrder != null) {
            if(this.standingOrder.get("firstExecution") != null) {
                return this.standingOrder.get("firstExecution");
            }
            else if(this.standingOrder.get("firstExecutionDate") != null) {
                return this.standingOrder.get("firstExecutionDate");
            }
        }
        return null;
    }

    /**
     * The first execution date is one of the properties of a standingorder object.
     * 
     * @return null if not there, else just as we found it in the standing order object
     */
    public String getFirstExecution() {
        Object obj = findFirstExecution();
        if(obj != null) {
            return String.valueOf(obj);
        }

        return null;
    }

    /**
     * Formats the standing order first execution date with the given pattern.
     * 
     * @param datePattern
     * @return the formatted date, the unparsed value if it could not be parsed, or null if not there
     */
    public String formatFirstExecution( //
            String datePattern //
    ) {
        Object obj = findFirstExecution();
        if(obj != null) {
            Date standingOrderFirstExecution;
            if(obj instanceof Date) {
                standingOrderFirstExecution = (Date) obj;
            }
            else if(obj instanceof List<?>) {
                StringBuilder sb = new StringBuilder();
                for(Iterator<?> it = ((List<?>) obj).iterator(); it.hasNext();) {
                    String part = String.valueOf(it.next());
                    if(part.length() == 1) {
                        part = "0" + part;
                    }
                    sb.append(part);
                    if(it.hasNext()) {
                        sb.append("/");
                    }
                }

                try {
                    standingOrderFirstExecution = DateUtils.parseDate(sb.toString());
                }
                catch (Exception e) {
                    Log.exception(e);
                    // If parsing fails, the joined string is returned unformatted instead of
                    // throwing.
                    return sb.toString();
                }
            }
            else {
                String dateString = String.valueOf(obj);

                try {
                    standingOrderFirstExecution = DateUtils.parseDate(dateString);
                }
                catch (Exception e) {
                    Log.exception(e);
                    return dateString;
                }
            }

            // A new SimpleDateFormat is created on each call because that class is not
            // thread-safe.
            return new SimpleDateFormat(datePattern).format(standingOrderFirstExecution);
        }

        return null;
    }

    /**
     * Whether standing order data is present.
     * 
     * @return
     */
    public boolean hasStandingOrder() {
        return standingOrder != null;
    }

    /**
     * The recurrence of the standing order, taken from cycle or recurrence.
     * 
     * @return the value as found in the standing order, or null
     */
    public Object getRecurrence() {
        if(this.standingOrder != null) {
            // "cycle" takes precedence over "recurrence".
            if(this.standingOrder.get("cycle") != null) {
                return this.standingOrder.get("cycle");
            }
            else if(this.standingOrder.get("recurrence") != null) {
                return this.standingOrder.get("recurrence");
            }
        }
        return null;
    }

    /**
     * returns the recurrence as string.
     * 
     * @return
     */
    public String getRecurrenceString() {
        Object obj = getRecurrence();
        if(obj != null) {
            return String.valueOf(obj);
        }
        return null;
    }

    /**
     * Get the remitter account from the object directly.
     * 
     * @return the account number of the remitter as it is in the object
     * @throws PortalException in case the object could not be traversed properly
     */
    public String getRemitterAccountNumber() throws PortalException {
        // Reads remitterAccountNumber directly from the request, not from a payment. If it is
        // absent, this throws rather than returning null.
        if(this.pisObject != null) {
            try {
                Map<String,Object> req = ParamUtils.getMap(this.pisObject, new String[] {"request"});
                if(req != null) {
                    Object obj = req.get("remitterAccountNumber");
                    if(obj != null) {
                        return String.valueOf(obj);
                    }
                }
            }
            catch (IllegalArgumentException e) {
                throw new PortalException(e.getMessage(), e);
            }
        }
        throw new PortalException("No remitter account number found in PIS object");
    }
}
