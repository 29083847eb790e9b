/*
 * Keeps a registry of message statuses keyed by ascending ID and prunes it on a schedule.
 * Subclasses call addNewMessage to register each outgoing message and get its status.
 * getMessageStatus finds a status by ID until the reaper, started in the constructor, removes it.
 * Every 5 minutes the reaper deletes entries aged 10 minutes or more, walking up from the lowest
 * key.
 */
package com.lorrevel.ms.sms;

import com.lorrevel.ms.api.sms.SMSMessage;
import com.lorrevel.ms.api.sms.SMSStatus;

import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class SMSProvider {
    private SortedMap<Long, SMSStatus> messages = Collections.synchronizedSortedMap(new TreeMap<>());
    /**
     * The ID the next message gets; guarded by the lock on messages.
     */
    private long next_id = 0;
    private ScheduledExecutorService reaper = Executors.newSingleThreadScheduledExecutor();

    private class SMSReaper implements Runnable {
        /**
         * Age in whole minutes, truncated: a message 9 minutes 59 seconds old gives 9 and is kept.
         */
        private long getAge(Date created, Date now) {
            long diff = now.getTime() - created.getTime();
            return TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
        }

        @Override
        public void run () {
            // Holding the map's lock keeps the firstKey, get and remove steps atomic against
            // addNewMessage. The loop stops at the first entry under 10 minutes old.
            synchronized (messages) {
                Date now = new Date();
                // Removes messages older than 10 minutes, oldest first.
                for (Long first_key = messages.isEmpty() ? null : messages.firstKey(); first_key != null &&
                        getAge(messages.get(first_key).getCreated(), now) >= 10;
                        first_key = messages.isEmpty() ? null : messages.firstKey()) {
                    messages.remove(first_key);
                }
            }
        }
    }

    public SMSProvider() {
        // The first run is immediate, then one every 5 minutes, so an entry can stay up to just
        // under 15 minutes before removal.
        reaper.scheduleAtFixedRate(new SMSReaper(), 0, 5, TimeUnit.MINUTES);
    }

    public abstract SMSStatus sendMessage(SMSMessage message);

    public SMSStatus getMessageStatus(long id) {
        // Returns null for an unknown ID or one the reaper has removed.
        return messages.get(id);
    }

    /**
     * IDs count up from 0 and are never given again, even once the reaper has emptied the map.
     */
    protected SMSStatus addNewMessage(SMSMessage message) {
        SMSStatus new_status = new SMSStatus(message);
        synchronized (messages) {
            long new_id = next_id++;
            new_status.setID(new_id);
            messages.put(new_id, new_status);
        }
        return new_status;
    }
}
