package com.fennovik.kesbcli;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KESBClientTest {
	KESBClient cli = new KESBClient();
	List<Long> handles = new ArrayList<Long>();
	long h;

	long connect(String server, String user) {
		KESBInt handle = new KESBInt();
		assertEquals(KESBReturnCode.RC_OK, cli.KESBCLI_Init(handle));
		handles.add(handle.x);
		tagKESBConnectOption option = new tagKESBConnectOption();
		option.szServerName = server;
		assertEquals(0, cli.KESBCLI_SetConnectOption(handle.x, option));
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
		assertTrue(cli.KESBCLI_GetVersion(h, 0) > 0);
		assertEquals(0, cli.KESBCLI_SetCliTimeOut(h, 30));
		KESBInt timeout = new KESBInt();
		assertEquals(0, cli.KESBCLI_GetOption(h, KESBClientC.KESB_OPTION_TIMEOUT, timeout));
		assertEquals(30, timeout.x);
		tagKESBConnectOptionEx ex = new tagKESBConnectOptionEx();
		ex.szServerName = "KESB2";
		ex.szSSL = "on";
		assertEquals(0, cli.KESBCLI_SetOptions(h, KESBClientC.KESB_OPTION_CONNECT_EX, ex, 0));
		tagKESBConnectOptionEx back = new tagKESBConnectOptionEx();
		assertEquals(0, cli.KESBCLI_GetOptions(h, KESBClientC.KESB_OPTION_CONNECT_EX, back, 0));
		assertEquals("on", back.szSSL);
		assertEquals(0, cli.KESBCLI_ConnectServer(h, "KESB2", "bob", "pwd"));
		assertEquals(0, cli.KESBCLI_SetSystemParam(h, 3, "trace"));
		StringBuffer param = new StringBuffer("p=");
		assertEquals(0, cli.KESBCLI_GetSystemParam(h, 3, param));
		assertEquals("p=trace", param.toString());
		assertEquals(0, cli.KESBCLI_DisConnect(h));
		assertEquals(2, cli.KESBCLI_DisConnect(h));
	}

	@Test
	public void optionsAndParamsNeverKeptAreErrors() {
		KESBInt x = new KESBInt();
		assertEquals(KESBReturnCode.RC_ERROR, cli.KESBCLI_GetOption(h, KESBClientC.KESB_OPTION_TRACE, x));
		// the kept option lacks field x
		assertEquals(KESBReturnCode.RC_ERROR, cli.KESBCLI_GetOption(h, KESBClientC.KESB_OPTION_CONNECT, x));
		assertEquals(KESBReturnCode.RC_ERROR, cli.KESBCLI_GetSystemParam(h, 9, new StringBuffer()));
	}

	@Test
	public void errors() {
		assertEquals(3, cli.KESBCLI_ConnectServer(h, "KESB9", "alice", "pwd"));
		assertEquals(3, cli.KESBCLI_GetErrorCode(h, 0));
		assertEquals(cli.KESBCLI_GetErr(h, 3), cli.KESBCLI_GetErrorMsg(h));
		assertNull(cli.KESBCLI_GetErr(h, 99));
		cli.KESBCLI_BeginWrite(h);
		cli.KESBCLI_SetValue(h, "a", "abc");
		cli.KESBCLI_SetValue(h, "b", "de");
		assertEquals(0, cli.KESBCLI_CallProgramAndCommit(h, "P", ""));
		assertEquals(5, cli.KESBCLI_GetCommLen(h, 0));
		cli.KESBCLI_DisConnectForce(h);
		assertEquals(2, cli.KESBCLI_CallProgram(h, "P", ""));
	}

	@Test
	public void callProgram() {
		cli.KESBCLI_BeginWrite(h);
		assertEquals(0, cli.KESBCLI_SetValue(h, "name", "hello"));
		assertEquals(0, cli.KESBCLI_SetVal(h, "raw", new byte[] {1, 0, 2, 3}, 3));
		assertEquals(0, cli.KESBCLI_DFSetValue(h, "df", "42"));
		assertEquals(0, cli.KESBCLI_CallProgram(h, "ECHO", ""));
		assertEquals("hel", cli.KESBCLI_GetValue(h, "name", 3));
		assertEquals("hello", cli.KESBCLI_GetValue(h, "name", 0));
		assertEquals("42", cli.KESBCLI_DFGetValue(h, "df", 0));
		KESBInt len = new KESBInt();
		assertArrayEquals(new byte[] {1, 0, 2}, cli.KESBCLI_DFGetVal(h, "raw", len));
		assertEquals(3, len.x);
		assertNull(cli.KESBCLI_GetValue(h, "none", 0));
		assertEquals(4, cli.KESBCLI_GetErrorCode(h, 0));
		assertEquals(0, cli.KESBCLI_Commit(h));
		assertEquals(6, cli.KESBCLI_RollBack(h));
	}

	@Test
	public void asynchronousCall() {
		tagCallCtrl first = new tagCallCtrl(), second = new tagCallCtrl();
		assertEquals(0, cli.KESBCLI_ACallProgram(h, "P", first, ""));
		assertEquals(0, cli.KESBCLI_ACallProgramAndCommit(h, "P", second, ""));
		assertNotEquals(first.szMsgId, second.szMsgId);
		assertEquals(0, cli.KESBCLI_GetReply(h, first));
		assertEquals(5, cli.KESBCLI_GetReply(h, first));
		assertEquals(0, cli.KESBCLI_Cancel(h, second));
		assertEquals(5, cli.KESBCLI_GetReply(h, second));
	}

	@Test
	public void convert() {
		assertEquals(10, cli.KESBCLI_Convert(h, "UTF-8", 0, "UTF-16LE", 0, 0, "h\u00e9llo", 0, 0));
		assertEquals(4, cli.KESBCLI_Convert(h, "UTF-8", 0, "UTF-16LE", 0, 0, "h\u00e9llo", 3, 0));
		assertEquals(-1, cli.KESBCLI_Convert(h, "UTF-8", 0, "NO-SUCH-PAGE", 0, 0, "a", 0, 0));
		assertEquals(9, cli.KESBCLI_GetErrorCode(h, 0));
		assertEquals(-1, cli.KESBCLI_Convert(h, "UTF-8", 0, "ASCII", 0, 0, "h\u00e9llo", 0, 0));
	}
}
