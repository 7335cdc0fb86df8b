/*
 * Fulfills Stripe checkout sessions asynchronously on one lazily started background thread.
 * `enqueue` creates and starts the worker on the first call, then hands session IDs to a blocking
 * queue. `run` takes IDs one at a time. For each ID it opens a connection, looks up the stored
 * transaction and re-reads the checkout session from Stripe. If the session is complete, paid and
 * not yet fulfilled, any purchased contingent package is turned into a user contingent package for
 * the tenant or the buyer. It then records the session state and commits. Each entry gets its own
 * connection and transaction, and a failure rolls back only that entry.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.StripeTACntngnt;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntPckg;

/**
 * The Queue of Stripe Transactions that need to be fulfilled in
 * an asynchronous process.
 * 
 * 
 */
public final class StripeFulfillmentQueue extends Thread {
	
	/*------------------[  SINGLETON INSTANCE  ]------------------*/
	
	private static StripeFulfillmentQueue instance;

	/**
	 * The queue is unbounded, so `offer` succeeds unless it already holds Integer.MAX_VALUE
	 * entries.
	 */
	private BlockingQueue<String> queue;
	
    private StripeFulfillmentQueue() {
        queue = new LinkedBlockingQueue<>();
        setName("Stripe-Fulfillment-Queue" + ThreadNameUtils.objectId(this)
                + '>' + ThreadNameUtils.instanceName());
    }
	
    /**
     * Enqueues a Checkout Session ID to be fulfilled.
     * Will create a new thread if none exists yet.
     */
    public static synchronized boolean enqueue(String session) {
        // Synchronized, so that concurrent first calls start one worker thread only.
        if (instance == null) {
            // `run` never leaves its loop, so the single started instance serves every later call.
            instance = new StripeFulfillmentQueue();
            instance.start();
            Log.info("Stripe Fulfillment Queue started");
        }
		return instance.queue.offer(session);
    }
	
	/**
	 * Processes the enqueued Checkout Session IDs one by one.
	 */
	@Override
	public void run() {
		// Jede Iteration erstellt ihre eigene Verbindung und schließt sie wieder.
		RequestContext ctx = RequestContext.current();
		
		// This must happen before the loop registers each entry's connection with the service
		// locator.
		ServiceLocator.getInstance().initThread();
		
		while(true) {
			String checkoutSessionId;
			Connection c = null;
			
			// 1.) Messages abholen, auf die gewartet wird
			try {
                Log.debug("Waiting for next entry in Stripe Fulfillment waiting queue");
				// Blocks until an entry is available.
				checkoutSessionId = queue.take();
			}
			catch (InterruptedException e) {
				// On interruption, the thread waits one second and resumes waiting; an interrupt
				// during that pause is only logged, so the worker keeps running.
				Log.exception(e, "Stripe queue interrupted in take()");
				try {
					sleep(1000); // eine sec. warten
				}
				catch (InterruptedException e2) {
					Log.exception(e2, "Stripe queue interrupted while waiting before the next run");
				}
				continue;
			}
			
			// 2.) Eintrag verarbeiten
			try {
				Log.info("Processing next Stripe Checkout Session ID " + checkoutSessionId + " for fulfillment");
				c = ctx.openConnection();
				// The fresh connection is registered as the Connection service before any DAO work
				// for this entry.
				ServiceLocator.getInstance().register(Connection.class, c);
				StripeTADao dao = DaoFactory.getDao(StripeTADao.class);
				StripeTA stripeTa = dao.findByCheckoutSessionId(checkoutSessionId, c);
				if (stripeTa != null) {
					CheckoutSession sess = PriceFormatter.retrieveCheckoutSession(checkoutSessionId, true, stripeTa.getOrgId());
					Boolean fulfilled = null;
					Date fulfillmentDate = null;
					// Fulfillment requires status "complete", any payment status other than
					// "unpaid" (for example "no_payment_required"), and a transaction not yet
					// marked fulfilled.
					if ("complete".equals(sess.getString("status")) && !"unpaid".equals(sess.getString("payment_status")) && ! stripeTa.getFulfilled()) {
                        // complete
                        Log.info("Stripe Checkout Session ID " + checkoutSessionId + " is paid and can be fulfilled");
						// Wenn das Produkt Vertragspakete war, wurden diese an der DB bereits eingetragen.
						// Jetzt können diese in UserContingents überführt werden.
						StripeTACntngntDao cidao = DaoFactory.getDao(StripeTACntngntDao.class);
						StripeTACntngnt sTaCntngnt = cidao.findByStripeTaId(stripeTa.getId(), c);
						// A null result means the purchase had no contingent package; the
						// transaction is still marked fulfilled below.
						if (sTaCntngnt != null) {
							Log.info("UserIdId " + stripeTa.getUserIdId()+ " bought a user contingent package which is not fulfilled yet.");
							UserContingentDao ucdao = DaoFactory.getDao(UserContingentDao.class);
							UsrCntngntAssignDao ucadao = DaoFactory.getDao(UsrCntngntAssignDao.class);
							Long usrCntngntId;
							// For a tenant, the package goes into the tenant's own contingent.
							// Otherwise the buyer's existing contingent assignment is used, or a
							// contingent the buyer administers, or a newly created one.
							if (OrgHierarchy.isTenant(stripeTa.getOrgId(), c)) {
								// Tenant bekommt den Paketinhalt in seine UserContingent reingedrückt.
								// (UserContingent legt er an, wenn noch keins existiert)
                                UserContingent uc = ucdao.findByTenantId(stripeTa.getOrgId(), c);
                                if (uc == null) {
                                	Log.info("Tenant " + stripeTa.getOrgId() + " owns no user contingent. Creating a new one.");
                                	uc = new UserContingent();
                                	uc.setOrgId(stripeTa.getOrgId());
                                	uc.setDateCreated(new Date());
                                	uc.setCreatedBy(stripeTa.getUserIdId());
                                	uc.setConfirmRequired(true);
                                	uc.setInvitecode(ucdao.generateInviteCode(c));		// NICHT null
                                	uc.setTenantId(stripeTa.getOrgId());
                                	try {
                                		ucdao.insert(uc, c);
                                	}
                                	catch (SQLException | QueryException | ConfigException e) {
                                		throw new PortalException("Can't create new contingent", e);
                                	}
                                }
                                usrCntngntId = uc.getId();
							} else {
								UsrCntngntAssign uca = ucadao.getByUserIdId(stripeTa.getUserIdId(), c);
								// Without an assignment, the buyer is attached, already confirmed,
								// to the contingent they administer, which is created first if it
								// does not exist.
								if (uca == null) {
									Log.warn("UserIdId " + stripeTa.getUserIdId() + " is not assigned to a user contingent.");
									UserContingent uc = ucdao.findByAdmin(stripeTa.getUserIdId(), c);
									if (uc == null) {
										Log.info("UserIdId " + stripeTa.getUserIdId() + " owns no user contingent. Creating a new one.");
										uc = new UserContingent();
										uc.setAdmin(stripeTa.getUserIdId());
										uc.setOrgId(stripeTa.getOrgId());
										uc.setDateCreated(new Date());
										uc.setCreatedBy(stripeTa.getUserIdId());
										uc.setConfirmRequired(true);
										uc.setInvitecode(ucdao.generateInviteCode(c));		// NICHT null
										try {
											ucdao.insert(uc, c);
										}
										catch (QueryException | ConfigException | SQLException e) {
											throw new PortalException("Can't create new contingent", e);
										}
									}
									Log.info("UserIdId " + stripeTa.getUserIdId() + " owns the user contingent with ID " + uc.getId() + ". Assigning user to it.");
									// Assigne den ihm in die UserContingent rein.
									uca = new UsrCntngntAssign();
									uca.setUserIdID(stripeTa.getUserIdId());
									uca.setUserContingentId(uc.getUserContingentId());
									uca.setConfirmed(true);
									try {
										ucadao.insertAssignment(uca, c, false);
									}
									catch (ValidationException2 | ConfigException | SQLException e) {
										throw new PortalException("Can't insert user into contingent", e);
									}
									usrCntngntId = uc.getId();
								} else {
									usrCntngntId = uca.getUserContingentId();
								}
							}

							// ...und seinen Paket-Inhalt.
							createPackage(sTaCntngnt, stripeTa.getUserIdId(), stripeTa.getOrgId(), usrCntngntId, c);
							
							// Zuletzt setze noch, dass das Paket überführt wurde.
							try {
								// ownerType für dieses Paket updaten; wir erhalten ihn aus der zugehörigen UsrCntngnt<x>
								String ownerType;
								// The owner type is "Tenant" for tenant purchases; otherwise it is
								// the login type of the administrator of the contingent that
								// received the package.
								if (OrgHierarchy.isTenant(stripeTa.getOrgId(), c)) {
									// Paket bei einem Tenant gekauft:
									ownerType = "Tenant";
								}
								else {
									ownerType = String.valueOf(DaoFactory.getDao(SecSignIdDao2.class).findByUserIdId(
											ucdao.findById(usrCntngntId, c).getAdmin(), 
											c).getLoginType());
								}
								cidao.updateFieldById(sTaCntngnt.getId(), ownerType, c);
							}
							catch (SQLException | PortalException e) {
								throw new PortalException("Can't update StripeTACntngnt", e);
							}
						}
						// `fulfilled` and `fulfillmentDate` are set only on this path; the other
						// path passes nulls to `updateFromSession`.
						fulfilled = true;
						fulfillmentDate = new Date();
					}
					else {
						String status = sess.getString("status");
						String paymentStatus = sess.getString("payment_status");
						boolean currFulfilledValue = stripeTa.getFulfilled();
						Log.info("Stripe Checkout Session ID " + checkoutSessionId + " is not paid yet or already fulfilled. "
								+ "Status: " + status + ", Payment Status: " + paymentStatus + ", Fulfilled: " + currFulfilledValue);
						// keep current values
					}
					
					// Runs whether or not fulfillment happened, so the session's latest status is
					// always recorded.
					dao.updateFromSession(sess, fulfilled, fulfillmentDate, c);
					
				}
				else {
					Log.error("Can't get Stripe TA for Checkout Session ID");
				}
				// All inserts and updates for this entry are committed together here; if an
				// exception is thrown earlier, they are rolled back instead.
				ctx.commit(c);
				Log.info("Processing of Stripe Checkout Session ID " + checkoutSessionId + " for fulfillment completed");
			}
			catch(Exception e) {
				ctx.rollback(c, "Error when processing Stripe Checkout Session for fulfillment", e);
			}
			finally {
				// `c` can still be null here when opening the connection failed.
				ctx.close(c);
			}
		}
	}
	
	/**
	 * Builds a user contingent package whose quota fields are copied one to one from the purchased
	 * package. All `Ul*` flags are set to false, and the package is valid from now until
	 * 31.12.9999. Any failure is rethrown as ConfigException, which the caller's catch-all turns
	 * into a rollback.
	 */
	private static void createPackage(StripeTACntngnt sTaCntngnt, Long createdBy, Long tenantId, Long usrCntngntId, Connection conn) throws ConfigException {
		UsrCntngntPckgDao ucpdao = DaoFactory.getDao(UsrCntngntPckgDao.class);
		UsrCntngntPckg pckg = new UsrCntngntPckg();
		pckg.setCreatedBy(createdBy);
		pckg.setOrgId(tenantId);
		pckg.setDateCreated(new Date());
		
		// der restl. Inhalt ist aus dem StripeTACntngnt zu ziehen.
		pckg.setName(sTaCntngnt.getName());
		pckg.setUserContingentId(usrCntngntId);
		pckg.setSimpleSig(sTaCntngnt.getSimpleSig());
		
		pckg.setAdvancedSig(sTaCntngnt.getAdvancedSig());
		pckg.setAdvancedSeal(sTaCntngnt.getAdvancedSeal());
		pckg.setQualifiedSealId(sTaCntngnt.getQualifiedSealId());
		pckg.setQualifiedSig(sTaCntngnt.getQualifiedSig()); 
		pckg.setQualifiedSeal(sTaCntngnt.getQualifiedSeal());
		pckg.setSimpleRmtSig(sTaCntngnt.getSimpleRmtSig());
		pckg.setAdvancedRmtSig(sTaCntngnt.getAdvancedRmtSig());
		pckg.setQualifiedRmtSig(sTaCntngnt.getQualifiedRmtSig());
		pckg.setQualifiedRmtSeal(sTaCntngnt.getQualifiedRmtSeal());
		pckg.setIdentification(sTaCntngnt.getIdentification());		
		pckg.setSms(sTaCntngnt.getSms());
		
		pckg.setUlSimpleSig(false);
		pckg.setUlAdvancedSig(false);
		pckg.setUlAdvancedSeal(false);
		pckg.setUlQualifiedSealId(false);
		pckg.setUlQualifiedSig(false); 
		pckg.setUlQualifiedSeal(false);
		pckg.setUlSimpleRmtSig(false);
		pckg.setUlAdvancedRmtSig(false);
		pckg.setUlQualifiedRmtSig(false);
		pckg.setUlQualifiedRmtSeal(false);
		pckg.setUlIdentification(false);	
		pckg.setUlSms(false);
		try {
			// The far-future date serves as an open-ended end of validity.
			pckg.setNotValidAfter(DateUtils.parseDateTime("31.12.9999 00:00:00"));
		}
		catch (ParseException e) {
			throw new ConfigException("Can't set notValidAfter date", e);
		}
		pckg.setNotValidBefore(new Date());

		try {
			ucpdao.insert(pckg, conn);
		}
		catch (QueryException | SQLException e) {
			throw new ConfigException("Can't insert UsrCntngntPckg", e);
		}
		
		Log.info("Inserted UsrCntngntPckg for Stripe Transaction: " + pckg);
	}
}
