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
        for (Node n : nodes) out.add(n.getPayload().getBase64EncodedData() + n.getTags() + n.getAttributes());
        return out;
    }

    @Test
    public void anEncodedSyncCommandDecodesToTheSameParentAndEdits() {
        DiffSyncDoc local = new DiffSyncDoc();
        local.add(node(Payload.createUnique(), "page", "n", "1"));
        local.add(node(Payload.createUnique(), "layer", "n", "2"));
        local.diff();
        Payload parent = Payload.createUnique();

        CloudCommand command = new CloudCommand(SyncCommand.encode(parent, local.getPendingEdits(), null));
        SyncCommand sync = command.getSyncCommand();
        DiffSyncDoc remote = new DiffSyncDoc();
        remote.patch(sync.getEdits());

        assertTrue(command.handle != 0);
        assertEquals(parent, sync.getParentPayload());
        assertEquals(describe(local.getMain()), describe(remote.getMain()));
    }
}
