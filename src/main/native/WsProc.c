/*
 * libWsProc: the native process calls of zero.management.nativ.process.NetwProcessGlue.
 * A handle is an index (from 1) into a table of the processes this library knows.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define MAX_PROCS 1024

typedef struct {
    int used;
    pid_t pid;
    int child;   /* started by create: waitpid can reap it and give its status */
    int exited;
    int status;
} proc_t;

static proc_t procs[MAX_PROCS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
extern char **environ;

static void throwOp(JNIEnv *env, const char *cls, const char *msg) {
    char name[128];
    snprintf(name, sizeof(name), "zero/management/nativ/process/exception/%s", cls);
    (*env)->ThrowNew(env, (*env)->FindClass(env, name), msg);
}

static int newHandle(JNIEnv *env, pid_t pid, int child) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_PROCS; i++) {
        if (!procs[i].used) {
            procs[i] = (proc_t) {1, pid, child, 0, 0};
            pthread_mutex_unlock(&lock);
            return i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    throwOp(env, "ProcessOpException", "Too many process objects");
    return 0;
}

static proc_t *get(JNIEnv *env, jint handle) {
    if (handle < 1 || handle > MAX_PROCS || !procs[handle - 1].used) {
        throwOp(env, "ProcessOpException", "Invalid process handle");
        return NULL;
    }
    return &procs[handle - 1];
}

/* Updates p->exited; blocking waits until the process ends. */
static void refresh(proc_t *p, int blocking) {
    if (p->exited) return;
    if (p->child) {
        int status;
        pid_t r = waitpid(p->pid, &status, blocking ? 0 : WNOHANG);
        if (r == p->pid) {
            p->exited = 1;
            p->status = status;
        } else if (r < 0 && errno == ECHILD) {
            p->child = 0;
        }
        if (r != 0 || !blocking) return;
    }
    while (!p->exited) {
        if (kill(p->pid, 0) != 0 && errno == ESRCH) {
            p->exited = 1;
            p->status = -1;
        } else if (blocking) {
            usleep(20000);
        } else {
            return;
        }
    }
}

/* Splits the quoted command line that NetwProcessImpl.getCmdlineInBytes builds: 2n backslashes
   before a quote give n and the quote delimits, 2n+1 give n and a literal quote. */
static char **parseArgs(const char *exe, const char *line, int *count) {
    size_t len = strlen(line);
    char **argv = calloc(len / 2 + 3, sizeof(char *));
    char *buf = malloc(len + 1);
    int n = 0;
    argv[n++] = strdup(exe);
    const char *s = line;
    while (*s) {
        while (*s == ' ' || *s == '\t') s++;
        if (!*s) break;
        char *out = buf;
        int quoted = 0;
        while (*s && (quoted || (*s != ' ' && *s != '\t'))) {
            if (*s == '\\') {
                int bs = 0;
                while (*s == '\\') { bs++; s++; }
                if (*s == '"') {
                    for (int i = 0; i < bs / 2; i++) *out++ = '\\';
                    if (bs % 2) *out++ = *s++;
                } else {
                    for (int i = 0; i < bs; i++) *out++ = '\\';
                }
            } else if (*s == '"') {
                quoted = !quoted;
                s++;
            } else {
                *out++ = *s++;
            }
        }
        *out = 0;
        argv[n++] = strdup(buf);
    }
    free(buf);
    argv[n] = NULL;
    *count = n;
    return argv;
}

static char *dupString(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT jint JNICALL Java_zero_management_nativ_process_NetwProcessGlue_create(JNIEnv *env, jclass cls,
        jstring jexe, jbyteArray jcmdline, jobjectArray jenv, jstring jdir, jint priority, jobjectArray jstd) {
    if (jexe == NULL) {
        throwOp(env, "ProcessOpException", "No executable");
        return 0;
    }
    char *exe = dupString(env, jexe);
    if (exe[0] != '/') {  /* relative to the caller's directory, not the new working directory */
        char cwd[4096];
        if (getcwd(cwd, sizeof(cwd)) != NULL) {
            char *abs = malloc(strlen(cwd) + strlen(exe) + 2);
            sprintf(abs, "%s/%s", cwd, exe);
            free(exe);
            exe = abs;
        }
    }
    jsize clen = jcmdline == NULL ? 0 : (*env)->GetArrayLength(env, jcmdline);
    char *line = calloc(clen + 1, 1);
    if (clen > 0) (*env)->GetByteArrayRegion(env, jcmdline, 0, clen, (jbyte *) line);
    int argc;
    char **argv = parseArgs(exe, line, &argc);
    free(line);

    char **envp = environ;
    if (jenv != NULL) {
        jsize n = (*env)->GetArrayLength(env, jenv);
        envp = calloc(n + 1, sizeof(char *));
        int k = 0;
        for (jsize i = 0; i < n; i++) {
            jstring e = (*env)->GetObjectArrayElement(env, jenv, i);
            if (e != NULL) envp[k++] = dupString(env, e);
        }
    }
    char *dir = dupString(env, jdir);
    char *std[3] = {NULL, NULL, NULL};
    if (jstd != NULL) {
        for (jsize i = 0; i < 3 && i < (*env)->GetArrayLength(env, jstd); i++) {
            std[i] = dupString(env, (*env)->GetObjectArrayElement(env, jstd, i));
        }
    }

    int errpipe[2];
    pid_t pid = -1;
    if (pipe2(errpipe, O_CLOEXEC) == 0) {
        pid = fork();
        if (pid == 0) {
            sigset_t all;
            sigemptyset(&all);
            sigprocmask(SIG_SETMASK, &all, NULL);
            for (int sig = 1; sig < NSIG; sig++) signal(sig, SIG_DFL);
            int err = 0;
            for (int fd = 1; fd <= 2 && !err; fd++) {
                if (std[fd] != NULL) {
                    int f = open(std[fd], O_WRONLY | O_CREAT | O_APPEND, 0644);
                    if (f < 0 || dup2(f, fd) < 0) err = errno;
                    if (f > 2) close(f);
                }
            }
            if (!err && dir != NULL && chdir(dir) != 0) err = errno;
            if (!err && priority > 0) setpriority(PRIO_PROCESS, 0, priority);
            if (!err) {
                execve(exe, argv, envp);
                err = errno;
            }
            if (write(errpipe[1], &err, sizeof(err)) < 0) _exit(127);
            _exit(127);
        }
        close(errpipe[1]);
    }
    int childErr = 0;
    if (pid > 0) {
        if (read(errpipe[0], &childErr, sizeof(childErr)) == sizeof(childErr)) {
            waitpid(pid, NULL, 0);
        } else {
            childErr = 0;
        }
        close(errpipe[0]);
    } else {
        childErr = errno;
    }

    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    if (envp != environ) {
        for (int i = 0; envp[i] != NULL; i++) free(envp[i]);
        free(envp);
    }
    free(dir);
    for (int i = 0; i < 3; i++) free(std[i]);

    if (pid <= 0 || childErr != 0) {
        char msg[4200];
        snprintf(msg, sizeof(msg), "Cannot start %s: %s", exe, strerror(childErr));
        free(exe);
        throwOp(env, "ProcessOpException", msg);
        return 0;
    }
    free(exe);
    return newHandle(env, pid, 1);
}

JNIEXPORT jstring JNICALL Java_zero_management_nativ_process_NetwProcessGlue_id(JNIEnv *env, jclass cls, jint h) {
    proc_t *p = get(env, h);
    if (p == NULL) return NULL;
    char buf[32];
    snprintf(buf, sizeof(buf), "%d", (int) p->pid);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_zero_management_nativ_process_NetwProcessGlue_waitForTermination(JNIEnv *env, jclass cls, jint h) {
    proc_t *p = get(env, h);
    if (p != NULL) refresh(p, 1);
}

JNIEXPORT void JNICALL Java_zero_management_nativ_process_NetwProcessGlue_waitForTerminationWithTimeout(JNIEnv *env,
        jclass cls, jint h, jint timeout) {
    proc_t *p = get(env, h);
    if (p == NULL) return;
    struct timespec start, now;
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (;;) {
        refresh(p, 0);
        if (p->exited) return;
        clock_gettime(CLOCK_MONOTONIC, &now);
        long elapsed = (now.tv_sec - start.tv_sec) * 1000 + (now.tv_nsec - start.tv_nsec) / 1000000;
        if (elapsed >= timeout) break;
        usleep(10000);
    }
    throwOp(env, "ProcessStillActiveException", "The process is still running");
}

JNIEXPORT jint JNICALL Java_zero_management_nativ_process_NetwProcessGlue_getExitCode(JNIEnv *env, jclass cls, jint h) {
    proc_t *p = get(env, h);
    if (p == NULL) return -1;
    refresh(p, 0);
    if (!p->exited) {
        throwOp(env, "ProcessStillActiveException", "The process is still running");
        return -1;
    }
    if (p->status == -1) return -1;  /* not a child of this process: its status is unknown */
    if (WIFEXITED(p->status)) return WEXITSTATUS(p->status);
    return 128 + WTERMSIG(p->status);
}

JNIEXPORT jint JNICALL Java_zero_management_nativ_process_NetwProcessGlue_ping(JNIEnv *env, jclass cls, jint h) {
    proc_t *p = get(env, h);
    if (p == NULL) return 0;
    refresh(p, 0);
    return !p->exited;
}

static void sendSignal(JNIEnv *env, jint h, int sig) {
    proc_t *p = get(env, h);
    if (p != NULL && kill(p->pid, sig) != 0) {
        throwOp(env, "ProcessOpException", strerror(errno));
    }
}

JNIEXPORT void JNICALL Java_zero_management_nativ_process_NetwProcessGlue_stop(JNIEnv *env, jclass cls, jint h) {
    sendSignal(env, h, SIGTERM);
}

JNIEXPORT void JNICALL Java_zero_management_nativ_process_NetwProcessGlue_pokeVMThreadDump(JNIEnv *env, jclass cls, jint h) {
    sendSignal(env, h, SIGQUIT);
}

JNIEXPORT void JNICALL Java_zero_management_nativ_process_NetwProcessGlue_done(JNIEnv *env, jclass cls, jint h) {
    pthread_mutex_lock(&lock);
    proc_t *p = get(env, h);
    if (p != NULL) p->used = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_zero_management_nativ_process_NetwProcessGlue_recreate(JNIEnv *env, jclass cls, jstring jpid) {
    char *s = dupString(env, jpid);
    char *end;
    long pid = s == NULL ? 0 : strtol(s, &end, 10);
    int valid = s != NULL && *s && *end == 0 && pid > 0 && (kill((pid_t) pid, 0) == 0 || errno == EPERM);
    free(s);
    if (!valid) {
        throwOp(env, "ProcessOpException", "No such process");
        return 0;
    }
    return newHandle(env, (pid_t) pid, 0);
}

JNIEXPORT jint JNICALL Java_zero_management_nativ_process_NetwProcessGlue_createSelf(JNIEnv *env, jclass cls) {
    return newHandle(env, getpid(), 0);
}
