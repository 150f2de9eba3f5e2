// Stands in for the native library "geographic-utils" behind com.welvavex.util.geographiclib.GeographicUtils:
// UTM and MGRS through GeographicLib (UTMUPS, MGRS, TransverseMercator) and the NAD27 datum shift
// through PROJ. NAD27 grid coordinates are on its Clarke 1866 ellipsoid; the default datum is WGS84.
#include <jni.h>
#include <proj.h>
#include <GeographicLib/MGRS.hpp>
#include <GeographicLib/TransverseMercator.hpp>
#include <GeographicLib/UTMUPS.hpp>
#include <cctype>
#include <cmath>
#include <cstdlib>
#include <string>
#include <vector>

using namespace GeographicLib;

enum { DATUM_DEFAULT, DATUM_WGS84, DATUM_NAD27 };  // CoordinateBasis ordinals

static PJ_CONTEXT *ctx = nullptr;
static PJ *wgs84ToNad27 = nullptr;

static int datum(JNIEnv *env, jobject basis) {
    if (basis == nullptr) return DATUM_DEFAULT;
    jmethodID ordinal = env->GetMethodID(env->GetObjectClass(basis), "ordinal", "()I");
    return env->CallIntMethod(basis, ordinal);
}

static PJ *shifter() {
    if (wgs84ToNad27 == nullptr) {
        if (ctx == nullptr) ctx = proj_context_create();
        // both CRSs take latitude, longitude in degrees
        wgs84ToNad27 = proj_create_crs_to_crs(ctx, "EPSG:4326", "EPSG:4267", nullptr);
    }
    return wgs84ToNad27;
}

// Moves lat/lon from one datum to another; false when PROJ cannot.
static bool shift(int from, int to, double &lat, double &lon) {
    bool fromNad27 = from == DATUM_NAD27, toNad27 = to == DATUM_NAD27;
    if (fromNad27 == toNad27) return true;
    PJ *p = shifter();
    if (p == nullptr) return false;
    PJ_COORD c = proj_coord(lat, lon, 0, 0);
    c = proj_trans(p, toNad27 ? PJ_FWD : PJ_INV, c);
    if (c.v[0] == HUGE_VAL) return false;
    lat = c.v[0];
    lon = c.v[1];
    return true;
}

static const TransverseMercator &clarke1866Utm() {
    static const TransverseMercator tm(6378206.4, 1 / 294.9786982, Constants::UTM_k0());
    return tm;
}

// UTM on the ellipsoid of the datum.
static void utmForward(int d, double lat, double lon, int &zone, bool &northp, double &x, double &y) {
    if (d != DATUM_NAD27) {
        UTMUPS::Forward(lat, lon, zone, northp, x, y);
        return;
    }
    zone = UTMUPS::StandardZone(lat, lon);
    northp = lat >= 0;
    clarke1866Utm().Forward(zone * 6 - 183, lat, lon, x, y);
    x += 500000;
    y += northp ? 0 : 10000000;
}

static void utmReverse(int d, int zone, bool northp, double x, double y, double &lat, double &lon) {
    if (d != DATUM_NAD27) {
        UTMUPS::Reverse(zone, northp, x, y, lat, lon);
        return;
    }
    clarke1866Utm().Reverse(zone * 6 - 183, x - 500000, y - (northp ? 0 : 10000000), lat, lon);
}

static void setD(JNIEnv *env, jobject o, const char *name, double v) {
    env->SetDoubleField(o, env->GetFieldID(env->GetObjectClass(o), name, "D"), v);
}
static void setI(JNIEnv *env, jobject o, const char *name, int v) {
    env->SetIntField(o, env->GetFieldID(env->GetObjectClass(o), name, "I"), v);
}
static void setZ(JNIEnv *env, jobject o, const char *name, bool v) {
    env->SetBooleanField(o, env->GetFieldID(env->GetObjectClass(o), name, "Z"), v);
}
static void setC(JNIEnv *env, jobject o, const char *name, char v) {
    env->SetCharField(o, env->GetFieldID(env->GetObjectClass(o), name, "C"), v);
}
static void setLatLon(JNIEnv *env, jobject o, double lat, double lon) {
    setD(env, o, "lat", lat);
    setD(env, o, "lon", lon);
}
static std::string str(JNIEnv *env, jstring s) {
    const char *c = env->GetStringUTFChars(s, nullptr);
    std::string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

#define FN(name) JNICALL Java_com_welvavex_util_geographiclib_GeographicUtils_##name
typedef jobject Basis;

extern "C" {

JNIEXPORT void FN(_1setProj4DataPath)(JNIEnv *env, jclass, jstring path) {
    // the app's data folder is looked in first, then PROJ's own
    if (ctx == nullptr) ctx = proj_context_create();
    std::vector<std::string> paths{str(env, path)};
    std::string own = proj_info().searchpath;
    for (size_t start = 0, end; start <= own.size(); start = end + 1) {
        end = own.find(':', start);
        if (end == std::string::npos) end = own.size();
        if (end > start) paths.push_back(own.substr(start, end - start));
    }
    std::vector<const char *> c;
    for (auto &p : paths) c.push_back(p.c_str());
    proj_context_set_search_paths(ctx, (int)c.size(), c.data());
}

JNIEXPORT jboolean FN(_1wgs84ToNad27)(JNIEnv *env, jclass, jdouble lat, jdouble lon, jobject result) {
    if (!shift(DATUM_WGS84, DATUM_NAD27, lat, lon)) return false;
    setLatLon(env, result, lat, lon);
    return true;
}

JNIEXPORT jboolean FN(_1nad27ToWgs84)(JNIEnv *env, jclass, jdouble lat, jdouble lon, jobject result) {
    if (!shift(DATUM_NAD27, DATUM_WGS84, lat, lon)) return false;
    setLatLon(env, result, lat, lon);
    return true;
}

JNIEXPORT jboolean FN(_1geographicUtmForward)(JNIEnv *env, jclass, jdouble lat, jdouble lon, Basis from, Basis to, jobject utm) {
    int zone; bool northp; double x, y;
    try {
        if (!shift(datum(env, from), datum(env, to), lat, lon)) return false;
        utmForward(datum(env, to), lat, lon, zone, northp, x, y);
    } catch (const GeographicErr &) {
        return false;
    }
    setI(env, utm, "zone", zone);
    setZ(env, utm, "northp", northp);
    setD(env, utm, "easting", x);
    setD(env, utm, "northing", y);
    return true;
}

JNIEXPORT jchar FN(_1geographicLatitudeBandLetter)(JNIEnv *, jclass, jdouble lat) {
    // 8 degree bands from 80S, the last (X) reaching to 84N
    int band = ((int)floor(lat) + 80) / 8;
    return "CDEFGHJKLMNPQRSTUVWX"[band < 0 ? 0 : band > 19 ? 19 : band];
}

JNIEXPORT jboolean FN(_1geographicUtmReverse)(JNIEnv *env, jclass, jint zone, jboolean northp, jdouble easting, jdouble northing, Basis from, Basis to, jobject latlon) {
    double lat, lon;
    try {
        utmReverse(datum(env, from), zone, northp, easting, northing, lat, lon);
    } catch (const GeographicErr &) {
        return false;
    }
    if (!shift(datum(env, from), datum(env, to), lat, lon)) return false;
    setLatLon(env, latlon, lat, lon);
    return true;
}

// "33N 500123E  4649776N" (zone with N/S or a band letter, then easting and northing)
JNIEXPORT jboolean FN(_1geographicUtmParse)(JNIEnv *env, jclass, jstring s, Basis from, Basis to, jobject utm, jobject latlon) {
    std::string text = str(env, s);
    const char *p = text.c_str();
    char *end;
    long zone = strtol(p, &end, 10);
    while (isspace((unsigned char)*end)) end++;
    char letter = toupper((unsigned char)*end);
    if (end == p || zone < 1 || zone > 60 || !isalpha((unsigned char)letter)) return false;
    bool northp = letter == 'N' || (letter != 'S' && letter >= 'N');
    p = end + 1;
    double x = strtod(p, &end);
    if (end == p) return false;
    p = end;
    while (*p && !isdigit((unsigned char)*p) && *p != '-') p++;
    double y = strtod(p, &end);
    if (end == p) return false;
    double lat, lon;
    try {
        utmReverse(datum(env, from), zone, northp, x, y, lat, lon);
    } catch (const GeographicErr &) {
        return false;
    }
    if (!shift(datum(env, from), datum(env, to), lat, lon)) return false;
    setI(env, utm, "zone", zone);
    setZ(env, utm, "northp", northp);
    setD(env, utm, "easting", x);
    setD(env, utm, "northing", y);
    setLatLon(env, latlon, lat, lon);
    return true;
}

// Fills the MGRS fields from a reference without spaces, such as "33TWN1234567890"; the grid
// values are in metres.
static bool fillMgrs(JNIEnv *env, const std::string &mgrs, jobject coord) {
    size_t i = 0;
    while (i < mgrs.size() && isdigit((unsigned char)mgrs[i])) i++;
    if (i == 0 || mgrs.size() < i + 3) return false;
    std::string digits = mgrs.substr(i + 3);
    size_t half = digits.size() / 2;
    double scale = 1;
    for (size_t k = half; k < 5; k++) scale *= 10;
    setI(env, coord, "zone", atoi(mgrs.substr(0, i).c_str()));
    setC(env, coord, "latitudeZoneLetter", mgrs[i]);
    setC(env, coord, "digraphEasting", mgrs[i + 1]);
    setC(env, coord, "digraphNorthing", mgrs[i + 2]);
    setD(env, coord, "gridEasting", half ? atof(digits.substr(0, half).c_str()) * scale : 0);
    setD(env, coord, "gridNorthing", half ? atof(digits.substr(half).c_str()) * scale : 0);
    return true;
}

// The northp flag is not needed: MGRS and USNG share one grid.
JNIEXPORT jboolean FN(_1geographicMgrsForward)(JNIEnv *env, jclass, jdouble lat, jdouble lon, Basis from, Basis to, jboolean, jobject coord) {
    std::string mgrs;
    try {
        int zone; bool northp; double x, y;
        if (!shift(datum(env, from), datum(env, to), lat, lon)) return false;
        utmForward(datum(env, to), lat, lon, zone, northp, x, y);
        MGRS::Forward(zone, northp, x, y, lat, 5, mgrs);
    } catch (const GeographicErr &) {
        return false;
    }
    return fillMgrs(env, mgrs, coord);
}

JNIEXPORT jboolean FN(_1geographicMgrsReverse)(JNIEnv *env, jclass, jint zone, jchar band, jchar digraphEasting, jchar digraphNorthing,
        jdouble gridEasting, jdouble gridNorthing, Basis from, Basis to, jboolean, jobject latlon) {
    char mgrs[32];
    snprintf(mgrs, sizeof mgrs, "%d%c%c%c%05ld%05ld", (int)zone, (char)band, (char)digraphEasting, (char)digraphNorthing,
             (long)gridEasting, (long)gridNorthing);
    double lat, lon;
    try {
        int z, prec; bool northp; double x, y;
        MGRS::Reverse(mgrs, z, northp, x, y, prec, false);
        utmReverse(datum(env, from), z, northp, x, y, lat, lon);
    } catch (const GeographicErr &) {
        return false;
    }
    if (!shift(datum(env, from), datum(env, to), lat, lon)) return false;
    setLatLon(env, latlon, lat, lon);
    return true;
}

JNIEXPORT jboolean FN(_1geographicMgrsParse)(JNIEnv *env, jclass, jstring s, Basis, Basis, jboolean, jobject coord) {
    std::string mgrs;
    for (char c : str(env, s))
        if (!isspace((unsigned char)c)) mgrs += toupper((unsigned char)c);
    try {
        int zone, prec; bool northp; double x, y;
        MGRS::Reverse(mgrs, zone, northp, x, y, prec);
    } catch (const GeographicErr &) {
        return false;
    }
    return fillMgrs(env, mgrs, coord);
}

}
