/*
 * libexec: the native part of com.obnefen.eas.nodemanager.jniexec.Exec.
 *
 * nativeExecProcess starts path (searched on the PATH when it has no slash) with args in a new
 * process group, so that the returned pid is also the group that Exec.killGroup signals (both
 * parent and child set the group, so it stands when the call returns); a thread of its own
 * waits for the child, so that an ended server leaves no zombie behind. nativeKillProcess is kill(2). nativeGetErrno
 * gives the errno of the last failed call.
 *
 * Build: gcc -shared -fPIC -pthread -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *            -o libexec.so exec.c
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <signal.h>
#include <stdlib.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

static int lastErrno = 0;

static void *reap(void *arg)
{
	waitpid((pid_t)(long)arg, NULL, 0);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_obnefen_eas_nodemanager_jniexec_Exec_nativeExecProcess
  (JNIEnv *env, jclass cls, jstring path, jobjectArray args)
{
	int n = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
	char **argv = malloc((n + 2) * sizeof(char *));
	jstring *strings = malloc((n + 1) * sizeof(jstring));
	pid_t pid;
	pthread_t thread;
	int i;

	strings[0] = path;
	for (i = 0; i < n; i++)
		strings[i + 1] = (jstring)(*env)->GetObjectArrayElement(env, args, i);
	for (i = 0; i <= n; i++)
		argv[i] = (char *)(*env)->GetStringUTFChars(env, strings[i], NULL);
	argv[n + 1] = NULL;

	pid = fork();
	if (pid == 0) {
		setpgid(0, 0);
		execvp(argv[0], argv);
		_exit(127);
	}
	if (pid == -1)
		lastErrno = errno;
	else {
		setpgid(pid, pid);
		if (pthread_create(&thread, NULL, reap, (void *)(long)pid) == 0)
			pthread_detach(thread);
	}

	for (i = 0; i <= n; i++)
		(*env)->ReleaseStringUTFChars(env, strings[i], argv[i]);
	free(strings);
	free(argv);
	return pid;
}

JNIEXPORT jint JNICALL Java_com_obnefen_eas_nodemanager_jniexec_Exec_nativeKillProcess
  (JNIEnv *env, jclass cls, jint pid, jint signal)
{
	int result = kill(pid, signal);
	if (result == -1)
		lastErrno = errno;
	return result;
}

JNIEXPORT jint JNICALL Java_com_obnefen_eas_nodemanager_jniexec_Exec_nativeGetErrno
  (JNIEnv *env, jclass cls)
{
	return lastErrno;
}
