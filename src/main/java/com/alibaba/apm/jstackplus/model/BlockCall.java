/*
 * Lists low-level socket, NIO, Tomcat native and Unsafe park/unpark methods, each keyed by a fully
 * qualified class name and a method name. isBlockCall answers whether a class/method pair is one
 * of them, using exact, case-sensitive string equality on both parts over a linear scan of every
 * constant.
 */
package com.alibaba.apm.jstackplus.model;

public enum BlockCall {

    NET_SOCKET_READ_0("java.net.SocketInputStream", "socketRead0"),
    NET_SOCKET_WRITE_0("java.net.SocketOutputStream", "socketWrite0"),

    NET_SOCKET_RECEIVE_0("java.net.PlainDatagramSocketImpl", "receive0"),

    NET_SOCKET_AVAILABLE("java.net.PlainSocketImpl", "socketAvailable"),

    NET_SOCKET_CONNECT("java.net.PlainSocketImpl", "socketConnect"),
    NET_SOCKET_ACCEPT("java.net.PlainSocketImpl", "socketAccept"),

    NIO_EPOLL_WAIT("sun.nio.ch.EPollArrayWrapper", "epollWait"),
    NIO_INTERRUPT("sun.nio.ch.EPollArrayWrapper", "interrupt"),

    NIO_ACCEPT0("sun.nio.ch.ServerSocketChannelImpl", "accept0"),

    NIO_WRITE0("sun.nio.ch.FileDispatcherImpl", "write0"),
    NIO_READ0("sun.nio.ch.FileDispatcherImpl", "read0"),

    NIO_CONNECT("sun.nio.ch.Net", "connect"),

    NIO_CURRENT("sun.nio.ch.NativeThread", "current"),

    TOMCAT_ACCEPT("org.apache.tomcat.jni.Socket", "accept"),
    TOMCAT_SENDBB("org.apache.tomcat.jni.Socket", "sendbb"),
    TOMCAT_POLL("org.apache.tomcat.jni.Poll", "poll"),

    MISC_PARK("sun.misc.Unsafe", "park"),
    MISC_PARK0("sun.misc.Unsafe", "park0"),
    MISC_UNPARK("sun.misc.Unsafe", "unpark"),
    MISC_UNPARK0("sun.misc.Unsafe", "unpark0");

    private String classFQN;
    private String methodName;

    BlockCall(String classFQN, String methodName) {
        this.classFQN = classFQN;
        this.methodName = methodName;
    }

    /**
     * Both stored strings are non-null literals, so a null argument yields false rather than an
     * exception.
     */
    public boolean equalsWith(String classFQN, String methodName) {
        return this.classFQN.equals(classFQN) && this.methodName.equals(methodName);
    }

    /**
     * Returns on the first match in declaration order, e.g. ("sun.misc.Unsafe", "park") matches
     * MISC_PARK while ("sun.misc.Unsafe", "parkNanos") matches nothing and gives false.
     */
    public static boolean isBlockCall(String classFQN, String methodName) {
        for (BlockCall blockCall : BlockCall.values()) {
            if (blockCall.equalsWith(classFQN, methodName)) {
                return true;
            }
        }
        return false;
    }
}
