/*
 * The native library "marimba" for marimba.desktop.SolarisDesktop on X11.
 *
 * A service's address is kept as a property of the root window, named as
 * the service.  The program that sets it also owns the selection of that
 * name, which the X server drops when the program goes: an address whose
 * selection has no owner is stale and counts as none.
 */
#include <jni.h>
#include <pthread.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <X11/Xlib.h>
#include <X11/Xatom.h>

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Display *dpy;
static Window win;

static int openDisplay(void)
{
    pthread_mutex_lock(&lock);
    if (dpy == NULL) {
        XInitThreads();
        dpy = XOpenDisplay(NULL);
        if (dpy != NULL) {
            win = XCreateSimpleWindow(dpy, DefaultRootWindow(dpy),
                                      0, 0, 1, 1, 0, 0, 0);
            XSync(dpy, False);
        }
    }
    pthread_mutex_unlock(&lock);
    return dpy != NULL;
}

/* The atom named key, or None; created only when create is set. */
static Atom keyAtom(JNIEnv *env, jstring key, int create)
{
    const char *name;
    Atom a;

    if (key == NULL || !openDisplay())
        return None;
    name = (*env)->GetStringUTFChars(env, key, NULL);
    if (name == NULL)
        return None;
    a = XInternAtom(dpy, name, create ? False : True);
    (*env)->ReleaseStringUTFChars(env, key, name);
    return a;
}

JNIEXPORT jboolean JNICALL
Java_marimba_desktop_SolarisDesktop_initProps_1n(JNIEnv *env, jobject self)
{
    return openDisplay() ? JNI_TRUE : JNI_FALSE;
}

/* Serves the events of the window that owns the selections: it holds no
   data, so every request for it is refused. */
JNIEXPORT void JNICALL
Java_marimba_desktop_SolarisDesktop_runProps(JNIEnv *env, jobject self)
{
    XEvent ev, reply;

    if (!openDisplay())
        return;
    for (;;) {
        XNextEvent(dpy, &ev);
        if (ev.type == SelectionRequest) {
            memset(&reply, 0, sizeof reply);
            reply.xselection.type = SelectionNotify;
            reply.xselection.requestor = ev.xselectionrequest.requestor;
            reply.xselection.selection = ev.xselectionrequest.selection;
            reply.xselection.target = ev.xselectionrequest.target;
            reply.xselection.property = None;
            reply.xselection.time = ev.xselectionrequest.time;
            XSendEvent(dpy, reply.xselection.requestor, False, 0, &reply);
            XFlush(dpy);
        }
    }
}

JNIEXPORT jstring JNICALL
Java_marimba_desktop_SolarisDesktop_getProperty_1n(JNIEnv *env, jobject self,
                                                   jstring key)
{
    Atom a = keyAtom(env, key, 0), type;
    int format;
    unsigned long n, after;
    unsigned char *data = NULL;
    jstring val = NULL;

    if (a == None || XGetSelectionOwner(dpy, a) == None)
        return NULL;
    if (XGetWindowProperty(dpy, DefaultRootWindow(dpy), a, 0, 1024, False,
                           XA_STRING, &type, &format, &n, &after,
                           &data) == Success && data != NULL) {
        if (type == XA_STRING && format == 8)
            val = (*env)->NewStringUTF(env, (char *)data);
        XFree(data);
    }
    return val;
}

/* Fails while another program, still running, holds the name. */
JNIEXPORT jboolean JNICALL
Java_marimba_desktop_SolarisDesktop_setProperty_1n(JNIEnv *env, jobject self,
                                                   jstring key, jstring val)
{
    Atom a = keyAtom(env, key, 1);
    Window owner;
    const char *s;

    if (a == None || val == NULL)
        return JNI_FALSE;
    s = (*env)->GetStringUTFChars(env, val, NULL);
    if (s == NULL)
        return JNI_FALSE;
    XGrabServer(dpy);
    owner = XGetSelectionOwner(dpy, a);
    if (owner == None || owner == win) {
        XSetSelectionOwner(dpy, a, win, CurrentTime);
        XChangeProperty(dpy, DefaultRootWindow(dpy), a, XA_STRING, 8,
                        PropModeReplace, (unsigned char *)s, strlen(s));
        owner = win;
    } else {
        owner = None;
    }
    XUngrabServer(dpy);
    XSync(dpy, False);
    (*env)->ReleaseStringUTFChars(env, val, s);
    return owner == win && XGetSelectionOwner(dpy, a) == win;
}

JNIEXPORT jboolean JNICALL
Java_marimba_desktop_SolarisDesktop_deleteProperty_1n(JNIEnv *env,
                                                      jobject self, jstring key)
{
    Atom a = keyAtom(env, key, 0);

    if (a == None || XGetSelectionOwner(dpy, a) != win)
        return JNI_FALSE;
    XDeleteProperty(dpy, DefaultRootWindow(dpy), a);
    XSetSelectionOwner(dpy, a, None, CurrentTime);
    XSync(dpy, False);
    return JNI_TRUE;
}

static void *reap(void *pid)
{
    waitpid((pid_t)(long)pid, NULL, 0);
    return NULL;
}

/* Starts the browser named by BROWSER (a list split by ':', the first
   that starts) with the URL; false when there is none. */
JNIEXPORT jboolean JNICALL
Java_marimba_desktop_SolarisDesktop_showURL_1n(JNIEnv *env, jobject self,
                                               jstring url)
{
    const char *b = getenv("BROWSER"), *u;
    char *list, *cmd, *next;
    char *argv[3];
    pid_t pid;
    pthread_t t;
    int ok = 0;

    if (b == NULL || *b == '\0' || url == NULL)
        return JNI_FALSE;
    u = (*env)->GetStringUTFChars(env, url, NULL);
    if (u == NULL)
        return JNI_FALSE;
    list = strdup(b);
    for (cmd = list; cmd != NULL && !ok; cmd = next) {
        next = strchr(cmd, ':');
        if (next != NULL)
            *next++ = '\0';
        if (*cmd == '\0')
            continue;
        argv[0] = cmd;
        argv[1] = (char *)u;
        argv[2] = NULL;
        if (posix_spawnp(&pid, cmd, NULL, NULL, argv, environ) == 0) {
            ok = 1;
            if (pthread_create(&t, NULL, reap, (void *)(long)pid) == 0)
                pthread_detach(t);
        }
    }
    free(list);
    (*env)->ReleaseStringUTFChars(env, url, u);
    return ok ? JNI_TRUE : JNI_FALSE;
}
