// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext: what a payload handler can do.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {

    /** Runs the task on the receiving side's main thread; the future completes once it has run. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
