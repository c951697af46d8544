/*
 * Checks that a MirrorMessage written out by toString and read back by parse keeps its type and
 * parameter, for openpage with "main.xml" and for the parameterless REPLAY constant, whose text is
 * just "replay".
 */
package com.telnenix.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MirrorMessageTest {

    @Test
    public void aMessageSurvivesItsTextFormWithAndWithoutAParameter() {
        MirrorMessage open = MirrorMessage.parse(new MirrorMessage(MirrorMessage.Type.openpage, "main.xml").toString());
        assertEquals(MirrorMessage.Type.openpage, open.type);
        assertEquals("main.xml", open.param.get());

        assertEquals("replay", MirrorMessage.REPLAY.toString());
        MirrorMessage replay = MirrorMessage.parse(MirrorMessage.REPLAY.toString());
        assertEquals(MirrorMessage.Type.replay, replay.type);
        assertFalse(replay.param.isPresent());
    }
}
