/*
 * Part of the stand-ins for the maker's native libraries (jnispeex.c, h264dec.c), each of
 * which includes it and keeps its own copy: the table of native instances. An instance's
 * 1-based index is the Java object's nativeInstanceId, set through its setNativeInstanceId(long).
 */
#include <jni.h>
#include <pthread.h>

#define MAX_INSTANCES 64

static void *instances[MAX_INSTANCES];
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;

static void setId(JNIEnv *env, jobject self, jlong id) {
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "setNativeInstanceId", "(J)V"), id);
}

/* Looks the instance up; on success the caller holds the mutex. */
static void *lookup(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jlong id = (*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, "nativeInstanceId", "J"));
    pthread_mutex_lock(&mutex);
    if (id >= 1 && id <= MAX_INSTANCES && instances[id - 1] != NULL)
        return instances[id - 1];
    pthread_mutex_unlock(&mutex);
    return NULL;
}

/* Puts a new instance in the table and gives the Java object its id; 0 when the table is full. */
static int attach(JNIEnv *env, jobject self, void *instance) {
    int slot;
    pthread_mutex_lock(&mutex);
    for (slot = 0; slot < MAX_INSTANCES && instances[slot] != NULL; slot++)
        ;
    if (slot < MAX_INSTANCES)
        instances[slot] = instance;
    pthread_mutex_unlock(&mutex);
    if (slot == MAX_INSTANCES)
        return 0;
    setId(env, self, slot + 1);
    return 1;
}

/* Takes the instance that lookup gave out of the table, lets go of the mutex, and sets the id to -1. */
static void detach(JNIEnv *env, jobject self, void *instance) {
    int slot;
    for (slot = 0; instances[slot] != instance; slot++)
        ;
    instances[slot] = NULL;
    pthread_mutex_unlock(&mutex);
    setId(env, self, -1);
}
