package com.alibaba.apm.jstackplus.model;

import org.junit.Test;

import static org.junit.Assert.*;

public class BlockCallTest {

    @Test
    public void onlyAnExactClassAndMethodMatchIsABlockCall() {
        assertTrue(BlockCall.isBlockCall("sun.nio.ch.EPollArrayWrapper", "epollWait"));
        assertTrue(BlockCall.isBlockCall("java.net.SocketInputStream", "socketRead0"));
        assertFalse(BlockCall.isBlockCall("sun.nio.ch.EPollArrayWrapper", "epollwait"));
        assertFalse(BlockCall.isBlockCall("sun.nio.ch.Net", "poll"));
    }
}
