/*
 * The app's JNI glue for com.lorvefen.tmeme.ffmpeg.FFmpegManager.
 *
 * runCmd(String) gets one command line of the form "ffmpeg <arg> <arg> ...", the arguments
 * separated by spaces. It runs that command with the ffmpeg program found on PATH (fork/exec in a
 * child process), waits for it to end, and then calls the static FFmpegManager.stopRunning() once
 * from the calling thread, which moves FFmpegManager's queue on to the next command.
 *
 * A queued job may run several commands that all write the same output file, so "-y" (overwrite)
 * is added when the command says neither "-y" nor "-n". If the command fails, its output file (the
 * last argument) is removed, even one an earlier command left there, so that callers that judge
 * success by the output's presence see the failure.
 */
#include <jni.h>

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define LOG_TAG "native-lib"

/*
 * Runs the command; returns ffmpeg's exit status, or -1 when it could not be run.
 */
static int run_ffmpeg_command(const char *cmd) {
    size_t len = strlen(cmd);
    char *buf = malloc(len + 1);
    /* worst case: every other char is an argument, plus "-y" and the NULL end */
    char **argv = malloc(sizeof(char *) * (len / 2 + 4));
    int status = -1;
    if (buf == NULL || argv == NULL) {
        fprintf(stderr, "%s: out of memory\n", LOG_TAG);
        goto done;
    }
    memcpy(buf, cmd, len + 1);

    /* split on spaces; the first word is the program name, which exec looks up on PATH */
    int argc = 0;
    int has_overwrite_flag = 0;
    char *save = NULL;
    for (char *tok = strtok_r(buf, " \t\r\n", &save); tok != NULL; tok = strtok_r(NULL, " \t\r\n", &save)) {
        if (strcmp(tok, "-y") == 0 || strcmp(tok, "-n") == 0) {
            has_overwrite_flag = 1;
        }
        argv[argc++] = tok;
    }
    if (argc == 0) {
        fprintf(stderr, "%s: empty command\n", LOG_TAG);
        goto done;
    }
    if (!has_overwrite_flag) {
        memmove(&argv[2], &argv[1], sizeof(char *) * (argc - 1));
        argv[1] = "-y";
        argc++;
    }
    argv[argc] = NULL;

    /* the output is the last argument */
    const char *output = argc > 1 && argv[argc - 1][0] != '-' ? argv[argc - 1] : NULL;

    pid_t pid = fork();
    if (pid < 0) {
        fprintf(stderr, "%s: fork failed: %s\n", LOG_TAG, strerror(errno));
        goto done;
    }
    if (pid == 0) {
        execvp(argv[0], argv);
        _exit(127);
    }

    int wstatus = 0;
    pid_t w;
    do {
        w = waitpid(pid, &wstatus, 0);
    } while (w < 0 && errno == EINTR);
    if (w < 0) {
        fprintf(stderr, "%s: waitpid failed: %s\n", LOG_TAG, strerror(errno));
        goto done;
    }
    if (WIFEXITED(wstatus)) {
        status = WEXITSTATUS(wstatus);
    } else if (WIFSIGNALED(wstatus)) {
        status = 128 + WTERMSIG(wstatus);
    }
    if (status != 0) {
        fprintf(stderr, "%s: ffmpeg exited with status %d\n", LOG_TAG, status);
        if (output != NULL) {
            unlink(output);
        }
    }

done:
    free(buf);
    free(argv);
    return status;
}

JNIEXPORT void JNICALL
Java_com_lorvefen_tmeme_ffmpeg_FFmpegManager_runCmd(JNIEnv *env, jobject thiz, jstring cmdSetting) {
    const char *cmd = (*env)->GetStringUTFChars(env, cmdSetting, NULL);
    run_ffmpeg_command(cmd);
    (*env)->ReleaseStringUTFChars(env, cmdSetting, cmd);

    /* one stopRunning() per command, whatever its outcome, so the queue always moves on */
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID stopRunning = (*env)->GetStaticMethodID(env, cls, "stopRunning", "()V");
    (*env)->CallStaticVoidMethod(env, cls, stopRunning);
    (*env)->DeleteLocalRef(env, cls);
}
