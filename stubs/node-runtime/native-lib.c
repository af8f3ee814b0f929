/*
 * Stand-in for the device's Node.js runtime (the app's libnode and native-lib): NodeRunner's
 * startNode runs this machine's `node` as a child process with exactly the given args and
 * environment, blocks until it exits and returns its exit code (128 + the signal when killed).
 */
#define _GNU_SOURCE
#include <errno.h>
#include <jni.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

static char **strings(JNIEnv *env, jobjectArray array) {
  jsize n = (*env)->GetArrayLength(env, array);
  char **out = calloc(n + 1, sizeof(char *));
  for (jsize i = 0; i < n; i++) {
    jstring s = (*env)->GetObjectArrayElement(env, array, i);
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    out[i] = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    (*env)->DeleteLocalRef(env, s);
  }
  return out;
}

static void release(char **list) {
  for (char **p = list; *p; p++) free(*p);
  free(list);
}

JNIEXPORT jint JNICALL Java_com_quasanex_slideshow_NodeRunner_startNode(
    JNIEnv *env, jobject self, jobjectArray args, jobjectArray vars) {
  char **argv = strings(env, args), **envp = strings(env, vars);
  pid_t pid = fork();
  if (pid == 0) {
    /* Node ends with the thread that waits for it, as it ends with the app on a device. */
    prctl(PR_SET_PDEATHSIG, SIGKILL);
    sigset_t none;
    sigemptyset(&none);
    sigprocmask(SIG_SETMASK, &none, NULL);
    execvpe(argv[0], argv, envp);
    _exit(127);
  }
  int status = 0, waited = -1;
  while (pid > 0 && (waited = waitpid(pid, &status, 0)) < 0 && errno == EINTR) {
  }
  release(argv);
  release(envp);
  if (waited < 0) return -1;
  return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}
