/*
 * Stand-in for the maker's native VoIP engine (libsipengine), which can't be had here: a plain JNI
 * library behind every native method of com.valsaza.voip. It speaks no real SIP or RTP.
 *
 * Profiles and the engine config are key/value sets. A registration succeeds while the network is
 * reachable and fails while it is not. An outgoing call rings a round trip (RTT_MS) after MakeCall
 * (or fails then with 480 unless its profile is registered) and the far end answers RING_MS later.
 * Incoming calls and far-end hang-ups arrive as datagrams on UDP 127.0.0.1:5060 (the tests send
 * them):
 *   INVITE <caller> audio|video   a new incoming call (refused while no profile is registered,
 *                                 or busy at the maximum of concurrent calls)
 *   BYE [<caller>]                the far end hangs up the newest live call (of that caller);
 *                                 a call not yet answered is cancelled
 * Observers are called from RunEventLoop, on its thread; events wait in a queue until then. The
 * one exception is an outgoing call's NewCall (direction Outgoing): MakeCall reports it to the call
 * state observer on the calling thread before it returns, as the app expects; the call's later
 * states come through RunEventLoop.
 * Handles are pointers: engine (also every manager, the media and voice/video engines), profile,
 * config, call (also its media stream, audio/video/data streams and report). Nothing is freed, so
 * a Java wrapper never holds a dangling handle.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux sipengine.c
 *        -o libsipengine.so -lpthread
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

/* Codes of the Java value classes (sipenginev2.CallState, Direction, CallReportStatus;
 * mediaengine.StreamType, MediaDirection). */
enum { ST_NEW, ST_CANCEL, ST_FAILED, ST_REJECTED, ST_EARLY, ST_RINGING, ST_ANSWERED, ST_HANGUP,
	ST_PAUSING, ST_PAUSED, ST_RESUMING, ST_RESUMED, ST_UPDATING, ST_UPDATED, ST_UNKNOWN };
static const char *state_names[] = { "NewCall", "Cancel", "Failed", "Rejected", "EarlyMedia",
	"Ringing", "Answered", "Hangup", "Pausing", "Paused", "Resuming", "Resumed", "Updating",
	"Updated", "Unknown" };
enum { DIR_IN, DIR_OUT };
enum { RS_SUCCESS, RS_MISSED, RS_REJECTED, RS_FAILED };
enum { AUDIO, VIDEO };
enum { MD_NONE, MD_SENDRECV, MD_SENDONLY, MD_RECVONLY, MD_INACTIVE };
#define SENDS(d) ((d) == MD_SENDRECV || (d) == MD_SENDONLY)
#define RECVS(d) ((d) == MD_SENDRECV || (d) == MD_RECVONLY)

#define SIP_PORT 5060
#define RTT_MS 200               /* the far end's first answer to an outgoing call */
#define RING_MS 1000
#define FAR_W 640               /* the far end sends VGA video */
#define FAR_H 480
#define QN 256

typedef struct { int n; char *k[32], *v[32]; } kvset;

typedef struct profile {
	kvset kv;
	int reg;                /* 0 none, 1 registering, 2 registered */
	struct profile *next;
} profile;

struct engine;

typedef struct call {
	struct engine *e;
	struct call *next;
	int id, dir, state, video, data, err;
	char reason[64], remote[128], device[64], recfile[512];
	profile *prof;
	kvset hdr;
	int64_t t_start, t_ring, t_connect, t_finish, t_rate;
	int mic_mute, spk_mute, mdir[2], sending[2], receiving[2];
	float volume;
	int cam, rotation, width, height, bitrate, fps;
	jobject vobs;
	FILE *rec;
	int64_t rec_start;
} call;

enum { EV_REG_PROGRESS, EV_REG_SUCCESS, EV_REG_CLEARED, EV_REG_FAILED, EV_STATE, EV_MEDIA,
	EV_VSIZE, EV_VIN, EV_VOUT };
typedef struct { int kind; void *obj; int a, b; const char *msg; } event;

typedef struct engine {
	kvset cfg, hdr;
	profile *profiles;
	call *calls;
	jobject regobs, callobs;
	int reachable, maxcalls, sock;
	int aec[2], agc[2], ns[2], spkvol, micvol, playdev, recdev, loudspeaker;
	event q[QN];
	int qh, qn;
} engine;

static pthread_mutex_t mu = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)
static int next_call_id = 0;

#define E(h) ((engine *)(intptr_t)(h))
#define C(h) ((call *)(intptr_t)(h))
#define H(p) ((jlong)(intptr_t)(p))

static int64_t now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (int64_t)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static char *jcopy(JNIEnv *env, jstring s, char *buf, size_t n)
{
	buf[0] = 0;
	if (s) {
		const char *u = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, n, "%s", u);
		(*env)->ReleaseStringUTFChars(env, s, u);
	}
	return buf;
}

static const char *kv_get(kvset *s, const char *k)
{
	for (int i = 0; s && i < s->n; i++)
		if (!strcmp(s->k[i], k))
			return s->v[i];
	return "";
}

static void kv_set(kvset *s, const char *k, const char *v)
{
	for (int i = 0; i < s->n; i++)
		if (!strcmp(s->k[i], k)) {
			free(s->v[i]);
			s->v[i] = strdup(v);
			return;
		}
	if (s->n < 32) {
		s->k[s->n] = strdup(k);
		s->v[s->n++] = strdup(v);
	}
}

static void kv_clear(kvset *s)
{
	for (int i = 0; i < s->n; i++) {
		free(s->k[i]);
		free(s->v[i]);
	}
	s->n = 0;
}

static void push(engine *e, int kind, void *obj, int a, int b, const char *msg)
{
	if (e->qn == QN) {
		fprintf(stderr, "sipengine: event queue full, event dropped\n");
		return;
	}
	event *v = &e->q[(e->qh + e->qn++) % QN];
	v->kind = kind;
	v->obj = obj;
	v->a = a;
	v->b = b;
	v->msg = msg;
}

static void open_socket(engine *e)
{
	struct sockaddr_in a;
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_port = htons(SIP_PORT);
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	e->sock = socket(AF_INET, SOCK_DGRAM, 0);
	if (e->sock >= 0 && bind(e->sock, (struct sockaddr *)&a, sizeof a) < 0) {
		perror("sipengine: bind 127.0.0.1:5060");
		close(e->sock);
		e->sock = -1;
	}
}

static void close_socket(engine *e)
{
	if (e->sock >= 0)
		close(e->sock);
	e->sock = -1;
}

/* ---- calls ---- */

static int live(call *c)
{
	return c->state != ST_CANCEL && c->state != ST_FAILED && c->state != ST_REJECTED
		&& c->state != ST_HANGUP;
}

static int live_calls(engine *e)
{
	int n = 0;
	for (call *c = e->calls; c; c = c->next)
		n += live(c);
	return n;
}

static profile *registered(engine *e)
{
	for (profile *p = e->profiles; p; p = p->next)
		if (p->reg == 2)
			return p;
	return NULL;
}

static call *new_call(engine *e, int dir, const char *remote, int video, profile *p)
{
	call *c = calloc(1, sizeof *c);
	c->e = e;
	c->id = ++next_call_id;
	c->dir = dir;
	c->state = ST_NEW;
	c->video = video;
	c->prof = p;
	snprintf(c->remote, sizeof c->remote, "%s", remote);
	c->t_start = now_ms();
	c->mdir[AUDIO] = c->mdir[VIDEO] = MD_SENDRECV;
	c->volume = 1.0f;
	c->cam = 1;
	c->width = FAR_W;
	c->height = FAR_H;
	c->bitrate = 512;
	c->fps = 15;
	c->next = e->calls;
	e->calls = c;
	return c;
}

static void answer(call *c)
{
	c->state = ST_ANSWERED;
	c->t_connect = c->t_rate = now_ms();
	c->sending[AUDIO] = c->receiving[AUDIO] = 1;
	c->sending[VIDEO] = c->receiving[VIDEO] = c->video;
	push(c->e, EV_STATE, c, ST_ANSWERED, 0, NULL);
	push(c->e, EV_MEDIA, c, AUDIO, 0, NULL);
	if (c->video) {
		push(c->e, EV_MEDIA, c, VIDEO, 0, NULL);
		push(c->e, EV_VSIZE, c, FAR_W, FAR_H, NULL);
	}
}

static void be32(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24;
	p[1] = v >> 16;
	p[2] = v >> 8;
	p[3] = v;
}

/* Ends a recording: the file gets its movie header (an MP4 with no tracks), whose duration is
 * the time recorded. */
static int stop_rec(call *c)
{
	unsigned char m[116] = { 0 };
	if (!c->rec)
		return -1;
	be32(m, 116);
	memcpy(m + 4, "moov", 4);
	be32(m + 8, 108);
	memcpy(m + 12, "mvhd", 4);
	be32(m + 28, 1000);                             /* timescale: ms */
	be32(m + 32, (uint32_t)(now_ms() - c->rec_start));
	be32(m + 36, 0x10000);                          /* rate 1.0 */
	m[40] = 1;                                      /* volume 1.0 */
	be32(m + 52, 0x10000);                          /* unity matrix */
	be32(m + 68, 0x10000);
	be32(m + 84, 0x40000000);
	be32(m + 112, 1);                               /* next track id */
	fwrite(m, 1, sizeof m, c->rec);
	fclose(c->rec);
	c->rec = NULL;
	return 0;
}

static void finish(call *c, int state, int err, const char *reason)
{
	c->state = state;
	c->err = err;
	snprintf(c->reason, sizeof c->reason, "%s", reason);
	c->t_finish = now_ms();
	stop_rec(c);
	push(c->e, EV_STATE, c, state, 0, NULL);
}

static void incoming(engine *e, const char *who, int video)
{
	profile *p = registered(e);
	if (!p || live_calls(e) >= e->maxcalls) {
		fprintf(stderr, "sipengine: INVITE from %s refused: %s\n", who,
			p ? "486 Busy Here" : "480 no registered profile");
		return;
	}
	push(e, EV_STATE, new_call(e, DIR_IN, who, video, p), ST_NEW, 0, NULL);
}

static void bye(engine *e, const char *who)
{
	for (call *c = e->calls; c; c = c->next)
		if (live(c) && (!*who || !strcmp(c->remote, who))) {
			if (c->t_connect)
				finish(c, ST_HANGUP, 0, "");
			else
				finish(c, ST_CANCEL, 487, "Request Terminated");
			return;
		}
}

/* One step of the engine, under the lock: datagrams, registrations, the far end of calls. */
static void tick(engine *e)
{
	char buf[512], cmd[16], who[128], media[16];
	ssize_t n;
	int64_t now = now_ms();

	while (e->sock >= 0 && (n = recv(e->sock, buf, sizeof buf - 1, MSG_DONTWAIT)) >= 0) {
		buf[n] = 0;
		who[0] = media[0] = 0;
		if (sscanf(buf, "%15s %127s %15s", cmd, who, media) < 1)
			continue;
		if (!strcmp(cmd, "INVITE") && who[0])
			incoming(e, who, !strcmp(media, "video"));
		else if (!strcmp(cmd, "BYE"))
			bye(e, who);
	}
	for (profile *p = e->profiles; p; p = p->next)
		if (p->reg == 1) {
			p->reg = e->reachable ? 2 : 0;
			if (e->reachable)
				push(e, EV_REG_SUCCESS, p, 0, 0, NULL);
			else
				push(e, EV_REG_FAILED, p, 503, 0, "Service Unavailable");
		}
	for (call *c = e->calls; c; c = c->next) {
		if (c->dir == DIR_OUT && c->state == ST_NEW && now - c->t_start >= RTT_MS) {
			if (c->prof && c->prof->reg == 2) {
				c->state = ST_RINGING;
				c->t_ring = now;
				push(e, EV_STATE, c, ST_RINGING, 0, NULL);
			} else {
				finish(c, ST_FAILED, 480, "Temporarily Unavailable");
			}
		} else if (c->dir == DIR_OUT && c->state == ST_RINGING && now - c->t_ring >= RING_MS) {
			answer(c);
		} else if (c->state == ST_ANSWERED && c->video && c->vobs && now - c->t_rate >= 1000) {
			c->t_rate = now;
			push(e, EV_VIN, c, 0, 0, NULL);
			push(e, EV_VOUT, c, 0, 0, NULL);
		}
	}
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list ap;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	if (m) {
		va_start(ap, sig);
		(*env)->CallVoidMethodV(env, obj, m, ap);
		va_end(ap);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void fire(JNIEnv *env, event *v, jobject obs)
{
	static const char *reg_names[] = { "OnRegistrationProgress", "OnRegistrationSuccess",
		"OnRegistrationCleared" };
	call *c = v->obj;
	int vin;

	switch (v->kind) {
	case EV_STATE:
		call_void(env, obs, "OnCallStateChange", "(JI)V", H(c), v->a);
		break;
	case EV_MEDIA:
		call_void(env, obs, "OnMediaStreamReady", "(JI)V", H(c), v->a);
		break;
	case EV_VSIZE:
		call_void(env, obs, "OnVideoFrameSizeChanged", "(III)V", c->id, v->a, v->b);
		break;
	case EV_VIN:
	case EV_VOUT:
		LOCK;
		vin = v->kind == EV_VIN ? RECVS(c->mdir[VIDEO]) && c->receiving[VIDEO]
			: SENDS(c->mdir[VIDEO]) && c->sending[VIDEO];
		UNLOCK;
		call_void(env, obs, v->kind == EV_VIN ? "OnIncomingRate" : "OnOutgoingRate", "(III)V",
			c->id, vin ? c->fps : 0, vin ? c->bitrate * 1024 : 0);
		break;
	default: {
		jclass cls = (*env)->FindClass(env, "com/valsaza/voip/sipenginev2/impl/SipProfileImpl");
		jobject p = cls ? (*env)->NewObject(env, cls,
			(*env)->GetMethodID(env, cls, "<init>", "(J)V"), H(v->obj)) : NULL;
		if (!p) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		} else if (v->kind == EV_REG_FAILED)
			call_void(env, obs, "OnRegistrationFailed",
				"(Lcom/valsaza/voip/sipenginev2/SipProfile;ILjava/lang/String;)V", p, v->a,
				(*env)->NewStringUTF(env, v->msg));
		else
			call_void(env, obs, reg_names[v->kind],
				"(Lcom/valsaza/voip/sipenginev2/SipProfile;)V", p);
	}
	}
}

static void set_ref(JNIEnv *env, jobject *ref, jobject obj)
{
	LOCK;
	if (*ref)
		(*env)->DeleteGlobalRef(env, *ref);
	*ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
	UNLOCK;
}

/* ---- JNI entry points ---- */

#define NATIVE(ret, cls, fn, ...) JNIEXPORT ret JNICALL \
	Java_com_valsaza_voip_##cls##_##fn(JNIEnv *env, jobject o, jlong h, ##__VA_ARGS__)
#define ENGINE(ret, fn, ...) NATIVE(ret, sipenginev2_impl_SipEngineImpl, fn, ##__VA_ARGS__)
#define PMGR(ret, fn, ...) NATIVE(ret, sipenginev2_impl_SipProfileManagerImpl, fn, ##__VA_ARGS__)
#define RMGR(ret, fn, ...) NATIVE(ret, sipenginev2_impl_RegistrationManagerImpl, fn, ##__VA_ARGS__)
#define CMGR(ret, fn, ...) NATIVE(ret, sipenginev2_impl_CallManagerImpl, fn, ##__VA_ARGS__)
#define CALL(ret, fn, ...) NATIVE(ret, sipenginev2_impl_CallImpl, fn, ##__VA_ARGS__)
#define REPORT(ret, fn, ...) NATIVE(ret, sipenginev2_impl_CallReportImpl, fn, ##__VA_ARGS__)
#define MEDIA(ret, fn, ...) NATIVE(ret, mediaengine_impl_MediaEngineImpl, fn, ##__VA_ARGS__)
#define VOICE(ret, fn, ...) NATIVE(ret, mediaengine_impl_RTCVoiceEngineImpl, fn, ##__VA_ARGS__)
#define VIDEOENG(ret, fn, ...) NATIVE(ret, mediaengine_impl_RTCVideoEngineImpl, fn, ##__VA_ARGS__)
#define STREAM(ret, fn, ...) NATIVE(ret, mediaengine_impl_MediaStreamImpl, fn, ##__VA_ARGS__)
#define ASTREAM(ret, fn, ...) NATIVE(ret, mediaengine_impl_AudioStreamImpl, fn, ##__VA_ARGS__)
#define VSTREAM(ret, fn, ...) NATIVE(ret, mediaengine_impl_VideoStreamImpl, fn, ##__VA_ARGS__)

JNIEXPORT jlong JNICALL Java_com_valsaza_voip_sipenginev2_SipEngineFactory_CreateNativeEngine(
	JNIEnv *env, jobject o)
{
	engine *e = calloc(1, sizeof *e);
	e->sock = -1;
	e->reachable = 1;
	e->maxcalls = 4;
	e->spkvol = e->micvol = 255;
	kv_set(&e->cfg, "log_level", "2");              /* LogLevel.Info */
	kv_set(&e->cfg, "video_bandwidth", "512");
	kv_set(&e->cfg, "rtp_port_start", "30000");
	kv_set(&e->cfg, "rtp_port_end", "65535");
	return H(e);
}

/* Profiles (handle: profile, whose key/value set comes first) and the config (handle: kvset). */
#define KV_NATIVES(cls) \
NATIVE(jstring, cls, GetStringValue, jstring k) \
{ char key[64]; LOCK; jstring r = (*env)->NewStringUTF(env, kv_get((kvset *)(intptr_t)h, \
	jcopy(env, k, key, sizeof key))); UNLOCK; return r; } \
NATIVE(jint, cls, GetIntgerValue, jstring k) \
{ char key[64]; LOCK; jint r = atoi(kv_get((kvset *)(intptr_t)h, jcopy(env, k, key, sizeof key))); \
	UNLOCK; return r; } \
NATIVE(jboolean, cls, GetBooleanValue, jstring k) \
{ char key[64]; LOCK; jboolean r = atoi(kv_get((kvset *)(intptr_t)h, \
	jcopy(env, k, key, sizeof key))) != 0; UNLOCK; return r; } \
NATIVE(void, cls, SetStringValue, jstring k, jstring v) \
{ char key[64], val[512]; LOCK; kv_set((kvset *)(intptr_t)h, jcopy(env, k, key, sizeof key), \
	jcopy(env, v, val, sizeof val)); UNLOCK; } \
NATIVE(void, cls, SetIntgerValue, jstring k, jint v) \
{ char key[64], val[16]; snprintf(val, sizeof val, "%d", v); LOCK; \
	kv_set((kvset *)(intptr_t)h, jcopy(env, k, key, sizeof key), val); UNLOCK; } \
NATIVE(void, cls, SetBooleanValue, jstring k, jboolean v) \
{ char key[64]; LOCK; kv_set((kvset *)(intptr_t)h, jcopy(env, k, key, sizeof key), v ? "1" : "0"); \
	UNLOCK; }
KV_NATIVES(sipenginev2_impl_SipProfileImpl)
KV_NATIVES(sipenginev2_impl_ConfigImpl)

/* Engine */
ENGINE(jboolean, Initialize)
{
	LOCK;
	if (E(h)->sock < 0)
		open_socket(E(h));
	UNLOCK;
	return E(h)->sock >= 0;
}

ENGINE(jboolean, Terminate)
{
	engine *e = E(h);
	LOCK;
	close_socket(e);
	set_ref(env, &e->regobs, NULL);
	set_ref(env, &e->callobs, NULL);
	for (call *c = e->calls; c; c = c->next) {
		set_ref(env, &c->vobs, NULL);
		if (live(c))
			finish(c, ST_HANGUP, 0, "");
	}
	e->qn = 0;
	UNLOCK;
	return JNI_TRUE;
}

ENGINE(void, SetLogLevel, jint level)
{
	char v[16];
	snprintf(v, sizeof v, "%d", level);
	LOCK;
	kv_set(&E(h)->cfg, "log_level", v);
	UNLOCK;
}

ENGINE(jboolean, RunEventLoop)
{
	engine *e = E(h);
	event v;
	jobject g, obs;

	LOCK;
	tick(e);
	UNLOCK;
	for (;;) {
		LOCK;
		if (!e->qn) {
			UNLOCK;
			return JNI_TRUE;
		}
		v = e->q[e->qh];
		e->qh = (e->qh + 1) % QN;
		e->qn--;
		g = v.kind >= EV_VSIZE ? ((call *)v.obj)->vobs : v.kind >= EV_STATE ? e->callobs : e->regobs;
		obs = g ? (*env)->NewLocalRef(env, g) : NULL;
		UNLOCK;
		if (obs) {
			(*env)->PushLocalFrame(env, 16);
			fire(env, &v, obs);
			(*env)->PopLocalFrame(env, NULL);
			(*env)->DeleteLocalRef(env, obs);
		}
	}
}

ENGINE(void, ResetTransport)
{
	LOCK;
	close_socket(E(h));
	open_socket(E(h));
	UNLOCK;
}

ENGINE(jlong, GetDefaultConfig) { return H(&E(h)->cfg); }
ENGINE(jlong, GetSipProfileManager) { return h; }
ENGINE(jlong, GetCallManager) { return h; }
ENGINE(jlong, GetRegistrationManager) { return h; }
ENGINE(jlong, GetMediaEngine) { return h; }

/* Profile manager: profiles are found by profile_name. */
static profile *find_profile(engine *e, const char *name)
{
	for (profile *p = e->profiles; p; p = p->next)
		if (!strcmp(kv_get(&p->kv, "profile_name"), name))
			return p;
	return NULL;
}

PMGR(jlong, CreateSipProfile, jstring name)
{
	char n[256];
	profile *p, **t;
	LOCK;
	p = find_profile(E(h), jcopy(env, name, n, sizeof n));
	if (!p) {
		p = calloc(1, sizeof *p);
		kv_set(&p->kv, "profile_name", n);
		kv_set(&p->kv, "keepalive", "1");      /* the defaults of SipProfile */
		kv_set(&p->kv, "register_expire", "1800");
		kv_set(&p->kv, "trans_type", "1");     /* SipTransportType.TCP */
		kv_set(&p->kv, "webrtc_mode", "1");
		kv_set(&p->kv, "rtcp_fb", "1");
		kv_set(&p->kv, "send_register", "1");
		for (t = &E(h)->profiles; *t; t = &(*t)->next)
			;
		*t = p;
	}
	UNLOCK;
	return H(p);
}

PMGR(jlong, SelectSipProfile, jstring name)
{
	char n[256];
	LOCK;
	profile *p = find_profile(E(h), jcopy(env, name, n, sizeof n));
	UNLOCK;
	return H(p);
}

PMGR(jboolean, DeleteSipProfile, jlong pp)
{
	jboolean found = JNI_FALSE;
	LOCK;
	for (profile **t = &E(h)->profiles; *t; t = &(*t)->next)
		if (*t == (profile *)(intptr_t)pp) {
			*t = (*t)->next;
			found = JNI_TRUE;
			break;
		}
	UNLOCK;
	return found;
}

/* Registration manager */
RMGR(void, MakeRegister, jlong pp)
{
	LOCK;
	((profile *)(intptr_t)pp)->reg = 1;
	push(E(h), EV_REG_PROGRESS, (void *)(intptr_t)pp, 0, 0, NULL);
	UNLOCK;
}

RMGR(void, RefreshRegistration, jlong pp)
{
	Java_com_valsaza_voip_sipenginev2_impl_RegistrationManagerImpl_MakeRegister(env, o, h, pp);
}

RMGR(void, MakeDeRegister, jlong pp)
{
	profile *p = (profile *)(intptr_t)pp;
	LOCK;
	if (p->reg) {
		p->reg = 0;
		push(E(h), EV_REG_CLEARED, p, 0, 0, NULL);
	}
	UNLOCK;
}

RMGR(void, RegisterRegistrationObserver, jobject obs) { set_ref(env, &E(h)->regobs, obs); }
RMGR(void, DeRegisterRegistrationObserver) { set_ref(env, &E(h)->regobs, NULL); }

RMGR(void, SetNetworkReachable, jboolean yes)
{
	engine *e = E(h);
	LOCK;
	e->reachable = yes;
	for (profile *p = e->profiles; !yes && p; p = p->next)
		if (p->reg == 2) {
			p->reg = 0;
			push(e, EV_REG_FAILED, p, 503, 0, "Service Unavailable");
		}
	UNLOCK;
}

RMGR(jboolean, ProfileIsRegistered, jlong pp) { return ((profile *)(intptr_t)pp)->reg == 2; }

/* Call manager */
static jlong make_call(JNIEnv *env, engine *e, profile *p, jstring called, jstring device,
	jboolean video, jboolean data)
{
	char to[128], dev[64];
	call *c = NULL;
	jcopy(env, called, to, sizeof to);
	jcopy(env, device, dev, sizeof dev);
	LOCK;
	if (live_calls(e) < e->maxcalls) {
		c = new_call(e, DIR_OUT, to, video, p ? p : registered(e));
		c->data = data;
		snprintf(c->device, sizeof c->device, "%s", dev);
		for (int i = 0; i < e->hdr.n; i++)
			kv_set(&c->hdr, e->hdr.k[i], e->hdr.v[i]);
		/* NewCall now, under the lock, so the event loop moves the call on only after it */
		if (e->callobs) {
			event v = { EV_STATE, c, ST_NEW, 0, NULL };
			(*env)->PushLocalFrame(env, 16);
			fire(env, &v, e->callobs);
			(*env)->PopLocalFrame(env, NULL);
		}
	}
	UNLOCK;
	return H(c);
}

CMGR(jlong, MakeCall, jlong pp, jstring called, jboolean a, jboolean v, jboolean d)
{
	return make_call(env, E(h), (profile *)(intptr_t)pp, called, NULL, v, d);
}

CMGR(jlong, MakeCall2, jstring display, jstring uri, jboolean a, jboolean v, jboolean d)
{
	return make_call(env, E(h), NULL, uri, NULL, v, d);
}

CMGR(jlong, MakeCall3, jlong pp, jstring called, jstring device, jboolean a, jboolean v,
	jboolean d)
{
	return make_call(env, E(h), (profile *)(intptr_t)pp, called, device, v, d);
}

CMGR(jboolean, RegisterCallStateObserver, jobject obs)
{
	set_ref(env, &E(h)->callobs, obs);
	return JNI_TRUE;
}

CMGR(void, DeRegisterCallStateObserver) { set_ref(env, &E(h)->callobs, NULL); }
CMGR(void, SetMaxConcurrentCall, jint num) { E(h)->maxcalls = num; }

CMGR(jboolean, HangupAllCalls)
{
	jboolean any = JNI_FALSE;
	LOCK;
	for (call *c = E(h)->calls; c; c = c->next)
		if (live(c)) {
			finish(c, ST_HANGUP, 0, "");
			any = JNI_TRUE;
		}
	UNLOCK;
	return any;
}

CMGR(void, PutExtensionHeaderMap, jstring k, jstring v)
{
	char key[64], val[512];
	LOCK;
	kv_set(&E(h)->hdr, jcopy(env, k, key, sizeof key), jcopy(env, v, val, sizeof val));
	UNLOCK;
}

CMGR(void, ClearExtensionHeaderMap)
{
	LOCK;
	kv_clear(&E(h)->hdr);
	UNLOCK;
}

/* Call */
static void accept_call(call *c, int send_audio, int send_video)
{
	LOCK;
	if (c->dir == DIR_IN && c->state == ST_NEW) {
		c->mdir[AUDIO] = send_audio ? MD_SENDRECV : MD_RECVONLY;
		c->mdir[VIDEO] = send_video ? MD_SENDRECV : MD_RECVONLY;
		answer(c);
	}
	UNLOCK;
}

CALL(void, Accept) { accept_call(C(h), 1, 1); }
CALL(void, Accept2, jboolean a, jboolean v) { accept_call(C(h), a, v); }

CALL(void, Reject, jint code, jstring reason)
{
	char r[64];
	jcopy(env, reason, r, sizeof r);
	LOCK;
	if (live(C(h)) && !C(h)->t_connect)
		finish(C(h), ST_REJECTED, code, r);
	UNLOCK;
}

CALL(jint, Hangup)
{
	int r = -1;
	LOCK;
	if (live(C(h))) {
		finish(C(h), ST_HANGUP, 0, "");
		r = 0;
	}
	UNLOCK;
	return r;
}

CALL(jint, UpdateCall, jboolean video)
{
	call *c = C(h);
	LOCK;
	int ok = c->state == ST_ANSWERED;
	if (ok) {
		push(c->e, EV_STATE, c, ST_UPDATING, 0, NULL);
		c->video = c->sending[VIDEO] = c->receiving[VIDEO] = video;
		push(c->e, EV_STATE, c, ST_UPDATED, 0, NULL);
		if (video)
			push(c->e, EV_MEDIA, c, VIDEO, 0, NULL);
	}
	UNLOCK;
	return ok ? 0 : -1;
}

/* Hold and unhold: the call reports Paused while held, Answered again once resumed. */
static int hold(call *c, int from, int to, int ev1, int ev2)
{
	LOCK;
	int ok = c->state == from;
	if (ok) {
		c->state = to;
		push(c->e, EV_STATE, c, ev1, 0, NULL);
		push(c->e, EV_STATE, c, ev2, 0, NULL);
	}
	UNLOCK;
	return ok ? 0 : -1;
}

CALL(jint, Hold) { return hold(C(h), ST_ANSWERED, ST_PAUSED, ST_PAUSING, ST_PAUSED); }
CALL(jint, UnHold) { return hold(C(h), ST_PAUSED, ST_ANSWERED, ST_RESUMING, ST_RESUMED); }
CALL(jint, SendDtmf, jint method, jstring tone, jboolean play)
{
	return C(h)->state == ST_ANSWERED ? 0 : -1;
}
CALL(jstring, GetCallerId) { return (*env)->NewStringUTF(env, C(h)->remote); }
CALL(jint, GetDirection) { return C(h)->dir; }
CALL(jint, GetCallState) { return C(h)->state; }
CALL(jboolean, GetSupportVideo) { return C(h)->video; }
CALL(jboolean, GetSupportData) { return C(h)->data; }
CALL(jlong, GetProfile) { return H(C(h)->prof); }
CALL(jlong, GetMediaStream) { return h; }
CALL(jint, GetErrorCode) { return C(h)->err; }
CALL(jstring, GetErrorReason) { return (*env)->NewStringUTF(env, C(h)->reason); }
CALL(jlong, GetCallReport) { return h; }
CALL(jstring, CallStateName, jint s)
{
	return (*env)->NewStringUTF(env, state_names[s >= 0 && s < ST_UNKNOWN ? s : ST_UNKNOWN]);
}
CALL(jstring, GetUniqueId)
{
	char id[32];
	snprintf(id, sizeof id, "call-%d", C(h)->id);
	return (*env)->NewStringUTF(env, id);
}
CALL(jstring, GetDeviceType) { return (*env)->NewStringUTF(env, C(h)->device); }

CALL(jobject, GetExtensionHeaderMap)
{
	jclass cls = (*env)->FindClass(env, "java/util/HashMap");
	jobject map = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	jmethodID put = (*env)->GetMethodID(env, cls, "put",
		"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	LOCK;
	for (int i = 0; i < C(h)->hdr.n; i++)
		(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put,
			(*env)->NewStringUTF(env, C(h)->hdr.k[i]), (*env)->NewStringUTF(env, C(h)->hdr.v[i])));
	UNLOCK;
	return map;
}

/* Call report (handle: the call). Times are local "yyyy-MM-dd HH:mm:ss", "" when not reached. */
static jstring jtime(JNIEnv *env, int64_t ms)
{
	char b[32] = "";
	time_t t = ms / 1000;
	struct tm tm;
	if (ms)
		strftime(b, sizeof b, "%Y-%m-%d %H:%M:%S", localtime_r(&t, &tm));
	return (*env)->NewStringUTF(env, b);
}

static int64_t end_ms(call *c) { return c->t_finish ? c->t_finish : now_ms(); }

REPORT(jint, GetDirection) { return C(h)->dir; }
REPORT(jstring, From)
{
	call *c = C(h);
	return (*env)->NewStringUTF(env, c->dir == DIR_IN ? c->remote
		: kv_get(c->prof ? &c->prof->kv : NULL, "username"));
}
REPORT(jstring, To)
{
	call *c = C(h);
	return (*env)->NewStringUTF(env, c->dir == DIR_OUT ? c->remote
		: kv_get(c->prof ? &c->prof->kv : NULL, "username"));
}
REPORT(jint, GetCallReportStatus)
{
	call *c = C(h);
	return c->t_connect ? RS_SUCCESS : c->dir == DIR_OUT ? RS_FAILED
		: c->state == ST_CANCEL ? RS_MISSED : RS_REJECTED;
}
REPORT(jstring, GetStartTime) { return jtime(env, C(h)->t_start); }
REPORT(jstring, GetConnectTime) { return jtime(env, C(h)->t_connect); }
REPORT(jstring, GetFinishTime) { return jtime(env, C(h)->t_finish); }
REPORT(jint, GetSessionTime)
{
	return C(h)->t_connect ? (jint)((end_ms(C(h)) - C(h)->t_connect) / 1000) : 0;
}
REPORT(jint, GetDuration) { return (jint)((end_ms(C(h)) - C(h)->t_start) / 1000); }
REPORT(jboolean, IsVideoCall) { return C(h)->video; }
REPORT(jstring, RecordFile) { return (*env)->NewStringUTF(env, C(h)->recfile); }

/* Media engine, voice engine, video engine (handle: the engine). The stand-in has one playout
 * and one recording device and hears nothing. */
MEDIA(jlong, GetVideoEngine) { return h; }
MEDIA(jlong, GetVoiceEngine) { return h; }

VOICE(jint, SetAECMode, jint en, jint mode) { E(h)->aec[0] = en; E(h)->aec[1] = mode; return 0; }
VOICE(jint, SetAGCMode, jint en, jint mode) { E(h)->agc[0] = en; E(h)->agc[1] = mode; return 0; }
VOICE(jint, SetNSMode, jint en, jint mode) { E(h)->ns[0] = en; E(h)->ns[1] = mode; return 0; }
VOICE(jint, SetSpeakerVolume, jint v) { E(h)->spkvol = v; return 0; }
VOICE(jint, SetMicVolume, jint v) { E(h)->micvol = v; return 0; }
VOICE(jint, GetSpeakerVolume) { return E(h)->spkvol; }
VOICE(jint, GetMicVolume) { return E(h)->micvol; }
VOICE(jint, GetSpeechInputLevel) { return 0; }
VOICE(jint, GetNumOfPlayoutDevices) { return 1; }
VOICE(jint, GetNumOfRecordingDevices) { return 1; }
VOICE(jstring, GetRecordingDeviceName, jint i) { return (*env)->NewStringUTF(env, i ? "" : "default"); }
VOICE(jstring, GetPlayoutDeviceName, jint i) { return (*env)->NewStringUTF(env, i ? "" : "default"); }
VOICE(jint, SetPlayoutDevice, jint d) { E(h)->playdev = d; return d ? -1 : 0; }
VOICE(jint, SetRecordingDevice, jint d) { E(h)->recdev = d; return d ? -1 : 0; }
VOICE(jint, SetLoudspeakerStatus, jboolean on) { E(h)->loudspeaker = on; return 0; }

/* Two cameras as on a phone: 0 faces back, mounted at 90 degrees; 1 faces front, at 270. */
VIDEOENG(jint, NumberOfCaptureDevices) { return 2; }
VIDEOENG(jstring, GetCaptureDeviceNameOfIndex, jint i)
{
	return (*env)->NewStringUTF(env, i == 0 ? "Camera 0, Facing back, Orientation 90"
		: i == 1 ? "Camera 1, Facing front, Orientation 270" : "");
}
VIDEOENG(jstring, GetCaptureDeviceUniqueIdOfIndex, jint i)
{
	return (*env)->NewStringUTF(env, i == 0 ? "0" : i == 1 ? "1" : "");
}
VIDEOENG(jint, GetCameraOrientation, jint i) { return i == 0 ? 90 : i == 1 ? 270 : -1; }

/* Media stream (handle: the call). Recording writes an MP4 (ftyp now, the movie header at stop). */
STREAM(jlong, GetVideoStream) { return h; }
STREAM(jlong, GetAudioStream) { return h; }
STREAM(jlong, GetDataStream) { return h; }
STREAM(jint, StartStreamSending, jint t, jboolean early) { C(h)->sending[t == VIDEO] = 1; return 0; }
STREAM(jboolean, StreamIsSending, jint t) { return C(h)->sending[t == VIDEO]; }
STREAM(jint, StopStreamSending, jint t) { C(h)->sending[t == VIDEO] = 0; return 0; }
STREAM(jint, StartStreamReceiving, jint t, jboolean early) { C(h)->receiving[t == VIDEO] = 1; return 0; }
STREAM(jboolean, StreamIsReceiving, jint t) { return C(h)->receiving[t == VIDEO]; }
STREAM(jint, StopStreamReceiving, jint t) { C(h)->receiving[t == VIDEO] = 0; return 0; }

STREAM(jint, StartMp4Recording, jstring file, jint video, jint w, jint hh, jint fps)
{
	static const unsigned char ftyp[24] = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
		0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
	call *c = C(h);
	char path[512];
	int r = -1;
	jcopy(env, file, path, sizeof path);
	LOCK;
	if (c->state == ST_ANSWERED && !c->rec && (c->rec = fopen(path, "wb"))) {
		fwrite(ftyp, 1, sizeof ftyp, c->rec);
		fflush(c->rec);
		c->rec_start = now_ms();
		snprintf(c->recfile, sizeof c->recfile, "%s", path);
		r = 0;
	}
	UNLOCK;
	return r;
}

STREAM(jint, StopMp4Recording)
{
	LOCK;
	int r = stop_rec(C(h));
	UNLOCK;
	return r;
}

STREAM(jboolean, InMp4Recording) { return C(h)->rec != NULL; }

/* Audio and video streams (handle: the call). The loopback loses nothing and takes under 1 ms. */
static int available(call *c, int video)
{
	return live(c) && c->t_connect && (!video || c->video);
}

ASTREAM(jboolean, AudioStreamIsAvailable) { return available(C(h), 0); }
ASTREAM(jint, SetMediaDirection, jint d) { C(h)->mdir[AUDIO] = d; return 0; }
ASTREAM(jint, GetMediaDirection) { return C(h)->mdir[AUDIO]; }
ASTREAM(jint, SetOutputVolumeScaling, jfloat s) { C(h)->volume = s; return 0; }
ASTREAM(jint, GetSpeechOutputLevel) { return 0; }
ASTREAM(jboolean, GetMicMute) { return C(h)->mic_mute; }
ASTREAM(jboolean, GetSpkMute) { return C(h)->spk_mute; }
ASTREAM(jint, MuteMic, jboolean m) { C(h)->mic_mute = m; return 0; }
ASTREAM(jint, MuteSpk, jboolean m) { C(h)->spk_mute = m; return 0; }
ASTREAM(jint, GetCallStatisticsFractionLost) { return 0; }
ASTREAM(jint, GetCallStatisticsRttMs) { return available(C(h), 0); }

/* Writes a grey JPEG of w x h: every 8x8 block is DC 0, AC end-of-block, two bits each. */
static int write_jpeg(const char *path, int w, int h)
{
	unsigned char hd[160] = { 0xFF, 0xD8, 0xFF, 0xDB, 0, 67, 0 };
	unsigned char rest[] = {
		0xFF, 0xC0, 0, 11, 8, h >> 8, h, w >> 8, w, 1, 1, 0x11, 0,      /* SOF0, grey */
		0xFF, 0xC4, 0, 20, 0x00, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, /* DC */
		0xFF, 0xC4, 0, 20, 0x10, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, /* AC */
		0xFF, 0xDA, 0, 8, 1, 1, 0, 0, 63, 0 };                         /* SOS */
	long bits = 2L * ((w + 7) / 8) * ((h + 7) / 8);
	FILE *f = fopen(path, "wb");
	if (!f)
		return -1;
	memset(hd + 7, 1, 64);                                          /* DQT, all ones */
	fwrite(hd, 1, 71, f);
	fwrite(rest, 1, sizeof rest, f);
	for (long i = 0; i < bits / 8; i++)
		fputc(0, f);
	if (bits % 8)
		fputc((1 << (8 - bits % 8)) - 1, f);
	fputc(0xFF, f);
	fputc(0xD9, f);
	return fclose(f) ? -1 : 0;
}

static int snapshot(JNIEnv *env, call *c, jstring file, int w, int h)
{
	char path[512];
	jcopy(env, file, path, sizeof path);
	return available(c, 1) ? write_jpeg(path, w, h) : -1;
}

VSTREAM(jint, GetLocalStreamSnapshot, jstring f) { return snapshot(env, C(h), f, C(h)->width, C(h)->height); }
VSTREAM(jint, GetRemoteStreamSnapshot, jstring f) { return snapshot(env, C(h), f, FAR_W, FAR_H); }

VSTREAM(jint, SetupVideoStream, jint cam, jlong local, jlong remote, jint rot, jint w, jint hh,
	jint bitrate, jint fps)
{
	call *c = C(h);
	LOCK;
	c->cam = cam;
	c->rotation = rot;
	c->width = w;
	c->height = hh;
	c->bitrate = bitrate;
	c->fps = fps;
	UNLOCK;
	return c->video ? 0 : -1;
}

VSTREAM(jint, RegisterVideoStreamObserver, jobject cb) { set_ref(env, &C(h)->vobs, cb); return 0; }
VSTREAM(jint, DeRegisterVideoStreamObserver) { set_ref(env, &C(h)->vobs, NULL); return 0; }
VSTREAM(jint, ChangeCaptureVideoSize, jshort w, jshort hh) { C(h)->width = w; C(h)->height = hh; return 0; }
VSTREAM(jint, ChangeSendBitRate, jint b) { C(h)->bitrate = b; return 0; }
VSTREAM(jint, ChangeCamera, jint cam, jint rot, jobject win) { C(h)->cam = cam; C(h)->rotation = rot; return 0; }
VSTREAM(jint, ChangeRemoteRender, jobject win) { return 0; }
VSTREAM(jint, ChangeLocalRender, jobject win) { return 0; }
VSTREAM(jint, GetCaptureRotation) { return C(h)->rotation; }
VSTREAM(jint, ChangeCaptureRotation, jint rot) { C(h)->rotation = rot; return 0; }
VSTREAM(jint, SetMediaDirection, jint d) { C(h)->mdir[VIDEO] = d; return 0; }
VSTREAM(jint, GetMediaDirection) { return C(h)->mdir[VIDEO]; }
VSTREAM(jint, GetCallStatisticsFractionLost) { return 0; }
VSTREAM(jint, GetCallStatisticsRttMs) { return available(C(h), 1); }
VSTREAM(jboolean, VideoStreamIsAvailable) { return available(C(h), 1); }
