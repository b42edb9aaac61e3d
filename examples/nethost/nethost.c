/*
 * nethost: the part a native host (the .NET program that embeds the JVM) plays for common.net.NET* and
 * common.utils.IncomingNativeUtils, written in C. It creates the JVM with the given class path, registers the
 * natives of NETInputStream, NETOutputStream, NETActionListener and NETCertificateValidator over its own file
 * handles and its own certificate check, encrypts a file for a recipient certificate and verifies signed files
 * with hapi.Csi (CMS), and calls IncomingNativeUtils.jvmCleanup() before it ends.
 *
 * usage: nethost <class path> <recipient.cer> <file to encrypt> <encrypted out> <signed file>...
 * The host trusts one certificate: the recipient's (DER). Extra JVM options: JAVA_TOOL_OPTIONS.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NET "au/gov/briravik/common/net/"
#define CERT "Ljava/security/cert/X509Certificate;"

static FILE *handles[8];            /* the host's file handles; Java holds their index */
static unsigned char trusted[16384]; /* the one certificate the host trusts */
static long trustedLength;

static void check(JNIEnv *env, const char *what)
{
	if ((*env)->ExceptionCheck(env)) {
		fprintf(stderr, "host: %s failed\n", what);
		(*env)->ExceptionDescribe(env);
		exit(1);
	}
}

static int openHandle(const char *path, const char *mode)
{
	for (int h = 1; h < 8; h++) {
		if (handles[h] == NULL) {
			if ((handles[h] = fopen(path, mode)) == NULL) {
				perror(path);
				exit(1);
			}
			return h;
		}
	}
	exit(1);
}

static void ioError(JNIEnv *env, const char *what)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), what);
}

/* NETInputStream */
static jint JNICALL inRead(JNIEnv *env, jobject self, jint h)
{
	int c = fgetc(handles[h]);
	if (c == EOF && ferror(handles[h])) {
		ioError(env, "host: read failed");
	}
	return c == EOF ? -1 : c;
}

static void JNICALL closeHandle(JNIEnv *env, jobject self, jint h)
{
	if (fclose(handles[h]) != 0) {
		ioError(env, "host: close failed");
	}
	handles[h] = NULL;
}

/* NETOutputStream */
static void JNICALL outWrite(JNIEnv *env, jobject self, jint h, jint b)
{
	if (fputc(b & 0xFF, handles[h]) == EOF) {
		ioError(env, "host: write failed");
	}
}

static void JNICALL outFlush(JNIEnv *env, jobject self, jint h)
{
	fflush(handles[h]);
}

/* NETActionListener: the progress dialog's Cancel button */
static void JNICALL cancelled(JNIEnv *env, jobject self, jint h)
{
	printf("host: operation %d cancelled by the user\n", h);
}

/* NETCertificateValidator: the host's own check - the certificate (a chain's first) is the trusted one */
static jboolean trust(JNIEnv *env, jobject cert)
{
	jclass c = (*env)->GetObjectClass(env, cert);
	jbyteArray der = (*env)->CallObjectMethod(env, cert, (*env)->GetMethodID(env, c, "getEncoded", "()[B"));
	check(env, "getEncoded");
	jsize n = (*env)->GetArrayLength(env, der);
	jbyte *bytes = (*env)->GetByteArrayElements(env, der, NULL);
	jboolean ok = n == trustedLength && memcmp(bytes, trusted, n) == 0;
	(*env)->ReleaseByteArrayElements(env, der, bytes, JNI_ABORT);
	printf("host: certificate check: %s\n", ok ? "trusted" : "not trusted");
	return ok;
}

static jboolean JNICALL validOne(JNIEnv *env, jobject self, jint h, jobject cert)
{
	return trust(env, cert);
}

static jboolean JNICALL validChain(JNIEnv *env, jobject self, jint h, jobjectArray chain)
{
	return trust(env, (*env)->GetObjectArrayElement(env, chain, 0));
}

static void registerNatives(JNIEnv *env, const char *name, JNINativeMethod *methods, int n)
{
	(*env)->RegisterNatives(env, (*env)->FindClass(env, name), methods, n);
	check(env, name);
}

/* new <cls>(int handle) */
static jobject newWithHandle(JNIEnv *env, const char *name, int h)
{
	jclass c = (*env)->FindClass(env, name);
	jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I)V"), h);
	check(env, name);
	return o;
}

static jobject callStatic(JNIEnv *env, const char *cls, const char *name, const char *sig, jobject arg)
{
	jclass c = (*env)->FindClass(env, cls);
	jobject r = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, name, sig), arg);
	check(env, name);
	return r;
}

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
	va_list args;
	va_start(args, sig);
	jobject r = (*env)->CallObjectMethodV(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig), args);
	va_end(args);
	check(env, name);
	return r;
}

static void callVoid(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
	va_list args;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig), args);
	va_end(args);
	check(env, name);
}

int main(int argc, char **argv)
{
	if (argc < 6) {
		fprintf(stderr, "usage: %s <class path> <recipient.cer> <file to encrypt> <encrypted out> <signed file>...\n", argv[0]);
		return 2;
	}
	FILE *f = fopen(argv[2], "rb");
	if (f == NULL || (trustedLength = fread(trusted, 1, sizeof trusted, f)) <= 0) {
		perror(argv[2]);
		return 1;
	}
	fclose(f);

	char *classPath = malloc(strlen(argv[1]) + 32);
	sprintf(classPath, "-Djava.class.path=%s", argv[1]);
	JavaVMOption options[] = { { classPath, NULL } };
	JavaVMInitArgs init = { JNI_VERSION_10, 1, options, JNI_FALSE };
	JavaVM *vm;
	JNIEnv *env;
	if (JNI_CreateJavaVM(&vm, (void **) &env, &init) != JNI_OK) {
		fprintf(stderr, "host: no JVM\n");
		return 1;
	}

	JNINativeMethod in[] = { { "read", "(I)I", inRead }, { "close", "(I)V", closeHandle } };
	JNINativeMethod out[] = { { "write", "(II)V", outWrite }, { "flush", "(I)V", outFlush }, { "close", "(I)V", closeHandle } };
	JNINativeMethod listener[] = { { "actionPerformed", "(I)V", cancelled } };
	JNINativeMethod validator[] = { { "isCertificateValid", "(I" CERT ")Z", validOne },
		{ "isCertificateValid", "(I[" CERT ")Z", validChain } };
	registerNatives(env, NET "NETInputStream", in, 2);
	registerNatives(env, NET "NETOutputStream", out, 3);
	registerNatives(env, NET "NETActionListener", listener, 1);
	registerNatives(env, NET "NETCertificateValidator", validator, 2);

	/* The server-side password listener belongs to server mode, which is locked: the store refuses it. */
	jobject store = callStatic(env, "au/gov/briravik/clapi/crypto/CertificateStore", "getInstance",
		"()Lau/gov/briravik/clapi/crypto/CertificateStore;", NULL);
	jobject passwords = newWithHandle(env, NET "NETServerSidePasswordListener", 0);
	(*env)->CallVoidMethod(env, store, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, store),
		"setServerSidePasswordListener", "(Lau/gov/briravik/clapi/crypto/ServerSidePasswordListener;)V"), passwords);
	jthrowable refused = (*env)->ExceptionOccurred(env);
	(*env)->ExceptionClear(env);
	if (refused != NULL) {
		jstring m = call(env, refused, "getMessage", "()Ljava/lang/String;");
		const char *text = (*env)->GetStringUTFChars(env, m, NULL);
		printf("host: server-side password listener refused: %s\n", text);
		(*env)->ReleaseStringUTFChars(env, m, text);
	}

	/* The recipient certificate, read through a NETInputStream. */
	jobject factory = callStatic(env, "java/security/cert/CertificateFactory", "getInstance",
		"(Ljava/lang/String;)Ljava/security/cert/CertificateFactory;", (*env)->NewStringUTF(env, "X.509"));
	jobject recipient = call(env, factory, "generateCertificate", "(Ljava/io/InputStream;)Ljava/security/cert/Certificate;",
		newWithHandle(env, NET "NETInputStream", openHandle(argv[2], "rb")));
	jobject recipients = callStatic(env, "java/util/Collections", "singletonList", "(Ljava/lang/Object;)Ljava/util/List;",
		recipient);

	jclass csiClass = (*env)->FindClass(env, "au/gov/briravik/hapi/Csi");
	jclass formats = (*env)->FindClass(env, "au/gov/briravik/hapi/PackageFormat");
	jobject cms = (*env)->GetStaticObjectField(env, formats, (*env)->GetStaticFieldID(env, formats, "CMS",
		"Lau/gov/briravik/hapi/PackageFormat;"));
	jobject csi = (*env)->NewObject(env, csiClass, (*env)->GetMethodID(env, csiClass, "<init>",
		"(Lau/gov/briravik/hapi/CertificateValidator;Lau/gov/briravik/hapi/PackageFormat;)V"),
		newWithHandle(env, NET "NETCertificateValidator", 1), cms);
	check(env, "new Csi");
	/* the cancel listener is a TriggerFlag, set through CsiEngine.setCancelListener (JNI reaches package access) */
	(*env)->CallVoidMethod(env, csi, (*env)->GetMethodID(env, (*env)->FindClass(env, "au/gov/briravik/hapi/CsiEngine"),
		"setCancelListener", "(Lau/gov/briravik/common/utils/TriggerFlag;)V"), newWithHandle(env, NET "NETActionListener", 1));
	check(env, "setCancelListener");

	/* Encrypt: the plain text goes into Csi's stream, the package into the host's file. */
	jobject sink = call(env, csi, "createEncryptMessageStream", "(Ljava/io/OutputStream;Ljava/util/Collection;)Ljava/io/OutputStream;",
		newWithHandle(env, NET "NETOutputStream", openHandle(argv[4], "wb")), recipients);
	FILE *plain = fopen(argv[3], "rb");
	if (plain == NULL) {
		perror(argv[3]);
		return 1;
	}
	jbyteArray buffer = (*env)->NewByteArray(env, 4096);
	jbyte chunk[4096];
	size_t n;
	while ((n = fread(chunk, 1, sizeof chunk, plain)) > 0) {
		(*env)->SetByteArrayRegion(env, buffer, 0, n, chunk);
		callVoid(env, sink, "write", "([BII)V", buffer, 0, (jint) n);
	}
	fclose(plain);
	callVoid(env, sink, "close", "()V");
	printf("host: encrypted %s into %s\n", argv[3], argv[4]);

	/* Verify: each signed package comes from the host's file; the content is read out, close() verifies. */
	for (int i = 5; i < argc; i++) {
		jobject signedIn = call(env, csi, "createVerifySignedMessageStream",
			"(Ljava/io/InputStream;)Lau/gov/briravik/hapi/SignedMessageInputStream;",
			newWithHandle(env, NET "NETInputStream", openHandle(argv[i], "rb")));
		jclass streamClass = (*env)->GetObjectClass(env, signedIn);
		jmethodID read = (*env)->GetMethodID(env, streamClass, "read", "([B)I");
		long total = 0;
		jint got;
		while ((got = (*env)->CallIntMethod(env, signedIn, read, buffer)) > 0) {
			total += got;
		}
		check(env, "read");
		callVoid(env, signedIn, "close", "()V");
		jint result = (*env)->CallIntMethod(env, signedIn,
			(*env)->GetMethodID(env, streamClass, "getSignatureValidationResults", "()I"));
		check(env, "getSignatureValidationResults");
		printf("host: verified %s: %ld content bytes, result %d (0 valid, 1 certificate not valid, 2 no valid signature)\n",
			argv[i], total, (int) result);
	}

	jclass utils = (*env)->FindClass(env, "au/gov/briravik/common/utils/IncomingNativeUtils");
	(*env)->CallStaticVoidMethod(env, utils, (*env)->GetStaticMethodID(env, utils, "jvmCleanup", "()V"));
	check(env, "jvmCleanup");
	printf("host: JVM cleaned up\n");
	(*vm)->DestroyJavaVM(vm);
	return 0;
}
