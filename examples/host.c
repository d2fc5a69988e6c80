/* Example native host for mdns: embeds a JVM, supplies mdns's four natives and drives its statics.
   Usage: host CLASSPATH TYPE NAME... */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

#define STR "Ljava/lang/String;"
#define EVENT "(Ljavax/jmdns/ServiceEvent;)V"
#define STATIC(name, sig) (*e)->GetStaticMethodID(e, m, name, sig)

static jobject call (JNIEnv *e, jobject o, const char *name, const char *sig) {
    return (*e)->CallObjectMethod(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, sig));
}

static void show (JNIEnv *e, const char *what, jstring s) {
    const char *c = (*e)->GetStringUTFChars(e, s, 0);
    printf("%s%s\n", what, c);
    fflush(stdout);
    (*e)->ReleaseStringUTFChars(e, s, c);
}

static void JNICALL Add (JNIEnv *e, jclass m, jobject ev) {
    show(e, "added: ", call(e, ev, "getName", "()" STR));
}

static void JNICALL unRegister (JNIEnv *e, jclass m, jobject ev) {
    show(e, "removed: ", call(e, ev, "getName", "()" STR));
}

static void JNICALL Register (JNIEnv *e, jclass m, jobject ev) {
    jobject info = call(e, ev, "getInfo", "()Ljavax/jmdns/ServiceInfo;");
    show(e, "resolved: ", call(e, info, "toString", "()" STR));
    jobjectArray names = (*e)->CallStaticObjectMethod(e, m, STATIC("enumToStringArray", "(Ljava/util/Enumeration;)[" STR),
        call(e, info, "getPropertyNames", "()Ljava/util/Enumeration;"));
    for (int i = 0; i < (*e)->GetArrayLength(e, names); i++)
        show(e, "property: ", (*e)->GetObjectArrayElement(e, names, i));
    // getProperties is package-private in JmDNS; JNI calls it all the same.
    (*e)->CallStaticVoidMethod(e, m, STATIC("iterateOverMap", "(Ljava/util/Map;)V"), call(e, info, "getProperties", "()Ljava/util/Map;"));
}

static void JNICALL keyValue (JNIEnv *e, jclass m, jstring key, jstring value) {
    char what[256];
    const char *k = (*e)->GetStringUTFChars(e, key, 0);
    snprintf(what, sizeof what, "%s=", k);
    (*e)->ReleaseStringUTFChars(e, key, k);
    show(e, what, value);
}

int main (int argc, char **argv) {
    char cp[8192];
    snprintf(cp, sizeof cp, "-Djava.class.path=%s", argv[1]);
    JavaVMOption opt = {cp};
    JavaVMInitArgs vmArgs = {JNI_VERSION_1_8, 1, &opt, JNI_FALSE};
    JavaVM *vm;
    JNIEnv *e;
    JNI_CreateJavaVM(&vm, (void **)&e, &vmArgs);
    jclass m = (*e)->FindClass(e, "mdns");
    JNINativeMethod natives[] = {{"Add", EVENT, Add}, {"Register", EVENT, Register}, {"unRegister", EVENT, unRegister},
        {"keyValue", "(" STR STR ")V", keyValue}};
    (*e)->RegisterNatives(e, m, natives, 4);

    jstring type = (*e)->NewStringUTF(e, argv[2]);
    jstring here = (*e)->NewStringUTF(e, "127.0.0.1"), there = (*e)->NewStringUTF(e, "localhost");
    (*e)->CallStaticVoidMethod(e, m, STATIC("create", "(" STR ")V"), here);
    (*e)->CallStaticVoidMethod(e, m, STATIC("create", "(" STR ")V"), there);
    jint listener = (*e)->CallStaticIntMethod(e, m, STATIC("addServiceListener", "(" STR STR ")I"), there, type);

    jclass map = (*e)->FindClass(e, "java/util/HashMap");
    jmethodID put = (*e)->GetMethodID(e, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jint first = -1;
    for (int i = 3; i < argc; i++) {
        jstring name = (*e)->NewStringUTF(e, argv[i]);
        jobject props = (*e)->NewObject(e, map, (*e)->GetMethodID(e, map, "<init>", "()V"));
        (*e)->CallObjectMethod(e, props, put, (*e)->NewStringUTF(e, "name"), name);
        (*e)->CallObjectMethod(e, props, put, (*e)->NewStringUTF(e, "type"), type);
        jint n = (*e)->CallStaticIntMethod(e, m, STATIC("addService", "(" STR STR STR "ILjava/util/HashMap;)I"),
            here, type, name, 8080 + i, props);
        if (first < 0)
            first = n;
    }

    jobjectArray infos = (*e)->CallStaticObjectMethod(e, m, STATIC("getServices", "(" STR STR ")[Ljavax/jmdns/ServiceInfo;"), there, type);
    for (int i = 0; i < (*e)->GetArrayLength(e, infos); i++)
        show(e, "listed: ", call(e, (*e)->GetObjectArrayElement(e, infos, i), "getName", "()" STR));

    (*e)->CallStaticVoidMethod(e, m, STATIC("removeService", "(" STR "I)V"), here, first);
    sleep(15); // JmDNS reports the removal some 10 s later
    (*e)->CallStaticVoidMethod(e, m, STATIC("removeServiceListener", "(" STR "I" STR ")V"), there, listener, type);
    (*e)->CallStaticVoidMethod(e, m, STATIC("destroy", "(" STR ")V"), here);
    (*e)->CallStaticVoidMethod(e, m, STATIC("destroy", "(" STR ")V"), there);
    (*e)->CallStaticVoidMethod(e, m, STATIC("Stop", "()V"));
    return 1; // Stop ends the process with status 0
}
