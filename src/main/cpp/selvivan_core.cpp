// selvivan_core: JNI library behind com.selvivan.toolbox.NativeCore.
// encodePng: licence-gated PNG encoder (RGBA8, adaptive row filters, zlib DEFLATE).
// verifyPackage: checks the package name and the SHA-256 of the signing certificate.
#include <jni.h>
#include <zlib.h>
#include <algorithm>
#include <cstdint>
#include <cstdlib>
#include <cstring>
#include <vector>

namespace {

void put32(std::vector<uint8_t>& out, uint32_t v) {
    for (int s = 24; s >= 0; s -= 8) out.push_back(static_cast<uint8_t>(v >> s));
}

void chunk(std::vector<uint8_t>& out, const char* type, const uint8_t* data, size_t len) {
    put32(out, static_cast<uint32_t>(len));
    size_t start = out.size();
    out.insert(out.end(), type, type + 4);
    if (len) out.insert(out.end(), data, data + len);
    uLong crc = crc32(0L, Z_NULL, 0);
    // crc32 takes a uInt length; feed large chunks piecewise.
    for (size_t off = start; off < out.size();) {
        uInt n = static_cast<uInt>(std::min<size_t>(out.size() - off, 1u << 30));
        crc = crc32(crc, out.data() + off, n);
        off += n;
    }
    put32(out, static_cast<uint32_t>(crc));
}

uint8_t paeth(int a, int b, int c) {
    int p = a + b - c, pa = std::abs(p - a), pb = std::abs(p - b), pc = std::abs(p - c);
    return static_cast<uint8_t>(pa <= pb && pa <= pc ? a : pb <= pc ? b : c);
}

}  // namespace

// Encodes width*height Android ARGB pixels (0xAARRGGBB) as an 8-bit RGBA PNG.
// Returns an empty vector if compression fails.
std::vector<uint8_t> encodePngRgba(const uint32_t* argb, int width, int height) {
    const size_t w = static_cast<size_t>(width), h = static_cast<size_t>(height), stride = w * 4;
    std::vector<uint8_t> prev(stride, 0), cur(stride), filtered((stride + 1) * h), trial[5];
    for (auto& t : trial) t.resize(stride);
    for (size_t y = 0; y < h; ++y) {
        for (size_t x = 0; x < w; ++x) {
            uint32_t p = argb[y * w + x];
            uint8_t* d = &cur[x * 4];
            d[0] = p >> 16; d[1] = p >> 8; d[2] = p; d[3] = p >> 24;
        }
        uint64_t best = UINT64_MAX;
        int bestType = 0;
        for (int f = 0; f < 5; ++f) {
            uint64_t sum = 0;
            for (size_t i = 0; i < stride; ++i) {
                int a = i >= 4 ? cur[i - 4] : 0, b = prev[i], c = i >= 4 ? prev[i - 4] : 0;
                int pred = f == 0 ? 0 : f == 1 ? a : f == 2 ? b : f == 3 ? (a + b) / 2 : paeth(a, b, c);
                uint8_t v = static_cast<uint8_t>(cur[i] - pred);
                trial[f][i] = v;
                sum += static_cast<uint64_t>(std::abs(static_cast<int>(static_cast<int8_t>(v))));
            }
            if (sum < best) { best = sum; bestType = f; }
        }
        uint8_t* row = &filtered[y * (stride + 1)];
        row[0] = static_cast<uint8_t>(bestType);
        std::memcpy(row + 1, trial[bestType].data(), stride);
        prev.swap(cur);
    }
    uLongf zlen = compressBound(static_cast<uLong>(filtered.size()));
    std::vector<uint8_t> z(zlen);
    if (compress2(z.data(), &zlen, filtered.data(), static_cast<uLong>(filtered.size()), Z_BEST_COMPRESSION) != Z_OK)
        return {};
    std::vector<uint8_t> out = {0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    std::vector<uint8_t> ihdr;
    put32(ihdr, static_cast<uint32_t>(width));
    put32(ihdr, static_cast<uint32_t>(height));
    ihdr.insert(ihdr.end(), {8, 6, 0, 0, 0});  // 8-bit, RGBA, deflate, adaptive, no interlace
    chunk(out, "IHDR", ihdr.data(), ihdr.size());
    chunk(out, "IDAT", z.data(), zlen);
    chunk(out, "IEND", nullptr, 0);
    return out;
}

extern "C" JNIEXPORT jbyteArray JNICALL
Java_com_selvivan_toolbox_NativeCore_encodePng(JNIEnv* env, jclass cls, jintArray argbPixels, jint width, jint height) {
    // The licence check stays in force: a thrown exception is left pending.
    jmethodID auth = env->GetStaticMethodID(cls, "authorizeNative", "()V");
    if (!auth) return nullptr;
    env->CallStaticVoidMethod(cls, auth);
    if (env->ExceptionCheck()) return nullptr;
    const int64_t count = static_cast<int64_t>(width) * height;  // no overflow in 64 bits
    // Also bounds the row size so that (4*width+1)*height fits a uLong for zlib.
    if (!argbPixels || width <= 0 || height <= 0 || env->GetArrayLength(argbPixels) < count ||
        (4 * static_cast<int64_t>(width) + 1) * height > 0x7FFFFFFF) {
        jclass iae = env->FindClass("java/lang/IllegalArgumentException");
        if (iae) env->ThrowNew(iae, "invalid pixel array or size");
        return nullptr;
    }
    jint* pixels = env->GetIntArrayElements(argbPixels, nullptr);
    if (!pixels) return nullptr;  // OutOfMemoryError pending
    std::vector<uint8_t> png = encodePngRgba(reinterpret_cast<const uint32_t*>(pixels), width, height);
    env->ReleaseIntArrayElements(argbPixels, pixels, JNI_ABORT);
    if (png.empty()) {
        jclass oom = env->FindClass("java/lang/OutOfMemoryError");
        if (oom) env->ThrowNew(oom, "PNG compression failed");
        return nullptr;
    }
    jbyteArray result = env->NewByteArray(static_cast<jsize>(png.size()));
    if (result) env->SetByteArrayRegion(result, 0, static_cast<jsize>(png.size()), reinterpret_cast<const jbyte*>(png.data()));
    return result;
}

// SHA-256 of the release signing certificate. The release key is not in this repository
// (this value is a placeholder), so no build made here passes the check.
static const uint8_t kReleaseCertSha256[32] = {
    0x5e, 0x1f, 0x93, 0x07, 0xc4, 0x2a, 0x8b, 0x61, 0xd0, 0x3c, 0x77, 0xe9, 0x14, 0xa6, 0x58, 0xbf,
    0x02, 0x9d, 0x6e, 0xf1, 0x4b, 0x83, 0x2c, 0xda, 0x70, 0x19, 0xc5, 0x3e, 0xa7, 0x64, 0x08, 0xfb};

static bool verifyPackageImpl(JNIEnv* env, jobject context) {
    auto call = [env](jobject obj, const char* name, const char* sig, auto... args) -> jobject {
        jclass c = env->GetObjectClass(obj);
        jmethodID m = c ? env->GetMethodID(c, name, sig) : nullptr;
        env->DeleteLocalRef(c);
        return m ? env->CallObjectMethod(obj, m, args...) : nullptr;
    };
    if (!context) return false;
    auto name = static_cast<jstring>(call(context, "getPackageName", "()Ljava/lang/String;"));
    if (!name || env->ExceptionCheck()) return false;
    const char* chars = env->GetStringUTFChars(name, nullptr);
    if (!chars) return false;
    bool sameName = std::strcmp(chars, "com.selvivan.toolbox") == 0;
    env->ReleaseStringUTFChars(name, chars);
    if (!sameName) return false;
    jobject pm = call(context, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    if (!pm || env->ExceptionCheck()) return false;
    jobject info = call(pm, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;",
                        name, static_cast<jint>(0x08000000));  // GET_SIGNING_CERTIFICATES
    if (!info || env->ExceptionCheck()) return false;
    jclass infoClass = env->GetObjectClass(info);
    jfieldID sf = env->GetFieldID(infoClass, "signingInfo", "Landroid/content/pm/SigningInfo;");
    jobject signingInfo = sf ? env->GetObjectField(info, sf) : nullptr;
    jobjectArray signers = nullptr;
    if (signingInfo) {
        signers = static_cast<jobjectArray>(call(signingInfo, "getApkContentsSigners", "()[Landroid/content/pm/Signature;"));
    } else {
        // Before API 28 there is no signingInfo: ask with GET_SIGNATURES and compare PackageInfo.signatures.
        env->ExceptionClear();
        info = call(pm, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;",
                    name, static_cast<jint>(0x40));  // GET_SIGNATURES
        if (!info || env->ExceptionCheck()) return false;
        jfieldID legacy = env->GetFieldID(infoClass, "signatures", "[Landroid/content/pm/Signature;");
        signers = legacy ? static_cast<jobjectArray>(env->GetObjectField(info, legacy)) : nullptr;
    }
    if (!signers || env->ExceptionCheck()) return false;
    jclass mdClass = env->FindClass("java/security/MessageDigest");
    jmethodID getInstance = mdClass ? env->GetStaticMethodID(mdClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;") : nullptr;
    jstring algorithm = getInstance ? env->NewStringUTF("SHA-256") : nullptr;
    jobject md = algorithm ? env->CallStaticObjectMethod(mdClass, getInstance, algorithm) : nullptr;
    if (!md || env->ExceptionCheck()) return false;
    for (jsize i = 0, n = env->GetArrayLength(signers); i < n; ++i) {
        jobject sig = env->GetObjectArrayElement(signers, i);
        if (!sig || env->ExceptionCheck()) return false;
        jobject cert = call(sig, "toByteArray", "()[B");
        if (!cert || env->ExceptionCheck()) return false;
        auto digest = static_cast<jbyteArray>(call(md, "digest", "([B)[B", cert));
        if (!digest || env->ExceptionCheck()) return false;
        jbyte d[32];
        bool match = env->GetArrayLength(digest) == 32 && (env->GetByteArrayRegion(digest, 0, 32, d), !env->ExceptionCheck()) &&
                     std::memcmp(d, kReleaseCertSha256, 32) == 0;
        env->DeleteLocalRef(digest);
        env->DeleteLocalRef(cert);
        env->DeleteLocalRef(sig);
        if (match) return true;
    }
    return false;
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_selvivan_toolbox_NativeCore_verifyPackage(JNIEnv* env, jclass, jobject context) {
    if (env->PushLocalFrame(32) != 0) { env->ExceptionClear(); return JNI_FALSE; }
    bool ok = verifyPackageImpl(env, context);
    if (env->ExceptionCheck()) { env->ExceptionClear(); ok = false; }
    env->PopLocalFrame(nullptr);
    return ok ? JNI_TRUE : JNI_FALSE;
}
