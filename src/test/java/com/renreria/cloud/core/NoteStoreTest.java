/*
 * Tests that sync commands survive encoding, once as a round trip through SyncCommand.encode and
 * CloudCommand, and once as two commands joined in a single binary socket message. Each node is
 * built with a unique payload, a tag and one attribute. Nodes are compared through describe, which
 * turns each one into a string so that lists of nodes compare by content.
 */
package com.renreria.cloud.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.renreria.cloud.diffsync.DiffSyncDoc;
import com.renreria.cloud.diffsync.DiffSyncEdits;
import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.Payload;
import com.renreria.mate.MateTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(MateTestRunner.class)
public class NoteStoreTest {

    public static Node node(Payload payload, String tag, String key, String value) {
        Node node = new Node(payload);
        node.setTag(tag);
        node.setAttribute(key, value);
        return node;
    }

    public static List<String> describe(List<Node> nodes) {
        List<String> out = new ArrayList<>();
        // The string is the payload's base64 form followed by the string forms of the tag and
        // attribute collections; equal strings are taken to mean equal nodes.
        for (Node n : nodes) out.add(n.getPayload().getBase64EncodedData() + n.getTags() + n.getAttributes());
        return out;
    }

    @Test
    public void anEncodedSyncCommandDecodesToTheSameParentAndEdits() {
        DiffSyncDoc local = new DiffSyncDoc();
        local.add(node(Payload.createUnique(), "page", "n", "1"));
        local.add(node(Payload.createUnique(), "layer", "n", "2"));
        // This is called before the pending edits are read and encoded below.
        local.diff();
        Payload parent = Payload.createUnique();

        CloudCommand command = new CloudCommand(SyncCommand.encode(parent, local.getPendingEdits(), null));
        SyncCommand sync = command.getSyncCommand();
        DiffSyncDoc remote = new DiffSyncDoc();
        // Applying the decoded edits to an empty document should rebuild the same main node list
        // as the local document has.
        remote.patch(sync.getEdits());

        assertTrue(command.handle != 0);
        assertEquals(parent, sync.getParentPayload());
        assertEquals(describe(local.getMain()), describe(remote.getMain()));
    }

    @Test
    public void twoCommandsInOneMessageAreBothReceived() throws Exception {
        Payload first = Payload.createUnique(), second = Payload.createUnique();
        byte[] one = SyncCommand.encode(first, new DiffSyncDoc().getPendingEdits(), null);
        byte[] two = SyncCommand.encode(second, new DiffSyncDoc().getPendingEdits(), null);
        // The second encoding is copied in after the first, so the message holds the two commands
        // back to back.
        byte[] both = Arrays.copyOf(one, one.length + two.length);
        System.arraycopy(two, 0, both, one.length, two.length);
        List<Payload> received = new ArrayList<>();
        // Only the SyncCommand variant of messageReceived records anything; the other callbacks
        // are left empty.
        ClientWebSocket socket = new ClientWebSocket("ws://127.0.0.1", new CloudClientListener() {
            public void onConnected(ClientWebSocket clientWebSocket) { }
            public void onDisconnected(ClientWebSocket clientWebSocket, boolean connectionFailed) { }
            public void onError(Exception e) { }
            public void messageReceived(ClientWebSocket clientWebSocket, SyncCommand syncCommand) {
                received.add(syncCommand.getParentPayload());
            }
            public void messageReceived(ClientWebSocket clientWebSocket, SyncFailedCommand syncFailedCommand) { }
            public void messageReceived(ClientWebSocket clientWebSocket, SequenceUpdatedCommand sequenceUpdatedCommand) { }
        });

        // The joined bytes are passed with no socket object.
        socket.onBinaryMessage(null, both);

        // Both parent payloads must arrive, in the order they were encoded.
        assertEquals(Arrays.asList(first, second), received);
    }
}
