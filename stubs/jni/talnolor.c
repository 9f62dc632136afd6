/*
 * Stand-in for the app's native timetable search kernel (libtalnolor.so, loaded by
 * OfflinePlanManager.initKernel and driven through de.talnolor.jni.HLib*), written for this app.
 * It holds only the JNI functions that the offline paths call: loading the plan, connection
 * search, departure board, train search, station n-gram and near search, and its version.
 *
 * The plan is the stand-in's own plain text file "planb" in the plan folder (the app ships it in
 * assets/included-plan; its head describes the format): stations with ids and coordinates, and
 * lines whose runs are timed stop sequences, the same every day. A connection is one run that
 * serves start (and via) and target in this order; searches step to the next later or earlier
 * such run from the asked time. Plain C, no platform-specific code.
 *
 * Every handle the Java side holds is a pointer to an Obj; the kernel's own request and result
 * objects are static and never freed.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define MAXST 256
#define MAXLN 64
#define MAXSTOP 32
#define MAXRES 1024
#define DAY 1440

typedef struct { long id; char name[64]; long x, y; } Station;
typedef struct {
    char name[32], cat[32];
    int product, first, last, every, n;
    int st[MAXSTOP], off[MAXSTOP];
    char plat[MAXSTOP][8];
} Line;

static Station sta[MAXST];
static int nsta;
static Line lines[MAXLN];
static int nlines;
static int loaded;
static int status = 1; /* 0 ok, 1 no plan loaded, 2 plan file missing, 3 plan damaged */

enum { NONE, STR, LOC, DATE, TIME, TRAIN, STOP, CONN, SECT, JATTR, ATTR, TSEARCH };

/* a run: line l, departing its first stop at minute t (counted from the asked day, may be <0 or
   >= DAY); from/to are stop positions */
typedef struct { int l, t, from, to; } Run;

typedef struct Obj {
    int kind;
    long a, b;
    char *s;
    Run run;
    Run *res;  /* train search results */
    int nres;
} Obj;

static Obj *obj(int kind) {
    Obj *o = calloc(1, sizeof(Obj));
    o->kind = kind;
    return o;
}

static jlong H(Obj *o) { return (jlong) (intptr_t) o; }
static Obj *O(jlong h) { return (Obj *) (intptr_t) h; }

static jlong str(const char *s) {
    Obj *o = obj(STR);
    o->s = strdup(s ? s : "");
    return H(o);
}

static jlong loc(int i) {
    Obj *o = obj(LOC);
    o->a = i;
    return H(o);
}

static jlong tim(int minutes) {
    Obj *o = obj(TIME);
    o->a = minutes;
    return H(o);
}

static void release(jlong h) {
    Obj *o = O(h);
    if (o) {
        free(o->s);
        free(o->res);
        free(o);
    }
}

/* ---------------------------------------------------------------- the plan */

static int findStation(long id) {
    for (int i = 0; i < nsta; i++)
        if (sta[i].id == id) return i;
    return -1;
}

static int hhmm(const char *s) {
    int h = 0, m = 0;
    sscanf(s, "%d:%d", &h, &m);
    return h * 60 + m;
}

/* splits s at '|' into at most n fields */
static int fields(char *s, char **f, int n) {
    int k = 0;
    f[k++] = s;
    for (char *p = s; *p && k < n; p++)
        if (*p == '|') { *p = 0; f[k++] = p + 1; }
    return k;
}

static int loadPlan(const char *dir) {
    char path[1024], buf[512];
    snprintf(path, sizeof path, "%s/planb", dir);
    nsta = nlines = loaded = 0;
    FILE *in = fopen(path, "r");
    if (!in) return status = 2;
    Line *cur = NULL;
    int bad = 0, nf;
    while (fgets(buf, sizeof buf, in)) {
        buf[strcspn(buf, "\r\n")] = 0;
        char *f[6];
        if (buf[0] == '#' || buf[0] == 0) continue;
        if (buf[0] == 'S' && buf[1] == ' ' && nsta < MAXST && fields(buf + 2, f, 4) == 4) {
            Station *s = &sta[nsta++];
            s->id = atol(f[0]);
            snprintf(s->name, sizeof s->name, "%s", f[1]);
            s->x = atol(f[2]);
            s->y = atol(f[3]);
        } else if (buf[0] == 'T' && buf[1] == ' ' && nlines < MAXLN && fields(buf + 2, f, 6) == 6) {
            cur = &lines[nlines++];
            memset(cur, 0, sizeof *cur);
            snprintf(cur->name, sizeof cur->name, "%s", f[0]);
            snprintf(cur->cat, sizeof cur->cat, "%s", f[1]);
            cur->product = atoi(f[2]);
            cur->first = hhmm(f[3]);
            cur->last = hhmm(f[4]);
            cur->every = atoi(f[5]);
            if (cur->every <= 0) bad = 1;
        } else if (cur && buf[0] >= '0' && buf[0] <= '9' && cur->n < MAXSTOP && (nf = fields(buf, f, 3)) >= 2) {
            int i = findStation(atol(f[0]));
            if (i < 0) bad = 1;
            cur->st[cur->n] = i;
            cur->off[cur->n] = atoi(f[1]);
            snprintf(cur->plat[cur->n], sizeof cur->plat[0], "%s", nf == 3 ? f[2] : "");
            cur->n++;
        } else {
            bad = 1;
        }
    }
    fclose(in);
    if (bad || nsta == 0 || nlines == 0) {
        nsta = nlines = 0;
        return status = 3;
    }
    loaded = 1;
    return status = 0;
}

/* minute of the run at stop position p */
static int at(const Run *r, int p) { return r->t + lines[r->l].off[p]; }

/* position of station s in line l from position p on, or -1 */
static int pos(int l, int s, int p) {
    for (; p >= 0 && p < lines[l].n; p++)
        if (lines[l].st[p] == s) return p;
    return -1;
}

/* ------------------------------------------------------------ dates, times */

static long daysFromCivil(long y, long m, long d) {
    y -= m <= 2;
    long era = (y >= 0 ? y : y - 399) / 400;
    long yoe = y - era * 400;
    long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
}

static void civilFromDays(long z, long *y, long *m, long *d) {
    z += 719468;
    long era = (z >= 0 ? z : z - 146096) / 146097;
    long doe = z - era * 146097;
    long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    long mp = (5 * doy + 2) / 153;
    *d = doy - (153 * mp + 2) / 5 + 1;
    *m = mp + (mp < 10 ? 3 : -9);
    *y = yoe + era * 400 + (*m <= 2);
}

/* a date object: a = days since 1970-01-01 */
static jlong date(long days) {
    Obj *o = obj(DATE);
    o->a = days;
    return H(o);
}

static int floorDiv(int a, int b) { return a >= 0 ? a / b : -((-a + b - 1) / b); }

/* --------------------------------------------------------------- requests */

static struct {
    int from[8], nfrom, to, via;
    int products[16];
    long day;
    int time;
} req;

static Run cons[MAXRES];
static int ncons;
static Obj kernelReq, kernelRes;

static void resetRequest(void) {
    memset(&req, 0, sizeof req);
    req.to = req.via = -1;
    for (int i = 0; i < 16; i++) req.products[i] = 1;
    ncons = 0;
}

static int stationOf(jlong h) {
    Obj *o = O(h);
    return o && o->kind == LOC ? (int) o->a : -1;
}

/* sort key of a connection: its departure, then its line */
static long key(const Run *r) { return (long) at(r, r->from) * MAXLN + r->l; }

/* one search step: the next later (or earlier) run from start to target than those found so far */
static int step(int later) {
    if (!loaded || req.nfrom == 0 || req.to < 0 || ncons >= MAXRES) return 0;
    Run best;
    int found = 0;
    for (int l = 0; l < nlines; l++) {
        Line *ln = &lines[l];
        if (!req.products[ln->product & 15]) continue;
        for (int f = 0; f < req.nfrom; f++) {
            int from = pos(l, req.from[f], 0);
            if (from < 0) continue;
            int to = pos(l, req.to, from + 1), via = req.via >= 0 ? pos(l, req.via, from + 1) : from;
            if (to < 0 || via < 0 || via > to) continue;
            for (int d = -1; d <= 1; d++)
                for (int t = ln->first; t <= ln->last; t += ln->every) {
                    Run r = { l, d * DAY + t, from, to };
                    long k = key(&r);
                    int ok;
                    if (ncons == 0)
                        ok = later ? at(&r, from) >= req.time : at(&r, to) <= req.time;
                    else
                        ok = later ? k > key(&cons[ncons - 1]) : k < key(&cons[0]);
                    if (ok && (!found || (later ? k < key(&best) : k > key(&best)))) {
                        best = r;
                        found = 1;
                    }
                }
        }
    }
    if (!found) return 0;
    if (later) {
        cons[ncons++] = best;
    } else {
        memmove(cons + 1, cons, ncons * sizeof(Run));
        cons[0] = best;
        ncons++;
    }
    return 1;
}

/* ------------------------------------------------------------ Java: kernel */

#define J(cls, m) Java_de_talnolor_jni_HLib##cls##__1_1##m

/* the kernel reports its errors through the app's JNICallback, which waits for the user's answer */
static void report(JNIEnv *env, const char *text) {
    jclass c = (*env)->FindClass(env, "de/talnolor/android/JNICallback");
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "invokeMessageBox", "(Ljava/lang/String;Ljava/lang/String;)V") : NULL;
    if (m)
        (*env)->CallStaticVoidMethod(env, c, m, (*env)->NewStringUTF(env, "Offline timetable"), (*env)->NewStringUTF(env, text));
    else
        (*env)->ExceptionClear(env);
}

/* loads the plan of the folder */
JNIEXPORT jboolean JNICALL J(TalnolorKernel, m7)(JNIEnv *env, jclass c, jlong h, jstring dir) {
    char text[1100];
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    int r = loadPlan(d);
    snprintf(text, sizeof text, r == 2 ? "No timetable in %s" : "Damaged timetable in %s", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    resetRequest();
    if (r != 0) report(env, text);
    return r == 0;
}

JNIEXPORT void JNICALL J(TalnolorKernel, m4)(JNIEnv *env, jclass c, jlong h, jint seconds) {}

JNIEXPORT void JNICALL J(TalnolorKernel, m3)(JNIEnv *env, jclass c, jlong h, jint language) {}

JNIEXPORT jboolean JNICALL J(TalnolorKernel, m8)(JNIEnv *env, jclass c, jlong h, jint language, jboolean stationsOnly) {
    return loaded;
}

JNIEXPORT jint JNICALL J(TalnolorKernel, m18)(JNIEnv *env, jclass c, jlong h) { return status; }

JNIEXPORT jboolean JNICALL J(TalnolorKernel, m12)(JNIEnv *env, jclass c, jlong h) { return loaded; }

JNIEXPORT jboolean JNICALL J(TalnolorKernel, m14)(JNIEnv *env, jclass c, jlong h) { return loaded; }

JNIEXPORT jlong JNICALL J(TalnolorKernel, m10)(JNIEnv *env, jclass c, jlong h) { return H(&kernelReq); }

JNIEXPORT jlong JNICALL J(TalnolorKernel, m11)(JNIEnv *env, jclass c, jlong h) { return H(&kernelRes); }

/* the about text's kernel lines: its version, one line of messages per plan loaded (the stand-in's
   plan carries no data version or validity: empty messages) */
JNIEXPORT jlong JNICALL J(TalnolorKernel, m0)(JNIEnv *env, jclass c, jlong h) { return str("1.0 (stand-in)"); }

JNIEXPORT jint JNICALL J(TalnolorKernel, m1)(JNIEnv *env, jclass c, jlong h) { return loaded; }

JNIEXPORT jlong JNICALL J(TalnolorKernel, m2)(JNIEnv *env, jclass c, jlong h, jint i, jint j) { return str(""); }

/* one search step, later (true) or earlier (false) */
JNIEXPORT jboolean JNICALL J(TalnolorKernel, m13)(JNIEnv *env, jclass c, jlong h, jboolean later) {
    return step(later);
}

/* ------------------------------------------------- Java: connection request */

JNIEXPORT void JNICALL J(ConnectionRequest, m3)(JNIEnv *env, jobject o, jlong h) { resetRequest(); }

/* the products of the filter: 0 regional train, 1 S-Bahn, 2 tram, 3 bus */
JNIEXPORT jint JNICALL J(ConnectionRequest, m33)(JNIEnv *env, jclass c, jlong h) { return 4; }

/* how many start locations a request takes */
JNIEXPORT jint JNICALL J(ConnectionRequest, m4)(JNIEnv *env, jclass c, jlong h, jint i) { return 8; }

/* what a start location adds to the rank the app gives it: nothing */
JNIEXPORT jint JNICALL J(ConnectionRequest, m8)(JNIEnv *env, jclass c, jlong h, jlong l) { return 0; }

static void setSlot(int slot, int s) {
    if (slot == 0) {
        req.nfrom = s >= 0;
        req.from[0] = s;
    } else if (slot == 1) {
        req.to = s;
    } else if (slot == 2) {
        req.via = s;
    }
}

JNIEXPORT jboolean JNICALL J(ConnectionRequest, m5)(JNIEnv *env, jobject o, jlong h, jint slot, jlong l) {
    setSlot(slot, stationOf(l));
    return 1;
}

/* clears a location slot */
JNIEXPORT jboolean JNICALL J(ConnectionRequest, m11)(JNIEnv *env, jobject o, jlong h, jint slot, jint v) {
    setSlot(slot, -1);
    return 1;
}

/* the index-th of several start locations */
JNIEXPORT jboolean JNICALL J(ConnectionRequest, m7)(JNIEnv *env, jobject o, jlong h, jint slot, jlong l, jint range, jint index) {
    int s = stationOf(l);
    if (s < 0 || index < 0 || index >= 8) return 0;
    req.from[index] = s;
    if (req.nfrom <= index) req.nfrom = index + 1;
    return 1;
}

JNIEXPORT jboolean JNICALL J(ConnectionRequest, m12)(JNIEnv *env, jobject o, jlong h, jlong t) {
    if (!O(t)) return 0;
    req.time = (int) O(t)->a;
    return 1;
}

JNIEXPORT jboolean JNICALL J(ConnectionRequest, m14)(JNIEnv *env, jobject o, jlong h, jlong d) {
    if (!O(d)) return 0;
    req.day = O(d)->a;
    return 1;
}

/* 0 departure, 1 arrival: the first search step goes later from a departure, earlier from an arrival */
JNIEXPORT jboolean JNICALL J(ConnectionRequest, m16)(JNIEnv *env, jobject o, jlong h, jint flag) { return flag == 0 || flag == 1; }

JNIEXPORT jboolean JNICALL J(ConnectionRequest, m18)(JNIEnv *env, jobject o, jlong h, jint section, jint product, jboolean on) {
    if (product < 0 || product > 15) return 0;
    req.products[product] = on;
    return 1;
}

JNIEXPORT jboolean JNICALL J(ConnectionRequest, m19)(JNIEnv *env, jobject o, jlong h, jint section, jint product, jboolean exclude) {
    if (product < 0 || product > 15) return 0;
    if (exclude) req.products[product] = 0;
    return 1;
}

/* ------------------------------------------------------ Java: connections */

static Obj *conObj(int kind, int i) {
    Obj *o = obj(kind);
    o->run = cons[i];
    return o;
}

JNIEXPORT jint JNICALL J(ConnectionResult, m5)(JNIEnv *env, jobject o, jlong h) { return ncons; }

JNIEXPORT jlong JNICALL J(ConnectionResult, m4)(JNIEnv *env, jobject o, jlong h, jint i) {
    return i >= 0 && i < ncons ? H(conObj(CONN, i)) : 0;
}

/* the connection's day: the asked day plus the days its departure lies later */
static int dayShift(const Run *r) { return floorDiv(at(r, r->from), DAY); }

JNIEXPORT jlong JNICALL J(Connection, m5)(JNIEnv *env, jobject o, jlong h) {
    Run *r = &O(h)->run;
    return tim(at(r, r->from) - dayShift(r) * DAY);
}

JNIEXPORT jlong JNICALL J(Connection, m6)(JNIEnv *env, jobject o, jlong h) {
    Run *r = &O(h)->run;
    return tim(at(r, r->to) - dayShift(r) * DAY);
}

JNIEXPORT jlong JNICALL J(Connection, m7)(JNIEnv *env, jobject o, jlong h) {
    Run *r = &O(h)->run;
    return tim(at(r, r->to) - at(r, r->from));
}

/* a connection is one run: no change, no title, one section */
JNIEXPORT jlong JNICALL J(Connection, m8)(JNIEnv *env, jobject o, jlong h) { return 0; }

JNIEXPORT jlong JNICALL J(Connection, m10)(JNIEnv *env, jobject o, jlong h) {
    return date(req.day + dayShift(&O(h)->run));
}

JNIEXPORT jlong JNICALL J(Connection, m11)(JNIEnv *env, jobject o, jlong h) { return 0; }

JNIEXPORT jint JNICALL J(Connection, m13)(JNIEnv *env, jobject o, jlong h) { return 1; }

JNIEXPORT jlong JNICALL J(Connection, m12)(JNIEnv *env, jobject o, jlong h, jint i) {
    if (i != 0) return 0;
    Obj *s = obj(SECT);
    s->run = O(h)->run;
    return H(s);
}

JNIEXPORT void JNICALL J(Connection, d)(JNIEnv *env, jobject o, jlong h) { release(h); }

/* a stop of a run at position p; times count from the run's day */
static jlong stop(const Run *r, int p) {
    Obj *o = obj(STOP);
    o->run = *r;
    o->run.t -= floorDiv(r->t, DAY) * DAY;
    o->a = p;
    return H(o);
}

static jlong train(const Run *r) {
    Obj *o = obj(TRAIN);
    o->run = *r;
    return H(o);
}

/* a section is always a ride on one run, with its stops (the app's section type 2) */
JNIEXPORT jint JNICALL J(ConSection, m6)(JNIEnv *env, jobject o, jlong h) { return 2; }

JNIEXPORT jlong JNICALL J(ConSection, m9)(JNIEnv *env, jobject o, jlong h) { return stop(&O(h)->run, O(h)->run.from); }

JNIEXPORT jlong JNICALL J(ConSection, m10)(JNIEnv *env, jobject o, jlong h) { return stop(&O(h)->run, O(h)->run.to); }

JNIEXPORT jlong JNICALL J(ConSection, m11)(JNIEnv *env, jobject o, jlong h) {
    Run *r = &O(h)->run;
    return tim(at(r, r->from) - dayShift(r) * DAY);
}

/* the number of stops of the section */
JNIEXPORT jint JNICALL J(ConSection, m14)(JNIEnv *env, jobject o, jlong h) { return O(h)->run.to - O(h)->run.from + 1; }

JNIEXPORT jlong JNICALL J(ConSection, m13)(JNIEnv *env, jobject o, jlong h, jint i) {
    Run *r = &O(h)->run;
    return i >= 0 && r->from + i <= r->to ? stop(r, r->from + i) : 0;
}

JNIEXPORT jlong JNICALL J(ConSection, m15)(JNIEnv *env, jobject o, jlong h) { return train(&O(h)->run); }

/* attribute groups: 1 the run's destination, 3 its line name, one entry each */
JNIEXPORT jint JNICALL J(ConSection, m8)(JNIEnv *env, jobject o, jlong h, jint group) { return group == 1 || group == 3; }

JNIEXPORT jlong JNICALL J(ConSection, m7)(JNIEnv *env, jobject o, jlong h, jint group, jint i) {
    if (!(group == 1 || group == 3) || i != 0) return 0;
    Obj *a = obj(JATTR);
    a->run = O(h)->run;
    a->b = group;
    return H(a);
}

JNIEXPORT void JNICALL J(ConSection, d)(JNIEnv *env, jobject o, jlong h) { release(h); }

JNIEXPORT jlong JNICALL J(JourneyAttribute, m6)(JNIEnv *env, jobject o, jlong h) {
    Obj *a = obj(ATTR);
    a->run = O(h)->run;
    a->b = O(h)->b;
    return H(a);
}

static const char *lastStopName(const Run *r) {
    Line *ln = &lines[r->l];
    return sta[ln->st[ln->n - 1]].name;
}

JNIEXPORT jlong JNICALL J(Attribute, m12)(JNIEnv *env, jobject o, jlong h) {
    Obj *a = O(h);
    return str(a->b == 1 ? lastStopName(&a->run) : lines[a->run.l].name);
}

JNIEXPORT jlong JNICALL J(Attribute, m11)(JNIEnv *env, jobject o, jlong h) { return str(lines[O(h)->run.l].cat); }

JNIEXPORT void JNICALL J(Attribute, d)(JNIEnv *env, jobject o, jlong h) { release(h); }

/* ------------------------------------------------------- Java: runs, stops */

JNIEXPORT jboolean JNICALL J(TrainHandle, m3)(JNIEnv *env, jobject o, jlong h) { return O(h) && O(h)->kind == TRAIN; }

JNIEXPORT void JNICALL J(TrainHandle, d)(JNIEnv *env, jobject o, jlong h) { release(h); }

JNIEXPORT jlong JNICALL J(Train, c2)(JNIEnv *env, jobject o, jlong h) {
    return O(h) && O(h)->kind == TRAIN ? train(&O(h)->run) : H(obj(NONE));
}

JNIEXPORT jboolean JNICALL J(Train, m3)(JNIEnv *env, jobject o, jlong h) { return O(h)->kind == TRAIN; }

JNIEXPORT jint JNICALL J(Train, m5)(JNIEnv *env, jobject o, jlong h) { return lines[O(h)->run.l].n; }

JNIEXPORT jlong JNICALL J(Train, m6)(JNIEnv *env, jobject o, jlong h, jint i) {
    return i >= 0 && i < lines[O(h)->run.l].n ? stop(&O(h)->run, i) : 0;
}

/* the plan has no remarks and no attributes */
JNIEXPORT jint JNICALL J(Train, m13)(JNIEnv *env, jobject o, jlong h) { return 0; }

JNIEXPORT jint JNICALL J(Train, m16)(JNIEnv *env, jobject o, jlong h) { return 0; }

JNIEXPORT void JNICALL J(Train, d)(JNIEnv *env, jobject o, jlong h) { release(h); }

JNIEXPORT jboolean JNICALL J(BasicStop, m5)(JNIEnv *env, jobject o, jlong h) { return 0; }

JNIEXPORT jlong JNICALL J(BasicStop, m6)(JNIEnv *env, jobject o, jlong h) {
    Obj *s = O(h);
    return loc(lines[s->run.l].st[s->a]);
}

/* 0 the platform, 1 the track: the plan has one platform a stop */
JNIEXPORT jlong JNICALL J(BasicStop, m7)(JNIEnv *env, jobject o, jlong h, jint i) {
    Obj *s = O(h);
    return str(lines[s->run.l].plat[s->a]);
}

/* times 0 the arrival, 1 the departure (the plan's runs wait at no stop): none on arrival at the
   first stop, none on departure at the last */
JNIEXPORT jboolean JNICALL J(BasicStop, m9)(JNIEnv *env, jobject o, jlong h, jint i) {
    Obj *s = O(h);
    return i == 0 ? s->a > 0 : i == 1 ? s->a < lines[s->run.l].n - 1 : 0;
}

JNIEXPORT jlong JNICALL J(BasicStop, m8)(JNIEnv *env, jobject o, jlong h, jint i) {
    return tim(at(&O(h)->run, (int) O(h)->a));
}

JNIEXPORT void JNICALL J(BasicStop, d)(JNIEnv *env, jobject o, jlong h) { release(h); }

/* ------------------------------------------- Java: locations, strings, time */

JNIEXPORT jlong JNICALL J(Location, c0)(JNIEnv *env, jobject o) { return loc(-1); }

JNIEXPORT jlong JNICALL J(Location, c4)(JNIEnv *env, jobject o, jlong id) { return loc(findStation(id)); }

JNIEXPORT jboolean JNICALL J(Location, m11)(JNIEnv *env, jobject o, jlong h) { return O(h)->a >= 0 && O(h)->a < nsta; }

JNIEXPORT jlong JNICALL J(Location, m12)(JNIEnv *env, jobject o, jlong h) { return O(h)->a >= 0 ? sta[O(h)->a].x : 0; }

JNIEXPORT jlong JNICALL J(Location, m13)(JNIEnv *env, jobject o, jlong h) { return O(h)->a >= 0 ? sta[O(h)->a].y : 0; }

JNIEXPORT jlong JNICALL J(Location, m15)(JNIEnv *env, jobject o, jlong h) { return str(O(h)->a >= 0 ? sta[O(h)->a].name : ""); }

/* the station number */
JNIEXPORT jlong JNICALL J(Location, m16)(JNIEnv *env, jobject o, jlong h) { return O(h)->a >= 0 ? sta[O(h)->a].id : 0; }

JNIEXPORT void JNICALL J(Location, d)(JNIEnv *env, jobject o, jlong h) { release(h); }

JNIEXPORT jlong JNICALL J(String, c0)(JNIEnv *env, jobject o) { return str(""); }

JNIEXPORT jlong JNICALL J(String, c1)(JNIEnv *env, jobject o, jstring s, jint length) {
    if (!s) return str("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    jlong h = str(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return h;
}

JNIEXPORT jboolean JNICALL J(String, m5)(JNIEnv *env, jobject o, jlong h) { return O(h) && O(h)->kind == STR; }

JNIEXPORT jboolean JNICALL J(String, m6)(JNIEnv *env, jobject o, jlong h) { return O(h)->s[0] == 0; }

JNIEXPORT jstring JNICALL J(String, m7)(JNIEnv *env, jobject o, jlong h, jint length) { return (*env)->NewStringUTF(env, O(h)->s); }

JNIEXPORT void JNICALL J(String, d)(JNIEnv *env, jobject o, jlong h) { release(h); }

/* no date: every day of the plan is alike */
JNIEXPORT jlong JNICALL J(Date, c0)(JNIEnv *env, jobject o) { return date(0); }

/* DDMMYYYY */
JNIEXPORT jlong JNICALL J(Date, c2)(JNIEnv *env, jobject o, jlong v) {
    return date(daysFromCivil(v % 10000, v / 10000 % 100, v / 1000000));
}

static long datePart(jlong h, int part) {
    long y, m, d;
    civilFromDays(O(h)->a, &y, &m, &d);
    return part == 0 ? d : part == 1 ? m : y;
}

JNIEXPORT jint JNICALL J(Date, m5)(JNIEnv *env, jobject o, jlong h) { return datePart(h, 0); }

JNIEXPORT jint JNICALL J(Date, m6)(JNIEnv *env, jobject o, jlong h) { return datePart(h, 1); }

JNIEXPORT jint JNICALL J(Date, m7)(JNIEnv *env, jobject o, jlong h) { return datePart(h, 2); }

JNIEXPORT void JNICALL J(Date, d)(JNIEnv *env, jobject o, jlong h) { release(h); }

/* no time: -1 */
JNIEXPORT jlong JNICALL J(Time, c0)(JNIEnv *env, jobject o) { return tim(-1); }

/* HHMMSS */
JNIEXPORT jlong JNICALL J(Time, c1)(JNIEnv *env, jobject o, jlong v) { return tim(v / 10000 * 60 + v / 100 % 100); }

JNIEXPORT jint JNICALL J(Time, m4)(JNIEnv *env, jobject o, jlong h) { return O(h)->a % DAY / 60; }

JNIEXPORT jint JNICALL J(Time, m5)(JNIEnv *env, jobject o, jlong h) { return O(h)->a % 60; }

JNIEXPORT jint JNICALL J(Time, m8)(JNIEnv *env, jobject o, jlong h) { return O(h)->a / DAY; }

JNIEXPORT void JNICALL J(Time, d)(JNIEnv *env, jobject o, jlong h) { release(h); }

/* ------------------------------------------------- Java: station search */

/* lower case for ASCII and the Latin-1 letters of UTF-8 */
static void fold(const char *in, char *out, int n) {
    int i = 0;
    for (; *in && i < n - 1; in++, i++) {
        unsigned char c = (unsigned char) *in;
        if (c >= 'A' && c <= 'Z') c += 32;
        else if (i > 0 && (unsigned char) out[i - 1] == 0xC3 && c >= 0x80 && c <= 0x9E && c != 0x97) c += 32;
        out[i] = (char) c;
    }
    out[i] = 0;
}

static int hits[MAXST], nhits;

/* every word of the query is part of the name */
static int matchAny(const char *name, const char *q) {
    char w[128];
    while (*q) {
        while (*q == ' ') q++;
        int n = (int) strcspn(q, " ");
        if (n == 0) break;
        snprintf(w, sizeof w, "%.*s", n, q);
        if (!strstr(name, w)) return 0;
        q += n;
    }
    return 1;
}

/* the name or one of its words starts with the query */
static int matchStart(const char *name, const char *q) {
    size_t n = strlen(q);
    for (const char *p = name; p; p = strchr(p, ' '), p = p ? p + 1 : NULL)
        if (strncmp(p, q, n) == 0) return 1;
    return 0;
}

static int search(jlong h, int any) {
    char q[128], name[128];
    nhits = 0;
    if (!O(h) || O(h)->kind != STR) return 0;
    fold(O(h)->s, q, sizeof q);
    char *end;
    long id = strtol(q, &end, 10);
    for (int i = 0; i < nsta; i++) {
        fold(sta[i].name, name, sizeof name);
        int hit = *end == 0 && end != q ? sta[i].id == id : any ? matchAny(name, q) : matchStart(name, q);
        if (!hit) continue;
        if (strcmp(name, q) == 0) { /* the exact name comes first */
            memmove(hits + 1, hits, nhits * sizeof(int));
            hits[0] = i;
            nhits++;
        } else {
            hits[nhits++] = i;
        }
    }
    return nhits > 0;
}

JNIEXPORT jboolean JNICALL J(NGramSearch, m0)(JNIEnv *env, jclass c, jlong h, jlong s, jint type) { return search(s, 0); }

JNIEXPORT jboolean JNICALL J(NGramSearch, m1)(JNIEnv *env, jclass c, jlong h, jlong s, jint type) { return search(s, 1); }

JNIEXPORT jlong JNICALL J(NGramSearch, m2)(JNIEnv *env, jclass c, jlong h) { return nhits; }

JNIEXPORT jlong JNICALL J(NGramSearch, m3)(JNIEnv *env, jclass c, jlong h, jlong i) { return i >= 0 && i < nhits ? loc(hits[i]) : 0; }

/* stations by distance from a point (x, y in millionths of a degree), within radius metres (0: any) */
static int near[MAXST], nnear;
static long dist[MAXST];

static long metres(long x1, long y1, long x2, long y2) {
    double lat = (y1 + y2) / 2e6 * 3.14159265 / 180, c = 1 - lat * lat / 2 + lat * lat * lat * lat / 24;
    double dx = (x1 - x2) * 0.1113 * c, dy = (y1 - y2) * 0.1113;
    double d = dx * dx + dy * dy, r = d > 1 ? d / 2 : 1;
    for (int i = 0; i < 40; i++) r = (r + d / r) / 2;
    return (long) r;
}

JNIEXPORT jboolean JNICALL J(NearSearch, m1)(JNIEnv *env, jclass c, jlong h, jlong x, jlong y, jint radius) {
    nnear = 0;
    for (int i = 0; i < nsta; i++) {
        long d = metres(x, y, sta[i].x, sta[i].y);
        if (radius > 0 && d > radius) continue;
        int k = nnear++;
        for (; k > 0 && dist[k - 1] > d; k--) {
            near[k] = near[k - 1];
            dist[k] = dist[k - 1];
        }
        near[k] = i;
        dist[k] = d;
    }
    return nnear > 0;
}

JNIEXPORT jlong JNICALL J(NearSearch, m2)(JNIEnv *env, jclass c, jlong h) { return nnear; }

JNIEXPORT jlong JNICALL J(NearSearch, m3)(JNIEnv *env, jclass c, jlong h, jlong i) { return i >= 0 && i < nnear ? loc(near[i]) : 0; }

JNIEXPORT void JNICALL J(NearSearch, m5)(JNIEnv *env, jclass c, jlong h) { nnear = 0; }

/* -------------------------------------------------- Java: departure board */

/* a board entry is a run with "from" its position at the board's station */
static struct {
    int station, dest, useDest, departures, products[16], window;
    long day;
    int time;
} board;

static Run entries[MAXRES];
static int nentries;
static Obj boardReq, boardRes;

static int byTime(const void *a, const void *b) {
    return at((const Run *) a, ((const Run *) a)->from) - at((const Run *) b, ((const Run *) b)->from);
}

JNIEXPORT void JNICALL J(KernelStationBoard, m0)(JNIEnv *env, jclass c, jlong h) {
    memset(&board, 0, sizeof board);
    board.station = board.dest = -1;
    nentries = 0;
}

JNIEXPORT jlong JNICALL J(KernelStationBoard, m2)(JNIEnv *env, jclass c, jlong h) { return H(&boardReq); }

JNIEXPORT jlong JNICALL J(KernelStationBoard, m3)(JNIEnv *env, jclass c, jlong h) { return H(&boardRes); }

/* runs the board search: runs that leave (arrive at) the station within the window */
JNIEXPORT jboolean JNICALL J(KernelStationBoard, m4)(JNIEnv *env, jclass c, jlong h) {
    nentries = 0;
    if (!loaded || board.station < 0) return 0;
    for (int l = 0; l < nlines; l++) {
        Line *ln = &lines[l];
        if (!board.products[ln->product & 15]) continue;
        for (int p = pos(l, board.station, 0); p >= 0; p = pos(l, board.station, p + 1)) {
            if (board.departures ? p == ln->n - 1 : p == 0) continue;
            if (board.useDest && board.dest >= 0) {
                int d = pos(l, board.dest, 0);
                if (board.departures ? pos(l, board.dest, p + 1) < 0 : d < 0 || d >= p) continue;
            }
            for (int d = -1; d <= 1; d++)
                for (int t = ln->first; t <= ln->last && nentries < MAXRES; t += ln->every) {
                    Run r = { l, d * DAY + t, p, -1 };
                    if (at(&r, p) >= board.time && at(&r, p) <= board.time + board.window) entries[nentries++] = r;
                }
        }
    }
    qsort(entries, nentries, sizeof(Run), byTime);
    return 1;
}

JNIEXPORT void JNICALL J(StationBoardRequest, m11)(JNIEnv *env, jobject o, jlong h, jlong l) { board.station = stationOf(l); }

/* the station the runs must go on to (come from) */
JNIEXPORT jboolean JNICALL J(StationBoardRequest, m13)(JNIEnv *env, jobject o, jlong h, jlong l) {
    board.dest = stationOf(l);
    return board.dest >= 0;
}

JNIEXPORT void JNICALL J(StationBoardRequest, m15)(JNIEnv *env, jobject o, jlong h, jboolean on) { board.useDest = on; }

/* departures (true) or arrivals */
JNIEXPORT void JNICALL J(StationBoardRequest, m26)(JNIEnv *env, jobject o, jlong h, jboolean departures) { board.departures = departures; }

JNIEXPORT void JNICALL J(StationBoardRequest, m28)(JNIEnv *env, jobject o, jlong h, jint product, jboolean on) {
    if (product >= 0 && product < 16) board.products[product] = on;
}

JNIEXPORT void JNICALL J(StationBoardRequest, m24)(JNIEnv *env, jobject o, jlong h, jboolean on) {}

JNIEXPORT void JNICALL J(StationBoardRequest, m23)(JNIEnv *env, jobject o, jlong h, jlong d, jlong t, jint window) {
    board.day = O(d) ? O(d)->a : 0;
    board.time = O(t) ? (int) O(t)->a : 0;
    board.window = window;
}

JNIEXPORT jint JNICALL J(StationBoardResult, m7)(JNIEnv *env, jobject o, jlong h) { return nentries; }

/* a departure board: its times are departures (stop time 1), else arrivals (stop time 0) */
JNIEXPORT jboolean JNICALL J(StationBoardResult, m5)(JNIEnv *env, jobject o, jlong h) { return board.departures; }

static Run *entry(jint i) { return i >= 0 && i < nentries ? &entries[i] : NULL; }

JNIEXPORT jlong JNICALL J(StationBoardResult, m10)(JNIEnv *env, jobject o, jlong h, jint i) { return entry(i) ? loc(board.station) : 0; }

JNIEXPORT jlong JNICALL J(StationBoardResult, m13)(JNIEnv *env, jobject o, jlong h, jint i) { return entry(i) ? tim(at(entry(i), entry(i)->from)) : 0; }

/* where the run goes to (comes from) */
JNIEXPORT jlong JNICALL J(StationBoardResult, m11)(JNIEnv *env, jobject o, jlong h, jint i) {
    Run *r = entry(i);
    return r ? str(board.departures ? lastStopName(r) : sta[lines[r->l].st[0]].name) : 0;
}

JNIEXPORT jlong JNICALL J(StationBoardResult, m8)(JNIEnv *env, jobject o, jlong h, jint i) { return entry(i) ? str(lines[entry(i)->l].name) : 0; }

JNIEXPORT jlong JNICALL J(StationBoardResult, m9)(JNIEnv *env, jobject o, jlong h, jint i) { return entry(i) ? train(entry(i)) : 0; }

/* ------------------------------------------------------ Java: train search */

JNIEXPORT jlong JNICALL J(TrainSearch, c1)(JNIEnv *env, jobject o) { return H(obj(TSEARCH)); }

JNIEXPORT void JNICALL J(TrainSearch, m11)(JNIEnv *env, jobject o, jlong h) { O(h)->nres = 0; }

/* folded, without spaces */
static void squeeze(const char *in, char *out, int n) {
    char f[64];
    fold(in, f, sizeof f);
    int k = 0;
    for (char *p = f; *p && k < n - 1; p++)
        if (*p != ' ') out[k++] = *p;
    out[k] = 0;
}

/* the runs of the line named so, at the station if one is given, from the time on (every day of the
   plan is alike and it knows no countries: the day and the filters take nothing away) */
JNIEXPORT jboolean JNICALL J(TrainSearch, m3)(JNIEnv *env, jobject o, jlong h, jlong name, jlong geo, jlong day, jlong time, jlong uic, jlong admin, jlong max) {
    Obj *s = O(h);
    char q[64], n[64];
    squeeze(O(name) && O(name)->kind == STR ? O(name)->s : "", q, sizeof q);
    int station = stationOf(geo), from = O(time) ? (int) O(time)->a : -1;
    free(s->res);
    s->res = malloc(MAXRES * sizeof(Run));
    s->nres = 0;
    for (int l = 0; l < nlines && *q; l++) {
        squeeze(lines[l].name, n, sizeof n);
        int p = station >= 0 ? pos(l, station, 0) : 0;
        if (strcmp(n, q) != 0 || p < 0) continue;
        for (int t = lines[l].first; t <= lines[l].last && s->nres < MAXRES && s->nres < max; t += lines[l].every) {
            Run r = { l, t, p, -1 };
            if (at(&r, p) >= from) s->res[s->nres++] = r;
        }
    }
    qsort(s->res, s->nres, sizeof(Run), byTime);
    return s->nres > 0;
}

static Run *found(jlong h, jlong i) { return i >= 0 && i < O(h)->nres ? &O(h)->res[i] : NULL; }

JNIEXPORT jlong JNICALL J(TrainSearch, m5)(JNIEnv *env, jobject o, jlong h) { return O(h)->nres; }

JNIEXPORT jlong JNICALL J(TrainSearch, m6)(JNIEnv *env, jobject o, jlong h, jlong i) { return found(h, i) ? str(lines[found(h, i)->l].name) : 0; }

JNIEXPORT jlong JNICALL J(TrainSearch, m8)(JNIEnv *env, jobject o, jlong h, jlong i) { return found(h, i) ? str(lastStopName(found(h, i))) : 0; }

JNIEXPORT jlong JNICALL J(TrainSearch, m9)(JNIEnv *env, jobject o, jlong h, jlong i) { return found(h, i) ? str(lines[found(h, i)->l].name) : 0; }

JNIEXPORT jlong JNICALL J(TrainSearch, m10)(JNIEnv *env, jobject o, jlong h, jlong i) { return found(h, i) ? train(found(h, i)) : 0; }
