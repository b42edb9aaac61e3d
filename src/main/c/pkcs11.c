/*
 * PKCS#11 part of the CSINative library: the natives of PKCS11Module and PKCS11Slot.
 *
 * A module is a PKCS#11 library loaded with dlopen and C_GetFunctionList; its id is its index in
 * the module table, and loading the same library again gives the same id. A slot id is an index
 * into the module's list of all slots (with or without a token, so that indexes stay put while a
 * card is out). Each slot holds at most one session. A failed call throws a PKCS11Exception whose
 * message names the function and the CKR_ code.
 */
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <p11-kit/pkcs11.h>

#define MAX_MODULES 32
#define MAX_SLOTS 64

typedef struct {
	CK_FUNCTION_LIST_PTR f;
	CK_SLOT_ID id;
	CK_SESSION_HANDLE session;	/* CK_INVALID_HANDLE when none is open */
	int call2ndInit;
} Slot;

typedef struct {
	char *path;
	void *lib;
	CK_FUNCTION_LIST_PTR f;
	int nslots;
	Slot slots[MAX_SLOTS];
} Module;

static Module modules[MAX_MODULES];
static int nmodules;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define R(x) { x, #x }
static const struct { CK_RV rv; const char *name; } names[] = {
	R(CKR_OK), R(CKR_CANCEL), R(CKR_HOST_MEMORY), R(CKR_SLOT_ID_INVALID), R(CKR_GENERAL_ERROR),
	R(CKR_FUNCTION_FAILED), R(CKR_ARGUMENTS_BAD), R(CKR_NO_EVENT), R(CKR_NEED_TO_CREATE_THREADS),
	R(CKR_CANT_LOCK), R(CKR_ATTRIBUTE_READ_ONLY), R(CKR_ATTRIBUTE_SENSITIVE), R(CKR_ATTRIBUTE_TYPE_INVALID),
	R(CKR_ATTRIBUTE_VALUE_INVALID), R(CKR_ACTION_PROHIBITED), R(CKR_DATA_INVALID), R(CKR_DATA_LEN_RANGE),
	R(CKR_DEVICE_ERROR), R(CKR_DEVICE_MEMORY), R(CKR_DEVICE_REMOVED), R(CKR_ENCRYPTED_DATA_INVALID),
	R(CKR_ENCRYPTED_DATA_LEN_RANGE), R(CKR_FUNCTION_CANCELED), R(CKR_FUNCTION_NOT_PARALLEL),
	R(CKR_FUNCTION_NOT_SUPPORTED), R(CKR_KEY_HANDLE_INVALID), R(CKR_KEY_SIZE_RANGE), R(CKR_KEY_TYPE_INCONSISTENT),
	R(CKR_KEY_NOT_NEEDED), R(CKR_KEY_CHANGED), R(CKR_KEY_NEEDED), R(CKR_KEY_INDIGESTIBLE),
	R(CKR_KEY_FUNCTION_NOT_PERMITTED), R(CKR_KEY_NOT_WRAPPABLE), R(CKR_KEY_UNEXTRACTABLE), R(CKR_MECHANISM_INVALID),
	R(CKR_MECHANISM_PARAM_INVALID), R(CKR_OBJECT_HANDLE_INVALID), R(CKR_OPERATION_ACTIVE),
	R(CKR_OPERATION_NOT_INITIALIZED), R(CKR_PIN_INCORRECT), R(CKR_PIN_INVALID), R(CKR_PIN_LEN_RANGE),
	R(CKR_PIN_EXPIRED), R(CKR_PIN_LOCKED), R(CKR_SESSION_CLOSED), R(CKR_SESSION_COUNT), R(CKR_SESSION_HANDLE_INVALID),
	R(CKR_SESSION_PARALLEL_NOT_SUPPORTED), R(CKR_SESSION_READ_ONLY), R(CKR_SESSION_EXISTS),
	R(CKR_SESSION_READ_ONLY_EXISTS), R(CKR_SESSION_READ_WRITE_SO_EXISTS), R(CKR_SIGNATURE_INVALID),
	R(CKR_SIGNATURE_LEN_RANGE), R(CKR_TEMPLATE_INCOMPLETE), R(CKR_TEMPLATE_INCONSISTENT), R(CKR_TOKEN_NOT_PRESENT),
	R(CKR_TOKEN_NOT_RECOGNIZED), R(CKR_TOKEN_WRITE_PROTECTED), R(CKR_UNWRAPPING_KEY_SIZE_RANGE),
	R(CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT), R(CKR_USER_ALREADY_LOGGED_IN), R(CKR_USER_NOT_LOGGED_IN),
	R(CKR_USER_PIN_NOT_INITIALIZED), R(CKR_USER_TYPE_INVALID), R(CKR_USER_ANOTHER_ALREADY_LOGGED_IN),
	R(CKR_USER_TOO_MANY_TYPES), R(CKR_WRAPPED_KEY_INVALID), R(CKR_WRAPPED_KEY_LEN_RANGE),
	R(CKR_WRAPPING_KEY_HANDLE_INVALID), R(CKR_WRAPPING_KEY_SIZE_RANGE), R(CKR_WRAPPING_KEY_TYPE_INCONSISTENT),
	R(CKR_RANDOM_SEED_NOT_SUPPORTED), R(CKR_RANDOM_NO_RNG), R(CKR_DOMAIN_PARAMS_INVALID), R(CKR_CURVE_NOT_SUPPORTED),
	R(CKR_BUFFER_TOO_SMALL), R(CKR_SAVED_STATE_INVALID), R(CKR_INFORMATION_SENSITIVE), R(CKR_STATE_UNSAVEABLE),
	R(CKR_CRYPTOKI_NOT_INITIALIZED), R(CKR_CRYPTOKI_ALREADY_INITIALIZED), R(CKR_MUTEX_BAD), R(CKR_MUTEX_NOT_LOCKED),
	R(CKR_NEW_PIN_MODE), R(CKR_NEXT_OTP), R(CKR_EXCEEDED_MAX_ITERATIONS), R(CKR_FIPS_SELF_TEST_FAILED),
	R(CKR_LIBRARY_LOAD_FAILED), R(CKR_PIN_TOO_WEAK), R(CKR_PUBLIC_KEY_INVALID), R(CKR_FUNCTION_REJECTED)
};

static const char *rvName(CK_RV rv)
{
	size_t i;

	for (i = 0; i < sizeof names / sizeof names[0]; i++)
		if (names[i].rv == rv)
			return names[i].name;
	return rv >= CKR_VENDOR_DEFINED ? "CKR_VENDOR_DEFINED" : "CKR_UNKNOWN";
}

static void throwf(JNIEnv *env, const char *fmt, ...)
{
	char msg[512];
	va_list ap;
	jclass c;

	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	c = (*env)->FindClass(env, "au/gov/briravik/clapi/crypto/PKCS11Exception");
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

/* Throws for a result other than CKR_OK; returns nonzero then. */
static int fail(JNIEnv *env, const char *fn, CK_RV rv)
{
	if (rv == CKR_OK)
		return 0;
	throwf(env, "%s failed: %s (0x%08lX)", fn, rvName(rv), (unsigned long) rv);
	return 1;
}

static jbyteArray bytes(JNIEnv *env, const void *p, CK_ULONG n)
{
	jbyteArray r = (*env)->NewByteArray(env, (jsize) n);

	if (r != NULL && n > 0)
		(*env)->SetByteArrayRegion(env, r, 0, (jsize) n, (const jbyte *) p);
	return r;
}

/* A Java string from a blank padded PKCS#11 field. */
static jstring field(JNIEnv *env, const CK_UTF8CHAR *p, int n)
{
	char buf[65];
	int i;

	while (n > 0 && (p[n - 1] == ' ' || p[n - 1] == 0))
		n--;
	for (i = 0; i < n; i++)
		buf[i] = p[i] < 0x20 ? ' ' : (char) p[i];
	buf[n] = 0;
	return (*env)->NewStringUTF(env, buf);
}

static Module *module(JNIEnv *env, jint id)
{
	if (id < 0 || id >= nmodules) {
		throwf(env, "PKCS#11 module %d is not loaded", (int) id);
		return NULL;
	}
	return &modules[id];
}

static Slot *slot(JNIEnv *env, jint mid, jint sid)
{
	Module *m = module(env, mid);

	if (m == NULL)
		return NULL;
	if (sid < 0 || sid >= m->nslots) {
		fail(env, "PKCS#11 slot", CKR_SLOT_ID_INVALID);
		return NULL;
	}
	return &m->slots[sid];
}

/* The slot, which must have a session; without one CKR_SESSION_CLOSED is thrown, on which the Java side opens one. */
static Slot *sess(JNIEnv *env, jint mid, jint sid)
{
	Slot *s = slot(env, mid, sid);

	if (s != NULL && s->session == CK_INVALID_HANDLE) {
		fail(env, "PKCS#11 session", CKR_SESSION_CLOSED);
		return NULL;
	}
	return s;
}

/*
 * Reads the module's slot list; slots that stay keep their session and flag. A slot whose token is
 * not initialised (such as the free slot of SoftHSM) holds no keys or certificates and is left out.
 */
static int readSlots(JNIEnv *env, Module *m)
{
	CK_SLOT_ID *ids;
	CK_TOKEN_INFO ti;
	CK_ULONG i, n = 0;
	Slot old[MAX_SLOTS];
	int j, k = 0, nold = m->nslots;
	CK_RV rv = m->f->C_GetSlotList(CK_FALSE, NULL, &n);

	if (fail(env, "C_GetSlotList", rv))
		return -1;
	if ((ids = calloc(n + 1, sizeof *ids)) == NULL)
		return fail(env, "C_GetSlotList", CKR_HOST_MEMORY);
	rv = m->f->C_GetSlotList(CK_FALSE, ids, &n);
	if (fail(env, "C_GetSlotList", rv)) {
		free(ids);
		return -1;
	}
	if (n > MAX_SLOTS)
		n = MAX_SLOTS;
	memcpy(old, m->slots, sizeof old);
	for (i = 0; i < n; i++) {
		Slot *s = &m->slots[k];

		if (m->f->C_GetTokenInfo(ids[i], &ti) == CKR_OK && !(ti.flags & CKF_TOKEN_INITIALIZED))
			continue;
		k++;
		s->f = m->f;
		s->id = ids[i];
		s->session = CK_INVALID_HANDLE;
		s->call2ndInit = 0;
		for (j = 0; j < nold; j++)
			if (old[j].id == ids[i]) {
				*s = old[j];
				old[j].session = CK_INVALID_HANDLE;
			}
	}
	for (j = 0; j < nold; j++)
		if (old[j].session != CK_INVALID_HANDLE)
			m->f->C_CloseSession(old[j].session);
	m->nslots = k;
	free(ids);
	return 0;
}

/* Finds all objects matching the template; returns a malloc'd array, or NULL after throwing. */
static CK_OBJECT_HANDLE *find(JNIEnv *env, Slot *s, CK_ATTRIBUTE *t, CK_ULONG nt, CK_ULONG *count)
{
	CK_OBJECT_HANDLE *h = NULL, *p;
	CK_ULONG n = 0, got = 0, cap = 0;
	CK_RV rv = s->f->C_FindObjectsInit(s->session, t, nt);

	if (fail(env, "C_FindObjectsInit", rv))
		return NULL;
	do {
		if (n == cap) {
			if ((p = realloc(h, (cap + 32) * sizeof *h)) == NULL) {
				rv = CKR_HOST_MEMORY;
				break;
			}
			h = p;
			cap += 32;
		}
		got = 0;
		rv = s->f->C_FindObjects(s->session, h + n, cap - n, &got);
		n += got;
	} while (rv == CKR_OK && got > 0);
	s->f->C_FindObjectsFinal(s->session);
	if (fail(env, "C_FindObjects", rv)) {
		free(h);
		return NULL;
	}
	*count = n;
	return h;
}

/* Reads one attribute into a->pValue (malloc'd). */
static CK_RV getAttr(Slot *s, CK_OBJECT_HANDLE o, CK_ATTRIBUTE *a)
{
	CK_RV rv;

	a->pValue = NULL;
	a->ulValueLen = 0;
	rv = s->f->C_GetAttributeValue(s->session, o, a, 1);
	if (rv == CKR_OK && (a->pValue = malloc(a->ulValueLen + 1)) == NULL)
		rv = CKR_HOST_MEMORY;
	if (rv == CKR_OK)
		rv = s->f->C_GetAttributeValue(s->session, o, a, 1);
	return rv;
}

/* Finds the certificate given in DER and returns its CKA_ID in id; 0 when it is not on the token, -1 after throwing. */
static int certId(JNIEnv *env, Slot *s, jbyteArray cert, CK_ULONG type, int typed, CK_OBJECT_HANDLE *o, CK_ATTRIBUTE *id)
{
	CK_OBJECT_CLASS cls = CKO_CERTIFICATE;
	CK_ATTRIBUTE t[3] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_VALUE, NULL, 0 }, { CKA_CERTIFICATE_TYPE, &type, sizeof type } };
	CK_OBJECT_HANDLE *h;
	CK_ULONG n;
	int r = 0;

	t[1].ulValueLen = (CK_ULONG) (*env)->GetArrayLength(env, cert);
	t[1].pValue = (*env)->GetByteArrayElements(env, cert, NULL);
	if (t[1].pValue == NULL)
		return -1;
	h = find(env, s, t, typed ? 3 : 2, &n);
	(*env)->ReleaseByteArrayElements(env, cert, t[1].pValue, JNI_ABORT);
	if (h == NULL)
		return -1;
	if (n > 0) {
		*o = h[0];
		id->type = CKA_ID;
		r = 1;
		if (fail(env, "C_GetAttributeValue", getAttr(s, h[0], id))) {
			free(id->pValue);
			r = -1;
		}
	}
	free(h);
	return r;
}

/* The key of class cls that has the CKA_ID of the certificate given in DER; CK_INVALID_HANDLE after throwing. */
static CK_OBJECT_HANDLE keyFor(JNIEnv *env, Slot *s, jbyteArray cert, CK_OBJECT_CLASS cls)
{
	CK_ATTRIBUTE t[2] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_ID, NULL, 0 } };
	CK_OBJECT_HANDLE *h, o, key = CK_INVALID_HANDLE;
	CK_ULONG n = 0;
	int r = certId(env, s, cert, 0, 0, &o, &t[1]);

	if (r < 0)
		return CK_INVALID_HANDLE;
	if (r > 0) {
		h = find(env, s, t, 2, &n);
		free(t[1].pValue);
		if (h == NULL)
			return CK_INVALID_HANDLE;
		if (n > 0)
			key = h[0];
		free(h);
	}
	if (key == CK_INVALID_HANDLE)
		throwf(env, "No %s key for the certificate on the token: %s", cls == CKO_PRIVATE_KEY ? "private" : "public",
			rvName(CKR_KEY_HANDLE_INVALID));
	return key;
}

/* Destroys the objects of class cls with the given CKA_ID. */
static int destroyWithId(JNIEnv *env, Slot *s, CK_OBJECT_CLASS cls, CK_ATTRIBUTE *id)
{
	CK_ATTRIBUTE t[2] = { { CKA_CLASS, &cls, sizeof cls }, *id };
	CK_OBJECT_HANDLE *h;
	CK_ULONG i, n;
	CK_RV rv = CKR_OK;

	if ((h = find(env, s, t, 2, &n)) == NULL)
		return -1;
	for (i = 0; i < n && rv == CKR_OK; i++)
		rv = s->f->C_DestroyObject(s->session, h[i]);
	free(h);
	return fail(env, "C_DestroyObject", rv);
}

/*
 * Runs a single-part sign, encrypt or decrypt: the output length is asked for first, then the output
 * is fetched. With call2ndInit the operation is initialised a second time before the second call,
 * for modules that end the operation after the length query (a module that kept it active refuses
 * the second init with CKR_OPERATION_ACTIVE, and the operation goes on).
 */
static jbyteArray run(JNIEnv *env, Slot *s, const char *fn, CK_C_SignInit init, CK_C_Sign op,
	CK_OBJECT_HANDLE key, jint mech, jbyteArray in)
{
	CK_MECHANISM m = { (CK_MECHANISM_TYPE) mech, NULL, 0 };
	CK_ULONG len = 0, inLen = (CK_ULONG) (*env)->GetArrayLength(env, in);
	jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
	CK_BYTE *out = NULL;
	jbyteArray r = NULL;
	CK_RV rv;

	if (data == NULL)
		return NULL;
	rv = init(s->session, &m, key);
	if (rv == CKR_OK)
		rv = op(s->session, (CK_BYTE_PTR) data, inLen, NULL, &len);
	if (rv == CKR_OK && s->call2ndInit && (rv = init(s->session, &m, key)) == CKR_OPERATION_ACTIVE)
		rv = CKR_OK;
	if (rv == CKR_OK && (out = malloc(len + 1)) == NULL)
		rv = CKR_HOST_MEMORY;
	if (rv == CKR_OK)
		rv = op(s->session, (CK_BYTE_PTR) data, inLen, out, &len);
	if (!fail(env, fn, rv))
		r = bytes(env, out, len);
	free(out);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	return r;
}

/* Blank pads a label to the 32 bytes of CK_TOKEN_INFO. */
static void pad32(CK_UTF8CHAR *dst, const char *src)
{
	size_t n = strlen(src);

	memset(dst, ' ', 32);
	memcpy(dst, src, n < 32 ? n : 32);
}

#define STR(js, cs) const char *cs = (*env)->GetStringUTFChars(env, js, NULL); if (cs == NULL) return
#define UNSTR(js, cs) (*env)->ReleaseStringUTFChars(env, js, cs)
#define NAT(cls, name) JNICALL Java_au_gov_briravik_clapi_crypto_##cls##_##name

/* ---------------------------------------------------------------- PKCS11Module */

JNIEXPORT jint NAT(PKCS11Module, loadLibrary)(JNIEnv *env, jobject self, jstring lib)
{
	CK_C_INITIALIZE_ARGS args;
	CK_C_GetFunctionList getList;
	Module *m;
	CK_RV rv;
	int i, id = -1;
	STR(lib, path) -1;

	pthread_mutex_lock(&lock);
	for (i = 0; i < nmodules; i++)
		if (strcmp(modules[i].path, path) == 0)
			id = i;
	if (id < 0 && nmodules == MAX_MODULES) {
		throwf(env, "PKCS11Module.loadLibrary: too many PKCS#11 modules (%s)", path);
	} else if (id < 0) {
		m = &modules[nmodules];
		memset(m, 0, sizeof *m);
		if ((m->lib = dlopen(path, RTLD_NOW | RTLD_LOCAL)) == NULL) {
			throwf(env, "PKCS11Module.loadLibrary: %s", dlerror());
		} else if ((getList = (CK_C_GetFunctionList) dlsym(m->lib, "C_GetFunctionList")) == NULL) {
			throwf(env, "PKCS11Module.loadLibrary: %s has no C_GetFunctionList", path);
		} else if (!fail(env, "C_GetFunctionList", getList(&m->f))) {
			memset(&args, 0, sizeof args);
			args.flags = CKF_OS_LOCKING_OK;
			rv = m->f->C_Initialize(&args);
			if (rv == CKR_CANT_LOCK)
				rv = m->f->C_Initialize(NULL);
			if (rv == CKR_CRYPTOKI_ALREADY_INITIALIZED)
				rv = CKR_OK;
			if (!fail(env, "C_Initialize", rv) && (m->path = strdup(path)) != NULL)
				id = nmodules++;
		}
		if (id < 0 && m->lib != NULL)
			dlclose(m->lib);
	}
	if (id >= 0 && readSlots(env, &modules[id]) != 0)
		id = -1;
	pthread_mutex_unlock(&lock);
	UNSTR(lib, path);
	return id;
}

JNIEXPORT jint NAT(PKCS11Module, getNumberOfSlots)(JNIEnv *env, jobject self, jint id)
{
	Module *m = module(env, id);

	return m == NULL ? 0 : m->nslots;
}

JNIEXPORT jlong NAT(PKCS11Module, waitForSlotEvent)(JNIEnv *env, jobject self, jint id)
{
	Module *m = module(env, id);
	CK_SLOT_ID sid = 0;

	if (m == NULL || fail(env, "C_WaitForSlotEvent", m->f->C_WaitForSlotEvent(0, &sid, NULL)))
		return -1;
	return (jlong) sid;
}

JNIEXPORT void NAT(PKCS11Module, refresh)(JNIEnv *env, jobject self, jint id)
{
	Module *m = module(env, id);

	if (m != NULL) {
		pthread_mutex_lock(&lock);
		readSlots(env, m);
		pthread_mutex_unlock(&lock);
	}
}

/* ---------------------------------------------------------------- PKCS11Slot: slot, session, login */

JNIEXPORT jboolean NAT(PKCS11Slot, tokenPresent)(JNIEnv *env, jobject self, jint mid, jint sid)
{
	Slot *s = slot(env, mid, sid);
	CK_SLOT_INFO info;

	if (s == NULL || fail(env, "C_GetSlotInfo", s->f->C_GetSlotInfo(s->id, &info)))
		return JNI_FALSE;
	return (info.flags & CKF_TOKEN_PRESENT) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject NAT(PKCS11Slot, getTokenInfo)(JNIEnv *env, jobject self, jint mid, jint sid)
{
	Slot *s = slot(env, mid, sid);
	CK_TOKEN_INFO ti;
	jclass c;
	jmethodID ctor;

	if (s == NULL || fail(env, "C_GetTokenInfo", s->f->C_GetTokenInfo(s->id, &ti)))
		return NULL;
	c = (*env)->FindClass(env, "au/gov/briravik/clapi/crypto/PKCS11TokenInfo");
	if (c == NULL || (ctor = (*env)->GetMethodID(env, c, "<init>",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IZZ)V")) == NULL)
		return NULL;
	return (*env)->NewObject(env, c, ctor, field(env, ti.label, 32), field(env, ti.manufacturerID, 32),
		field(env, ti.model, 16), field(env, ti.serialNumber, 16), (jint) ti.ulSessionCount,
		(ti.flags & CKF_RNG) ? JNI_TRUE : JNI_FALSE, (ti.flags & CKF_LOGIN_REQUIRED) ? JNI_TRUE : JNI_FALSE);
}

/* Opens a read/write session (read-only on a write protected token), replacing the slot's old one. */
JNIEXPORT void NAT(PKCS11Slot, openSession)(JNIEnv *env, jobject self, jint mid, jint sid)
{
	Slot *s = slot(env, mid, sid);
	CK_RV rv;

	if (s == NULL)
		return;
	if (s->session != CK_INVALID_HANDLE)
		s->f->C_CloseSession(s->session);
	s->session = CK_INVALID_HANDLE;
	rv = s->f->C_OpenSession(s->id, CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &s->session);
	if (rv == CKR_TOKEN_WRITE_PROTECTED)
		rv = s->f->C_OpenSession(s->id, CKF_SERIAL_SESSION, NULL, NULL, &s->session);
	if (fail(env, "C_OpenSession", rv))
		s->session = CK_INVALID_HANDLE;
}

JNIEXPORT void NAT(PKCS11Slot, closeSession)(JNIEnv *env, jobject self, jint mid, jint sid)
{
	Slot *s = slot(env, mid, sid);
	CK_SESSION_HANDLE h;

	if (s == NULL || s->session == CK_INVALID_HANDLE)
		return;
	h = s->session;
	s->session = CK_INVALID_HANDLE;
	fail(env, "C_CloseSession", s->f->C_CloseSession(h));
}

/* True while the slot's session is still valid; a session lost with the token is forgotten. */
JNIEXPORT jboolean NAT(PKCS11Slot, getSessionOpened)(JNIEnv *env, jobject self, jint mid, jint sid)
{
	Slot *s = slot(env, mid, sid);
	CK_SESSION_INFO info;

	if (s == NULL || s->session == CK_INVALID_HANDLE)
		return JNI_FALSE;
	if (s->f->C_GetSessionInfo(s->session, &info) != CKR_OK) {
		s->session = CK_INVALID_HANDLE;
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT void NAT(PKCS11Slot, closeAllSessions)(JNIEnv *env, jobject self, jint mid, jint sid)
{
	Slot *s = slot(env, mid, sid);

	if (s != NULL) {
		s->session = CK_INVALID_HANDLE;
		fail(env, "C_CloseAllSessions", s->f->C_CloseAllSessions(s->id));
	}
}

/* Logs in with the PIN; when already logged in, logs out first so that the PIN is checked again. */
JNIEXPORT void NAT(PKCS11Slot, login)(JNIEnv *env, jobject self, jint mid, jint sid, jstring jpin, jint type)
{
	Slot *s = sess(env, mid, sid);
	CK_RV rv;

	if (s == NULL)
		return;
	STR(jpin, pin);
	rv = s->f->C_Login(s->session, (CK_USER_TYPE) type, (CK_UTF8CHAR_PTR) pin, strlen(pin));
	if (rv == CKR_USER_ALREADY_LOGGED_IN) {
		s->f->C_Logout(s->session);
		rv = s->f->C_Login(s->session, (CK_USER_TYPE) type, (CK_UTF8CHAR_PTR) pin, strlen(pin));
	}
	UNSTR(jpin, pin);
	fail(env, "C_Login", rv);
}

/* Logs out; not being logged in is no error (PKCS11Module.clearModules logs out before closing). */
JNIEXPORT void NAT(PKCS11Slot, logout)(JNIEnv *env, jobject self, jint mid, jint sid)
{
	Slot *s = sess(env, mid, sid);
	CK_RV rv;

	if (s != NULL && (rv = s->f->C_Logout(s->session)) != CKR_USER_NOT_LOGGED_IN)
		fail(env, "C_Logout", rv);
}

JNIEXPORT void NAT(PKCS11Slot, setPIN)(JNIEnv *env, jobject self, jint mid, jint sid, jstring jold, jstring jnew)
{
	Slot *s = sess(env, mid, sid);
	const char *pnew;
	CK_RV rv;

	if (s == NULL)
		return;
	STR(jold, pold);
	if ((pnew = (*env)->GetStringUTFChars(env, jnew, NULL)) != NULL) {
		rv = s->f->C_SetPIN(s->session, (CK_UTF8CHAR_PTR) pold, strlen(pold), (CK_UTF8CHAR_PTR) pnew, strlen(pnew));
		UNSTR(jnew, pnew);
		fail(env, "C_SetPIN", rv);
	}
	UNSTR(jold, pold);
}

/* Kept for the slot: sign, encrypt and decrypt initialise their operation again after the length query. */
JNIEXPORT void NAT(PKCS11Slot, setCall2ndInit)(JNIEnv *env, jobject self, jint mid, jint sid, jboolean flag)
{
	Slot *s = slot(env, mid, sid);

	if (s != NULL)
		s->call2ndInit = flag == JNI_TRUE;
}

/* ---------------------------------------------------------------- PKCS11Slot: token initialisation */

JNIEXPORT void NAT(PKCS11Slot, initToken)(JNIEnv *env, jobject self, jint mid, jint sid, jstring jpin, jstring jlabel)
{
	Slot *s = slot(env, mid, sid);
	CK_UTF8CHAR label[32];
	const char *l;
	CK_RV rv;

	if (s == NULL)
		return;
	STR(jpin, pin);
	if ((l = (*env)->GetStringUTFChars(env, jlabel, NULL)) != NULL) {
		pad32(label, l);
		UNSTR(jlabel, l);
		rv = s->f->C_InitToken(s->id, (CK_UTF8CHAR_PTR) pin, strlen(pin), label);
		fail(env, "C_InitToken", rv);
	}
	UNSTR(jpin, pin);
}

JNIEXPORT void NAT(PKCS11Slot, initPIN)(JNIEnv *env, jobject self, jint mid, jint sid, jstring jpin)
{
	Slot *s = sess(env, mid, sid);
	CK_RV rv;

	if (s == NULL)
		return;
	STR(jpin, pin);
	rv = s->f->C_InitPIN(s->session, (CK_UTF8CHAR_PTR) pin, strlen(pin));
	UNSTR(jpin, pin);
	fail(env, "C_InitPIN", rv);
}

/* Initialises the token, then sets the user PIN in a session of its own logged in as SO. */
JNIEXPORT void NAT(PKCS11Slot, initTokenAndUserPIN)(JNIEnv *env, jobject self, jint mid, jint sid,
	jstring jso, jstring jlabel, jstring jpin)
{
	Slot *s = slot(env, mid, sid);
	CK_UTF8CHAR label[32];
	CK_SESSION_HANDLE h;
	const char *l, *pin;
	const char *fn = "C_InitToken";
	CK_RV rv;

	if (s == NULL)
		return;
	STR(jso, so);
	if ((l = (*env)->GetStringUTFChars(env, jlabel, NULL)) != NULL) {
		pad32(label, l);
		UNSTR(jlabel, l);
		if ((pin = (*env)->GetStringUTFChars(env, jpin, NULL)) != NULL) {
			rv = s->f->C_InitToken(s->id, (CK_UTF8CHAR_PTR) so, strlen(so), label);
			if (rv == CKR_OK) {
				fn = "C_OpenSession";
				rv = s->f->C_OpenSession(s->id, CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &h);
				if (rv == CKR_OK) {
					fn = "C_Login";
					rv = s->f->C_Login(h, CKU_SO, (CK_UTF8CHAR_PTR) so, strlen(so));
					if (rv == CKR_OK) {
						fn = "C_InitPIN";
						rv = s->f->C_InitPIN(h, (CK_UTF8CHAR_PTR) pin, strlen(pin));
						s->f->C_Logout(h);
					}
					s->f->C_CloseSession(h);
				}
			}
			UNSTR(jpin, pin);
			fail(env, fn, rv);
		}
	}
	UNSTR(jso, so);
}

/* ---------------------------------------------------------------- PKCS11Slot: random numbers */

JNIEXPORT void NAT(PKCS11Slot, seedRandom)(JNIEnv *env, jobject self, jint mid, jint sid, jbyteArray seed)
{
	Slot *s = sess(env, mid, sid);
	jbyte *p;
	CK_RV rv;

	if (s == NULL || (p = (*env)->GetByteArrayElements(env, seed, NULL)) == NULL)
		return;
	rv = s->f->C_SeedRandom(s->session, (CK_BYTE_PTR) p, (CK_ULONG) (*env)->GetArrayLength(env, seed));
	(*env)->ReleaseByteArrayElements(env, seed, p, JNI_ABORT);
	fail(env, "C_SeedRandom", rv);
}

JNIEXPORT jbyteArray NAT(PKCS11Slot, generateRandom)(JNIEnv *env, jobject self, jint mid, jint sid, jint n)
{
	Slot *s = sess(env, mid, sid);
	CK_BYTE *buf;
	jbyteArray r = NULL;

	if (s == NULL)
		return NULL;
	if (n < 0 || (buf = malloc((size_t) n + 1)) == NULL) {
		fail(env, "C_GenerateRandom", n < 0 ? CKR_ARGUMENTS_BAD : CKR_HOST_MEMORY);
		return NULL;
	}
	if (!fail(env, "C_GenerateRandom", s->f->C_GenerateRandom(s->session, buf, (CK_ULONG) n)))
		r = bytes(env, buf, (CK_ULONG) n);
	free(buf);
	return r;
}

/* ---------------------------------------------------------------- PKCS11Slot: certificates and objects */

JNIEXPORT jint NAT(PKCS11Slot, getNumberOfCertificates)(JNIEnv *env, jobject self, jint mid, jint sid, jint type)
{
	Slot *s = sess(env, mid, sid);
	CK_OBJECT_CLASS cls = CKO_CERTIFICATE;
	CK_CERTIFICATE_TYPE ct = (CK_CERTIFICATE_TYPE) type;
	CK_ATTRIBUTE t[2] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_CERTIFICATE_TYPE, &ct, sizeof ct } };
	CK_OBJECT_HANDLE *h;
	CK_ULONG n = 0;

	if (s == NULL || (h = find(env, s, t, 2, &n)) == NULL)
		return 0;
	free(h);
	return (jint) n;
}

JNIEXPORT jbyteArray NAT(PKCS11Slot, getCertificate)(JNIEnv *env, jobject self, jint mid, jint sid, jint type, jint number)
{
	Slot *s = sess(env, mid, sid);
	CK_OBJECT_CLASS cls = CKO_CERTIFICATE;
	CK_CERTIFICATE_TYPE ct = (CK_CERTIFICATE_TYPE) type;
	CK_ATTRIBUTE t[2] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_CERTIFICATE_TYPE, &ct, sizeof ct } };
	CK_ATTRIBUTE v = { CKA_VALUE, NULL, 0 };
	CK_OBJECT_HANDLE *h;
	CK_ULONG n = 0;
	jbyteArray r = NULL;

	if (s == NULL || (h = find(env, s, t, 2, &n)) == NULL)
		return NULL;
	if (number < 0 || (CK_ULONG) number >= n)
		throwf(env, "PKCS11Slot.getCertificate: no certificate %d on the token (%lu there)", (int) number, n);
	else if (!fail(env, "C_GetAttributeValue", getAttr(s, h[number], &v)))
		r = bytes(env, v.pValue, v.ulValueLen);
	free(v.pValue);
	free(h);
	return r;
}

/* Deletes the certificate; with checkPrivate / checkPublic the private / public key of the same CKA_ID as well. */
JNIEXPORT jboolean NAT(PKCS11Slot, deleteCertificate)(JNIEnv *env, jobject self, jint mid, jint sid, jint type,
	jbyteArray cert, jboolean checkPrivate, jboolean checkPublic)
{
	Slot *s = sess(env, mid, sid);
	CK_ATTRIBUTE id = { CKA_ID, NULL, 0 };
	CK_OBJECT_HANDLE o;
	int r;

	if (s == NULL || (r = certId(env, s, cert, (CK_ULONG) type, 1, &o, &id)) <= 0)
		return JNI_FALSE;
	r = !fail(env, "C_DestroyObject", s->f->C_DestroyObject(s->session, o))
		&& (!checkPrivate || destroyWithId(env, s, CKO_PRIVATE_KEY, &id) == 0)
		&& (!checkPublic || destroyWithId(env, s, CKO_PUBLIC_KEY, &id) == 0);
	free(id.pValue);
	return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint NAT(PKCS11Slot, getNumberOfObjects)(JNIEnv *env, jobject self, jint mid, jint sid, jint objectClass)
{
	Slot *s = sess(env, mid, sid);
	CK_OBJECT_CLASS cls = (CK_OBJECT_CLASS) objectClass;
	CK_ATTRIBUTE t = { CKA_CLASS, &cls, sizeof cls };
	CK_OBJECT_HANDLE *h;
	CK_ULONG n = 0;

	if (s == NULL || (h = find(env, s, &t, 1, &n)) == NULL)
		return 0;
	free(h);
	return (jint) n;
}

/* The object's handle and CKA_ID (empty when it has none). */
JNIEXPORT jobject NAT(PKCS11Slot, getObject)(JNIEnv *env, jobject self, jint mid, jint sid, jint objectClass, jint number)
{
	Slot *s = sess(env, mid, sid);
	CK_OBJECT_CLASS cls = (CK_OBJECT_CLASS) objectClass;
	CK_ATTRIBUTE t = { CKA_CLASS, &cls, sizeof cls }, id = { CKA_ID, NULL, 0 };
	CK_OBJECT_HANDLE *h;
	CK_ULONG n = 0;
	CK_RV rv;
	jclass c;
	jmethodID ctor;
	jbyteArray b;
	jobject r = NULL;

	if (s == NULL || (h = find(env, s, &t, 1, &n)) == NULL)
		return NULL;
	if (number < 0 || (CK_ULONG) number >= n) {
		throwf(env, "PKCS11Slot.getObject: no object %d of class %d on the token (%lu there)", (int) number,
			(int) objectClass, n);
	} else {
		rv = getAttr(s, h[number], &id);
		if (rv == CKR_ATTRIBUTE_TYPE_INVALID) {
			rv = CKR_OK;
			id.ulValueLen = 0;
		}
		c = (*env)->FindClass(env, "au/gov/briravik/clapi/crypto/PKCS11Object");
		if (!fail(env, "C_GetAttributeValue", rv) && c != NULL
				&& (ctor = (*env)->GetMethodID(env, c, "<init>", "(I[B)V")) != NULL
				&& (b = bytes(env, id.pValue, id.ulValueLen)) != NULL)
			r = (*env)->NewObject(env, c, ctor, (jint) h[number], b);
	}
	free(id.pValue);
	free(h);
	return r;
}

JNIEXPORT jboolean NAT(PKCS11Slot, deleteObject)(JNIEnv *env, jobject self, jint mid, jint sid, jint objectId)
{
	Slot *s = sess(env, mid, sid);
	CK_RV rv;

	if (s == NULL)
		return JNI_FALSE;
	rv = s->f->C_DestroyObject(s->session, (CK_OBJECT_HANDLE) (unsigned int) objectId);
	if (rv == CKR_OBJECT_HANDLE_INVALID)
		return JNI_FALSE;
	return fail(env, "C_DestroyObject", rv) ? JNI_FALSE : JNI_TRUE;
}

/* ---------------------------------------------------------------- PKCS11Slot: cryptographic operations */

JNIEXPORT jbyteArray NAT(PKCS11Slot, signData)(JNIEnv *env, jobject self, jint mid, jint sid, jbyteArray cert,
	jbyteArray data, jint mech)
{
	Slot *s = sess(env, mid, sid);
	CK_OBJECT_HANDLE key;

	if (s == NULL || (key = keyFor(env, s, cert, CKO_PRIVATE_KEY)) == CK_INVALID_HANDLE)
		return NULL;
	return run(env, s, "C_Sign", s->f->C_SignInit, s->f->C_Sign, key, mech, data);
}

JNIEXPORT jbyteArray NAT(PKCS11Slot, decryptData)(JNIEnv *env, jobject self, jint mid, jint sid, jbyteArray cert,
	jbyteArray cipher, jint mech)
{
	Slot *s = sess(env, mid, sid);
	CK_OBJECT_HANDLE key;

	if (s == NULL || (key = keyFor(env, s, cert, CKO_PRIVATE_KEY)) == CK_INVALID_HANDLE)
		return NULL;
	return run(env, s, "C_Decrypt", s->f->C_DecryptInit, s->f->C_Decrypt, key, mech, cipher);
}

/* The wrapped key is decrypted with the certificate's private key; the raw key bytes come back. */
JNIEXPORT jbyteArray NAT(PKCS11Slot, unwrapKey)(JNIEnv *env, jobject self, jint mid, jint sid, jbyteArray cert,
	jbyteArray wrapped, jint mech)
{
	return NAT(PKCS11Slot, decryptData)(env, self, mid, sid, cert, wrapped, mech);
}

JNIEXPORT jbyteArray NAT(PKCS11Slot, encryptData)(JNIEnv *env, jobject self, jint mid, jint sid, jbyteArray cert,
	jbyteArray plain, jint mech)
{
	Slot *s = sess(env, mid, sid);
	CK_OBJECT_HANDLE key;

	if (s == NULL || (key = keyFor(env, s, cert, CKO_PUBLIC_KEY)) == CK_INVALID_HANDLE)
		return NULL;
	return run(env, s, "C_Encrypt", s->f->C_EncryptInit, s->f->C_Encrypt, key, mech, plain);
}

/* True when the signature verifies, false when the token finds it invalid. */
JNIEXPORT jboolean NAT(PKCS11Slot, verifyData)(JNIEnv *env, jobject self, jint mid, jint sid, jbyteArray cert,
	jbyteArray data, jbyteArray sig, jint mech)
{
	Slot *s = sess(env, mid, sid);
	CK_MECHANISM m = { (CK_MECHANISM_TYPE) mech, NULL, 0 };
	CK_OBJECT_HANDLE key;
	jbyte *d, *g;
	CK_RV rv;

	if (s == NULL || (key = keyFor(env, s, cert, CKO_PUBLIC_KEY)) == CK_INVALID_HANDLE)
		return JNI_FALSE;
	if ((d = (*env)->GetByteArrayElements(env, data, NULL)) == NULL)
		return JNI_FALSE;
	if ((g = (*env)->GetByteArrayElements(env, sig, NULL)) == NULL) {
		(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
		return JNI_FALSE;
	}
	rv = s->f->C_VerifyInit(s->session, &m, key);
	if (rv == CKR_OK)
		rv = s->f->C_Verify(s->session, (CK_BYTE_PTR) d, (CK_ULONG) (*env)->GetArrayLength(env, data),
			(CK_BYTE_PTR) g, (CK_ULONG) (*env)->GetArrayLength(env, sig));
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, sig, g, JNI_ABORT);
	if (rv == CKR_SIGNATURE_INVALID || rv == CKR_SIGNATURE_LEN_RANGE)
		return JNI_FALSE;
	return fail(env, "C_Verify", rv) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void NAT(PKCS11Slot, digestInit)(JNIEnv *env, jobject self, jint mid, jint sid, jint mech)
{
	Slot *s = sess(env, mid, sid);
	CK_MECHANISM m = { (CK_MECHANISM_TYPE) mech, NULL, 0 };

	if (s != NULL)
		fail(env, "C_DigestInit", s->f->C_DigestInit(s->session, &m));
}

JNIEXPORT void NAT(PKCS11Slot, digestUpdate)(JNIEnv *env, jobject self, jint mid, jint sid, jbyteArray data)
{
	Slot *s = sess(env, mid, sid);
	jbyte *p;
	CK_RV rv;

	if (s == NULL || (p = (*env)->GetByteArrayElements(env, data, NULL)) == NULL)
		return;
	rv = s->f->C_DigestUpdate(s->session, (CK_BYTE_PTR) p, (CK_ULONG) (*env)->GetArrayLength(env, data));
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	fail(env, "C_DigestUpdate", rv);
}

JNIEXPORT jbyteArray NAT(PKCS11Slot, digestFinal)(JNIEnv *env, jobject self, jint mid, jint sid)
{
	Slot *s = sess(env, mid, sid);
	CK_BYTE buf[128];
	CK_ULONG len = sizeof buf;

	if (s == NULL || fail(env, "C_DigestFinal", s->f->C_DigestFinal(s->session, buf, &len)))
		return NULL;
	return bytes(env, buf, len);
}
