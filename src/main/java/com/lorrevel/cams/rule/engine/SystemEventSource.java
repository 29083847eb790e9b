package com.lorrevel.cams.rule.engine;

import com.lorrevel.cams.db.DatabaseSessionModule;
import com.lorrevel.cams.db.SystemEventAccess;
import com.lorrevel.cams.db.entity.SystemEvent;
import com.lmax.disruptor.EventTranslatorOneArg;
import com.lmax.disruptor.RingBuffer;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes incoming system events into the disruptor ring buffer. Each event is marked processed
 * only after every handler thread has completed its future.
 */
@Singleton
public class SystemEventSource {
    protected Logger log;

    protected ObjectGraph global_deps;
    protected int thread_count;
    private RingBuffer<LongID> ring_buffer;

    @Inject
    public SystemEventSource(
            ObjectGraph global_deps,
            @Named("thread_count") int thread_count
    ){
        this.global_deps = global_deps;
        this.thread_count = thread_count;
        log = LoggerFactory.getLogger(SystemEventSource.class);
    }

    /**
     * This runs on the publishing thread for the claimed slot. It overwrites the reused LongID
     * slot with this event's id and a fresh list of futures.
     */
    private final EventTranslatorOneArg<LongID, SystemEvent> translator =
            new EventTranslatorOneArg<LongID, SystemEvent>() {
                protected Executor executor = Executors.newSingleThreadExecutor();
                @Override
                public void translateTo(LongID event, long sequence, SystemEvent system_event) {
                    event.set(system_event.getId());

                    // Create one future per thread, each of which is completed when that thread finishes the event
                    List<CompletableFuture<String>> futuresArrayList = new ArrayList<>();
                    // There is one future per handler thread, so with thread_count 3 the event
                    // waits for all three. With thread_count 0, allOf completes at once.
                    for(int i=0;i < thread_count;i++) {
                        CompletableFuture<String> f = new CompletableFuture<>();
                        futuresArrayList.add(f);
                    }
                    event.setFutures(futuresArrayList);

                    // Waits for all the futures to complete and then marks the system event as processed
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            CompletableFuture<Void> allDoneFuture =
                                    CompletableFuture.allOf(futuresArrayList.toArray(new CompletableFuture[futuresArrayList.size()]));
                            // The update runs on the default async executor, not on the handler
                            // thread that completes the last future. If any future completes
                            // exceptionally, or the update fails, the event stays unprocessed and
                            // the cause is logged.
                            allDoneFuture.thenRunAsync(new Runnable() {
                                @Override
                                public void run() {
                                    // Setup the database connection
                                    try (final DatabaseSessionModule session_module = global_deps.get(DatabaseSessionModule.class)) {
                                        // Create a local graph that includes the database session
                                        ObjectGraph local_deps = global_deps.plus(session_module);
                                        // Each event gets its own session module, and
                                        // try-with-resources closes it even if the update throws.
                                        final SystemEventAccess system_events = local_deps.get(SystemEventAccess.class);
                                        system_event.setState(SystemEvent.STATE_PROCESSED);
                                        system_events.update(system_event);
                                    }
                                }
                            }).exceptionally(e -> {
                                log.warn("System event " + system_event.getId() + " was not marked processed", e);
                                return null;
                            });
                        }
                    });
                }

            };

    public void eventReceived(final SystemEvent event) {
        RingBuffer<LongID> buffer;
        // The field is read once into a local, so the null check and the publish see the same
        // buffer even if setRingBuffer runs concurrently.
        if((buffer=ring_buffer) != null) {
            buffer.publishEvent(translator, event);
        }
        else{
            // Events arriving before a ring buffer is set are dropped and only logged.
            log.warn("++++ Failed to publish system event to disruptor.");
        }
    }

    /**
     * Until this is called, eventReceived drops every event.
     */
    public void setRingBuffer(RingBuffer<LongID> ring_buffer) { this.ring_buffer = ring_buffer; }
}
