/*
 * Declares a handle-based client API as native instance methods and, when the class is first
 * initialized, loads the JNI bridge library that binds them. A caller gets a handle through
 * KESBCLI_Init, whose KESBInt holder is the only argument a handle value could come back in. That
 * handle is then passed as a plain long to every other method. The tag* classes carry structured
 * settings and call control across the boundary, and KESBInt holders carry lengths alongside
 * byte-array results. If loading fails, the class still initializes and only prints the error, so
 * the first native call then throws UnsatisfiedLinkError.
 */
package com.fennovik.kesbcli;

import java.io.File;
import java.net.URI;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every method is an instance method, yet the class holds no instance fields, so any instance will
 * do; what tells one client from another is the handle value passed in.
 */
public class KESBClient {
    
	protected static final Log log = LogFactory.getLog(KESBClient.class);
	
	/**
	 * Takes a KESBInt holder instead of a long because Java passes a long by value. The holder's x
	 * field is the only way, besides the int result, that a handle could come back.
	 */
	public native int KESBCLI_Init(KESBInt pHandle);

	public native int KESBCLI_Exit(long hHandle);

	public native int KESBCLI_GetVersion(long hHandle, long nVersion);

	public native int KESBCLI_SetConnectOption(long hHandle,	
			tagKESBConnectOption lpConnectInfo);

	public native int KESBCLI_GetConnectOption(long hHandle,	
			tagKESBConnectOption lpConnectInfo);

	public native int KESBCLI_ConnectServer(long hHandle, String lpszServer,
			String lpszUserID, String lpszPassword);

	public native int KESBCLI_DisConnect(long hHandle);

	public native int KESBCLI_DisConnectForce(long hHandle);

	public native int KESBCLI_BeginWrite(long hHandle);

	public native int KESBCLI_CallProgramAndCommit(long hHandle, String lpszProgram,
			String pSysHead);

	public native int KESBCLI_CallProgram(long hHandle, String lpszProgram,
			String pSysHead);

	public native int KESBCLI_Commit(long hHandle);

	public native int KESBCLI_RollBack(long hHandle);

	/**
	 * The A-prefixed variants add a tagCallCtrl, the same type later given to KESBCLI_GetReply and
	 * KESBCLI_Cancel, so one control object can be carried from the call through to its reply or
	 * cancellation.
	 */
	public native int KESBCLI_ACallProgramAndCommit(long hHandle, String lpszProgram,
			tagCallCtrl lpCallCtrl, String pSysHead);

	public native int KESBCLI_ACallProgram(long hHandle, String lpszProgram,
			tagCallCtrl lpCallCtrl, String pSysHead);

	public native int KESBCLI_GetReply(long hHandle, tagCallCtrl lpCallCtrl);

	public native int KESBCLI_Cancel(long hHandle, tagCallCtrl lpCallCtrl);

	public native String KESBCLI_GetValue(long hHandle, String lpszName, long nMaxLen);

	public native int KESBCLI_SetValue(long hHandle, String lpszName, String lpValue);

	public native int KESBCLI_Convert(long hHandle, String lpszFromCodePage, long nFromLen,
			String lpszToCodePage, long nToLen, long nAttr, String lpIn, long nInLen, long nOutLen);

	/**
	 * The Rs methods pass no row or table object across, only the handle plus column numbers or
	 * names, so the current row and cursor position are kept on the native side of the handle.
	 */
	public native int KESBCLI_RsCreate(long hHandle, String lpszHeads, long nFlag, String lpszOrderField);

	public native int KESBCLI_RsNewTable(long hHandle, String lpszHeads, long nFlag, String lpszOrderField);

	public native int KESBCLI_RsAddRow(long hHandle);

	public native int KESBCLI_RsSaveRow(long hHandle);

	public native int KESBCLI_RsSetCol(long hHandle, long nCol, String Value);

	public native int KESBCLI_RsSetColByName(long hHandle, String lpszName, String Value);

	public native int KESBCLI_RsOpen(long hHandle);

	public native int KESBCLI_RsMore(long hHandle);

	public native int KESBCLI_RsClose(long hHandle);

	public native String KESBCLI_RsGetCursorName(long hHandle, long nCursor);

	public native String KESBCLI_RsGetColNames(long hHandle, long nColName);

	public native String KESBCLI_RsGetColName(long hHandle, long nCursor, long nCol);

	public native int KESBCLI_RsFetchRow(long hHandle);

	public native int KESBCLI_RsFetchRowScroll(long hHandle, long nScrl, long nPos);

	public native String KESBCLI_RsGetCol(long hHandle, long nCol);

	public native String KESBCLI_RsGetColByName(long hHandle, String lpszName);

	public native int KESBCLI_RsGetRowNum(long hHandle, long nCursor);

	public native int KESBCLI_RsGetColNum(long hHandle, long nCursor);

	public native int KESBCLI_RsGetTableRowNum(long hHandle, long nCursor, long nTable);

	/**
	 * Table comes before cursor here, the reverse of the order in KESBCLI_RsGetTableRowNum just
	 * above.
	 */
	public native int KESBCLI_RsGetTableColNum(long hHandle, long nTable, long nCursor);

	public native String KESBCLI_GetErr(long hHandle, long ErrNum);

	public native int KESBCLI_GetErrorCode(long hHandle, long nToLen);

	public native String KESBCLI_GetErrorMsg(long hHandle);

	public native int KESBCLI_GetCommLen(long hHandle, long nToLen);

	public native int KESBCLI_SetCliTimeOut(long hHandle, long nTime);

	/**
	 * Options travel as a plain Object, so the compiler does not check that the object's class
	 * fits the index or code given.
	 */
	public native int KESBCLI_SetOption(long hHandle, long nIndex, Object pVoid);

	public native int KESBCLI_GetOption(long hHandle, long nIndex, Object pVoid);

	public native int KESBCLI_SetOptions(long hHandle, long nCode, Object pValue, long nLen);

	public native int KESBCLI_GetOptions(long hHandle, long nCode, Object pValue, long nLen);

	/**
	 * The SQL methods follow the same shape as the Rs ones: connect, then cursor, fetch and
	 * column-name calls that take only the handle and numbers.
	 */
	public native int KESBCLI_SQLConnect(long hHandle, String lpszServer,
			String lpszUserID, String lpszPassword);

	public native int KESBCLI_SQLDisconnect(long hHandle);

	public native int KESBCLI_SQLExecute(long hHandle, String lpszSQL, String lpszOptions);

	public native int KESBCLI_SQLNumResultCols(long hHandle, long nCursor);

	public native String KESBCLI_SQLGetCursorName(long hHandle, long nCursor);

	public native String KESBCLI_SQLGetColNames(long hHandle, long nOption);

	public native String KESBCLI_SQLGetColName(long hHandle, long nCursor, long nCol);

	public native int KESBCLI_SQLFetch(long hHandle);

	public native int KESBCLI_SQLFetchScroll(long hHandle, long nScrl, long nPos);

	public native int KESBCLI_SQLMoreResults(long hHandle);

	public native int KESBCLI_SQLCloseCursor(long hHandle);

	public native int KESBCLI_SQLEndTran(long hHandle, long nOption);

	public native int KESBCLI_Notify(long hHandle, String UserName, String Message,
			long MessageLen, long Id);

	public native int KESBCLI_Broadcast(long hHandle, String GroupName, String UserName,
			String Message, String Data, long Id, long Param);

	public native int KESBCLI_CheckUnsoliciety(long hHandle);

	public native int KESBCLI_SetUnsoliciety(long hHandle);

	public native int KESBCLI_SSLVerifyCertPasswd(long hHandle, String CertCode, String HardCode);

	public native int KESBCLI_SSLModifyCertPasswd(long hHandle, String CertCode, String HardCode, String NewHardCode);

	public native String KESBCLI_SSLEncrypt(long hHandle, String CertCode, String HardCode,
			String Data, long DataLen, long Type);

	public native String KESBCLI_SSLDecrypt(long hHandle, String CertCode, String HardCode,
			String Data, long DataLen, long Type);

	public native int KESBCLI_FreeMemory(long hHandle, Object pVoid);

	public native String KESBCLI_SSLGetCertInfo(long hHandle, String lpszCertCode, long nInfoType,
			long nIndex, long nType);
	
	// GetVal,RsGetVal,RsGetValByName,SetVal,RsSetVal,RsSetValByName
	public native byte[] KESBCLI_GetVal(long hHandle, String lpszName, KESBInt pLen);
	/**
	 * The variable-length setters take raw bytes and an explicit length as separate arguments, and
	 * the matching getters return a byte array with a KESBInt holder as their one way to report a
	 * length beside it.
	 */
	public native int KESBCLI_SetVal(long hHandle, String lpszName, byte[] pValue, long nLen);
	
	public native byte[] KESBCLI_RsGetVal(long hHandle, long nCol, KESBInt pLen);
	public native byte[] KESBCLI_RsGetValByName(long hHandle, String lpszName, KESBInt pLen);
	public native int KESBCLI_RsSetVal(long hHandle, long nCol, byte[] pValue, long nLen);
	public native int KESBCLI_RsSetValByName(long hHandle, String lpszName, byte[] pValue, long nLen);

	public native int KESBCLI_SetSystemParam(long hHandle, long nParam, String lpszValue);
	/**
	 * A StringBuffer is passed instead of a String because Java strings are immutable; only a
	 * mutable buffer lets a value come back through the argument.
	 */
	public native int KESBCLI_GetSystemParam(long hHandle, long nParam, StringBuffer pValue);

	/**
	 * Most Info and KESBRecvPub methods take a tagEsbPSControl, so one control block can be kept
	 * and passed through subscribe, receive and unsubscribe.
	 */
	public native int KESBCLI_InfoSubscribe(long hHandle, tagEsbPSControl psCtrl,
	                                    String lpszTopicObj, String lpszTopicString,
										long nMode);
	public native int KESBCLI_InfoUnsubscribe(long hHandle, tagEsbPSControl psCtrl);
	public native int KESBCLI_InfoReceivePublication(long hHandle, tagEsbPSControl psCtrl);
	public native int KESBCLI_InfoGetNoRecvPublish(long hHandle, tagEsbPSControl psCtrl);
	public native int KESBCLI_InfoGetNoRecvData(long hHandle, tagEsbPSControl psCtrl);
	public native int KESBCLI_InfoPublish(long hHandle, tagEsbPSControl psCtrl,
	                                    String lpszTopicString, long nMode, long nFlags, long nTimeout);

	public native int KESBRecvPub_Init(long hHandle, tagKESBConnectOption lpInfo,
	                                    String lpszUserName, String lpszPassword);
	public native int KESBRecvPub_Exit(long hHandle);
	public native int KESBRecvPub_Start(long hHandle, tagEsbPSControl psCtrl);
	public native int KESBRecvPub_Stop(long hHandle);
	
	//数据类型及定义
	public native String KESBCLI_DFGetValue(long hHandle, String tszDataName, long nDataType);
	public native int 	 KESBCLI_DFSetValue(long hHandle, String tszDataName, String tszValue );

	//变长数据类型GetVal和SetVal
	public native byte[] KESBCLI_DFGetVal(long hHandle, String lpszDataName, KESBInt pLength);
	public native int KESBCLI_DFSetVal(long hHandle, String lpszDataName, byte[] lpData, long nLength);
	
	//主控表类型
	public native int KESBCLI_CBCreate(long hHandle, String tszCBName);
	public native int KESBCLI_CBDestroy(long hHandle, String tszCBName);
	public native int KESBCLI_CBSetCurr(long hHandle, String tszCBName);
	public native int KESBCLI_CBWrite(long hHandle, String tszCBName);
	public native int KESBCLI_CBOpen(long hHandle, String tszCBName);
	public native int KESBCLI_CBClose(long hHandle, String tszCBName);
	/**
	 * CBSetValue, CBSetVal, CBGetValue and CBGetVal take a data name but no table name, unlike
	 * create through close, so the table they act on is settled on the native side of the handle.
	 */
	public native int KESBCLI_CBSetValue(long hHandle, String tszDataName,String lpData);
	//变长数据类型setval
	public native int KESBCLI_CBSetVal(long hHandle, String tszDataName,byte[] lpData,long nDataLength);
	public native int KESBCLI_CBSetSubCBValue(long hHandle, String tszSubCbName);
	public native String KESBCLI_CBGetValue(long hHandle, String tszDataName);

	//变长数据类型getval
	public native byte[] KESBCLI_CBGetVal(long hHandle, String tszDataName, KESBInt pulLength);
	
	public native int KESBCLI_CBGetSubCBValue(long hHandle, String tszSubCbName);
	
	//记录集主控表类型（New）  
	public native int KESBCLI_RGCreate(long hHandle, String tszRGName, String tszHead);
	public native int KESBCLI_RGDestroy(long hHandle, String tszRGName);
	public native int KESBCLI_RGSetCurr(long hHandle, String tszRGName);
	public native int KESBCLI_RGWrite(long hHandle, String tszRGName);
	public native int KESBCLI_RGAddRow(long hHandle);
	public native int KESBCLI_RGSetCol(long hHandle, final long lCol, final String lpszValue);
	public native int KESBCLI_RGSetColByName(long hHandle, final String tszCol, final String lpszValue);
	//变长数据类型SetVal
	public native int KESBCLI_RGSetVal(long hHandle, final long lCol, byte[] pData, long lDataLen);
	public native int KESBCLI_RGSetValByName(long hHandle, final String tszCol, byte[] pData, long lDataLen);

 
	public native int KESBCLI_RGSetSubCBRGValue(long hHandle, long nCol,long nSubtype);
	public native int KESBCLI_RGSetSubCBRGValueByName(long hHandle, String tszCol,long nSubtype);
	
	public native int KESBCLI_RGOpen(long hHandle, final String tszRGName);
	public native int KESBCLI_RGClose(long hHandle, final String tszRGName);
	
	/**
	 * RGGetValue and RGGetVal name their row explicitly, whereas RGGetColVal and RGGetValByName
	 * take no row and leave it to be chosen on the native side.
	 */
	public native String KESBCLI_RGGetValue(long hHandle, long nRow, String tszCol, long nDataType);
	//变长数据类型GetVal
	public native byte[] KESBCLI_RGGetVal(long hHandle, long nRow, String tszCol, KESBInt pulLength);
	
	public native String KESBCLI_RGGetColNames(long hHandle, long nCol);
	public native String KESBCLI_RGGetColName(long hHandle, long nCursor, long nCol);
	public native int KESBCLI_RGGetRowNum(long hHandle);
	public native int KESBCLI_RGGetColNum(long hHandle);
	public native int KESBCLI_RGFetchRow(long hHandle);
	public native String KESBCLI_RGGetCol(long hHandle, long nRow, long nCol);
	/**
	 * The column name comes before the row here, the reverse of the row-then-column order in
	 * KESBCLI_RGGetCol.
	 */
	public native String KESBCLI_RGGetColByName(long hHandle, String tszCol, long nRow);
	
//变长数据类型getcol
public native byte[] KESBCLI_RGGetColVal(long hHandle, long lCol, KESBInt pLength);
public native byte[] KESBCLI_RGGetValByName(long hHandle, final String tszCol, KESBInt pLength);


	public native int KESBCLI_RGGetSubCBRGValue(long hHandle, long nCol, long nSubtype);
	public native int KESBCLI_RGGetSubCBRGValueByName(long hHandle, final String tszCol, long nSubtype);
	public native int KESBCLI_RGSetCurrRowIndex(long hHandle, long nRow);

	static {
		String osName = "windows";

		// 1. get OS
		try {
			// Reduces os.name to either the word windows or some other string, and that result
			// picks the library names below. For example, Windows 10 trimmed has length 10 and its
			// first seven letters match, so it becomes windows; Linux, with only five letters, is
			// kept as is and takes the non-Windows path.
			osName = System.getProperty("os.name");
			// A null property becomes a placeholder that does not start with windows, so such a
			// system uses the non-Windows library names.
			if (osName == null) {
				System.out.println("unkowned system, we will load as non-window system.");
				osName = "unkowned system";
			}
			osName = osName.trim();
			if (osName.length() >= 7) {
				if (osName.substring(0, 7).equalsIgnoreCase("windows")) {
					osName = "windows";
				}
			}
		} catch (Exception e) {
			// A failure reading the property, such as a SecurityException from a security manager,
			// falls back to the Windows names.
			osName = "windows";
		}

		// System.loadLibrary adds the platform prefix and suffix, so both names reach the same
		// file stem: libKESBCliJNI gives libKESBCliJNI.dll on Windows, and KESBCliJNI gives
		// libKESBCliJNI.so on Linux, searched on java.library.path.
		try {
			// 2. load library
			if (osName.equalsIgnoreCase("windows")) {
				System.loadLibrary("libKESBCliJNI");
			} else {
				System.loadLibrary("KESBCliJNI");
			}
		} catch (SecurityException e) {
			// A SecurityException is only printed and no fallback is tried, so the class finishes
			// initializing with its native methods unbound.
			System.out.println(e.getMessage());
			System.out.println("load libKESBCliJNI failed!");
		} catch (UnsatisfiedLinkError e) {
			// load from the classpath root directory
			URL url = KESBClient.class.getClassLoader().getResource("");
			System.out.println(url);
			// Fallback for when the library is not on java.library.path: the classpath-root
			// directory, found through getResource on the empty name and converted from a file URL
			// to an absolute path, is searched for an explicit list of files.
			String jniDllPath = new File(URI.create(url.toExternalForm()))
					.getAbsolutePath();
			try {
				if (osName.equalsIgnoreCase("windows")) {
					loadDll(jniDllPath);
				} else {
					loadSo(jniDllPath);
				}
			} catch (Exception e1) {
				// Errors from the explicit list are also only printed. Files loaded before the
				// failure stay loaded, and the class initializes without its native methods bound.
				System.out.println(e1.getMessage());
				System.out.println("load libKESBCliJNI failed!");
			} catch (UnsatisfiedLinkError e1) {
				System.out.println(e1.getMessage());
				System.out.println("load libKESBCliJNI failed!");
			}
		} catch (Throwable t) {
			// Anything else thrown in the first attempt, such as an Error other than
			// UnsatisfiedLinkError, is printed and swallowed as well.
			System.out.println("on loading libKESBCliJNI : " + t.getMessage());
		}
	}

	/**
	 * Loads each file by absolute path in list order, with the JNI bridge last. System.load throws
	 * on the first file that is absent or cannot be linked, so every later file stays unloaded and
	 * the caller's catch reports the error.
	 */
	private static void loadDll(String path) throws SecurityException, UnsatisfiedLinkError {
		String fileSepar = System.getProperty("file.separator");
		System.out.println("load dll path:" + path);
		System.load(path + fileSepar + "libidea.dll");
		System.load(path + fileSepar + "libidea1.dll");
		System.load(path + fileSepar + "libzlib1.dll");
		System.load(path + fileSepar + "libzlib.dll");
		System.load(path + fileSepar + "libeay32.dll");
		System.load(path + fileSepar + "SSLeay32.dll");
		System.load(path + fileSepar + "libdes.dll");
		System.load(path + fileSepar + "libzip.dll");
		System.load(path + fileSepar + "kcbpcrypt.dll");
		System.load(path + fileSepar + "kcxpapi.dll");
		System.load(path + fileSepar + "KCBPCli.dll");
		System.load(path + fileSepar + "KESBCli.dll");
		System.load(path + fileSepar + "libKESBCliJNI.dll");
	}

	/**
	 * Same in-order, stop-at-first-failure loading as loadDll, using the shared-object names with
	 * the JNI bridge again last; unlike loadDll, it prints no path first.
	 */
	private static void loadSo(String path) throws SecurityException, UnsatisfiedLinkError {
		String fileSepar = System.getProperty("file.separator");
		System.load(path + fileSepar + "libidea.so");
		System.load(path + fileSepar + "libidea1.so");
		System.load(path + fileSepar + "libzlib1.so");
		System.load(path + fileSepar + "libzlib.so");
		System.load(path + fileSepar + "libdes.so");
		System.load(path + fileSepar + "libkcbpcrypt.so");
		System.load(path + fileSepar + "libkcxpmq.so");
		System.load(path + fileSepar + "libkcbpcli.so");
		System.load(path + fileSepar + "libKESBCliJNI.so");
	}
}
