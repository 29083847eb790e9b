/*
 * Sends queued SMS messages over SMPP from one background worker, keeping a single transmitter
 * session that is reused between sends and closed once idle over 5 minutes. sendMessage registers
 * the message with the base class and enqueues its status. The worker polls the queue, binds a
 * session when there is none or it is no longer bound, and submits once per recipient. The worker
 * and a cleaner task that runs every minute share the session through sessionLock. config starts
 * null, so sends fail until setConfig has been called.
 */
package com.lorrevel.ms.sms;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.smpp.SmppBindType;
import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.impl.DefaultSmppClient;
import com.cloudhopper.smpp.impl.DefaultSmppSession;
import com.cloudhopper.smpp.impl.DefaultSmppSessionHandler;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;
import com.cloudhopper.smpp.type.Address;
import com.lorrevel.ms.api.sms.SMSMessage;
import com.lorrevel.ms.api.sms.SMSStatus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmppProvider extends SMSProvider implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(SmppProvider.class);

    private BlockingQueue<SMSStatus> messageQueue;
    private ExecutorService executor;
    private ScheduledExecutorService scheduledExecutorService;
    private DefaultSmppClient clientBootstrap;
    private SmppSessionConfiguration smppSessionConfiguration;
    private DefaultSmppSessionHandler sessionHandler;
    /**
     * Both the worker and the cleaner hold this lock whenever they touch session.
     */
    public final Object sessionLock = new Object();
    public DefaultSmppSession session;
    /**
     * Time of the last accepted submit, or -1 before the first one; the cleaner does nothing while
     * it is -1.
     */
    private long lastSendTime = -1L;
    private static final long SESSION_IDLE_TIME = 300000L; // 5mins
    private SmppConfig config;

    public SmppProvider(){
        clientBootstrap = new DefaultSmppClient(Executors.newCachedThreadPool(), 1);
        sessionHandler = new DefaultSmppSessionHandler();
        smppSessionConfiguration = new SmppSessionConfiguration();
        smppSessionConfiguration.setWindowSize(100);
        smppSessionConfiguration.setName("EdgeVisServer.Session.0");
        // A transmitter bind can submit messages but does not receive them.
        smppSessionConfiguration.setType(SmppBindType.TRANSMITTER);
        smppSessionConfiguration.setConnectTimeout(10000);
        smppSessionConfiguration.getLoggingOptions().setLogBytes(true);

        messageQueue = new LinkedBlockingQueue<>();
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Runs at once, then every minute; with the 5-minute limit a session is closed between 5
        // and 6 minutes after the last send.
        scheduledExecutorService.scheduleAtFixedRate(getSessionCleaner(), 0L, 1, TimeUnit.MINUTES);
        executor = Executors.newSingleThreadExecutor();
        executor.execute(this);
    }

    private Runnable getSessionCleaner() {
        return () -> {
            if (lastSendTime != -1L) {
                long now = System.currentTimeMillis();
                long idle = now - lastSendTime;
                // For example, an idle time of 300001 ms passes this check, while exactly 300000
                // does not.
                if (idle > SESSION_IDLE_TIME) {
                    synchronized (sessionLock) {
                        if (session != null) {
                            logger.info("Cleaning session, idle for " + idle + " millis");
                            // session keeps the destroyed object rather than null, so the next
                            // send runs the worker's bound check on it.
                            session.unbind(5000L);
                            session.destroy();
                        }
                    }

                } else {
                    logger.info("Not Cleaning session, idle for " + idle + " millis");
                }
            }
        };
    }

    @Override
    public SMSStatus sendMessage(SMSMessage message) {
        SMSStatus smsStatus = this.addNewMessage(message);
        messageQueue.add(smsStatus);
        return smsStatus;
    }

    public SmppConfig getConfig() {
        return config;
    }

    public void setConfig(SmppConfig newConfig) {
        config = newConfig;
        // A missing host or credentials are passed on as null. The settings affect sessions bound
        // after this call, not one already open.
        smppSessionConfiguration.setHost(config.url.orElse(null));
        smppSessionConfiguration.setPort(config.port.orElse(2775));
        smppSessionConfiguration.setSystemId(config.username.orElse(null));
        smppSessionConfiguration.setPassword(config.password.orElse(null));
    }

    @Override
    public void run() {
        while(!Thread.currentThread().isInterrupted()) {
            try {
                SMSStatus toSend = messageQueue.poll(1, TimeUnit.SECONDS);
                if(toSend == null) {
                    continue;
                }
                toSend.setStatus("SENDING");
                SMSMessage message = toSend.getMessage();
                if (message != null) {
                    try {
                        for (String to : message.getToList()) {
                            byte[] textBytes = CharsetUtil.encode(message.getContent(), CharsetUtil.CHARSET_GSM);

                            SubmitSm submit = new SubmitSm();
                            // The sender uses SMPP type of number 5 (alphanumeric) with numbering
                            // plan 0, and an empty name if none is configured.
                            submit.setSourceAddress(new Address((byte)0x05, (byte)0x00, config.from.orElse("")));
                            // The recipient uses the international type of number with the
                            // ISDN/E.164 plan, so it is read as a full international number.
                            submit.setDestAddress(new Address((byte)0x01, (byte)0x01, to));
                            submit.setShortMessage(textBytes);

                            // Holding sessionLock across the check, bind and submit keeps the
                            // cleaner from closing the session in the middle of a send.
                            synchronized (sessionLock) {
                                if(session == null) {
                                    logger.info("Initialising session to send message...");
                                    // createSession returns null if binding fails. The submit
                                    // below then throws, the message is marked FAILED, and the
                                    // next send tries to bind again.
                                    session = createSession();
                                }else if (session.isBound() && session.getChannel().isBound()){
                                    logger.info("Reusing session to send message...");
                                }else {
                                    logger.info("Initialising session to send message...");
                                    session.destroy();
                                    session = createSession();
                                }
                                SubmitSmResp submitResp = session.submit(submit, 10000);
                                logger.info("Submit Sm result: " + submitResp.getResultMessage());
                                // A submit the server rejects counts as a failure.
                                if (submitResp.getCommandStatus() != SmppConstants.STATUS_OK) {
                                    throw new IllegalStateException("Submit Sm rejected: " + submitResp.getResultMessage());
                                }
                                // This is set per recipient, so with several recipients a later
                                // failure turns SENT into FAILED, though the earlier submits stay
                                // sent.
                                toSend.setStatus("SENT");
                                // Updated only on accepted submits, which restarts the cleaner's
                                // idle count.
                                lastSendTime = System.currentTimeMillis();
                            }
                        }
                    } catch (Exception e) {
                        logger.warn("Exception sending sms", e);
                        toSend.setStatus("FAILED");
                    }
                }
            } catch (InterruptedException e) {
                Thread.yield();
            }
        }
    }

    /**
     * Binds with the current session configuration; on any failure it logs and returns null
     * instead of throwing.
     */
    public DefaultSmppSession createSession() {
        try {
            return (DefaultSmppSession) clientBootstrap.bind(smppSessionConfiguration, sessionHandler);
        } catch (Exception e) {
            logger.error("exception in createSession", e);
            return null;
        }
    }
}
