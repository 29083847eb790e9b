/*
 * Publishes notification change sets into a Disruptor ring buffer as LongID events carrying only
 * the change set's id. The buffer arrives later through setRingBuffer; until then
 * notificationChanged drops each change and logs a warning.
 */
package com.lorrevel.cams.rule.engine;

import com.lorrevel.cams.db.entity.CAMSNotificationChangeSet;
import com.lmax.disruptor.EventTranslatorOneArg;
import com.lmax.disruptor.RingBuffer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NotificationSource
{
    private RingBuffer<LongID> ring_buffer;
    protected Logger log = LoggerFactory.getLogger(NotificationSource.class);

    @Inject
    public NotificationSource() {
    }

    private static final EventTranslatorOneArg<LongID, CAMSNotificationChangeSet> TRANSLATOR = new EventTranslatorOneArg<LongID, CAMSNotificationChangeSet>() {
        // Runs on the claimed slot during publishEvent, overwriting the reused LongID's id while
        // leaving its futures field untouched.
        public void translateTo(LongID event, long sequence, CAMSNotificationChangeSet changes) {
                event.set(changes.getId());
        }
    };

    public void notificationChanged(CAMSNotificationChangeSet changes) {
        RingBuffer<LongID> buffer;
        // Reading the field once into a local means the null check and the publish act on the same
        // buffer reference.
        if ((buffer = ring_buffer) != null) {
            buffer.publishEvent(TRANSLATOR, changes);
        }
        else {
            log.warn("++++ Failed to publish notification to disruptor.");
        }
    }

    public void setRingBuffer(RingBuffer<LongID> ring_buffer) {
        this.ring_buffer = ring_buffer;
    }
}
