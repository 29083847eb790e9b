/*
 * Sends queued SMS messages through an HTTP form-post gateway on one background worker thread.
 * sendMessage registers the message with the base class to get an ID and status, then enqueues
 * that status. The worker started by the constructor polls the queue and posts one form per
 * recipient using the current config. It then moves the status from SENDING to SENT or FAILED, so
 * callers get the status back at once and can watch it change.
 */
package com.lorrevel.ms.sms;

import com.lorrevel.ms.api.sms.SMSMessage;
import com.lorrevel.ms.api.sms.SMSStatus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class CardboardFishHTTPProvider extends SMSProvider implements Runnable {
    /**
     * Filled by sendMessage on caller threads and drained only by the worker, so callers never
     * wait for a post.
     */
    private BlockingQueue<SMSStatus> messages_to_send = new LinkedBlockingQueue<>();
    private ExecutorService executor;
    private CardboardFishConfig config = new CardboardFishConfig();

    /**
     * The config starts empty, so every send ends FAILED for lack of a username until setConfig
     * supplies one.
     */
    public CardboardFishHTTPProvider() {
        executor = Executors.newSingleThreadExecutor();
        executor.execute(this);
    }

    @Override
    public SMSStatus sendMessage(SMSMessage message) {
        SMSStatus new_status = addNewMessage(message);
        messages_to_send.add(new_status);
        return new_status;
    }

    public CardboardFishConfig getConfig() {
        return config;
    }

    public void setConfig(CardboardFishConfig new_config) {
        config = new_config;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The 1-second timeout lets the loop re-check the interrupt flag even when no
                // messages arrive.
                SMSStatus to_send = messages_to_send.poll(1L, TimeUnit.SECONDS);
                if (to_send == null) {
                    continue;
                }

                to_send.setStatus("SENDING");
                SMSMessage message = to_send.getMessage();
                if (message == null) {
                    continue;
                }

                // The reference is read once, so all recipients of this message use the same
                // settings even if setConfig replaces the object meanwhile.
                CardboardFishConfig current_config = config;

                try {
                    // One request is posted per recipient.
                    for (String to : message.getToList()) {
                        Form message_data = new Form();
                        message_data.param("S", "H");
                        // The sender name falls back to a default. A missing username or password
                        // throws here, before anything is posted, and the catch below turns that
                        // into FAILED.
                        message_data.param("SA", current_config.from.orElse("EdgeVis"));
                        message_data.param("UN", current_config.username.orElseThrow(
                            () -> new RuntimeException("Username required.")
                        ));
                        message_data.param("P", current_config.password.orElseThrow(
                            () -> new RuntimeException("Password required.")
                        ));
                        message_data.param("M", message.getContent());
                        message_data.param("DA", to);

                        // A new client is made for each recipient and closed in finally, even if
                        // the post throws.
                        Client client = ClientBuilder.newClient();
                        try {
                            Invocation.Builder cardboard_fish = client.target(
                                    current_config.url.orElse(
                                        "https://sms2.cardboardfish.com:9444/HTTPSMS"
                                    )
                            ).request();

                            Response rsp = cardboard_fish.post(
                                Entity.entity(message_data, MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                            );
                            // The reply is closed without being read; only an exception from setup
                            // or the post marks the message FAILED.
                            rsp.close();
                        } finally {
                            client.close();
                        }
                    }
                    Logger.getGlobal().log(Level.INFO, "SMS successfully sent.");
                    // This is reached only after every recipient was posted. An exception on any
                    // recipient skips it, though recipients before it were already sent.
                    to_send.setStatus("SENT");
                } catch (Exception e) {
                    Logger.getGlobal().log(Level.WARNING, "Exception sending sms", e);
                    to_send.setStatus("FAILED");
                }
            } catch (InterruptedException e) {
                Thread.yield();
            }
        }
    }
}
