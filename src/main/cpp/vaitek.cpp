// libvaitek: the JNI glue between ru.pelratia.vaitek.LlamaEngine and llama.cpp.
// One model and one context at a time; LlamaEngine calls everything but nativeStop from one thread.
#include <jni.h>
#include <dlfcn.h>

#include <atomic>
#include <cstdio>
#include <string>
#include <vector>

#include "llama.h"

static llama_model *model;
static llama_context *ctx;
// Set by nativeStop from any thread; cleared only when a reply has ended or a model loads, so that a
// stop that comes before the reply starts still ends it.
static std::atomic<bool> stopping{false};

static void errorsOnly(ggml_log_level level, const char *text, void *) {
    if (level == GGML_LOG_LEVEL_ERROR) fputs(text, stderr);
}

static bool silentProgress(float, void *) { return true; }

static bool aborted(void *) { return stopping.load(); }

static void freeAll() {
    if (ctx) llama_free(ctx);
    if (model) llama_model_free(model);
    ctx = nullptr;
    model = nullptr;
}

// The Java side of one reply: strings go between real UTF-8 and Java through String's own
// conversions (GetStringUTFChars and NewStringUTF use modified UTF-8), and pieces go to the listener.
struct Java {
    JNIEnv *env;
    jobject listener;
    jclass string = env->FindClass("java/lang/String");
    jmethodID getBytes = env->GetMethodID(string, "getBytes", "(Ljava/lang/String;)[B");
    jmethodID make = env->GetMethodID(string, "<init>", "([BLjava/lang/String;)V");
    jmethodID onToken = env->GetMethodID(env->GetObjectClass(listener), "onToken", "(Ljava/lang/String;)V");
    jstring charset = env->NewStringUTF("UTF-8");

    std::string utf8(jobjectArray array, jsize i) {
        jobject text = env->GetObjectArrayElement(array, i);
        auto bytes = (jbyteArray) env->CallObjectMethod(text, getBytes, charset);
        std::string out(env->GetArrayLength(bytes), '\0');
        env->GetByteArrayRegion(bytes, 0, out.size(), (jbyte *) out.data());
        env->DeleteLocalRef(bytes);
        env->DeleteLocalRef(text);
        return out;
    }

    // Hands whole UTF-8 bytes to listener.onToken; false when Java threw.
    bool emit(const std::string &bytes) {
        if (bytes.empty()) return true;
        jbyteArray array = env->NewByteArray(bytes.size());
        env->SetByteArrayRegion(array, 0, bytes.size(), (const jbyte *) bytes.data());
        jobject text = env->NewObject(string, make, array, charset);
        env->CallVoidMethod(listener, onToken, text);
        env->DeleteLocalRef(text);
        env->DeleteLocalRef(array);
        return !env->ExceptionCheck();
    }
};

// How many leading bytes of s end on a whole UTF-8 character: an unfinished last one is held back.
static size_t whole(const std::string &s) {
    size_t n = s.size();
    for (size_t back = 1; back <= 3 && back <= n; back++) {
        auto c = (unsigned char) s[n - back];
        if ((c & 0xC0) == 0x80) continue;
        size_t need = c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : c >= 0xC0 ? 2 : 1;
        return need > back ? n - back : n;
    }
    return n;
}

static bool reply(JNIEnv *env, jobjectArray roles, jobjectArray contents, int maxTokens, jobject listener) {
    if (!ctx) return false;
    Java java{env, listener};
    jsize n = env->GetArrayLength(roles);
    std::vector<std::string> texts;
    size_t length = 0;
    for (jsize i = 0; i < n; i++) {
        texts.push_back(java.utf8(roles, i));
        texts.push_back(java.utf8(contents, i));
        length += texts[2 * i].size() + texts[2 * i + 1].size();
    }
    std::vector<llama_chat_message> chat;
    for (jsize i = 0; i < n; i++) chat.push_back({texts[2 * i].c_str(), texts[2 * i + 1].c_str()});

    // The model's own template; chatml when it has none or one that llama.cpp does not know.
    const char *tmpl = llama_model_chat_template(model, nullptr);
    std::vector<char> prompt(2 * length + 1024);
    auto apply = [&] {
        return llama_chat_apply_template(tmpl, chat.data(), chat.size(), true, prompt.data(), prompt.size());
    };
    int size = apply();
    if (size < 0) {
        tmpl = "chatml";
        size = apply();
    }
    if (size > (int) prompt.size()) {
        prompt.resize(size);
        size = apply();
    }
    if (size < 0) return false;

    const llama_vocab *vocab = llama_model_get_vocab(model);
    int count = -llama_tokenize(vocab, prompt.data(), size, nullptr, 0, true, true);
    std::vector<llama_token> tokens(count);
    if (count <= 0 || llama_tokenize(vocab, prompt.data(), size, tokens.data(), count, true, true) != count) {
        return false;
    }

    llama_memory_clear(llama_get_memory(ctx), true);
    llama_sampler *sampler = llama_sampler_init_greedy();
    llama_batch batch = llama_batch_get_one(tokens.data(), tokens.size());
    llama_token next;
    std::string pending;
    bool ended = false, threw = false;
    for (int made = 0;; made++) {
        if (made == maxTokens) {
            ended = true;
            break;
        }
        if (stopping || llama_decode(ctx, batch) != 0) break;
        next = llama_sampler_sample(sampler, ctx, -1);
        if (llama_vocab_is_eog(vocab, next)) {
            ended = true;
            break;
        }
        char piece[256];
        int got = llama_token_to_piece(vocab, next, piece, sizeof piece, 0, false);
        if (got > 0) pending.append(piece, got);
        size_t ready = whole(pending);
        if (!java.emit(pending.substr(0, ready))) {
            threw = true;
            break;
        }
        pending.erase(0, ready);
        batch = llama_batch_get_one(&next, 1);
    }
    llama_sampler_free(sampler);
    return !threw && java.emit(pending) && ended;
}

extern "C" {

JNIEXPORT void JNICALL Java_ru_pelratia_vaitek_LlamaEngine_nativeInit(JNIEnv *, jclass) {
    llama_log_set(errorsOnly, nullptr);
    // The CPU backend is a plug-in that lies beside this library.
    Dl_info self;
    if (dladdr((void *) &errorsOnly, &self) && self.dli_fname) {
        std::string dir(self.dli_fname);
        ggml_backend_load_all_from_path(dir.substr(0, dir.rfind('/')).c_str());
    }
    llama_backend_init();
}

JNIEXPORT jboolean JNICALL Java_ru_pelratia_vaitek_LlamaEngine_nativeLoad(JNIEnv *env, jclass, jstring path,
                                                                          jint context, jint threads) {
    freeAll();
    stopping = false;
    llama_model_params modelParams = llama_model_default_params();
    modelParams.progress_callback = silentProgress;
    const char *file = env->GetStringUTFChars(path, nullptr);
    model = llama_model_load_from_file(file, modelParams);
    env->ReleaseStringUTFChars(path, file);
    if (!model) return JNI_FALSE;
    llama_context_params params = llama_context_default_params();
    params.n_ctx = context;
    params.n_batch = context;
    params.n_threads = threads;
    params.n_threads_batch = threads;
    params.abort_callback = aborted;
    ctx = llama_init_from_model(model, params);
    if (!ctx) freeAll();
    return ctx ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_ru_pelratia_vaitek_LlamaEngine_nativeUnload(JNIEnv *, jclass) { freeAll(); }

JNIEXPORT void JNICALL Java_ru_pelratia_vaitek_LlamaEngine_nativeStop(JNIEnv *, jclass) { stopping = true; }

JNIEXPORT jboolean JNICALL Java_ru_pelratia_vaitek_LlamaEngine_nativeComplete(JNIEnv *env, jclass, jobjectArray roles,
                                                                              jobjectArray contents, jint maxTokens,
                                                                              jobject listener) {
    bool ok = reply(env, roles, contents, maxTokens, listener);
    stopping = false;
    return ok ? JNI_TRUE : JNI_FALSE;
}
}
