/*
 * Checks that DiffPatchUtil round-trips node sequences. The diff from a first sequence to a
 * second, applied as a patch to the first, must give nodes whose description equals that of the
 * second.
 */
package com.renreria.cloud.diffsync;

import static com.renreria.cloud.core.NoteStoreTest.describe;
import static com.renreria.cloud.core.NoteStoreTest.node;
import static org.junit.Assert.assertEquals;

import com.renreria.cloud.models.Node;
import com.renreria.cloud.models.Payload;
import com.renreria.mate.MateTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(MateTestRunner.class)
public class DiffPatchTest {

    @Test
    public void aPatchWithTheDiffOfTwoSequencesGivesTheSecond() {
        Payload a = Payload.createUnique(), b = Payload.createUnique(), c = Payload.createUnique(), d = Payload.createUnique();
        List<Node> first = Arrays.asList(node(a, "page", "n", "1"), node(b, "page", "n", "2"), node(c, "layer", "n", "3"));
        // Against first, this reorders the nodes (c leads), gives c the value "3b" instead of "3",
        // drops b and adds d, so one diff carries a move, a change, a removal and an insertion.
        List<Node> second = Arrays.asList(node(c, "layer", "n", "3b"), node(a, "page", "n", "1"), node(d, "stroke", "w", "2"));
        DiffPatchUtil util = new DiffPatchUtil();

        // The patch goes onto a fresh NodeSequence of first, so the result rests only on what diff
        // returned.
        NodeSequence patched = util.patch(new NodeSequence(first), util.diff(new NodeSequence(first), new NodeSequence(second)));

        List<Node> result = new ArrayList<>();
        // The patched sequence is copied into a plain list by index, so describe sees it in the
        // same form as second.
        for (int i = 0; i < patched.getCount(); i++) result.add(patched.nodeAtIndex(i));
        assertEquals(describe(second), describe(result));
    }

}
