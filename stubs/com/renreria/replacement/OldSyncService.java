// Replacement for the old sync server (the diff sync of the note store: com.renreria.cloud.core.CloudStorage talks to it
// over a websocket at CloudConfiguration's sync URL), which can't be had here. It holds each user's node documents (the
// node sequence under each parent payload) as tests put them (put) and as clients change them, and answers the sync
// messages in the RenreriaCloud library's encoding with that library's own classes: per client instance it keeps the
// client's shadow of each document, applies the edits the client sends to the user's document and answers with the
// edits that bring the client up to it; a client whose shadow it lacks is told SHADOW_NOT_FOUND (that frame written as
// src/main/c/rc.h lays it out). The user is the subject of the old-format token the app sends (audience diff-sync); a
// request without one is refused at the handshake. It listens on the port after the replacement server's (see
// MateConfiguration.serverUrl). The library's native part loads in the app's class loader only and this class lives
// outside it, shared with the tests, so it reaches the library through the class loader of what the tests put.
package com.renreria.replacement;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OldSyncService extends WebSocketServer {
    private static OldSyncService instance;

    private final Map<String, List<?>> documents = new HashMap<>();  // user + payload -> node sequence
    private final Map<String, Object> shadows = new HashMap<>();     // client instance + user + payload -> DiffSyncDoc
    private ClassLoader app;

    private OldSyncService(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void install(ReplacementServer server) {
        instance = new OldSyncService(URI.create(server.baseUrl()).getPort() + 1);
        instance.start();
    }

    /** Puts a document of the user: the nodes (com.renreria.cloud.models.Node) under a parent Payload. */
    public static void put(String userId, Object parent, List<?> nodes) {
        synchronized (instance) {
            instance.app = parent.getClass().getClassLoader();
            instance.documents.put(userId + " " + call(parent, "getBase64EncodedData"), new ArrayList<>(nodes));
        }
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
            throws InvalidDataException {
        try {
            String user = new JwtConsumerBuilder().setSkipSignatureVerification().setExpectedAudience("diff-sync").build()
                    .processToClaims(request.getFieldValue("Authorization").replaceFirst("^Bearer ", "")).getSubject();
            conn.setAttachment(new String[]{user, request.getFieldValue("X-Client-Instance")});
        } catch (Exception e) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "not authorized");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer message) {
        String[] client = conn.getAttachment();
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        if (app == null) {  // nothing was ever put, so there is no library to answer with
            conn.close(CloseFrame.UNEXPECTED_CONDITION, "no documents");
            return;
        }
        Object command = create("com.renreria.cloud.core.CloudCommand", bytes);
        if (!Integer.valueOf(1).equals(call(command, "getType"))) {
            return;  // clients send sync commands only
        }
        Object sync = call(command, "getSyncCommand"), payload = call(sync, "getParentPayload"), shadow = call(sync, "getShadowEdits");
        String document = client[0] + " " + call(payload, "getBase64EncodedData"), shadowKey = client[1] + " " + document;
        Object doc = shadows.get(shadowKey);
        if (shadow != null) {
            shadows.put(shadowKey, doc = create("com.renreria.cloud.diffsync.DiffSyncDoc"));
            call(doc, "setShadowAsEdits", shadow);
        } else if (doc == null) {  // frame: length of the rest, type 2 (sync failed), payload, reason 2 (shadow not found)
            byte[] p = (byte[]) call(payload, "getEncodedData");
            conn.send(ByteBuffer.allocate(13 + p.length).putInt(9 + p.length).put((byte) 2).putInt(p.length).put(p).putInt(2).array());
            return;
        }
        call(doc, "setMain", documents.getOrDefault(document, List.of()));
        call(doc, "patch", call(sync, "getEdits"));
        documents.put(document, (List<?>) call(doc, "getMain"));
        call(doc, "diff");
        conn.send((byte[]) call(sync.getClass(), "encode", payload, call(doc, "getPendingEdits"), null));
    }

    /** A library object made in the app's class loader: the command decoded from bytes, or a new document. */
    private Object create(String className, Object... args) {
        try {
            Constructor<?> constructor = Class.forName(className, true, app).getDeclaredConstructor(args.length == 0 ? new Class<?>[0] : new Class<?>[]{byte[].class});
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the library's method of that name (on a class: its static method); its classes are not public. */
    private static Object call(Object target, String name, Object... args) {
        try {
            for (Method method : (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
