// Stand-in for the maker's native client library and the KESB bus server, in one process: the server runs
// every program as an echo, SQL runs on SQLite, and the certificate calls are a plain stand-in for the
// certificate device (XOR and hex, not real encryption). The real client libraries take its place.
#include <jni.h>
#include <iconv.h>
#include <list>
#include <map>
#include <set>
#include <sqlite3.h>
#include <sstream>
#include <string>
#include <vector>
using namespace std;

struct Table {
	string name;
	vector<string> cols;
	vector<vector<string>> rows;
};

struct Publication {
	string topic, data;
	jlong no;
};

struct Client {
	map<jlong, jobject> options;
	map<jlong, string> params;
	bool connected = false, transaction = false;
	string user, msg;
	set<string> pending;
	int err = 0;
	jint commLen = 0;
	map<string, string> values;
	list<Table> tables;
	Table *write = nullptr, *read = nullptr;
	jlong row = 0;
	string lastBlock;
	sqlite3* db = nullptr;
	bool receiving = false;
	jint unsolicited = 0;
	set<string> topics;
	list<Publication> publications;
};

enum { CONNECT = 0, TIMEOUT = 1, CONNECT_EX = 12 };
static const char* texts[] = {"", "error", "not connected", "no such server", "no such name", "no more data",
	"no transaction", "wrong password", "SQL error", "bad code page"};
static list<Client*> clients;
static map<string, string> passwords; // certificate code -> password
static long sequence = 0;

// The handle (a jlong) arrives as the Client it points to.
#define NATIVE(r, n, ...) extern "C" JNIEXPORT r JNICALL Java_com_fennovik_kesbcli_KESBClient_##n(JNIEnv* e, jobject, Client* c, ##__VA_ARGS__)
#define J(r, n, ...) NATIVE(r, KESBCLI_1##n, ##__VA_ARGS__)
#define P(r, n, ...) NATIVE(r, KESBRecvPub_1##n, ##__VA_ARGS__)
#define SAME(n, t) extern "C" JNIEXPORT decltype(Java_com_fennovik_kesbcli_KESBClient_KESBCLI_1##t) \
	Java_com_fennovik_kesbcli_KESBClient_KESBCLI_1##n __attribute__((alias("Java_com_fennovik_kesbcli_KESBClient_KESBCLI_1" #t)));

static jint fail(Client* c, int code, const string& msg = "") {
	c->err = code;
	c->msg = msg.empty() ? texts[code] : msg;
	return code;
}

static string str(JNIEnv* e, jstring s) {
	if (!s) return "";
	const char* p = e->GetStringUTFChars(s, nullptr);
	string r = p;
	e->ReleaseStringUTFChars(s, p);
	return r;
}

static jstring jstr(JNIEnv* e, const string& s) { return e->NewStringUTF(s.c_str()); }

static string bytes(JNIEnv* e, jbyteArray a, jlong n) {
	jsize size = a ? e->GetArrayLength(a) : 0;
	if (n < 0 || n > size) n = size;
	string r(n, 0);
	e->GetByteArrayRegion(a, 0, n, (jbyte*)&r[0]);
	return r;
}

static jfieldID fid(JNIEnv* e, jobject o, const char* name, const char* sig) {
	return e->GetFieldID(e->GetObjectClass(o), name, sig);
}

static string field(JNIEnv* e, jobject o, const char* name) {
	jfieldID f = fid(e, o, name, "Ljava/lang/String;");
	if (!f) e->ExceptionClear();
	return f ? str(e, (jstring)e->GetObjectField(o, f)) : "";
}

static void setField(JNIEnv* e, jobject o, const char* name, const string& v) {
	e->SetObjectField(o, fid(e, o, name, "Ljava/lang/String;"), jstr(e, v));
}

static jbyteArray jbytes(JNIEnv* e, const string& s, jobject len) {
	if (len) e->SetLongField(len, fid(e, len, "x", "J"), s.size());
	jbyteArray a = e->NewByteArray(s.size());
	e->SetByteArrayRegion(a, 0, s.size(), (const jbyte*)s.data());
	return a;
}

// what a value or a cell holds: null is "no such name"
static jstring out(JNIEnv* e, Client* c, const string* p) { return p ? jstr(e, *p) : (fail(c, 4), nullptr); }
static jbyteArray out(JNIEnv* e, Client* c, const string* p, jobject len) { return p ? jbytes(e, *p, len) : (fail(c, 4), nullptr); }

static string* value(Client* c, const string& name) { return c->values.count(name) ? &c->values[name] : nullptr; }

// copies the public fields of one object into another, by reflection
static bool copy(JNIEnv* e, jobject from, jobject to) {
	jclass k = e->FindClass("java/lang/Class"), f = e->FindClass("java/lang/reflect/Field");
	jmethodID fields = e->GetMethodID(k, "getFields", "()[Ljava/lang/reflect/Field;");
	jmethodID getField = e->GetMethodID(k, "getField", "(Ljava/lang/String;)Ljava/lang/reflect/Field;");
	jmethodID name = e->GetMethodID(f, "getName", "()Ljava/lang/String;");
	jmethodID get = e->GetMethodID(f, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	jmethodID set = e->GetMethodID(f, "set", "(Ljava/lang/Object;Ljava/lang/Object;)V");
	jobjectArray a = (jobjectArray)e->CallObjectMethod(e->GetObjectClass(to), fields);
	for (jsize i = 0; i < e->GetArrayLength(a) && !e->ExceptionCheck(); i++) {
		jobject d = e->GetObjectArrayElement(a, i);
		jobject s = e->CallObjectMethod(e->GetObjectClass(from), getField, e->CallObjectMethod(d, name));
		if (!e->ExceptionCheck()) e->CallVoidMethod(d, set, to, e->CallObjectMethod(s, get, from));
	}
	return e->ExceptionCheck() ? (e->ExceptionClear(), false) : true;
}

static vector<string> split(const string& heads) {
	vector<string> r;
	stringstream in(heads);
	for (string s; getline(in, s, ',');) r.push_back(s);
	return r;
}

static Table* add(Client* c, const string& name, const vector<string>& cols) {
	c->tables.push_back({name, cols, {}});
	return c->write = &c->tables.back();
}

static Table* table(Client* c, const string& name) {
	for (auto& t : c->tables)
		if (t.name == name) return &t;
	return nullptr;
}

static Table* nth(Client* c, jlong n) {
	for (auto& t : c->tables)
		if (--n == 0) return &t;
	return nullptr;
}

static jlong column(Table* t, const string& name) {
	for (size_t i = 0; t && i < t->cols.size(); i++)
		if (t->cols[i] == name) return i + 1;
	return 0;
}

static string* cell(Table* t, jlong row, jlong col) {
	if (!t || row < 1 || row > (jlong)t->rows.size() || col < 1 || col > (jlong)t->cols.size()) return nullptr;
	t->rows[row - 1].resize(t->cols.size());
	return &t->rows[row - 1][col - 1];
}

static string* named(Table* t, jlong row, const string& col) { return cell(t, row, column(t, col)); }

// a cell of the write target's last row
static string* written(Client* c, jlong col) { return c->write ? cell(c->write, c->write->rows.size(), col) : nullptr; }

static string* written(Client* c, const string& col) {
	if (c->write && !column(c->write, col)) c->write->cols.push_back(col);
	return written(c, column(c->write, col));
}

static jint put(Client* c, string* p, const string& v) { return p ? (*p = v, 0) : fail(c, 4); }

static jint open(Client* c, Table* t, int code) {
	if (!t) return fail(c, code);
	c->read = t;
	c->row = 0;
	return 0;
}

static jint scroll(Client* c, jlong row) {
	if (!c->read || row < 1 || row > (jlong)c->read->rows.size()) return fail(c, 5);
	c->row = row;
	return 0;
}

static jint count(Client* c, Table* t, bool rows) {
	if (!t) return fail(c, 4), -1;
	return rows ? t->rows.size() : t->cols.size();
}

static jint sub(Client* c, string* name) { return name ? open(c, table(c, *name), 4) : fail(c, 4); }

static jint sqlFail(Client* c) { return fail(c, 8, sqlite3_errmsg(c->db)); }

static jint setOption(JNIEnv* e, Client* c, jlong i, jobject o) {
	jobject kept = e->AllocObject(e->GetObjectClass(o));
	if (!copy(e, o, kept)) return fail(c, 1);
	if (c->options.count(i)) e->DeleteGlobalRef(c->options[i]);
	c->options[i] = e->NewGlobalRef(kept);
	return 0;
}

static jint getOption(JNIEnv* e, Client* c, jlong i, jobject o) {
	return c->options.count(i) && copy(e, c->options[i], o) ? 0 : fail(c, 1);
}

static jint connect(JNIEnv* e, Client* c, const string& server, jstring user) {
	for (jlong i : {CONNECT, CONNECT_EX})
		if (c->options.count(i) && field(e, c->options[i], "szServerName") == server) {
			c->connected = true;
			c->user = str(e, user);
			return 0;
		}
	return fail(c, 3);
}

static jint call(Client* c, bool commit) {
	if (!c->connected) return fail(c, 2);
	c->commLen = 0;
	for (auto& v : c->values) c->commLen += v.second.size();
	for (auto& t : c->tables)
		for (auto& r : t.rows)
			for (auto& s : r) c->commLen += s.size();
	c->transaction = !commit;
	return 0;
}

static jint acall(JNIEnv* e, Client* c, jobject ctrl, bool commit) {
	if (jint r = call(c, commit)) return r;
	string id = to_string(++sequence);
	c->pending.insert(id);
	setField(e, ctrl, "szMsgId", id);
	return 0;
}

// Session
extern "C" JNIEXPORT jint JNICALL Java_com_fennovik_kesbcli_KESBClient_KESBCLI_1Init(JNIEnv* e, jobject, jobject handle) {
	Client* c = new Client;
	clients.push_back(c);
	e->SetLongField(handle, fid(e, handle, "x", "J"), (jlong)c);
	return 0;
}

J(jint, Exit) {
	for (auto& o : c->options) e->DeleteGlobalRef(o.second);
	sqlite3_close(c->db);
	clients.remove(c);
	delete c;
	return 0;
}

J(jint, GetVersion, jlong) { return 1; }
J(jint, SetOption, jlong i, jobject o) { return setOption(e, c, i, o); }
J(jint, GetOption, jlong i, jobject o) { return getOption(e, c, i, o); }
SAME(SetOptions, SetOption)
SAME(GetOptions, GetOption)
J(jint, SetConnectOption, jobject o) { return setOption(e, c, CONNECT, o); }
J(jint, GetConnectOption, jobject o) { return getOption(e, c, CONNECT, o); }

J(jint, SetCliTimeOut, jlong t) {
	jclass k = e->FindClass("com/fennovik/kesbcli/KESBInt");
	jobject o = e->AllocObject(k);
	e->SetLongField(o, e->GetFieldID(k, "x", "J"), t);
	return setOption(e, c, TIMEOUT, o);
}

J(jint, SetSystemParam, jlong n, jstring v) {
	c->params[n] = str(e, v);
	return 0;
}

J(jint, GetSystemParam, jlong n, jobject sb) {
	if (!c->params.count(n)) return fail(c, 1);
	e->CallObjectMethod(sb, e->GetMethodID(e->GetObjectClass(sb), "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;"), jstr(e, c->params[n]));
	return 0;
}

J(jint, ConnectServer, jstring server, jstring user, jstring) { return connect(e, c, str(e, server), user); }

J(jint, DisConnect) {
	if (!c->connected) return fail(c, 2);
	c->connected = false;
	return 0;
}

J(jint, DisConnectForce) {
	c->connected = false;
	return 0;
}

// Errors
J(jint, GetErrorCode, jlong) { return c->err; }
J(jstring, GetErrorMsg) { return jstr(e, c->msg); }
J(jstring, GetErr, jlong n) { return n < 1 || n > 9 ? nullptr : jstr(e, texts[n]); }
J(jint, GetCommLen, jlong) { return c->commLen; }

// Program call with values
J(jint, BeginWrite) {
	c->values.clear();
	c->tables.clear();
	c->write = c->read = nullptr;
	return 0;
}

J(jint, SetValue, jstring name, jstring v) {
	c->values[str(e, name)] = str(e, v);
	return 0;
}

J(jint, SetVal, jstring name, jbyteArray v, jlong len) {
	c->values[str(e, name)] = bytes(e, v, len);
	return 0;
}

SAME(DFSetValue, SetValue)
SAME(DFSetVal, SetVal)

J(jstring, GetValue, jstring name, jlong maxLen) {
	string* v = value(c, str(e, name));
	if (!v) return fail(c, 4), nullptr;
	size_t i = 0;
	for (jlong chars = 0; maxLen > 0 && i < v->size(); i++)
		if (((*v)[i] & 0xC0) != 0x80 && chars++ == maxLen) break;
	return jstr(e, maxLen > 0 ? v->substr(0, i) : *v);
}

J(jstring, DFGetValue, jstring name, jlong) { return out(e, c, value(c, str(e, name))); }
J(jbyteArray, GetVal, jstring name, jobject len) { return out(e, c, value(c, str(e, name)), len); }
SAME(DFGetVal, GetVal)

J(jint, CallProgram, jstring, jstring) { return call(c, false); }
J(jint, CallProgramAndCommit, jstring, jstring) { return call(c, true); }

J(jint, Commit) {
	if (!c->transaction) return fail(c, 6);
	c->transaction = false;
	return 0;
}

SAME(RollBack, Commit)

// Asynchronous call
J(jint, ACallProgram, jstring, jobject ctrl, jstring) { return acall(e, c, ctrl, false); }
J(jint, ACallProgramAndCommit, jstring, jobject ctrl, jstring) { return acall(e, c, ctrl, true); }
J(jint, GetReply, jobject ctrl) { return c->pending.erase(field(e, ctrl, "szMsgId")) ? 0 : fail(c, 5); }
SAME(Cancel, GetReply)

// Code page conversion
J(jint, Convert, jstring from, jlong, jstring to, jlong, jlong, jstring in, jlong inLen, jlong) {
	string s = str(e, in);
	if (inLen > 0 && inLen < (jlong)s.size()) s.resize(inLen);
	iconv_t d = iconv_open(str(e, to).c_str(), str(e, from).c_str());
	if (d == (iconv_t)-1) return fail(c, 9), -1;
	string result(s.size() * 8 + 16, 0);
	char *p = &s[0], *o = &result[0];
	size_t left = s.size(), room = result.size();
	size_t r = iconv(d, &p, &left, &o, &room);
	iconv_close(d);
	return r == (size_t)-1 ? (fail(c, 9), -1) : jint(result.size() - room);
}

// Recordsets
J(jint, RsCreate, jstring heads, jlong, jstring) {
	add(c, "", split(str(e, heads)));
	return 0;
}

SAME(RsNewTable, RsCreate)

J(jint, RGAddRow) {
	if (!c->write) return fail(c, 4);
	c->write->rows.emplace_back(c->write->cols.size());
	return 0;
}

J(jint, RGSetCol, jlong col, jstring v) { return put(c, written(c, col), str(e, v)); }
J(jint, RGSetColByName, jstring col, jstring v) { return put(c, written(c, str(e, col)), str(e, v)); }
J(jint, RGSetVal, jlong col, jbyteArray v, jlong len) { return put(c, written(c, col), bytes(e, v, len)); }
J(jint, RGSetValByName, jstring col, jbyteArray v, jlong len) { return put(c, written(c, str(e, col)), bytes(e, v, len)); }
SAME(RsAddRow, RGAddRow)
SAME(RsSetCol, RGSetCol)
SAME(RsSetColByName, RGSetColByName)
SAME(RsSetVal, RGSetVal)
SAME(RsSetValByName, RGSetValByName)
J(jint, RsSaveRow) { return 0; }

J(jint, RsOpen) { return open(c, nth(c, 1), 4); }

J(jint, RsMore) {
	auto i = c->tables.begin();
	while (i != c->tables.end() && &*i != c->read) i++;
	return open(c, i == c->tables.end() || ++i == c->tables.end() ? nullptr : &*i, 5);
}

J(jint, RsClose) {
	c->read = nullptr;
	return 0;
}

J(jint, RsFetchRow) { return scroll(c, c->row + 1); }
J(jint, RsFetchRowScroll, jlong, jlong pos) { return scroll(c, pos); }
J(jstring, RsGetCol, jlong col) { return out(e, c, cell(c->read, c->row, col)); }
J(jstring, RsGetColByName, jstring col) { return out(e, c, named(c->read, c->row, str(e, col))); }
J(jbyteArray, RGGetColVal, jlong col, jobject len) { return out(e, c, cell(c->read, c->row, col), len); }
J(jbyteArray, RGGetValByName, jstring col, jobject len) { return out(e, c, named(c->read, c->row, str(e, col)), len); }
SAME(RsGetVal, RGGetColVal)
SAME(RsGetValByName, RGGetValByName)
J(jint, RsGetRowNum, jlong n) { return count(c, nth(c, n), true); }
J(jint, RsGetColNum, jlong n) { return count(c, nth(c, n), false); }
J(jint, RsGetTableRowNum, jlong, jlong t) { return count(c, nth(c, t), true); }
J(jint, RsGetTableColNum, jlong t, jlong) { return count(c, nth(c, t), false); }

J(jstring, RsGetCursorName, jlong n) {
	Table* t = nth(c, n);
	return out(e, c, t ? &t->name : nullptr);
}

J(jstring, RsGetColNames, jlong) {
	if (!c->read) return fail(c, 4), nullptr;
	string r;
	for (size_t i = 0; i < c->read->cols.size(); i++) r += (i ? "," : "") + c->read->cols[i];
	return jstr(e, r);
}

J(jstring, RsGetColName, jlong n, jlong col) {
	Table* t = nth(c, n);
	return out(e, c, t && col >= 1 && col <= (jlong)t->cols.size() ? &t->cols[col - 1] : nullptr);
}

// Control blocks and record groups
J(jint, RGCreate, jstring name, jstring head) {
	add(c, str(e, name), split(str(e, head)));
	return 0;
}

J(jint, CBCreate, jstring name) {
	add(c, str(e, name), {})->rows.emplace_back();
	return 0;
}

J(jint, RGSetCurr, jstring name) {
	Table* t = table(c, str(e, name));
	return t ? (c->write = t, 0) : fail(c, 4);
}

J(jint, RGWrite, jstring name) {
	string n = str(e, name);
	return table(c, n) ? (c->lastBlock = n, 0) : fail(c, 4);
}

J(jint, RGOpen, jstring name) { return open(c, table(c, str(e, name)), 4); }

J(jint, RGClose, jstring name) {
	Table* t = table(c, str(e, name));
	if (!t) return fail(c, 4);
	if (c->read == t) c->read = nullptr;
	return 0;
}

J(jint, RGDestroy, jstring name) {
	Table* t = table(c, str(e, name));
	if (!t) return fail(c, 4);
	if (c->read == t) c->read = nullptr;
	if (c->write == t) c->write = nullptr;
	c->tables.remove_if([t](Table& x) { return &x == t; });
	return 0;
}

SAME(CBSetCurr, RGSetCurr)
SAME(CBWrite, RGWrite)
SAME(CBOpen, RGOpen)
SAME(CBClose, RGClose)
SAME(CBDestroy, RGDestroy)
SAME(CBSetValue, RGSetColByName)
SAME(CBSetVal, RGSetValByName)
SAME(RGFetchRow, RsFetchRow)
SAME(RGGetColNames, RsGetColNames)
SAME(RGGetColName, RsGetColName)

J(jint, RGSetCurrRowIndex, jlong n) {
	c->row = n;
	return 0;
}

J(jstring, RGGetCol, jlong row, jlong col) { return out(e, c, cell(c->read, row, col)); }
J(jstring, RGGetColByName, jstring col, jlong row) { return out(e, c, named(c->read, row, str(e, col))); }
J(jstring, RGGetValue, jlong row, jstring col, jlong) { return out(e, c, named(c->read, row, str(e, col))); }
J(jbyteArray, RGGetVal, jlong row, jstring col, jobject len) { return out(e, c, named(c->read, row, str(e, col)), len); }
J(jstring, CBGetValue, jstring name) { return out(e, c, named(c->read, 1, str(e, name))); }
J(jbyteArray, CBGetVal, jstring name, jobject len) { return out(e, c, named(c->read, 1, str(e, name)), len); }
J(jint, RGGetRowNum) { return count(c, c->read, true); }
J(jint, RGGetColNum) { return count(c, c->read, false); }

// Sub blocks: a cell holds a block's name
J(jint, CBSetSubCBValue, jstring name) {
	string n = str(e, name);
	return table(c, n) ? put(c, written(c, n), n) : fail(c, 4);
}

J(jint, RGSetSubCBRGValue, jlong col, jlong) { return put(c, written(c, col), c->lastBlock); }
J(jint, RGSetSubCBRGValueByName, jstring col, jlong) { return put(c, written(c, str(e, col)), c->lastBlock); }
J(jint, CBGetSubCBValue, jstring name) { return sub(c, named(c->read, 1, str(e, name))); }
J(jint, RGGetSubCBRGValueByName, jstring col, jlong) { return sub(c, named(c->read, c->row, str(e, col))); }
J(jint, RGGetSubCBRGValue, jlong col, jlong) { return sub(c, cell(c->read, c->row, col)); }

// SQL
J(jint, SQLConnect, jstring server, jstring, jstring) {
	sqlite3_close(c->db);
	if (sqlite3_open(str(e, server).c_str(), &c->db) == SQLITE_OK && sqlite3_exec(c->db, "BEGIN", 0, 0, 0) == SQLITE_OK) return 0;
	sqlFail(c);
	sqlite3_close(c->db);
	c->db = nullptr;
	return 8;
}

J(jint, SQLDisconnect) {
	if (!c->db) return fail(c, 2);
	sqlite3_close(c->db);
	c->db = nullptr;
	return 0;
}

J(jint, SQLExecute, jstring sql, jstring) {
	if (!c->db) return fail(c, 2);
	string s = str(e, sql);
	const char* p = s.c_str();
	c->tables.clear();
	c->write = c->read = nullptr;
	for (sqlite3_stmt* st; *p;) {
		if (sqlite3_prepare_v2(c->db, p, -1, &st, &p) != SQLITE_OK) return sqlFail(c);
		int n = st ? sqlite3_column_count(st) : 0;
		Table* t = n ? add(c, "", {}) : nullptr;
		for (int i = 0; i < n; i++) t->cols.push_back(sqlite3_column_name(st, i));
		while (st && sqlite3_step(st) == SQLITE_ROW) {
			t->rows.emplace_back();
			for (int i = 0; i < n; i++) {
				const char* v = (const char*)sqlite3_column_text(st, i);
				t->rows.back().push_back(v ? v : "");
			}
		}
		if (sqlite3_finalize(st) != SQLITE_OK) return sqlFail(c);
	}
	c->read = nth(c, 1);
	c->row = 0;
	return 0;
}

J(jint, SQLEndTran, jlong opt) {
	if (!c->db) return fail(c, 2);
	return sqlite3_exec(c->db, opt ? "ROLLBACK; BEGIN" : "COMMIT; BEGIN", 0, 0, 0) == SQLITE_OK ? 0 : sqlFail(c);
}

SAME(SQLFetch, RsFetchRow)
SAME(SQLFetchScroll, RsFetchRowScroll)
SAME(SQLMoreResults, RsMore)
SAME(SQLCloseCursor, RsClose)
SAME(SQLNumResultCols, RsGetColNum)
SAME(SQLGetCursorName, RsGetCursorName)
SAME(SQLGetColNames, RsGetColNames)
SAME(SQLGetColName, RsGetColName)

// Unsolicited messages
J(jint, SetUnsoliciety) {
	c->receiving = true;
	return 0;
}

J(jint, Notify, jstring user, jstring, jlong, jlong) {
	if (!c->connected) return fail(c, 2);
	string u = str(e, user);
	int n = 0;
	for (Client* x : clients)
		if (x->receiving && x->connected && x->user == u) n++, x->unsolicited++;
	return n ? 0 : fail(c, 4);
}

J(jint, Broadcast, jstring, jstring, jstring, jstring, jlong, jlong) {
	if (!c->connected) return fail(c, 2);
	for (Client* x : clients) x->unsolicited += x->receiving;
	return 0;
}

J(jint, CheckUnsoliciety) {
	jint n = c->unsolicited;
	c->unsolicited = 0;
	return n;
}

// Publish and subscribe
static jint subscribe(Client* c, const string& topic) {
	if (!c->connected) return fail(c, 2);
	c->topics.insert(topic);
	return 0;
}

J(jint, InfoSubscribe, jobject ps, jstring, jstring topic, jlong) {
	jint r = subscribe(c, str(e, topic));
	if (!r) setField(e, ps, "szSaveTopicName", str(e, topic));
	return r;
}

J(jint, InfoUnsubscribe, jobject ps) { return c->topics.erase(field(e, ps, "szSaveTopicName")) ? 0 : fail(c, 4); }

J(jint, InfoPublish, jobject ps, jstring topic, jlong, jlong, jlong) {
	if (!c->connected) return fail(c, 2);
	Publication p = {str(e, topic), field(e, ps, "szKESBData"), ++sequence};
	for (Client* x : clients)
		if (x->topics.count(p.topic)) x->publications.push_back(p);
	return 0;
}

J(jint, InfoReceivePublication, jobject ps) {
	if (c->publications.empty()) return fail(c, 5);
	Publication& p = c->publications.front();
	setField(e, ps, "szSaveTopicName", p.topic);
	setField(e, ps, "szKESBData", p.data);
	e->SetLongField(ps, fid(e, ps, "n64SubPubNo", "J"), p.no);
	c->publications.pop_front();
	return 0;
}

J(jint, InfoGetNoRecvPublish, jobject) { return c->publications.size(); }

J(jint, InfoGetNoRecvData, jobject) {
	jint n = 0;
	for (auto& p : c->publications) n += p.data.size();
	return n;
}

P(jint, Init, jobject info, jstring user, jstring) {
	jint r = setOption(e, c, CONNECT, info);
	return r ? r : connect(e, c, field(e, info, "szServerName"), user);
}

P(jint, Start, jobject ps) { return subscribe(c, field(e, ps, "szSaveTopicName")); }

P(jint, Stop) {
	c->topics.clear();
	return 0;
}

P(jint, Exit) {
	c->connected = false;
	return 0;
}

// Certificates
static jint verify(JNIEnv* e, Client* c, jstring cert, jstring pwd) { return passwords[str(e, cert)] == str(e, pwd) ? 0 : fail(c, 7); }

// the first len characters of data (all when len <= 0), XOR-ed with cert + pwd; encrypted ones are hex
static jstring cipher(JNIEnv* e, Client* c, jstring cert, jstring pwd, jstring data, jlong len, bool encrypt) {
	if (verify(e, c, cert, pwd)) return nullptr;
	string s = str(e, data), key = str(e, cert) + str(e, pwd), r;
	if (len > 0 && len < (jlong)s.size()) s.resize(len);
	for (size_t i = 0; i < s.size(); i += encrypt ? 1 : 2) {
		char b = encrypt ? s[i] : strtol(s.substr(i, 2).c_str(), nullptr, 16);
		b ^= key.empty() ? 0 : key[(encrypt ? i : i / 2) % key.size()];
		char hex[3];
		snprintf(hex, 3, "%02x", (unsigned char)b);
		r.append(encrypt ? hex : string(1, b));
	}
	return jstr(e, r);
}

J(jint, SSLVerifyCertPasswd, jstring cert, jstring pwd) { return verify(e, c, cert, pwd); }

J(jint, SSLModifyCertPasswd, jstring cert, jstring pwd, jstring to) {
	jint r = verify(e, c, cert, pwd);
	if (!r) passwords[str(e, cert)] = str(e, to);
	return r;
}

J(jstring, SSLEncrypt, jstring cert, jstring pwd, jstring data, jlong len, jlong) { return cipher(e, c, cert, pwd, data, len, true); }
J(jstring, SSLDecrypt, jstring cert, jstring pwd, jstring data, jlong len, jlong) { return cipher(e, c, cert, pwd, data, len, false); }
J(jstring, SSLGetCertInfo, jstring cert, jlong, jlong, jlong) { return cert; }
J(jint, FreeMemory, jobject) { return 0; }
