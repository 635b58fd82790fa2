/*
 * JUnit tests that pin down the return codes and values KESBClient gives across its API: sessions,
 * errors, program calls, conversion, recordsets, control blocks, record groups, SQL, messaging,
 * publish and subscribe, and certificates. Before each test, setUp gives h a handle connected to
 * KESB1 as alice. Each handle from connect(), and the one publishAndSubscribe inits itself, is
 * recorded in handles, so tearDown calls Exit on each.
 */
package com.fennovik.kesbcli;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KESBClientTest {
	KESBClient cli = new KESBClient();
	/**
	 * The bob handle in publishAndSubscribe is created without connect(), so that test adds it
	 * here by hand.
	 */
	List<Long> handles = new ArrayList<Long>();
	long h;

	long connect(String server, String user) {
		KESBInt handle = new KESBInt();
		assertEquals(KESBReturnCode.RC_OK, cli.KESBCLI_Init(handle));
		handles.add(handle.x);
		tagKESBConnectOption option = new tagKESBConnectOption();
		option.szServerName = server;
		cli.KESBCLI_SetConnectOption(handle.x, option);
		// The password is always "pwd", and a nonzero connect result fails the test inside setUp.
		assertEquals(0, cli.KESBCLI_ConnectServer(handle.x, server, user, "pwd"));
		return handle.x;
	}

	@Before
	public void setUp() {
		h = connect("KESB1", "alice");
	}

	@After
	public void tearDown() {
		for (long handle : handles) {
			cli.KESBCLI_Exit(handle);
		}
	}

	@Test
	public void session() {
		cli.KESBCLI_SetCliTimeOut(h, 30);
		KESBInt timeout = new KESBInt();
		assertEquals(0, cli.KESBCLI_GetOption(h, KESBClientC.KESB_OPTION_TIMEOUT, timeout));
		assertEquals(30, timeout.x);
		tagKESBConnectOptionEx ex = new tagKESBConnectOptionEx();
		ex.szServerName = "KESB2";
		cli.KESBCLI_SetOptions(h, KESBClientC.KESB_OPTION_CONNECT_EX, ex, 0);
		assertEquals(0, cli.KESBCLI_ConnectServer(h, "KESB2", "bob", "pwd"));
		cli.KESBCLI_SetSystemParam(h, 3, "trace");
		StringBuffer param = new StringBuffer("p=");
		assertEquals(0, cli.KESBCLI_GetSystemParam(h, 3, param));
		// GetSystemParam appends to the buffer, so the "p=" prefix stays ahead of the stored
		// "trace".
		assertEquals("p=trace", param.toString());
		assertEquals(0, cli.KESBCLI_DisConnect(h));
		// A second DisConnect on the same handle returns 2, the same code that CallProgram gives
		// after DisConnectForce in errors().
		assertEquals(2, cli.KESBCLI_DisConnect(h));
		assertEquals(KESBReturnCode.RC_ERROR, cli.KESBCLI_GetOption(h, KESBClientC.KESB_OPTION_TRACE, timeout));
		// the kept connect option lacks field x
		assertEquals(KESBReturnCode.RC_ERROR, cli.KESBCLI_GetOption(h, KESBClientC.KESB_OPTION_CONNECT, timeout));
		// Parameter 9 was never set on this handle, so the read is expected to fail.
		assertEquals(KESBReturnCode.RC_ERROR, cli.KESBCLI_GetSystemParam(h, 9, param));
	}

	@Test
	public void errors() {
		assertEquals(3, cli.KESBCLI_ConnectServer(h, "KESB9", "alice", "pwd"));
		assertEquals(3, cli.KESBCLI_GetErrorCode(h, 0));
		// After a failed connect, the message equals the text GetErr gives for that code, and
		// GetErr returns null for code 99.
		assertEquals(cli.KESBCLI_GetErr(h, 3), cli.KESBCLI_GetErrorMsg(h));
		assertNull(cli.KESBCLI_GetErr(h, 99));
		cli.KESBCLI_SetValue(h, "a", "abc");
		cli.KESBCLI_SetValue(h, "b", "de");
		cli.KESBCLI_CallProgramAndCommit(h, "P", "");
		// The expected 5 is the 3 characters of "abc" plus the 2 of "de" set just before the call.
		assertEquals(5, cli.KESBCLI_GetCommLen(h, 0));
		cli.KESBCLI_DisConnectForce(h);
		assertEquals(2, cli.KESBCLI_CallProgram(h, "P", ""));
	}

	@Test
	public void callProgram() {
		cli.KESBCLI_BeginWrite(h);
		cli.KESBCLI_SetValue(h, "name", "hello");
		// With length 3, only {1, 0, 2} is stored, and the embedded zero survives, as the DFGetVal
		// check and len 3 below show.
		cli.KESBCLI_SetVal(h, "raw", new byte[] {1, 0, 2, 3}, 3);
		cli.KESBCLI_DFSetValue(h, "df", "42");
		assertEquals(0, cli.KESBCLI_CallProgram(h, "ECHO", ""));
		// A length of 3 cuts "hello" to "hel", while 0 returns the whole value, as the DF read on
		// the next line does.
		assertEquals("hel", cli.KESBCLI_GetValue(h, "name", 3));
		assertEquals("42", cli.KESBCLI_DFGetValue(h, "df", 0));
		KESBInt len = new KESBInt();
		assertArrayEquals(new byte[] {1, 0, 2}, cli.KESBCLI_DFGetVal(h, "raw", len));
		assertEquals(3, len.x);
		assertNull(cli.KESBCLI_GetValue(h, "none", 0));
		assertEquals(0, cli.KESBCLI_Commit(h));
		assertEquals(6, cli.KESBCLI_RollBack(h));
	}

	@Test
	public void asynchronousCall() {
		tagCallCtrl first = new tagCallCtrl(), second = new tagCallCtrl();
		cli.KESBCLI_ACallProgram(h, "P", first, "");
		cli.KESBCLI_ACallProgramAndCommit(h, "P", second, "");
		// Each control yields its reply once, so a repeat GetReply returns 5, and the cancelled
		// second control also returns 5.
		assertEquals(0, cli.KESBCLI_GetReply(h, first));
		assertEquals(5, cli.KESBCLI_GetReply(h, first));
		assertEquals(0, cli.KESBCLI_Cancel(h, second));
		assertEquals(5, cli.KESBCLI_GetReply(h, second));
	}

	@Test
	public void convert() {
		// "héllo" has 5 characters, giving 10 UTF-16LE bytes. A source length of 3 takes only "h"
		// plus the two-byte UTF-8 "é", which become 4 bytes.
		assertEquals(10, cli.KESBCLI_Convert(h, "UTF-8", 0, "UTF-16LE", 0, 0, "h\u00e9llo", 0, 0));
		assertEquals(4, cli.KESBCLI_Convert(h, "UTF-8", 0, "UTF-16LE", 0, 0, "h\u00e9llo", 3, 0));
		// An unknown code page gives -1 and leaves error code 9 on the handle.
		assertEquals(-1, cli.KESBCLI_Convert(h, "UTF-8", 0, "NO-SUCH-PAGE", 0, 0, "a", 0, 0));
		assertEquals(9, cli.KESBCLI_GetErrorCode(h, 0));
		// ASCII cannot hold "é", so this conversion also returns -1.
		assertEquals(-1, cli.KESBCLI_Convert(h, "UTF-8", 0, "ASCII", 0, 0, "h\u00e9llo", 0, 0));
	}

	@Test
	public void recordsets() {
		cli.KESBCLI_RsCreate(h, "id,name", 0, "");
		cli.KESBCLI_RsAddRow(h);
		cli.KESBCLI_RsSetCol(h, 1, "7");
		cli.KESBCLI_RsAddRow(h);
		cli.KESBCLI_RsSetColByName(h, "name", "bo");
		cli.KESBCLI_RsNewTable(h, "x", 0, "");
		cli.KESBCLI_CallProgram(h, "P", "");
		// Row 1 got id "7" and row 2 got name "bo", and NewTable added a second table "x" after
		// the first.
		assertEquals(0, cli.KESBCLI_RsOpen(h));
		assertEquals("id,name", cli.KESBCLI_RsGetColNames(h, 0));
		assertEquals(0, cli.KESBCLI_RsFetchRowScroll(h, 0, 2));
		assertEquals("bo", cli.KESBCLI_RsGetCol(h, 2));
		// FetchRowScroll already moved to row 2, so a further FetchRow returns 5.
		assertEquals(5, cli.KESBCLI_RsFetchRow(h));
		// RsMore switches to the second table and returns 0, then returns 5 once no table is left.
		assertEquals(0, cli.KESBCLI_RsMore(h));
		assertEquals("x", cli.KESBCLI_RsGetColName(h, 2, 1));
		assertEquals(5, cli.KESBCLI_RsMore(h));
	}

	@Test
	public void controlBlocks() {
		cli.KESBCLI_CBCreate(h, "addr");
		cli.KESBCLI_CBSetValue(h, "city", "Xi'an");
		cli.KESBCLI_CBCreate(h, "cust");
		cli.KESBCLI_CBSetVal(h, "id", new byte[] {9, 8}, 1);
		// Nests the addr block, with its city value, inside the cust block created last.
		assertEquals(0, cli.KESBCLI_CBSetSubCBValue(h, "addr"));
		cli.KESBCLI_CallProgram(h, "P", "");
		assertEquals(0, cli.KESBCLI_CBOpen(h, "cust"));
		// CBSetVal with length 1 keeps only the first byte of {9, 8}.
		assertArrayEquals(new byte[] {9}, cli.KESBCLI_CBGetVal(h, "id", new KESBInt()));
		cli.KESBCLI_CBGetSubCBValue(h, "addr");
		assertEquals("Xi'an", cli.KESBCLI_CBGetValue(h, "city"));
		cli.KESBCLI_CBDestroy(h, "addr");
		// Once addr is destroyed, opening it returns 4.
		assertEquals(4, cli.KESBCLI_CBOpen(h, "addr"));
	}

	@Test
	public void recordGroups() {
		cli.KESBCLI_RGCreate(h, "item", "sku,qty");
		cli.KESBCLI_RGAddRow(h);
		cli.KESBCLI_RGSetCol(h, 1, "A");
		cli.KESBCLI_RGAddRow(h);
		cli.KESBCLI_RGSetValByName(h, "qty", "5".getBytes(), 1);
		cli.KESBCLI_RGWrite(h, "item");
		cli.KESBCLI_RGCreate(h, "order", "no");
		cli.KESBCLI_RGAddRow(h);
		// Adds an "items" sub-column to the current order row, which is why the column names read
		// back as "no,items".
		cli.KESBCLI_RGSetSubCBRGValueByName(h, "items", 0);
		cli.KESBCLI_CallProgram(h, "P", "");
		cli.KESBCLI_RGOpen(h, "order");
		assertEquals("no,items", cli.KESBCLI_RGGetColNames(h, 0));
		cli.KESBCLI_RGFetchRow(h);
		assertEquals(0, cli.KESBCLI_RGGetSubCBRGValue(h, 2, 0));
		// Column 2 of order opens the nested item group, which holds the two rows written earlier.
		assertEquals(2, cli.KESBCLI_RGGetRowNum(h));
		assertEquals("5", cli.KESBCLI_RGGetColByName(h, "qty", 2));
		// Index 1 selects the first item row, whose column 1 is "A".
		cli.KESBCLI_RGSetCurrRowIndex(h, 1);
		assertArrayEquals("A".getBytes(), cli.KESBCLI_RGGetColVal(h, 1, new KESBInt()));
		cli.KESBCLI_RGClose(h, "item");
		// After RGClose on item, a column read returns null.
		assertNull(cli.KESBCLI_RGGetCol(h, 1, 1));
	}

	@Test
	public void sql() {
		// Executing SQL before SQLConnect returns 2.
		assertEquals(2, cli.KESBCLI_SQLExecute(h, "select 1", ""));
		assertEquals(0, cli.KESBCLI_SQLConnect(h, ":memory:", "", ""));
		assertEquals(0, cli.KESBCLI_SQLExecute(h, "create table t(a, b); insert into t values(1, 'x'), (2, null)", ""));
		assertEquals(0, cli.KESBCLI_SQLEndTran(h, 0));
		cli.KESBCLI_SQLExecute(h, "insert into t values(3, 'z')", "");
		// EndTran 0 kept the first two rows, and EndTran 1 here drops the third insert, which is
		// why the count read later is 2.
		cli.KESBCLI_SQLEndTran(h, 1);
		cli.KESBCLI_SQLExecute(h, "select a, b from t order by a; select count(*) n from t", "");
		assertEquals("a,b", cli.KESBCLI_SQLGetColNames(h, 0));
		cli.KESBCLI_SQLFetchScroll(h, 0, 2);
		// Row 2 holds a null b, which the column getter returns as "".
		assertEquals("", cli.KESBCLI_RsGetColByName(h, "b"));
		// Moves from the first statement's result to the count query's single-row result.
		cli.KESBCLI_SQLMoreResults(h);
		cli.KESBCLI_SQLFetch(h);
		assertEquals("2", cli.KESBCLI_RsGetCol(h, 1));
		// A failing statement returns 8 and leaves the engine's message as the handle's error
		// message.
		assertEquals(8, cli.KESBCLI_SQLExecute(h, "select * from nosuch", ""));
		assertEquals("no such table: nosuch", cli.KESBCLI_GetErrorMsg(h));
	}

	@Test
	public void unsolicitedMessages() {
		long bob = connect("KESB1", "bob");
		cli.KESBCLI_SetUnsoliciety(bob);
		assertEquals(0, cli.KESBCLI_Notify(h, "bob", "hi", 2, 1));
		// carol has no session, so Notify returns 4.
		assertEquals(4, cli.KESBCLI_Notify(h, "carol", "hi", 2, 1));
		cli.KESBCLI_Broadcast(h, "", "", "all", "", 2, 0);
		// bob receives the notify and the broadcast, while h never called SetUnsoliciety and is
		// expected to report 0.
		assertEquals(2, cli.KESBCLI_CheckUnsoliciety(bob));
		assertEquals(0, cli.KESBCLI_CheckUnsoliciety(h));
	}

	@Test
	public void publishAndSubscribe() {
		KESBInt bob = new KESBInt();
		cli.KESBCLI_Init(bob);
		handles.add(bob.x);
		tagKESBConnectOption info = new tagKESBConnectOption();
		info.szServerName = "KESB1";
		assertEquals(0, cli.KESBRecvPub_Init(bob.x, info, "bob", "pwd"));
		tagEsbPSControl ps = new tagEsbPSControl();
		ps.szSaveTopicName = "price";
		assertEquals(0, cli.KESBRecvPub_Start(bob.x, ps));
		ps.szKESBData = "9.5";
		assertEquals(0, cli.KESBCLI_InfoPublish(h, ps, "price", 0, 0, 0));
		assertEquals(3, cli.KESBCLI_InfoGetNoRecvData(bob.x, ps));
		tagEsbPSControl got = new tagEsbPSControl();
		assertEquals(0, cli.KESBCLI_InfoReceivePublication(bob.x, got));
		assertEquals("price", got.szSaveTopicName);
		assertEquals("9.5", got.szKESBData);
		// The only publication has already been taken, so a second receive returns 5.
		assertEquals(5, cli.KESBCLI_InfoReceivePublication(bob.x, got));
		cli.KESBRecvPub_Stop(bob.x);
		assertEquals(0, cli.KESBCLI_InfoSubscribe(h, got, "", "rate", 0));
		cli.KESBCLI_InfoPublish(h, ps, "price", 0, 0, 0);
		// After Stop and a subscription only to "rate", no publication on "price" is expected to
		// reach bob.
		assertEquals(0, cli.KESBCLI_InfoGetNoRecvPublish(bob.x, ps));
		assertEquals(0, cli.KESBCLI_InfoUnsubscribe(h, got));
		// Unsubscribing a second time returns 4.
		assertEquals(4, cli.KESBCLI_InfoUnsubscribe(h, got));
		cli.KESBRecvPub_Exit(bob.x);
		// After RecvPub_Exit, publishing from bob's handle returns 2.
		assertEquals(2, cli.KESBCLI_InfoPublish(bob.x, ps, "price", 0, 0, 0));
	}

	@Test
	public void certificates() {
		// Verifying "1234" fails with 7 until ModifyCertPasswd changes the password from "" to
		// "1234".
		assertEquals(7, cli.KESBCLI_SSLVerifyCertPasswd(h, "C1", "1234"));
		assertEquals(0, cli.KESBCLI_SSLModifyCertPasswd(h, "C1", "", "1234"));
		// Encrypting with the old empty password returns null, while the new one yields text that
		// Decrypt turns back into "secret".
		assertNull(cli.KESBCLI_SSLEncrypt(h, "C1", "", "secret", 0, 0));
		String hidden = cli.KESBCLI_SSLEncrypt(h, "C1", "1234", "secret", 0, 0);
		assertEquals("30", hidden.substring(0, 2));
		assertEquals("secret", cli.KESBCLI_SSLDecrypt(h, "C1", "1234", hidden, 0, 0));
		assertEquals("C1", cli.KESBCLI_SSLGetCertInfo(h, "C1", 0, 0, 0));
	}
}
