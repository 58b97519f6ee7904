/*
 * Stand-in for libblackwall_native, the JNI library behind the terminal (MainActivity), the local
 * runtime service (LocalRuntimeService), the remote SSH server (RemoteAccessController) and
 * external session input (ExternalSessionIntentReceiver). It keeps everything in memory: terminal
 * sessions with the input typed or sent into them, the remote-access state and its authorized
 * keys, and the local-runtime configuration, so that each query answers from what was sent
 * before. It runs no shell, SSH server or runtime and draws nothing on the terminal surface; it
 * only records the surface size and scroll position it is given.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <unistd.h>
#include <pwd.h>
#include <sys/stat.h>
#include <time.h>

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
#define MAX_INPUT (1 << 20)

struct session {
    char *id;
    char *input;      /* every byte typed or sent into the session, in order */
    size_t length;
    size_t pending;   /* bytes typed since the last line end */
    long long last_input_ms;
};

static struct session sessions[MAX_SESSIONS];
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
        if (strcmp(sessions[i].id, id) == 0) return &sessions[i];
    }
    return NULL;
}

static struct session *active(void) {
    return active_session < 0 ? NULL : &sessions[active_session];
}

/* Appends bytes; a line end clears the pending line. Returns 0 when the input queue is full. */
static int append_input(struct session *target, const char *bytes, size_t length, int typed) {
    if (target == NULL || target->length + length > MAX_INPUT) return 0;
    char *grown = realloc(target->input, target->length + length + 1);
    if (grown == NULL) return 0;
    memcpy(grown + target->length, bytes, length);
    target->length += length;
    grown[target->length] = 0;
    target->input = grown;
    for (size_t i = 0; typed && i < length; i++) {
        target->pending = bytes[i] == '\r' || bytes[i] == '\n' ? 0 : target->pending + 1;
    }
    target->last_input_ms = now_ms();
    return 1;
}

/* "waiting_input" while a typed line waits for its line end, "idle" otherwise, NULL if absent. */
static const char *session_state(const char *id) {
    struct session *target = find_session(id);
    if (target == NULL) return NULL;
    return target->pending > 0 ? "waiting_input" : "idle";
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

JNIEXPORT void JNICALL TERMINAL(nativeStart)(JNIEnv *env, jclass type, jstring filesDir) {
    pthread_mutex_lock(&lock);
    replace(&terminal_files_dir, dup_jstring(env, filesDir));
    pthread_mutex_unlock(&lock);
}

/* Opens the session named by mode when it is not open yet and makes it the active one. */
JNIEXPORT jstring JNICALL TERMINAL(nativeSwitchMode)(JNIEnv *env, jclass type, jstring mode) {
    char *name = dup_jstring(env, mode);
    const char *error = "";
    pthread_mutex_lock(&lock);
    struct session *target = find_session(name);
    if (target == NULL && name[0] == 0) error = "session name is empty";
    else if (target == NULL && session_count == MAX_SESSIONS) error = "too many open sessions";
    else if (target == NULL) {
        target = &sessions[session_count++];
        memset(target, 0, sizeof *target);
        target->id = strdup(name);
    }
    if (target != NULL) active_session = (int) (target - sessions);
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

/* Drops what was typed into the session; with close set the session itself is closed. */
static void reset_session(JNIEnv *env, jstring id, int close) {
    char *name = dup_jstring(env, id);
    pthread_mutex_lock(&lock);
    struct session *target = find_session(name);
    if (target != NULL) {
        int index = (int) (target - sessions);
        free(target->input);
        target->input = NULL;
        target->length = target->pending = 0;
        if (close) {
            free(target->id);
            sessions[index] = sessions[--session_count];
            if (active_session == index) active_session = -1;
            else if (active_session == session_count) active_session = index;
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

/* "waiting_for_input:<ms of the last input>" while the active session has an unfinished line that
   arrived after the last clear, "none:0" otherwise. */
JNIEXPORT jstring JNICALL TERMINAL(nativeTakeEvent)(JNIEnv *env, jclass type) {
    char event[64] = "none:0";
    pthread_mutex_lock(&lock);
    struct session *target = active();
    if (target != NULL && target->pending > 0 && target->last_input_ms > events_cleared_ms) {
        snprintf(event, sizeof event, "waiting_for_input:%lld", target->last_input_ms);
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

static char *remote_exec_mode, *remote_library_dir, *remote_files_dir;
static char *remote_keys;
static int remote_key_count, remote_enabled, remote_running;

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

JNIEXPORT void JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeConfigure(
        JNIEnv *env, jclass type, jstring mode, jstring libraryDir, jstring filesDir) {
    pthread_mutex_lock(&lock);
    replace(&remote_exec_mode, dup_jstring(env, mode));
    replace(&remote_library_dir, dup_jstring(env, libraryDir));
    replace(&remote_files_dir, dup_jstring(env, filesDir));
    pthread_mutex_unlock(&lock);
}

/* 0 saved, 1 no key, 2 too large, 3 line too long, 4 too many, 5 unsupported type, 6 invalid. */
JNIEXPORT jint JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeSaveRemoteAuthorizedKeys(
        JNIEnv *env, jclass type, jstring keys) {
    char *text = dup_jstring(env, keys);
    size_t total = strlen(text);
    if (total > MAX_KEYS_BYTES) {
        free(text);
        return 2;
    }
    char *kept = calloc(total + 1, 1);
    size_t kept_length = 0;
    int count = 0, result = 0;
    for (char *line = text; *line && result == 0;) {
        char *end = strchr(line, '\n');
        size_t length = end == NULL ? strlen(line) : (size_t) (end - line);
        char *start = line;
        while (length > 0 && isspace((unsigned char) *start)) start++, length--;
        while (length > 0 && isspace((unsigned char) start[length - 1])) length--;
        if (length > 0 && *start != '#') {
            result = check_key_line(start, length);
            if (result == 0 && ++count > MAX_KEYS) result = 4;
            if (result == 0) {
                memcpy(kept + kept_length, start, length);
                kept_length += length;
                kept[kept_length++] = '\n';
            }
        }
        line = end == NULL ? line + strlen(line) : end + 1;
    }
    if (result == 0 && count == 0) result = 1;
    free(text);
    if (result != 0) {
        free(kept);
        return result;
    }
    pthread_mutex_lock(&lock);
    replace(&remote_keys, kept);
    remote_key_count = count;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* 0 on, 2 no keys saved. */
JNIEXPORT jint JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeEnableRemoteAccess(
        JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int result = remote_key_count == 0 ? 2 : 0;
    if (result == 0) remote_enabled = remote_running = 1;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeDisableRemoteAccess(
        JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    remote_enabled = remote_running = 0;
    pthread_mutex_unlock(&lock);
}

/* 0 nothing changed, 3 the server had stopped while enabled, so access was switched off. */
JNIEXPORT jint JNICALL
Java_com_dalrarix_wishware_terminal_RemoteAccessController_nativeRemoteAccessWatchdogTick(
        JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int result = remote_enabled && !remote_running ? 3 : 0;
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
    /* The stand-in binds nothing; its address is the loopback one. */
    const char *host = "127.0.0.1";
    pthread_mutex_lock(&lock);
    if (strcmp(name, "enabled") == 0) value = strdup(remote_enabled ? "true" : "false");
    else if (strcmp(name, "running") == 0) value = strdup(remote_running ? "true" : "false");
    else if (strcmp(name, "host") == 0) value = strdup(host);
    else if (strcmp(name, "port") == 0) snprintf(number, sizeof number, "%d", REMOTE_PORT), value = strdup(number);
    else if (strcmp(name, "user") == 0) value = strdup(remote_user());
    else if (strcmp(name, "keyCount") == 0) snprintf(number, sizeof number, "%d", remote_key_count), value = strdup(number);
    else if (strcmp(name, "activeClients") == 0) value = strdup("0");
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
