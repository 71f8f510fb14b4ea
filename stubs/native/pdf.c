/*
 * Stand-in for the native PDF library "pdf" behind the nine native methods of
 * com.obnomex.pdf.engine.PDFCore (the real library cannot be had). It is not a PDF renderer:
 *
 *  - openFile reads the PDF, finds its pages through the page tree (trailer /Root, the catalog's
 *    /Pages, /Kids in order; objects in compressed object streams are read too) and keeps each
 *    page's size from its /MediaBox, inherited from the page tree where the page has none
 *    (US Letter when no node gives one). It returns the page count, 0 when the file cannot be
 *    read.
 *  - getPageWidth/getPageHeight give that size in PDF points, rounded.
 *  - renderPage/renderSelectedPage draw nothing: they fill the bitmap white through its Java
 *    method eraseColor (the NDK bitmap API is not there) and return true for a valid page.
 *  - createOpCallback/destroyOpCallback hand out and free a small non-zero handle.
 *
 * The document of a PDFCore object lives in the object's long field "handle".
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libpdf.so pdf.c -lz
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <zlib.h>

typedef const unsigned char *ptr;

typedef struct {
    ptr start;     /* object body, after "obj" */
    ptr end;       /* end of the body (before "stream" or "endobj") */
    ptr data;      /* stream data, or NULL */
    size_t length; /* stream data length */
} object;

typedef struct {
    unsigned char *file;
    size_t size;
    object *objects;
    int objectCount;
    unsigned char **buffers; /* inflated object streams */
    int bufferCount;
    unsigned char *visited;  /* page tree nodes walked, so a bad tree cannot loop */
    double *widths;
    double *heights;
    int pageCount;
    int pageCapacity;
    int current;
} document;

/* ---- lexing ---- */

static int is_ws(int c) {
    return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
}

static int is_delim(int c) {
    return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
}

static int is_digit(int c) {
    return c >= '0' && c <= '9';
}

static ptr skip_ws(ptr p, ptr e) {
    while (p < e) {
        if (is_ws(*p)) {
            p++;
        } else if (*p == '%') {
            while (p < e && *p != '\n' && *p != '\r') p++;
        } else {
            break;
        }
    }
    return p;
}

/* A non-negative integer; NULL when there is none. */
static ptr parse_int(ptr p, ptr e, long *value) {
    long v = 0;
    ptr s = p;
    /* held below 10^12, far above any offset or count of a real file */
    for (; p < e && is_digit(*p); p++) {
        if (v < 100000000000L) v = v * 10 + (*p - '0');
    }
    if (p == s) return NULL;
    *value = v;
    return p;
}

/* A number as PDF writes it (sign, digits, one point), read without the C locale. */
static ptr parse_number(ptr p, ptr e, double *value) {
    int negative = 0, digits = 0;
    double v = 0.0, scale = 0.0;
    if (p < e && (*p == '-' || *p == '+')) negative = *p++ == '-';
    for (; p < e; p++) {
        if (is_digit(*p)) {
            digits++;
            if (scale > 0.0) {
                v += (*p - '0') / scale;
                scale *= 10.0;
            } else {
                v = v * 10.0 + (*p - '0');
            }
        } else if (*p == '.' && scale == 0.0) {
            scale = 10.0;
        } else {
            break;
        }
    }
    if (!digits) return NULL;
    *value = negative ? -v : v;
    return p;
}

/* "n g R": the object number; NULL when p does not start a reference. */
static ptr parse_ref(ptr p, ptr e, long *number) {
    long gen;
    ptr q = parse_int(p, e, number);
    if (!q || q >= e || !is_ws(*q)) return NULL;
    q = parse_int(skip_ws(q, e), e, &gen);
    if (!q || q >= e || !is_ws(*q)) return NULL;
    q = skip_ws(q, e);
    if (q >= e || *q != 'R' || (q + 1 < e && !is_ws(q[1]) && !is_delim(q[1]))) return NULL;
    return q + 1;
}

/* Past one value: dictionary, array, string, name, number or reference, keyword. */
static ptr skip_value(ptr p, ptr e) {
    long number;
    ptr q;
    int depth;
    p = skip_ws(p, e);
    if (p >= e) return e;
    if (p + 1 < e && p[0] == '<' && p[1] == '<') {
        p += 2;
        for (;;) {
            p = skip_ws(p, e);
            if (p >= e) return e;
            if (p + 1 < e && p[0] == '>' && p[1] == '>') return p + 2;
            q = skip_value(p, e);
            if (q == p) q = p + 1;
            p = q;
        }
    }
    if (*p == '[') {
        p++;
        for (;;) {
            p = skip_ws(p, e);
            if (p >= e) return e;
            if (*p == ']') return p + 1;
            q = skip_value(p, e);
            if (q == p) q = p + 1;
            p = q;
        }
    }
    if (*p == '(') {
        depth = 0;
        for (; p < e; p++) {
            if (*p == '\\') {
                p++;
            } else if (*p == '(') {
                depth++;
            } else if (*p == ')') {
                if (--depth == 0) return p + 1;
            }
        }
        return e;
    }
    if (*p == '<') {
        while (p < e && *p != '>') p++;
        return p < e ? p + 1 : e;
    }
    if (*p == '/') {
        p++;
        while (p < e && !is_ws(*p) && !is_delim(*p)) p++;
        return p;
    }
    if ((q = parse_ref(p, e, &number)) != NULL) return q;
    if (*p == ')' || *p == '>' || *p == ']' || *p == '}' || *p == '{') return p + 1;
    while (p < e && !is_ws(*p) && !is_delim(*p)) p++;
    return p;
}

/* The value of /key in the dictionary at p, NULL when p is no dictionary or lacks the key. */
static ptr dict_get(ptr p, ptr e, const char *key) {
    size_t length = strlen(key);
    ptr name;
    p = skip_ws(p, e);
    if (p + 1 >= e || p[0] != '<' || p[1] != '<') return NULL;
    p += 2;
    for (;;) {
        p = skip_ws(p, e);
        if (p >= e || (p + 1 < e && p[0] == '>' && p[1] == '>')) return NULL;
        if (*p != '/') {
            p = skip_value(p, e);
            continue;
        }
        name = p + 1;
        p = skip_value(p, e);
        if ((size_t)(p - name) == length && memcmp(name, key, length) == 0) return skip_ws(p, e);
        p = skip_value(p, e);
    }
}

/* Whether the name at p is exactly /name. */
static int is_name(ptr p, ptr e, const char *name) {
    size_t length = strlen(name);
    ptr q;
    if (!p || p >= e || *p != '/') return 0;
    q = skip_value(p, e);
    return (size_t)(q - p - 1) == length && memcmp(p + 1, name, length) == 0;
}

static ptr find(ptr p, ptr e, const char *text) {
    size_t length = strlen(text);
    for (; p + length <= e; p++) {
        if (*p == (unsigned char)text[0] && memcmp(p, text, length) == 0) return p;
    }
    return NULL;
}

/* ---- objects ---- */

static void set_object(document *doc, long number, ptr start, ptr end, ptr data, size_t length, int replace) {
    /* object numbers beyond the file's size are taken as damage */
    if (number < 0 || (size_t)number > doc->size + 1024) return;
    if (number >= doc->objectCount) {
        int count = doc->objectCount ? doc->objectCount : 64;
        object *objects;
        while (count <= number) count *= 2;
        objects = realloc(doc->objects, count * sizeof(object));
        if (!objects) return;
        memset(objects + doc->objectCount, 0, (count - doc->objectCount) * sizeof(object));
        doc->objects = objects;
        doc->objectCount = count;
    }
    if (!replace && doc->objects[number].start) return;
    doc->objects[number].start = start;
    doc->objects[number].end = end;
    doc->objects[number].data = data;
    doc->objects[number].length = length;
}

/* Finds every "n g obj" in the file; a later definition replaces an earlier one. */
static void scan_objects(document *doc) {
    ptr base = doc->file, e = doc->file + doc->size;
    size_t i;
    for (i = 1; i + 3 <= doc->size; i++) {
        long number = 0, gen;
        ptr q, body, end, data = NULL, dictEnd;
        size_t length = 0;
        long j;
        if (base[i] != 'o' || memcmp(base + i, "obj", 3) != 0) continue;
        if (i + 3 < doc->size && !is_ws(base[i + 3]) && !is_delim(base[i + 3])) continue;
        j = (long)i - 1;
        if (!is_ws(base[j])) continue;
        while (j >= 0 && is_ws(base[j])) j--;
        q = base + j + 1;
        while (j >= 0 && is_digit(base[j])) j--;
        if (base + j + 1 == q || j < 0 || !is_ws(base[j])) continue;
        parse_int(base + j + 1, q, &gen);
        while (j >= 0 && is_ws(base[j])) j--;
        q = base + j + 1;
        while (j >= 0 && is_digit(base[j])) j--;
        if (base + j + 1 == q || (j >= 0 && !is_ws(base[j]) && !is_delim(base[j]))) continue;
        parse_int(base + j + 1, q, &number);
        body = base + i + 3;
        end = find(body, e, "endobj");
        if (!end) end = e;
        dictEnd = skip_value(body, end);
        q = skip_ws(dictEnd, end);
        if (q + 6 <= end && memcmp(q, "stream", 6) == 0) {
            ptr lengthValue = dict_get(body, dictEnd, "Length");
            long direct, ref;
            q += 6;
            if (q < e && *q == '\r') q++;
            if (q < e && *q == '\n') q++;
            data = q;
            if (lengthValue && !parse_ref(lengthValue, dictEnd, &ref) && parse_int(lengthValue, dictEnd, &direct) && direct >= 0 && direct <= e - data) {
                length = (size_t)direct;
            } else {
                ptr stop = find(data, e, "endstream");
                length = (size_t)((stop ? stop : e) - data);
            }
            end = find(data + length, e, "endobj");
            if (!end) end = e;
            set_object(doc, number, body, dictEnd, data, length, 1);
        } else {
            set_object(doc, number, body, end, NULL, 0, 1);
        }
        i = (size_t)(end - base);
    }
}

static unsigned char *inflate_data(ptr data, size_t length, size_t *outLength) {
    z_stream stream;
    size_t capacity = length * 4 + 1024;
    unsigned char *out = malloc(capacity);
    int result;
    if (!out) return NULL;
    memset(&stream, 0, sizeof(stream));
    if (inflateInit(&stream) != Z_OK) {
        free(out);
        return NULL;
    }
    stream.next_in = (Bytef *)data;
    stream.avail_in = (uInt)length;
    for (;;) {
        stream.next_out = out + stream.total_out;
        stream.avail_out = (uInt)(capacity - stream.total_out);
        result = inflate(&stream, Z_NO_FLUSH);
        if (result == Z_STREAM_END) break;
        if (result != Z_OK && result != Z_BUF_ERROR) break;
        if (stream.avail_out == 0) {
            unsigned char *bigger = realloc(out, capacity * 2);
            if (!bigger) break;
            out = bigger;
            capacity *= 2;
        } else if (stream.avail_in == 0 || result == Z_BUF_ERROR) {
            break;
        }
    }
    *outLength = stream.total_out;
    inflateEnd(&stream);
    return out;
}

/* Adds the objects held in compressed object streams (/Type /ObjStm, /FlateDecode). */
static void read_object_streams(document *doc) {
    int count = doc->objectCount, n;
    for (n = 0; n < count; n++) {
        object *o = &doc->objects[n];
        ptr filter, value, p, e, first;
        long objects, offset, k;
        size_t length;
        unsigned char *buffer, **buffers;
        if (!o->data || !is_name(dict_get(o->start, o->end, "Type"), o->end, "ObjStm")) continue;
        filter = dict_get(o->start, o->end, "Filter");
        if (filter && *filter == '[') filter = skip_ws(filter + 1, o->end);
        if (!is_name(filter, o->end, "FlateDecode")) continue;
        value = dict_get(o->start, o->end, "N");
        if (!value || !parse_int(value, o->end, &objects)) continue;
        value = dict_get(o->start, o->end, "First");
        if (!value || !parse_int(value, o->end, &offset)) continue;
        buffer = inflate_data(o->data, o->length, &length);
        if (!buffer) continue;
        buffers = realloc(doc->buffers, (doc->bufferCount + 1) * sizeof(unsigned char *));
        if (!buffers) {
            free(buffer);
            continue;
        }
        doc->buffers = buffers;
        doc->buffers[doc->bufferCount++] = buffer;
        p = buffer;
        e = buffer + length;
        if ((size_t)offset > length) continue;
        first = buffer + offset;
        for (k = 0; k < objects; k++) {
            long number, start, next = -1;
            ptr q;
            p = parse_int(skip_ws(p, e), e, &number);
            if (!p) break;
            p = parse_int(skip_ws(p, e), e, &start);
            if (!p) break;
            /* the next pair's offset ends this object */
            q = parse_int(skip_ws(p, e), e, &next);
            if (q) q = parse_int(skip_ws(q, e), e, &next);
            if (k == objects - 1 || !q) next = (long)(e - first);
            if (start > e - first || next > e - first || next < start) continue;
            set_object(doc, number, first + start, first + next, NULL, 0, 0);
        }
    }
}

/* The object's body with leading white space skipped, NULL when it is not defined. */
static ptr object_body(document *doc, long number, ptr *end) {
    if (number < 0 || number >= doc->objectCount || !doc->objects[number].start) return NULL;
    *end = doc->objects[number].end;
    return skip_ws(doc->objects[number].start, *end);
}

/* A direct value, or the body of the object a reference points to. */
static ptr resolve(document *doc, ptr value, ptr *end) {
    long number;
    if (value && parse_ref(value, *end, &number)) return object_body(doc, number, end);
    return value;
}

/* ---- page tree ---- */

static int read_box(document *doc, ptr value, ptr end, double box[4]) {
    int i;
    value = resolve(doc, value, &end);
    if (!value || *value != '[') return 0;
    value++;
    for (i = 0; i < 4; i++) {
        value = parse_number(skip_ws(value, end), end, &box[i]);
        if (!value) return 0;
    }
    return 1;
}

static void add_page(document *doc, const double box[4]) {
    double width = box[2] - box[0], height = box[3] - box[1];
    if (doc->pageCount == doc->pageCapacity) {
        int capacity = doc->pageCapacity ? doc->pageCapacity * 2 : 64;
        double *widths = realloc(doc->widths, capacity * sizeof(double));
        double *heights;
        if (!widths) return;
        doc->widths = widths;
        heights = realloc(doc->heights, capacity * sizeof(double));
        if (!heights) return;
        doc->heights = heights;
        doc->pageCapacity = capacity;
    }
    doc->widths[doc->pageCount] = width < 0 ? -width : width;
    doc->heights[doc->pageCount] = height < 0 ? -height : height;
    doc->pageCount++;
}

/* Adds the pages under a node in order; a node's /MediaBox passes to its kids. */
static void walk(document *doc, long number, const double inherited[4], int depth) {
    ptr end, body = object_body(doc, number, &end), kids;
    double box[4];
    if (!body || depth > 64 || doc->visited[number]) return;
    doc->visited[number] = 1;
    memcpy(box, inherited, sizeof(box));
    read_box(doc, dict_get(body, end, "MediaBox"), end, box);
    kids = dict_get(body, end, "Kids");
    if (kids && !is_name(dict_get(body, end, "Type"), end, "Page")) {
        ptr kidsEnd = end;
        kids = resolve(doc, kids, &kidsEnd);
        if (!kids || *kids != '[') return;
        kids++;
        for (;;) {
            long kid;
            ptr next;
            kids = skip_ws(kids, kidsEnd);
            if (kids >= kidsEnd || *kids == ']') break;
            next = parse_ref(kids, kidsEnd, &kid);
            if (!next) break;
            walk(doc, kid, box, depth + 1);
            kids = next;
        }
    } else {
        add_page(doc, box);
    }
}

static void free_document(document *doc) {
    int i;
    if (!doc) return;
    for (i = 0; i < doc->bufferCount; i++) free(doc->buffers[i]);
    free(doc->buffers);
    free(doc->visited);
    free(doc->objects);
    free(doc->widths);
    free(doc->heights);
    free(doc->file);
    free(doc);
}

static document *open_document(const char *path) {
    static const double letter[4] = { 0, 0, 612, 792 };
    document *doc;
    FILE *f = fopen(path, "rb");
    long size;
    ptr e, root, value, end;
    long rootNumber, pagesNumber;
    if (!f) return NULL;
    doc = calloc(1, sizeof(document));
    if (!doc || fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) <= 0 || fseek(f, 0, SEEK_SET) != 0) {
        fclose(f);
        free(doc);
        return NULL;
    }
    doc->size = (size_t)size;
    doc->file = malloc(doc->size);
    if (!doc->file || fread(doc->file, 1, doc->size, f) != doc->size) {
        fclose(f);
        free_document(doc);
        return NULL;
    }
    fclose(f);
    doc->current = -1;
    scan_objects(doc);
    read_object_streams(doc);
    /* the last /Root of the file: its newest trailer or cross-reference stream */
    e = doc->file + doc->size;
    root = NULL;
    for (value = doc->file; (value = find(value, e, "/Root")) != NULL; value += 5) {
        if (value + 5 < e && !is_ws(value[5]) && !is_delim(value[5])) continue;
        root = value;
    }
    if (root && parse_ref(skip_ws(root + 5, e), e, &rootNumber)) {
        value = object_body(doc, rootNumber, &end);
        value = value ? dict_get(value, end, "Pages") : NULL;
        doc->visited = calloc(doc->objectCount > 0 ? doc->objectCount : 1, 1);
        if (value && doc->visited && parse_ref(value, end, &pagesNumber)) walk(doc, pagesNumber, letter, 0);
    }
    return doc;
}

/* ---- JNI ---- */

static jfieldID handle_field(JNIEnv *env, jobject self) {
    jclass type = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, type, "handle", "J");
}

static document *get_document(JNIEnv *env, jobject self) {
    jfieldID field = handle_field(env, self);
    return field ? (document *)(intptr_t)(*env)->GetLongField(env, self, field) : NULL;
}

static void set_document(JNIEnv *env, jobject self, document *doc) {
    jfieldID field = handle_field(env, self);
    if (field) (*env)->SetLongField(env, self, field, (jlong)(intptr_t)doc);
}

static jboolean fill_page(JNIEnv *env, document *doc, jint page, jobject bitmap) {
    jclass type;
    jmethodID eraseColor;
    if (!doc || page < 0 || page >= doc->pageCount || !bitmap) return JNI_FALSE;
    type = (*env)->GetObjectClass(env, bitmap);
    eraseColor = (*env)->GetMethodID(env, type, "eraseColor", "(I)V");
    if (!eraseColor) return JNI_FALSE;
    (*env)->CallVoidMethod(env, bitmap, eraseColor, (jint)0xFFFFFFFF);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject self, jstring path, jint cacheSize) {
    const char *chars;
    document *doc;
    free_document(get_document(env, self));
    set_document(env, self, NULL);
    if (!path) return 0;
    chars = (*env)->GetStringUTFChars(env, path, NULL);
    if (!chars) return 0;
    doc = open_document(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (!doc) return 0;
    set_document(env, self, doc);
    return doc->pageCount;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject self) {
    free_document(get_document(env, self));
    set_document(env, self, NULL);
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject self, jint page) {
    document *doc = get_document(env, self);
    if (doc && page >= 0 && page < doc->pageCount) doc->current = page;
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject self, jint page) {
    document *doc = get_document(env, self);
    if (!doc || page < 0 || page >= doc->pageCount) return 0;
    return (jint)(doc->widths[page] + 0.5);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject self, jint page) {
    document *doc = get_document(env, self);
    if (!doc || page < 0 || page >= doc->pageCount) return 0;
    return (jint)(doc->heights[page] + 0.5);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(JNIEnv *env, jobject self, jint page, jobject bitmap,
        jint pageWidth, jint pageHeight, jint x, jint y, jint w, jint h, jlong cookie) {
    return fill_page(env, get_document(env, self), page, bitmap);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(JNIEnv *env, jobject self, jobject bitmap,
        jint pageWidth, jint pageHeight, jint x, jint y, jint w, jint h, jlong cookie) {
    document *doc = get_document(env, self);
    return fill_page(env, doc, doc ? doc->current : -1, bitmap);
}

JNIEXPORT jlong JNICALL Java_com_obnomex_pdf_engine_PDFCore_createOpCallback(JNIEnv *env, jobject self) {
    return (jlong)(intptr_t)calloc(1, 16);
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_destroyOpCallback(JNIEnv *env, jobject self, jlong handle) {
    free((void *)(intptr_t)handle);
}
