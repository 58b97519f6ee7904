/*
 * Stand-in for libblackwall_native, the JNI library behind the terminal (MainActivity), the local
 * runtime service (LocalRuntimeService), the remote SSH server (RemoteAccessController) and
 * external session input (ExternalSessionIntentReceiver).
 *
 * Terminal sessions run their programs: each session that nativeSwitchMode opens runs under a
 * pseudo-terminal (forkpty) in the app's files/home, with HOME and a PATH of home/bin, the runtime
 * prefix's bin and /system/bin; the raw session runs /system/bin/sh and the codex session
 * home/bin/codex. Every input path writes to the session's terminal, a reader thread per session
 * keeps its output, and the states that the Java reads come from the process: "outputting" while
 * output arrives, "waiting_input" while a typed line waits for its line end or a command that the
 * program started holds the terminal and has gone quiet, "exited" once the program has ended, and
 * "idle" otherwise. Reset and close end the process and its process group. As this host gives the
 * renderer no surface, each session's output is also appended as plain text (no carriage returns
 * or escape sequences) to files/state/terminal/<session>.log. A session to another machine (its
 * home/sessions/<session>.json names a host) runs nothing: it keeps what is sent into it in memory.
 *
 * Remote access hands on to the machine's sshd (Debian's openssh-server): the saved keys are written
 * to files/remote-access/authorized_keys (mode 600), and enabling runs /usr/sbin/sshd in the
 * foreground as a child of the app's process on 127.0.0.1:8022, with a host key made once in that
 * folder, public-key login only and no PAM. A login, a shell or a command given on the ssh line,
 * gets the terminal sessions' HOME, PATH and working folder (files/home). "running" is whether that
 * sshd is alive, "activeClients" the connections that it serves now (its child processes); disabling
 * ends it and them. The loopback address stands in for the Tailscale one.
 *
 * The local-runtime configuration is kept in memory, so that each query answers from what was sent
 * before; no runtime is run. Nothing is drawn on the terminal surface: only its size and scroll
 * position are recorded.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pty.h>
#include <signal.h>
#include <unistd.h>
#include <pwd.h>
#include <dirent.h>
#include <spawn.h>
#include <arpa/inet.h>
#include <sys/prctl.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- helpers ---- */

static char *dup_jstring(JNIEnv *env, jstring value) {
    if (value == NULL) return strdup("");
    const char *utf = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(utf == NULL ? "" : utf);
    if (utf != NULL) (*env)->ReleaseStringUTFChars(env, value, utf);
    return copy;
}

static void replace(char **slot, char *value) {
    free(*slot);
    *slot = value;
}

/* ---- terminal sessions ---- */

#define MAX_SESSIONS 16
#define MAX_SESSION_INPUT (1 << 20)
/* Output counts as arriving until the program has been quiet this long. */
#define QUIET_MS 300
#define MAX_PATH 4096

struct session {
    char *id;
    pid_t pid;        /* the session's program, 0 for a session that runs nothing */
    int master;       /* its pseudo-terminal, -1 once closed or for a session that runs nothing */
    int exited;       /* the program has ended */
    int closing;      /* closed by the app: the reader ends the program and frees the session */
    int reader_done;
    FILE *log;        /* the output as plain text */
    int escape;       /* 1 after ESC, 2 inside a CSI sequence, 3 inside an OSC string */
    char *input;      /* what was sent into a session that runs nothing, in order */
    size_t length;
    size_t pending;   /* bytes typed since the last line end */
    long long last_input_ms, last_output_ms;
};

static struct session *sessions[MAX_SESSIONS];
static int session_count;
static int active_session = -1;
static char *terminal_files_dir;
static int terminal_paused, surface_width, surface_height;
static float scroll_offset;
static long long events_cleared_ms;

static long long now_ms(void) {
    struct timespec time;
    clock_gettime(CLOCK_REALTIME, &time);
    return (long long) time.tv_sec * 1000 + time.tv_nsec / 1000000;
}

static struct session *find_session(const char *id) {
    for (int i = 0; i < session_count; i++) {
        if (strcmp(sessions[i]->id, id) == 0) return sessions[i];
    }
    return NULL;
}

static struct session *active(void) {
    return active_session < 0 ? NULL : sessions[active_session];
}

static void free_session(struct session *target) {
    if (target->log != NULL) fclose(target->log);
    free(target->id);
    free(target->input);
    free(target);
}

/* Appends the output to the session's log without carriage returns and escape sequences. */
static void log_output(struct session *target, const char *bytes, size_t length) {
    for (size_t i = 0; i < length; i++) {
        unsigned char c = (unsigned char) bytes[i];
        if (target->escape == 1) target->escape = c == '[' ? 2 : c == ']' ? 3 : 0;
        else if (target->escape == 2) target->escape = c >= 0x40 && c <= 0x7e ? 0 : 2;
        else if (target->escape == 3) target->escape = c == 0x1b ? 1 : c == 7 ? 0 : 3;
        else if (c == 0x1b) target->escape = 1;
        else if (c != '\r' && target->log != NULL) fputc(c, target->log);
    }
    if (target->log != NULL) fflush(target->log);
}

/* Ends the program, the command holding its terminal and their process groups. Under lock. */
static void end_program(struct session *target) {
    pid_t group = target->master < 0 ? -1 : tcgetpgrp(target->master);
    if (group > 0) kill(-group, SIGKILL);
    if (target->pid > 0 && !target->exited) kill(-target->pid, SIGKILL);
}

/* One per session that runs a program: keeps its output until the program has gone (or the
   session is closed), then reaps it, closes the terminal and, for a closed session, frees it. */
static void *read_output(void *argument) {
    struct session *target = argument;
    char buffer[4096];
    int reaped = 0;
    for (;;) {
        struct pollfd ready = {target->master, POLLIN, 0};
        int polled = poll(&ready, 1, 200);
        ssize_t count = polled > 0 ? read(target->master, buffer, sizeof buffer) : 0;
        /* 0 or EIO: every process that had the terminal has gone. */
        int gone = polled > 0 && (count == 0 || (count < 0 && errno != EAGAIN && errno != EINTR));
        pthread_mutex_lock(&lock);
        if (!reaped && waitpid(target->pid, NULL, WNOHANG) == target->pid) reaped = target->exited = 1;
        if (count > 0) {
            target->last_output_ms = now_ms();
            log_output(target, buffer, (size_t) count);
        }
        int closing = target->closing;
        pthread_mutex_unlock(&lock);
        if (closing || gone || (reaped && polled == 0)) break;
    }
    if (!reaped) {
        pthread_mutex_lock(&lock);
        end_program(target);
        pthread_mutex_unlock(&lock);
        waitpid(target->pid, NULL, 0);
    }
    pthread_mutex_lock(&lock);
    close(target->master);
    target->master = -1;
    target->exited = target->reader_done = 1;
    int closing = target->closing;
    pthread_mutex_unlock(&lock);
    if (closing) free_session(target);
    return NULL;
}

/* A session whose settings (home/sessions/<id>.json) name a host is one to another machine. */
static int names_host(const char *id) {
    char path[MAX_PATH], text[65536];
    snprintf(path, sizeof path, "%s/home/sessions/%s.json", terminal_files_dir, id);
    FILE *file = fopen(path, "r");
    if (file == NULL) return 0;
    size_t length = fread(text, 1, sizeof text - 1, file);
    fclose(file);
    text[length] = 0;
    char *value = strstr(text, "\"host\"");
    if (value == NULL) return 0;
    for (value += 6; isspace((unsigned char) *value) || *value == ':'; value++) { }
    return value[0] == '"' && value[1] != '"';
}

/* The environment of the terminal's sessions and of remote logins: "HOME=<files>/home" (made if
   missing) and "PATH=" home/bin, the runtime prefix's bin and /system/bin. */
static void session_environment(char *home, size_t home_size, char *path, size_t path_size, const char *files) {
    snprintf(home, home_size, "HOME=%s/home", files);
    snprintf(path, path_size, "PATH=%s/home/bin:%s/runtime/current/usr/bin:/system/bin", files, files);
    mkdir(home + 5, 0700);
}

/* Starts the session's program under a pseudo-terminal with its reader; under lock. The raw
   session runs the device's shell and the codex session home/bin/codex; others run nothing. */
static void start_program(struct session *target) {
    target->master = -1;
    const char *files = terminal_files_dir;
    if (files == NULL || names_host(target->id)) return;
    char program[MAX_PATH], home[MAX_PATH], path[3 * MAX_PATH], log[MAX_PATH], failure[MAX_PATH + 32];
    if (strcmp(target->id, "raw") == 0) snprintf(program, sizeof program, "/system/bin/sh");
    else if (strcmp(target->id, "codex") == 0) snprintf(program, sizeof program, "%s/home/bin/codex", files);
    else return;
    session_environment(home, sizeof home, path, sizeof path, files);
    snprintf(failure, sizeof failure, "cannot run %s\n", program);
    char *argv[] = {strrchr(program, '/') + 1, NULL};
    char *envp[] = {home, path, "TERM=xterm-256color", NULL};
    snprintf(log, sizeof log, "%s/state", files);
    mkdir(log, 0700);
    snprintf(log, sizeof log, "%s/state/terminal", files);
    mkdir(log, 0700);
    snprintf(log, sizeof log, "%s/state/terminal/%s.log", files, target->id);
    target->log = fopen(log, "ae");
    long open_max = sysconf(_SC_OPEN_MAX);
    struct winsize size = {24, 80, 0, 0};
    int master;
    pid_t pid = forkpty(&master, NULL, NULL, &size);
    if (pid == 0) {
        /* The child of a JVM thread: only async-signal-safe calls until exec. */
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        for (long fd = 3; fd < open_max && fd < 65536; fd++) close((int) fd);
        if (chdir(home + 5) != 0) _exit(126);
        execve(program, argv, envp);
        write(2, failure, strlen(failure));
        _exit(127);
    }
    if (pid < 0) {
        target->exited = 1;
        return;
    }
    fcntl(master, F_SETFL, fcntl(master, F_GETFL) | O_NONBLOCK);
    target->pid = pid;
    target->master = master;
    pthread_t reader;
    pthread_create(&reader, NULL, read_output, target);
    pthread_detach(reader);
}

/* Ends a session's program and takes the session out of the list; under lock. */
static void remove_session(int index) {
    struct session *target = sessions[index];
    sessions[index] = sessions[--session_count];
    if (active_session == index) active_session = -1;
    else if (active_session == session_count) active_session = index;
    target->closing = 1;
    end_program(target);
    if (target->pid == 0 || target->reader_done) free_session(target);
}

/* Writes bytes into the session: to its terminal, or kept in memory for a session that runs
   nothing. A line end clears the pending line. Returns 0 when the input cannot be taken. */
static int append_input(struct session *target, const char *bytes, size_t length, int typed) {
    if (target == NULL) return 0;
    if (target->pid > 0 || target->exited) {
        if (target->master < 0 || write(target->master, bytes, length) != (ssize_t) length) return 0;
    } else {
        if (target->length + length > MAX_SESSION_INPUT) return 0;
        char *grown = realloc(target->input, target->length + length + 1);
        if (grown == NULL) return 0;
        memcpy(grown + target->length, bytes, length);
        target->length += length;
        grown[target->length] = 0;
        target->input = grown;
    }
    for (size_t i = 0; typed && i < length; i++) {
        target->pending = bytes[i] == '\r' || bytes[i] == '\n' ? 0 : target->pending + 1;
    }
    target->last_input_ms = now_ms();
    return 1;
}

static const char *state_of_session(struct session *target) {
    if (target->exited) return "exited";
    if (target->pending > 0) return "waiting_input";
    if (target->master < 0) return "idle";
    if (now_ms() - target->last_output_ms < QUIET_MS) return "outputting";
    pid_t group = tcgetpgrp(target->master);
    return group > 0 && group != target->pid ? "waiting_input" : "idle";
}

/* The state of the session, NULL if it is not open. */
static const char *session_state(const char *id) {
    struct session *target = find_session(id);
    return target == NULL ? NULL : state_of_session(target);
}

static jstring state_of(JNIEnv *env, jstring id) {
    char *name = dup_jstring(env, id);
    pthread_mutex_lock(&lock);
    const char *state = session_state(name);
    pthread_mutex_unlock(&lock);
    free(name);
    return state == NULL ? NULL : (*env)->NewStringUTF(env, state);
}

static jboolean send_to(JNIEnv *env, const char *id, const char *bytes, size_t length, int line_end) {
    pthread_mutex_lock(&lock);
    struct session *target = id == NULL ? active() : find_session(id);
    int sent = append_input(target, bytes, length, 1) && (!line_end || append_input(target, "\r", 1, 1));
    pthread_mutex_unlock(&lock);
    return sent ? JNI_TRUE : JNI_FALSE;
}

static jboolean send_jstring(JNIEnv *env, jstring id, jstring text, int line_end) {
    char *name = id == NULL ? NULL : dup_jstring(env, id);
    char *bytes = dup_jstring(env, text);
    jboolean sent = send_to(env, name, bytes, strlen(bytes), line_end);
    free(name);
    free(bytes);
    return sent;
}

JNIEXPORT jboolean JNICALL
Java_com_dalrarix_wishware_terminal_ExternalSessionIntentReceiver_nativeSendSessionInput(
        JNIEnv *env, jclass type, jstring id, jbyteArray input) {
    char *name = dup_jstring(env, id);
    jsize length = input == NULL ? 0 : (*env)->GetArrayLength(env, input);
    jbyte *bytes = input == NULL ? NULL : (*env)->GetByteArrayElements(env, input, NULL);
    jboolean sent = bytes == NULL ? JNI_FALSE : send_to(env, name, (const char *) bytes, (size_t) length, 0);
    if (bytes != NULL) (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
    free(name);
    return sent;
}

JNIEXPORT jstring JNICALL
Java_com_dalrarix_wishware_terminal_ExternalSessionIntentReceiver_nativeQuerySessionState(
        JNIEnv *env, jclass type, jstring id) {
    return state_of(env, id);
}

/* ---- MainActivity: the terminal engine ---- */

#define TERMINAL(name) Java_com_dalrarix_wishware_terminal_MainActivity_##name

/* Another files folder is another app's data: the sessions of the previous one end. */
JNIEXPORT void JNICALL TERMINAL(nativeStart)(JNIEnv *env, jclass type, jstring filesDir) {
    char *files = dup_jstring(env, filesDir);
    pthread_mutex_lock(&lock);
    if (terminal_files_dir != NULL && strcmp(terminal_files_dir, files) != 0) {
        while (session_count > 0) remove_session(session_count - 1);
    }
    replace(&terminal_files_dir, files);
    pthread_mutex_unlock(&lock);
}

/* Opens a session named by id (starting its program) and adds it to the list; under lock. */
static struct session *open_session(const char *id) {
    struct session *target = calloc(1, sizeof *target);
    target->id = strdup(id);
    start_program(target);
    sessions[session_count++] = target;
    return target;
}

/* Opens the session named by mode when it is not open yet and makes it the active one. */
JNIEXPORT jstring JNICALL TERMINAL(nativeSwitchMode)(JNIEnv *env, jclass type, jstring mode) {
    char *name = dup_jstring(env, mode);
    const char *error = "";
    pthread_mutex_lock(&lock);
    struct session *target = find_session(name);
    if (target == NULL && name[0] == 0) error = "session name is empty";
    else if (target == NULL && session_count == MAX_SESSIONS) error = "too many open sessions";
    else if (target == NULL) target = open_session(name);
    if (target != NULL) {
        for (int i = 0; i < session_count; i++) {
            if (sessions[i] == target) active_session = i;
        }
    }
    pthread_mutex_unlock(&lock);
    free(name);
    return (*env)->NewStringUTF(env, error);
}

JNIEXPORT jstring JNICALL TERMINAL(nativeSessionState)(JNIEnv *env, jclass type, jstring id) {
    return state_of(env, id);
}

JNIEXPORT jboolean JNICALL TERMINAL(nativeSubmit)(JNIEnv *env, jclass type, jstring id, jstring text) {
    return send_jstring(env, id, text, 1);
}

JNIEXPORT jboolean JNICALL TERMINAL(nativeSendInput)(JNIEnv *env, jclass type, jstring id, jstring text) {
    return send_jstring(env, id, text, 0);
}

/* Ends the session's program; a reset session starts it anew, a closed one is gone. */
static void reset_session(JNIEnv *env, jstring id, int close) {
    char *name = dup_jstring(env, id);
    pthread_mutex_lock(&lock);
    struct session *target = find_session(name);
    if (target != NULL) {
        int index = 0;
        while (sessions[index] != target) index++;
        int was_active = active_session == index;
        remove_session(index);
        if (!close) {
            target = open_session(name);
            if (was_active) active_session = session_count - 1;
        }
    }
    pthread_mutex_unlock(&lock);
    free(name);
}

JNIEXPORT void JNICALL TERMINAL(nativeResetSession)(JNIEnv *env, jclass type, jstring id) {
    reset_session(env, id, 0);
}

JNIEXPORT void JNICALL TERMINAL(nativeCloseSession)(JNIEnv *env, jclass type, jstring id) {
    reset_session(env, id, 1);
}

/* "waiting_for_input:<ms of the session's last input or output>" while the active session waits
   for input since after the last clear, "none:0" otherwise. */
JNIEXPORT jstring JNICALL TERMINAL(nativeTakeEvent)(JNIEnv *env, jclass type) {
    char event[64] = "none:0";
    pthread_mutex_lock(&lock);
    struct session *target = active();
    long long since = target == NULL ? 0
            : target->last_input_ms > target->last_output_ms ? target->last_input_ms : target->last_output_ms;
    if (target != NULL && strcmp(state_of_session(target), "waiting_input") == 0 && since > events_cleared_ms) {
        snprintf(event, sizeof event, "waiting_for_input:%lld", since);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, event);
}

JNIEXPORT void JNICALL TERMINAL(clearNotifications)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    events_cleared_ms = now_ms();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL TERMINAL(pauseNative)(JNIEnv *env, jclass type) {
    terminal_paused = 1;
}

JNIEXPORT void JNICALL TERMINAL(resumeNative)(JNIEnv *env, jclass type) {
    terminal_paused = 0;
}

JNIEXPORT void JNICALL TERMINAL(sendText)(JNIEnv *env, jclass type, jstring text) {
    send_jstring(env, NULL, text, 0);
}

JNIEXPORT void JNICALL TERMINAL(sendEnterKey)(JNIEnv *env, jclass type) {
    send_to(env, NULL, "\r", 1, 0);
}

JNIEXPORT void JNICALL TERMINAL(sendCodePoint)(JNIEnv *env, jclass type, jint codePoint) {
    char bytes[4];
    size_t length;
    if (codePoint < 0x80) bytes[0] = (char) codePoint, length = 1;
    else if (codePoint < 0x800) bytes[0] = (char) (0xC0 | codePoint >> 6), bytes[1] = (char) (0x80 | (codePoint & 0x3F)), length = 2;
    else if (codePoint < 0x10000) bytes[0] = (char) (0xE0 | codePoint >> 12), bytes[1] = (char) (0x80 | (codePoint >> 6 & 0x3F)), bytes[2] = (char) (0x80 | (codePoint & 0x3F)), length = 3;
    else bytes[0] = (char) (0xF0 | codePoint >> 18), bytes[1] = (char) (0x80 | (codePoint >> 12 & 0x3F)), bytes[2] = (char) (0x80 | (codePoint >> 6 & 0x3F)), bytes[3] = (char) (0x80 | (codePoint & 0x3F)), length = 4;
    send_to(env, NULL, bytes, length, 0);
}

/* Key codes of the key row: 0 Enter, 1 Escape, 2 Tab, 3 Up, 4 Down. */
JNIEXPORT void JNICALL TERMINAL(sendSpecialKey)(JNIEnv *env, jclass type, jint code) {
    static const char *keys[] = {"\r", "\x1b", "\t", "\x1b[A", "\x1b[B"};
    if (code < 0 || code > 4) return;
    pthread_mutex_lock(&lock);
    /* Only Enter ends the typed line; the other keys are passed through as they are. */
    append_input(active(), keys[code], strlen(keys[code]), code == 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL TERMINAL(scrollNative)(JNIEnv *env, jclass type, jfloat delta) {
    scroll_offset += delta;
}

JNIEXPORT void JNICALL TERMINAL(scrollToBottom)(JNIEnv *env, jclass type) {
    scroll_offset = 0;
}

JNIEXPORT void JNICALL TERMINAL(surfaceCreated)(JNIEnv *env, jclass type, jobject surface) {
}

JNIEXPORT void JNICALL TERMINAL(surfaceChanged)(JNIEnv *env, jclass type, jobject surface, jint width, jint height) {
    surface_width = width;
    surface_height = height;
}

JNIEXPORT void JNICALL TERMINAL(surfaceDestroyed)(JNIEnv *env, jclass type) {
    surface_width = surface_height = 0;
}

/* ---- remote SSH access ---- */

#define REMOTE_PORT 8022
#define MAX_KEYS_BYTES 65536
#define MAX_KEY_LINE 8192
#define MAX_KEYS 32
#define SSHD "/usr/sbin/sshd"
#define SSH_KEYGEN "/usr/bin/ssh-keygen"

static char *remote_exec_mode, *remote_library_dir, *remote_files_dir;
static char *remote_keys;
static int remote_key_count, remote_enabled;
/* The machine's sshd while it serves remote access, 0 when none was started. */
static pid_t remote_pid;

static int supported_key_type(const char *type, size_t length) {
    static const char *types[] = {
            "ssh-ed25519", "ssh-rsa", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384",
            "ecdsa-sha2-nistp521", "sk-ssh-ed25519@openssh.com",
            "sk-ecdsa-sha2-nistp256@openssh.com", NULL};
    for (int i = 0; types[i] != NULL; i++) {
        if (strlen(types[i]) == length && strncmp(types[i], type, length) == 0) return 1;
    }
    return 0;
}

/* Checks one key line: "<type> <base64 blob> [comment]". Returns 0 or a save result code. */
static int check_key_line(const char *line, size_t length) {
    if (length > MAX_KEY_LINE) return 3;
    size_t type_end = 0;
    while (type_end < length && !isspace((unsigned char) line[type_end])) type_end++;
    if (!supported_key_type(line, type_end)) return 5;
    size_t blob = type_end;
    while (blob < length && isspace((unsigned char) line[blob])) blob++;
    size_t blob_end = blob;
    while (blob_end < length && !isspace((unsigned char) line[blob_end])) {
        char c = line[blob_end];
        if (!isalnum((unsigned char) c) && c != '+' && c != '/' && c != '=') return 6;
        blob_end++;
    }
    if (blob_end - blob < 16 || (blob_end - blob) % 4 != 0) return 6;
    return 0;
}

/* Checks the key text; on 0, *kept holds its key lines and *count their number. */
static int check_keys(const char *text, char **kept, int *count) {
    size_t total = strlen(text);
    if (total > MAX_KEYS_BYTES) return 2;
    *kept = calloc(total + 1, 1);
    size_t kept_length = 0;
    int result = 0;
    *count = 0;
    for (const char *line = text; *line && result == 0;) {
        const char *end = strchr(line, '\n');
        size_t length = end == NULL ? strlen(line) : (size_t) (end - line);
        const char *start = line;
        while (length > 0 && isspace((unsigned char) *start)) start++, length--;
        while (length > 0 && isspace((unsigned char) start[length - 1])) length--;
        if (length > 0 && *start != '#') {
            result = check_key_line(start, length);
            if (result == 0 && ++*count > MAX_KEYS) result = 4;
            if (result == 0) {
                memcpy(*kept + kept_length, start, length);
                kept_length += length;
                (*kept)[kept_length++] = '\n';
            }
        }
        line = end == NULL ? line + strlen(line) : end + 1;
    }
    if (result == 0 && *count == 0) result = 1;
    if (result != 0) free(*kept);
    return result;
}

/* files/remote-access/<name> of the app that configured remote access. */
static void remote_path(char *path, size_t size, const char *name) {
    snprintf(path, size, "%s/remote-access/%s", remote_files_dir, name);
}

/* Whether sshd has not exited; its waiter may not have reaped it yet. */
static int sshd_alive(void) {
    siginfo_t info = {0};
    return remote_pid > 0 && waitid(P_PID, remote_pid, &info, WEXITED | WNOHANG | WNOWAIT) == 0
            && info.si_pid == 0;
}

/* The connections that sshd serves: each is a child process of it. Sends them signal if not 0. */
static int sshd_connections(int signal) {
    DIR *proc = opendir("/proc");
    struct dirent *entry;
    int count = 0;
    while (proc != NULL && remote_pid > 0 && (entry = readdir(proc)) != NULL) {
        char path[300], text[1024];
        snprintf(path, sizeof path, "/proc/%s/stat", entry->d_name);
        FILE *file = isdigit((unsigned char) entry->d_name[0]) ? fopen(path, "re") : NULL;
        if (file == NULL) continue;
        size_t length = fread(text, 1, sizeof text - 1, file);
        fclose(file);
        text[length] = 0;
        char *fields = strrchr(text, ')');
        int parent = 0;
        if (fields == NULL || sscanf(fields + 1, " %*c %d", &parent) != 1 || parent != remote_pid) continue;
        count++;
        if (signal != 0) kill(atoi(entry->d_name), signal);
    }
    if (proc != NULL) closedir(proc);
    return count;
}

/* Ends sshd and the connections that it serves, and waits for its end; under lock. */
static void stop_sshd(void) {
    if (remote_pid <= 0) return;
    sshd_connections(SIGTERM);
    kill(remote_pid, SIGTERM);
    for (int i = 0; i < 500 && sshd_alive(); i++) usleep(10000);
    remote_pid = 0;
}

/* sshd's arguments and the pipe end on which its waiter reports its pid. */
struct sshd_start {
    char *argv[7];
    int started;
};

/* The thread that starts sshd and waits for it, so that sshd ends with the app's process. */
static void *run_sshd(void *argument) {
    struct sshd_start *start = argument;
    pid_t parent = getpid();
    long open_max = sysconf(_SC_OPEN_MAX);
    pid_t pid = fork();
    if (pid == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        prctl(PR_SET_PDEATHSIG, SIGTERM);
        if (getppid() != parent) _exit(0);
        int null = open("/dev/null", O_RDWR);
        dup2(null, 0), dup2(null, 1), dup2(null, 2);
        for (long fd = 3; fd < open_max && fd < 65536; fd++) close((int) fd);
        execv(SSHD, start->argv);
        _exit(127);
    }
    write(start->started, &pid, sizeof pid);
    if (pid > 0) waitpid(pid, NULL, 0);
    pthread_mutex_lock(&lock);
    if (remote_pid == pid) remote_pid = 0;
    pthread_mutex_unlock(&lock);
    return NULL;
}

/* Whether something listens on 127.0.0.1:REMOTE_PORT (from the kernel's socket table). */
static int port_listening(void) {
    FILE *table = fopen("/proc/net/tcp", "re");
    char line[512];
    unsigned address, port, state;
    int found = 0;
    while (table != NULL && !found && fgets(line, sizeof line, table) != NULL) {
        found = sscanf(line, " %*d: %X:%X %*X:%*X %X", &address, &port, &state) == 3
                && port == REMOTE_PORT && state == 0x0A && (address == 0 || address == htonl(INADDR_LOOPBACK));
    }
    if (table != NULL) fclose(table);
    return found;
}

/* Starts the machine's sshd on 127.0.0.1:REMOTE_PORT with this app's host key and authorized
   keys, public-key login only; a login gets the terminal sessions' environment. Under lock.
   Returns 0 when it listens, 4 when the port is taken, 5 when sshd can't be started. */
static int start_sshd(void) {
    char dir[MAX_PATH], key[MAX_PATH], keys[MAX_PATH], config[MAX_PATH], log[MAX_PATH];
    char home[MAX_PATH], path[3 * MAX_PATH];
    remote_path(dir, sizeof dir, "");
    remote_path(key, sizeof key, "ssh_host_ed25519_key");
    remote_path(keys, sizeof keys, "authorized_keys");
    remote_path(config, sizeof config, "sshd_config");
    remote_path(log, sizeof log, "sshd.log");
    if (port_listening()) return 4;
    if (access(SSHD, X_OK) != 0) return 5;
    mkdir(dir, 0700);
    session_environment(home, sizeof home, path, sizeof path, remote_files_dir);
    mkdir("/run/sshd", 0755);
    if (access(key, R_OK) != 0) {
        char *keygen[] = {"ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key, NULL};
        pid_t pid;
        int status = -1;
        if (posix_spawn(&pid, SSH_KEYGEN, NULL, NULL, keygen, environ) != 0
                || waitpid(pid, &status, 0) != pid || status != 0) return 5;
    }
    FILE *file = fopen(config, "we");
    if (file == NULL) return 5;
    fprintf(file, "ListenAddress 127.0.0.1\nPort %d\nHostKey %s\nAuthorizedKeysFile %s\n"
            "PubkeyAuthentication yes\nPasswordAuthentication no\nKbdInteractiveAuthentication no\n"
            "UsePAM no\nStrictModes no\nPidFile none\n"
            "ForceCommand export HOME='%s' PATH='%s'; cd \"$HOME\" && "
            "if [ -n \"$SSH_ORIGINAL_COMMAND\" ]; then exec /system/bin/sh -c \"$SSH_ORIGINAL_COMMAND\"; "
            "else exec /system/bin/sh; fi\n",
            REMOTE_PORT, key, keys, home + 5, path + 5);
    fclose(file);
    int started[2];
    if (pipe(started) != 0) return 5;
    struct sshd_start start = {{SSHD, "-D", "-f", config, "-E", log, NULL}, started[1]};
    pthread_t waiter;
    pid_t pid = -1;
    if (pthread_create(&waiter, NULL, run_sshd, &start) == 0) {
        pthread_detach(waiter);
        read(started[0], &pid, sizeof pid);
    }
    close(started[0]);
    close(started[1]);
    if (pid <= 0) return 5;
    remote_pid = pid;
    for (int i = 0; i < 500 && sshd_alive() && !port_listening(); i++) usleep(10000);
    if (sshd_alive() && port_listening()) return 0;
    stop_sshd();
    return 5;
}

/* Keeps the checked keys in memory and in files/remote-access/authorized_keys; under lock. */
static int keep_keys(char *kept, int count) {
    char path[MAX_PATH];
    remote_path(path, sizeof path, "");
    mkdir(path, 0700);
    remote_path(path, sizeof path, "authorized_keys");
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    size_t length = strlen(kept);
    int saved = fd >= 0 && fchmod(fd, 0600) == 0 && write(fd, kept, length) == (ssize_t) length;
    if (fd >= 0) close(fd);
    if (!saved) {
        free(kept);
        return 7;
    }
    replace(&remote_keys, kept);
    remote_key_count = count;
    return 0;
}

/* Another files folder is another app's data: the previous app's sshd ends and this app's saved
   keys are read back. */
JNIEXPORT void JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeConfigure(
        JNIEnv *env, jclass type, jstring mode, jstring libraryDir, jstring filesDir) {
    char *files = dup_jstring(env, filesDir);
    pthread_mutex_lock(&lock);
    replace(&remote_exec_mode, dup_jstring(env, mode));
    replace(&remote_library_dir, dup_jstring(env, libraryDir));
    if (remote_files_dir == NULL || strcmp(remote_files_dir, files) != 0) {
        stop_sshd();
        remote_enabled = remote_key_count = 0;
        replace(&remote_keys, NULL);
        replace(&remote_files_dir, files);
        char path[MAX_PATH], text[MAX_KEYS_BYTES + 2] = "", *kept;
        remote_path(path, sizeof path, "authorized_keys");
        FILE *file = fopen(path, "re");
        if (file != NULL) text[fread(text, 1, sizeof text - 1, file)] = 0, fclose(file);
        int count;
        if (check_keys(text, &kept, &count) == 0) remote_keys = kept, remote_key_count = count;
    } else {
        free(files);
    }
    pthread_mutex_unlock(&lock);
}

/* 0 saved, 1 no key, 2 too large, 3 line too long, 4 too many, 5 unsupported type, 6 invalid,
   7 not written. */
JNIEXPORT jint JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeSaveRemoteAuthorizedKeys(
        JNIEnv *env, jclass type, jstring keys) {
    char *text = dup_jstring(env, keys), *kept;
    int count;
    int result = check_keys(text, &kept, &count);
    free(text);
    if (result != 0) return result;
    pthread_mutex_lock(&lock);
    result = keep_keys(kept, count);
    pthread_mutex_unlock(&lock);
    return result;
}

/* 0 on, 2 no keys saved, 4 the port is taken, 5 sshd could not be started. */
JNIEXPORT jint JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeEnableRemoteAccess(
        JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int result = remote_key_count == 0 ? 2 : sshd_alive() ? 0 : start_sshd();
    if (result == 0) remote_enabled = 1;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeDisableRemoteAccess(
        JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    stop_sshd();
    remote_enabled = 0;
    pthread_mutex_unlock(&lock);
}

/* 0 nothing changed, 3 sshd had exited while enabled, so access was switched off. */
JNIEXPORT jint JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeRemoteAccessWatchdogTick(
        JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int result = remote_enabled && !sshd_alive() ? 3 : 0;
    if (result != 0) remote_enabled = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

static const char *remote_user(void) {
    struct passwd *entry = getpwuid(getuid());
    return entry != NULL ? entry->pw_name : "";
}

JNIEXPORT jstring JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeRemoteAccessValue(
        JNIEnv *env, jclass type, jstring key) {
    char *name = dup_jstring(env, key);
    char number[32];
    char *value = NULL;
    /* sshd listens on the loopback address, which stands in for the Tailscale one. */
    const char *host = "127.0.0.1";
    pthread_mutex_lock(&lock);
    if (strcmp(name, "enabled") == 0) value = strdup(remote_enabled ? "true" : "false");
    else if (strcmp(name, "running") == 0) value = strdup(sshd_alive() ? "true" : "false");
    else if (strcmp(name, "host") == 0) value = strdup(host);
    else if (strcmp(name, "port") == 0) snprintf(number, sizeof number, "%d", REMOTE_PORT), value = strdup(number);
    else if (strcmp(name, "user") == 0) value = strdup(remote_user());
    else if (strcmp(name, "keyCount") == 0) snprintf(number, sizeof number, "%d", remote_key_count), value = strdup(number);
    else if (strcmp(name, "activeClients") == 0) {
        snprintf(number, sizeof number, "%d", sshd_alive() ? sshd_connections(0) : 0), value = strdup(number);
    }
    else if (strcmp(name, "command") == 0 && remote_enabled) {
        size_t size = strlen(remote_user()) + strlen(host) + 32;
        value = malloc(size);
        snprintf(value, size, "ssh -p %d %s@%s", REMOTE_PORT, remote_user(), host);
    } else if (strcmp(name, "authorizedKeys") == 0) value = strdup(remote_keys == NULL ? "" : remote_keys);
    pthread_mutex_unlock(&lock);
    free(name);
    jstring result = (*env)->NewStringUTF(env, value == NULL ? "" : value);
    free(value);
    return result;
}

/* ---- local runtime ---- */

static jobject runtime_assets;
static char *runtime_exec_mode, *runtime_first_path, *runtime_second_path;
static int runtime_running;

JNIEXPORT void JNICALL
Java_com_dalrarix_wishware_terminal_LocalRuntimeService_nativeSetAssetManager(
        JNIEnv *env, jclass type, jobject assets) {
    pthread_mutex_lock(&lock);
    if (runtime_assets != NULL) (*env)->DeleteGlobalRef(env, runtime_assets);
    runtime_assets = assets == NULL ? NULL : (*env)->NewGlobalRef(env, assets);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_dalrarix_wishware_terminal_LocalRuntimeService_nativeSetRuntimeExecMode(
        JNIEnv *env, jclass type, jstring mode) {
    pthread_mutex_lock(&lock);
    replace(&runtime_exec_mode, dup_jstring(env, mode));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_dalrarix_wishware_terminal_LocalRuntimeService_nativeSetServicePaths(
        JNIEnv *env, jclass type, jstring firstPath, jstring secondPath) {
    pthread_mutex_lock(&lock);
    replace(&runtime_first_path, dup_jstring(env, firstPath));
    replace(&runtime_second_path, dup_jstring(env, secondPath));
    pthread_mutex_unlock(&lock);
}

/* The runtime counts as up once it has been configured and its first path is a directory. */
JNIEXPORT jboolean JNICALL
Java_com_dalrarix_wishware_terminal_LocalRuntimeService_nativeEnsureLocalRuntime(
        JNIEnv *env, jclass type) {
    struct stat info;
    pthread_mutex_lock(&lock);
    runtime_running = runtime_first_path != NULL && stat(runtime_first_path, &info) == 0
            && S_ISDIR(info.st_mode);
    int running = runtime_running;
    pthread_mutex_unlock(&lock);
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_dalrarix_wishware_terminal_LocalRuntimeService_nativeStopLocalRuntime(
        JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    runtime_running = 0;
    pthread_mutex_unlock(&lock);
}
