// Stand-in for Minecraft 1.21.1's net.minecraft.network.Connection (the server's side of a player's connection):
// an in-memory link that encodes each payload with its registered codec, counts the bytes, decodes them again on
// the client side and calls the registered handler, whose enqueued work runs on the client thread.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Connection {

    private long sentBytes;
    private int sentPackets;
    private final List<CustomPacketPayload> received = new ArrayList<>();

    public void send(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.find(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was sent without a registered codec and handler");
        }
        byte[] bytes = encode(registration, payload);
        sentBytes += bytes.length;
        sentPackets++;
        receive(registration, bytes);
    }

    /** Payload bytes sent so far (the codec's output). */
    public long getSentBytes() {
        return sentBytes;
    }

    public int getSentPackets() {
        return sentPackets;
    }

    /** Host side: the payloads the client side decoded, in order. */
    public List<CustomPacketPayload> received() {
        return received;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> byte[] encode(PayloadRegistrar.Registration<T> registration,
            CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = newBuffer(Unpooled.buffer());
        try {
            registration.codec().encode(buf, (T) payload);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            buf.release();
        }
    }

    // The client side: a fresh buffer over the received bytes, decoded whole, then handed to the handler.
    private <T extends CustomPacketPayload> void receive(PayloadRegistrar.Registration<T> registration, byte[] bytes) {
        RegistryFriendlyByteBuf buf = newBuffer(Unpooled.wrappedBuffer(bytes));
        T decoded;
        try {
            decoded = registration.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + registration.type().id() + " was larger than expected, found "
                        + buf.readableBytes() + " bytes extra");
            }
        } finally {
            buf.release();
        }
        received.add(decoded);
        registration.handler().handle(decoded, Connection::enqueueOnClient);
    }

    private static CompletableFuture<Void> enqueueOnClient(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Minecraft.getInstance().execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
                throw t;
            }
        });
        return done;
    }

    private static RegistryFriendlyByteBuf newBuffer(ByteBuf source) {
        return new RegistryFriendlyByteBuf(source, RegistryAccess.EMPTY, ConnectionType.NEOFORGE);
    }
}
