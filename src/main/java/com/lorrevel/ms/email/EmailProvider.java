/*
 * Keeps a status for every email handed to a subclass's sendMessage, keyed by an increasing ID, so
 * callers can look it up later by that ID. Subclasses call addNewMessage to register a message. A
 * reaper thread started by the constructor runs every five minutes and drops statuses ten or more
 * minutes old, after which lookups return null.
 */
package com.lorrevel.ms.email;

import com.lorrevel.ms.api.email.EmailMessage;
import com.lorrevel.ms.api.email.EmailStatus;

import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class EmailProvider
{
    /**
     * Sorted by ID and filled in ID order, so the earliest registered entries sit at the front.
     * The synchronized wrapper locks on itself, so a synchronized block on it excludes every other
     * map call.
     */
    private SortedMap<Long,EmailStatus> messages = Collections.synchronizedSortedMap( new TreeMap<Long,EmailStatus>() );
    // The ID the next message gets, never given again once the reaper has emptied the map; guarded
    // by the lock on messages.
    private long next_id = 0;
    private ScheduledExecutorService reaper = Executors.newSingleThreadScheduledExecutor();
    
    private class EmailReaper implements Runnable
    {
        /**
         * Counts whole minutes, truncated: a status created 9 minutes 59 seconds ago counts as 9
         * and survives this pass.
         */
        private long getAge( Date created, Date now )
        {
            long diff = now.getTime() - created.getTime();
            return TimeUnit.MINUTES.convert( diff, TimeUnit.MILLISECONDS );
        }
        
        @Override
        public void run()
        {
            synchronized( messages )
            {
                Date now = new Date();
                
                Long first_key = messages.isEmpty() ? null : messages.firstKey();
                // Removes from the lowest ID and stops at the first entry younger than ten
                // minutes, on the basis that later IDs are no older.
                while ( first_key != null && getAge( messages.get( first_key ).getCreated(), now ) >= 10 )
                {
                    messages.remove( first_key );
                    first_key = messages.isEmpty() ? null : messages.firstKey();
                }        
            }
        }
    }
    
    /**
     * The first reaper pass runs at once, then one every five minutes, so a status lives between
     * ten and about fifteen minutes.
     */
    public EmailProvider()
    {
        // Monitor messages and clear them out if they are in the system for too long.
        reaper.scheduleAtFixedRate( new EmailReaper(), 0, 5, TimeUnit.MINUTES );
    }
    
    public abstract EmailStatus sendMessage( EmailMessage em );
    
    public EmailStatus getMessageStatus( long id )
    {
        // Returns null for an ID that was never issued or has already been reaped.
        return this.messages.get( id );
    }

    /**
     * The ID is taken and the entry stored under one lock, so two concurrent callers can never get
     * the same ID.
     */
    protected EmailStatus addNewMessage( EmailMessage message )
    {
        EmailStatus new_status = new EmailStatus( message );
        synchronized( this.messages )
        {
            // Get the next ID to use
            long new_id = this.next_id++;
            new_status.setID( new_id );
            this.messages.put( new_id, new_status );
        }
        
        return new_status;
    }    
}
