/*
 * Native "rtp" library behind com.obvilix.robot.video.net.RtpSession.
 *
 * A session per int handle: a UDP socket bound to the local port at open, a list of send
 * addresses, and the RTP state (payload type, sequence number, timestamp, SSRC). Each buffer
 * given to send() goes out behind a 12-byte RTP header to every send address; receive() reads
 * one datagram.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <stddef.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define RTP_HEADER_LENGTH 12
#define RTP_MAX_DATAGRAM 65507
/* Sequence numbers run 0..32767 and wrap to 0, as in the Java packers. */
#define RTP_SEQU_MASK 0x7fff
/* How often a blocked receive() looks whether its session is being closed (ms). */
#define RECV_POLL_MS 100

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t idle;
    int fd;
    int localPort;
    int receivers;   /* receive() calls currently using fd */
    int closing;
    int payloadType;
    float samplingFrequency;
    int frameRate;
    uint16_t sequNo;
    uint32_t timestamp;
    uint32_t ssrc;
    struct sockaddr_in *addrs;
    int addrCount;
} rtp_session;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static rtp_session **g_sessions;
static int g_count;

static rtp_session *get_session(jint handle) {
    rtp_session *s = NULL;
    pthread_mutex_lock(&g_lock);
    if (handle > 0 && handle <= g_count) {
        s = g_sessions[handle - 1];
    }
    pthread_mutex_unlock(&g_lock);
    return s;
}

static uint32_t random_ssrc(int handle) {
    uint32_t v = 0;
    int fd = open("/dev/urandom", O_RDONLY);
    if (fd < 0 || read(fd, &v, sizeof(v)) != (ssize_t) sizeof(v)) {
        struct timeval tv;
        gettimeofday(&tv, NULL);
        v = (uint32_t) (tv.tv_sec * 1000003u) ^ (uint32_t) tv.tv_usec ^ ((uint32_t) getpid() << 8)
            ^ ((uint32_t) handle << 24);
    }
    if (fd >= 0) {
        close(fd);
    }
    return v;
}

static void put_u16(unsigned char *p, uint32_t v) {
    p[0] = (unsigned char) (v >> 8);
    p[1] = (unsigned char) v;
}

static void put_u32(unsigned char *p, uint32_t v) {
    p[0] = (unsigned char) (v >> 24);
    p[1] = (unsigned char) (v >> 16);
    p[2] = (unsigned char) (v >> 8);
    p[3] = (unsigned char) v;
}

/* Sets one int field of a session (given by its offsetof) under the session's lock. */
static void set_int(jint handle, size_t field, int value) {
    rtp_session *s = get_session(handle);
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        *(int *) ((char *) s + field) = value;
        pthread_mutex_unlock(&s->lock);
    }
}

static int range_ok(JNIEnv *env, jbyteArray buff, jint offset, jint length) {
    return buff != NULL && offset >= 0 && length >= 0
        && offset <= (*env)->GetArrayLength(env, buff) - length;
}

JNIEXPORT jint JNICALL
Java_com_obvilix_robot_video_net_RtpSession_createRtpSession(JNIEnv *env, jclass clazz) {
    rtp_session *s = calloc(1, sizeof(rtp_session));
    rtp_session **grown;
    jint handle;
    if (s == NULL) {
        return 0;
    }
    pthread_mutex_init(&s->lock, NULL);
    pthread_cond_init(&s->idle, NULL);
    s->fd = -1;
    pthread_mutex_lock(&g_lock);
    grown = realloc(g_sessions, (size_t) (g_count + 1) * sizeof(rtp_session *));
    if (grown == NULL) {
        pthread_mutex_unlock(&g_lock);
        free(s);
        return 0;
    }
    g_sessions = grown;
    g_sessions[g_count++] = s;
    handle = g_count;
    pthread_mutex_unlock(&g_lock);
    s->ssrc = random_ssrc(handle);
    return handle;
}

JNIEXPORT void JNICALL
Java_com_obvilix_robot_video_net_RtpSession_setLocalPort(JNIEnv *env, jclass clazz, jint rtp, jint port) {
    set_int(rtp, offsetof(rtp_session, localPort), port);
}

JNIEXPORT void JNICALL
Java_com_obvilix_robot_video_net_RtpSession_addSendAdderss(JNIEnv *env, jclass clazz, jint rtp,
                                                           jstring address, jint port) {
    rtp_session *s = get_session(rtp);
    struct addrinfo hints, *res = NULL;
    struct sockaddr_in addr;
    struct sockaddr_in *grown;
    const char *host;
    int i, found = 0;
    if (s == NULL || address == NULL || port <= 0 || port > 65535) {
        return;
    }
    host = (*env)->GetStringUTFChars(env, address, NULL);
    if (host == NULL) {
        return;
    }
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, NULL, &hints, &res) != 0 || res == NULL) {
        (*env)->ReleaseStringUTFChars(env, address, host);
        return;
    }
    memcpy(&addr, res->ai_addr, sizeof(addr));
    addr.sin_port = htons((uint16_t) port);
    freeaddrinfo(res);
    (*env)->ReleaseStringUTFChars(env, address, host);

    pthread_mutex_lock(&s->lock);
    for (i = 0; i < s->addrCount; i++) {
        if (s->addrs[i].sin_addr.s_addr == addr.sin_addr.s_addr && s->addrs[i].sin_port == addr.sin_port) {
            found = 1;
        }
    }
    if (!found) {
        grown = realloc(s->addrs, (size_t) (s->addrCount + 1) * sizeof(struct sockaddr_in));
        if (grown != NULL) {
            s->addrs = grown;
            s->addrs[s->addrCount++] = addr;
        }
    }
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL
Java_com_obvilix_robot_video_net_RtpSession_setPayLoad(JNIEnv *env, jclass clazz, jint rtp, jint type) {
    set_int(rtp, offsetof(rtp_session, payloadType), type & 0x7f);
}

JNIEXPORT void JNICALL
Java_com_obvilix_robot_video_net_RtpSession_setSamplingFrequency(JNIEnv *env, jclass clazz, jint rtp,
                                                                 jfloat frequency) {
    rtp_session *s = get_session(rtp);
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        s->samplingFrequency = frequency;
        pthread_mutex_unlock(&s->lock);
    }
}

JNIEXPORT void JNICALL
Java_com_obvilix_robot_video_net_RtpSession_setFrameRate(JNIEnv *env, jclass clazz, jint rtp, jint rate) {
    set_int(rtp, offsetof(rtp_session, frameRate), rate);
}

/* Binds a UDP socket to the session's local port (0 picks any); 0 on success, -1 on failure. */
JNIEXPORT jint JNICALL
Java_com_obvilix_robot_video_net_RtpSession_open(JNIEnv *env, jclass clazz, jint rtp) {
    rtp_session *s = get_session(rtp);
    struct sockaddr_in local;
    int fd;
    if (s == NULL) {
        return -1;
    }
    pthread_mutex_lock(&s->lock);
    if (s->fd >= 0) {
        pthread_mutex_unlock(&s->lock);
        return 0;
    }
    fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) {
        pthread_mutex_unlock(&s->lock);
        return -1;
    }
    memset(&local, 0, sizeof(local));
    local.sin_family = AF_INET;
    local.sin_addr.s_addr = htonl(INADDR_ANY);
    local.sin_port = htons((uint16_t) s->localPort);
    if (bind(fd, (struct sockaddr *) &local, sizeof(local)) != 0) {
        close(fd);
        pthread_mutex_unlock(&s->lock);
        return -1;
    }
    s->fd = fd;
    pthread_mutex_unlock(&s->lock);
    return 0;
}

/* Wakes blocked receive() calls, waits until they have left, then frees the socket. */
JNIEXPORT void JNICALL
Java_com_obvilix_robot_video_net_RtpSession_close(JNIEnv *env, jclass clazz, jint rtp) {
    rtp_session *s = get_session(rtp);
    if (s == NULL) {
        return;
    }
    pthread_mutex_lock(&s->lock);
    if (s->fd >= 0 && !s->closing) {
        s->closing = 1;
        shutdown(s->fd, SHUT_RDWR);
        while (s->receivers > 0) {
            pthread_cond_wait(&s->idle, &s->lock);
        }
        close(s->fd);
        s->fd = -1;
        s->closing = 0;
    }
    pthread_mutex_unlock(&s->lock);
}

/* Sends the buffer as one RTP packet to every send address; the payload length, or -1. */
JNIEXPORT jint JNICALL
Java_com_obvilix_robot_video_net_RtpSession_send(JNIEnv *env, jclass clazz, jint rtp, jbyteArray buff,
                                                 jint offset, jint length) {
    rtp_session *s = get_session(rtp);
    unsigned char small[RTP_HEADER_LENGTH + 1500];
    unsigned char *packet = small;
    uint32_t step = 0;
    int i, sent = 0, failed = 0;
    if (s == NULL || !range_ok(env, buff, offset, length) || length > RTP_MAX_DATAGRAM - RTP_HEADER_LENGTH) {
        return -1;
    }
    if (length > (jint) (sizeof(small) - RTP_HEADER_LENGTH)) {
        packet = malloc((size_t) length + RTP_HEADER_LENGTH);
        if (packet == NULL) {
            return -1;
        }
    }
    (*env)->GetByteArrayRegion(env, buff, offset, length, (jbyte *) (packet + RTP_HEADER_LENGTH));

    pthread_mutex_lock(&s->lock);
    if (s->fd >= 0 && !s->closing) {
        packet[0] = 0x80;   /* version 2, no padding, no extension, no CSRC */
        packet[1] = (unsigned char) s->payloadType;
        put_u16(packet + 2, s->sequNo);
        put_u32(packet + 4, s->timestamp);
        put_u32(packet + 8, s->ssrc);
        for (i = 0; i < s->addrCount; i++) {
            if (sendto(s->fd, packet, (size_t) length + RTP_HEADER_LENGTH, 0,
                       (struct sockaddr *) &s->addrs[i], sizeof(struct sockaddr_in)) < 0) {
                failed = 1;
            }
        }
        if (s->frameRate > 0) {
            step = (uint32_t) (s->samplingFrequency / s->frameRate);
        }
        s->sequNo = (uint16_t) ((s->sequNo + 1) & RTP_SEQU_MASK);
        s->timestamp += step;
        sent = 1;
    }
    pthread_mutex_unlock(&s->lock);

    if (packet != small) {
        free(packet);
    }
    return sent && !failed ? length : -1;
}

/* Reads one datagram into buff[offset..offset+length); its length, or -1 once the session is closed. */
JNIEXPORT jint JNICALL
Java_com_obvilix_robot_video_net_RtpSession_receive(JNIEnv *env, jclass clazz, jint rtp, jbyteArray buff,
                                                    jint offset, jint length) {
    rtp_session *s = get_session(rtp);
    unsigned char small[2048];
    unsigned char *data = small;
    struct pollfd pfd;
    ssize_t size = -1;
    int fd, ready;
    if (s == NULL || !range_ok(env, buff, offset, length)) {
        return -1;
    }
    if (length > (jint) sizeof(small) && (data = malloc((size_t) length)) == NULL) {
        return -1;
    }
    pthread_mutex_lock(&s->lock);
    fd = s->fd;
    if (fd < 0 || s->closing) {
        pthread_mutex_unlock(&s->lock);
        if (data != small) {
            free(data);
        }
        return -1;
    }
    s->receivers++;
    pthread_mutex_unlock(&s->lock);

    pfd.fd = fd;
    pfd.events = POLLIN;
    for (;;) {
        pthread_mutex_lock(&s->lock);
        ready = !s->closing;
        pthread_mutex_unlock(&s->lock);
        if (!ready) {
            break;
        }
        ready = poll(&pfd, 1, RECV_POLL_MS);
        if (ready < 0 && errno != EINTR) {
            break;
        }
        if (ready > 0) {
            /* A datagram longer than the buffer is cut to its length. */
            size = recv(fd, data, (size_t) length, 0);
            if (size >= 0 || (errno != EINTR && errno != EAGAIN)) {
                break;
            }
        }
    }

    pthread_mutex_lock(&s->lock);
    if (s->closing) {
        size = -1;
    }
    if (--s->receivers == 0) {
        pthread_cond_broadcast(&s->idle);
    }
    pthread_mutex_unlock(&s->lock);

    if (size > 0) {
        (*env)->SetByteArrayRegion(env, buff, offset, (jsize) size, (jbyte *) data);
    }
    if (data != small) {
        free(data);
    }
    return (jint) size;
}
