/*
 * Mutable slot for a Disruptor ring buffer: Factory lets the buffer preallocate empty instances,
 * and publishers overwrite the id with set before consumers read it with get. The futures list
 * stays null until setFutures is called.
 */
package com.lorrevel.cams.rule.engine;

import com.lmax.disruptor.EventFactory;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class LongID
{
    private long id;
    private List<CompletableFuture<String>> futures;

    public static class Factory implements EventFactory<LongID>
    {
        public LongID newInstance()
        {
            return new LongID();
        }
    }

    public void set(long id)
    {
        this.id = id;
    }

    public long get()
    {
        return id;
    }

    public List<CompletableFuture<String>> getFutures() {
        return futures;
    }

    public void setFutures(List<CompletableFuture<String>> futures) {
        this.futures = futures;
    }   
}
