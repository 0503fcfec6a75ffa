/*
 * libinheritedchannelsJDK7: wraps a socket descriptor inherited from the launching process as a
 * channel of the given provider (InheritedChannelsImpl.inheritedChannel).
 */
#include <jni.h>
#include <string.h>
#include <sys/socket.h>
#include <netinet/in.h>

static jobject fileDescriptor(JNIEnv *env, int fd) {
    jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "fd", "I"), fd);
    return o;
}

static jobject protocolFamily(JNIEnv *env, int af) {
    jclass c = (*env)->FindClass(env, "java/net/StandardProtocolFamily");
    jfieldID f = (*env)->GetStaticFieldID(env, c, af == AF_INET6 ? "INET6" : "INET",
                                          "Ljava/net/StandardProtocolFamily;");
    return (*env)->GetStaticObjectField(env, c, f);
}

static jobject socketAddress(JNIEnv *env, struct sockaddr_storage *sa) {
    const void *addr;
    int len, port;
    if (sa->ss_family == AF_INET6) {
        struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) sa;
        addr = &in6->sin6_addr; len = 16; port = ntohs(in6->sin6_port);
    } else {
        struct sockaddr_in *in = (struct sockaddr_in *) sa;
        addr = &in->sin_addr; len = 4; port = ntohs(in->sin_port);
    }
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) addr);
    jclass ia = (*env)->FindClass(env, "java/net/InetAddress");
    jobject inet = (*env)->CallStaticObjectMethod(env, ia,
        (*env)->GetStaticMethodID(env, ia, "getByAddress", "([B)Ljava/net/InetAddress;"), bytes);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass isa = (*env)->FindClass(env, "java/net/InetSocketAddress");
    return (*env)->NewObject(env, isa,
        (*env)->GetMethodID(env, isa, "<init>", "(Ljava/net/InetAddress;I)V"), inet, port);
}

/* A listening stream socket gives a ServerSocketChannel, a connected one a SocketChannel,
   anything else null. */
JNIEXPORT jobject JNICALL
Java_zero_management_spi_InheritedChannelsImpl_inheritedChannel(JNIEnv *env, jclass cls,
                                                                jobject provider, jint fd) {
    int type = 0, listening = 0;
    socklen_t len = sizeof(int);
    struct sockaddr_storage local, peer;
    socklen_t locallen = sizeof(local), peerlen = sizeof(peer);
    if (getsockopt(fd, SOL_SOCKET, SO_TYPE, &type, &len) != 0 || type != SOCK_STREAM)
        return NULL;
    if (getsockname(fd, (struct sockaddr *) &local, &locallen) != 0
        || (local.ss_family != AF_INET && local.ss_family != AF_INET6))
        return NULL;
    len = sizeof(int);
    if (getsockopt(fd, SOL_SOCKET, SO_ACCEPTCONN, &listening, &len) == 0 && listening) {
        jclass c = (*env)->FindClass(env, "sun/nio/ch/ServerSocketChannelImpl");
        jmethodID init = (*env)->GetMethodID(env, c, "<init>",
            "(Ljava/nio/channels/spi/SelectorProvider;Ljava/net/ProtocolFamily;Ljava/io/FileDescriptor;Z)V");
        return (*env)->NewObject(env, c, init, provider, protocolFamily(env, local.ss_family),
                                 fileDescriptor(env, fd), JNI_TRUE);
    }
    if (getpeername(fd, (struct sockaddr *) &peer, &peerlen) != 0)
        return NULL;
    jobject remote = socketAddress(env, &peer);
    if (remote == NULL) return NULL;
    jclass c = (*env)->FindClass(env, "sun/nio/ch/SocketChannelImpl");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>",
        "(Ljava/nio/channels/spi/SelectorProvider;Ljava/net/ProtocolFamily;Ljava/io/FileDescriptor;Ljava/net/SocketAddress;)V");
    return (*env)->NewObject(env, c, init, provider, protocolFamily(env, local.ss_family),
                             fileDescriptor(env, fd), remote);
}
