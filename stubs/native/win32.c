// Stand-in for the Windows libraries that the Microsoft VM bound the launcher's natives to:
// chdir for com.ms.wfc.io.File, and the two shell functions that MainLauncher declares
// native. A folder's item list is the folder id itself; COMMON_APPDATA is PROGRAMDATA.
#include <jni.h>
#include <stdlib.h>
#include <unistd.h>

#define COMMON_APPDATA 0x23

JNIEXPORT void JNICALL Java_com_ms_wfc_io_File_setCurrentDirectory(JNIEnv *env, jclass cls, jstring path)
{
	const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
	chdir(dir);
	(*env)->ReleaseStringUTFChars(env, path, dir);
}

JNIEXPORT jboolean JNICALL Java_com_genexus_deployment_client_launcher_MainLauncher_SHGetSpecialFolderLocation(JNIEnv *env, jclass cls, jint hOwner, jint nFolder, jintArray pidl)
{
	(*env)->SetIntArrayRegion(env, pidl, 0, 1, &nFolder);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_genexus_deployment_client_launcher_MainLauncher_SHGetPathFromIDList(JNIEnv *env, jclass cls, jint pidl, jobject pszPath)
{
	const char *path = (pidl == COMMON_APPDATA) ? getenv("PROGRAMDATA") : NULL;
	if (path == NULL)
		return JNI_FALSE;
	jclass sb = (*env)->GetObjectClass(env, pszPath);
	jmethodID append = (*env)->GetMethodID(env, sb, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
	(*env)->CallObjectMethod(env, pszPath, append, (*env)->NewStringUTF(env, path));
	return JNI_TRUE;
}
