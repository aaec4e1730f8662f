/*
 * Stand-in for the native gverb library that GVerb.java loads: a small reverb written for this
 * project from the Java declarations alone, with only the calls the app makes (init, processLeft,
 * close). The input goes through a bandwidth filter into a delay line with three early taps, then
 * into four damped feedback combs (the tail) and two allpasses. Combs decay by 60 dB in the reverb
 * time. A reverb is named by a handle from 1 to MAXREVERBS.
 *
 * init takes, after the previous handle (closed and replaced; 0 for none) and the rate:
 * maxRoomSize, roomSize (metres), reverbTime (seconds), damping, spread (unused: there is no right
 * side), inputBandwidth, earlyLevel, tailLevel, the order RhythmEngine passes them in (41, 40, 7,
 * 0.8, 0.5 ...). processLeft takes one input sample and returns the output sample.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define MAXREVERBS 16
#define COMBS 4
#define PASSES 2
#define TAPS 3

static const float combratio[COMBS] = {1.0f, 0.887f, 0.813f, 0.729f};
static const float passratio[PASSES] = {0.131f, 0.097f};
static const float tapratio[TAPS] = {0.31f, 0.53f, 0.77f};

typedef struct {
	float *buf;
	int size, len, pos;
	float gain, store;
} line;

typedef struct {
	float input;
	line pre, comb[COMBS], pass[PASSES];
} side;

typedef struct {
	int rate;
	float maxroom, room, revtime, damping, bandwidth, early, tail;
	side s;
} reverb;

static reverb *reverbs[MAXREVERBS];

static reverb *get(jint ref)
{
	return ref > 0 && ref <= MAXREVERBS ? reverbs[ref - 1] : NULL;
}

/* Samples the sound takes to cross a room of the given size. */
static float crossing(reverb *r, float room)
{
	return room / 340.0f * r->rate;
}

static void makeline(line *l, float samples)
{
	l->size = (int)samples + 2;
	l->buf = calloc(l->size, sizeof(float));
	l->len = l->size - 1;
}

static void setlen(line *l, float samples)
{
	l->len = (int)samples < 1 ? 1 : (int)samples;
	if (l->len > l->size - 1)
		l->len = l->size - 1;
}

/* Puts in at the end of the line and returns the sample len steps old. */
static float step(line *l, float in)
{
	int out = l->pos - l->len;
	if (out < 0)
		out += l->size;
	l->buf[l->pos] = in;
	l->pos = (l->pos + 1) % l->size;
	return l->buf[out];
}

/* Works out the line lengths and comb gains from the room and time. */
static void update(reverb *r)
{
	float base = crossing(r, r->room);
	setlen(&r->s.pre, base);
	for (int i = 0; i < COMBS; i++) {
		line *c = &r->s.comb[i];
		setlen(c, base * combratio[i]);
		c->gain = powf(10.0f, -3.0f * c->len / (r->revtime * r->rate));
	}
	for (int i = 0; i < PASSES; i++)
		setlen(&r->s.pass[i], base * passratio[i]);
}

static void freereverb(reverb *r)
{
	free(r->s.pre.buf);
	for (int i = 0; i < COMBS; i++)
		free(r->s.comb[i].buf);
	for (int i = 0; i < PASSES; i++)
		free(r->s.pass[i].buf);
	free(r);
}

JNIEXPORT jint JNICALL Java_com_garberex_android_audio3_GVerb_processLeft(JNIEnv *env, jclass cls, jint ref, jlong data)
{
	reverb *r = get(ref);
	if (r == NULL)
		return 0;
	side *s = &r->s;
	s->input += r->bandwidth * ((float)data - s->input);
	float in = s->input, early = 0.0f, tail = 0.0f;
	step(&s->pre, in);
	for (int i = 0; i < TAPS; i++) {
		int at = s->pre.pos - 1 - (int)(s->pre.len * tapratio[i]);
		early += s->pre.buf[(at + 2 * s->pre.size) % s->pre.size];
	}
	for (int i = 0; i < COMBS; i++) {
		line *c = &s->comb[i];
		int out = (c->pos - c->len + c->size) % c->size;
		float y = c->buf[out];
		c->store = y * (1.0f - r->damping) + c->store * r->damping;
		step(c, in + c->store * c->gain);
		tail += y;
	}
	tail /= COMBS;
	for (int i = 0; i < PASSES; i++) {
		line *p = &s->pass[i];
		int out = (p->pos - p->len + p->size) % p->size;
		float delayed = p->buf[out];
		float y = delayed - 0.5f * tail;
		step(p, tail + 0.5f * y);
		tail = y;
	}
	return (jint)lrintf(early * r->early / TAPS + tail * r->tail);
}

JNIEXPORT jint JNICALL Java_com_garberex_android_audio3_GVerb_init(JNIEnv *env, jclass cls, jint previous, jint rate,
		jfloat maxroom, jfloat room, jfloat revtime, jfloat damping, jfloat spread, jfloat bandwidth, jfloat early, jfloat tail)
{
	int slot = 0;
	if (get(previous) != NULL) {
		slot = previous - 1;
		freereverb(reverbs[slot]);
		reverbs[slot] = NULL;
	}
	else {
		while (slot < MAXREVERBS && reverbs[slot] != NULL)
			slot++;
		if (slot == MAXREVERBS)
			return 0;
	}
	reverb *r = calloc(1, sizeof(reverb));
	r->rate = rate;
	r->maxroom = maxroom < room ? room : maxroom;
	r->room = room;
	r->revtime = revtime;
	r->damping = damping;
	r->bandwidth = bandwidth;
	r->early = early;
	r->tail = tail;
	/* Lines long enough for the largest room. */
	float most = crossing(r, r->maxroom);
	makeline(&r->s.pre, most);
	for (int i = 0; i < COMBS; i++)
		makeline(&r->s.comb[i], most * combratio[i]);
	for (int i = 0; i < PASSES; i++)
		makeline(&r->s.pass[i], most * passratio[i]);
	reverbs[slot] = r;
	update(r);
	return slot + 1;
}

JNIEXPORT void JNICALL Java_com_garberex_android_audio3_GVerb_close(JNIEnv *env, jclass cls, jint ref)
{
	reverb *r = get(ref);
	if (r == NULL)
		return;
	freereverb(r);
	reverbs[ref - 1] = NULL;
}
