/*
 * Holds the state and server login shared by the provider classes. A subclass sets m_signType and
 * the credential fields and calls init to store the listener. authWithServer then sends one
 * "login" packet with those fields, a client hash and any root-detection details. The reply is
 * parsed as SignData, copied into a SignResultData, stored on DevBase and handed to the listener
 * on the UI thread. Maintenance and kicked-account errors show a maintenance message and never
 * reach the listener. onSignInSuccess saves the sign type for getLastSignType and starts billing
 * and device-info loading.
 */
package net.quadetec.devbase;

import android.content.Intent;
import android.util.Log;

public class SignBase implements Sign
{
//----------------------------------------------------------------------------------------------------------------
// 패킷 정의
//----------------------------------------------------------------------------------------------------------------
    public static class SignData extends Internet.BasePacket
	{
    	public SignData_Account account;
    	public SignData_Member member;
	}

	public static class SignData_Account
	{
		public String ac_sid = "";
		public String ac_state = "";
		public String mb_sid = "";
		public String sn_code = "";
		public String ac_id = "";
		public String ac_pw = "";
	}

	public static class SignData_Member
	{
		public String mb_sid = "";
		public String mb_state = "";
		public String mb_logindate = "";
		public String access_token = "";
		public String cms_token = ""; // cms token 정보
		public String is_new = ""; // 최초 로그인 시 보여주는 배너 정보
		public String mb_tester = ""; // 테스터 정보

		public String last_server = "";
		public String last_area = "";
		public String country = "";

		public String extraInfo1 = "";
		public String extraInfo2 = "";
		public String extraInfo3 = "";

		public String notifych1 = ""; //Notify Ch1
		public String notifych2 = ""; //Notify Ch2
		public String notifych3 = ""; //Notify Ch3
	}

	private static final SignBase Instance = null;
	/**
	 * Reads the saved numeric code back; saved "1" gives GOOGLE, while an unknown code, or any
	 * call before DevBase init, gives None.
	 */
	public static Sign.SignType getLastSignType()
	{
		if(DevBase.getInstance().isInit())
			return Sign.SignType.getType(Common.GetPreferences("LAST_SIGN_TYPE", "0"));
		else
			Log.e("DEVBASE:COMMON", "Devbase is not init");

		return Sign.SignType.None;
	};

//----------------------------------------------------------------------------------------------------------------
// 멤버 변수
//----------------------------------------------------------------------------------------------------------------
    private String	safeString(String str) { return str == null ? "" : str; }

	protected SignType				m_signType = SignType.None;
	protected SignListener			m_signListener = null;

	protected String				m_accountID = "";
	protected String				m_nickName  = "";
	protected String				m_accessToken = "";
    protected String				m_password = "";
	protected String				m_clientinfo = "";
	/**
	 * Sent as m_nLinkSID; subclasses set it to 0 for a plain sign-in and to the target member for
	 * linkIn.
	 */
	protected long					m_memberSID  = 0;
	/**
	 * Assigned only when root detection fires, so on one instance it keeps the text of the latest
	 * positive check.
	 */
	protected String m_checkDetails = "";

//----------------------------------------------------------------------------------------------------------------
// 멤버 함수
//----------------------------------------------------------------------------------------------------------------
	public long getMemberSID() { return m_memberSID; }

	/**
	 * Returns false without storing the listener when DevBase is not initialised, first sending
	 * ERROR_NOT_INIT to a non-null listener; callers must stop on false.
	 */
	public boolean init(SignListener signListener)
	{
		if(!DevBase.getInstance().isInit())
		{
			if(signListener == null) return false;
			signListener.onSignInFail("ERROR_NOT_INIT", Common.getString(R.string.ids_not_init));
			return false;
		}

		m_signListener = signListener;

		return true;
	}

	/**
	 * Does nothing without a listener, so a cancel before init is silent.
	 */
	public void Cancel()
	{
		Log.d(TAG, "Sign is Canceled!");

		if(m_signListener == null) return;

		m_signListener.onSignInFail("ERROR_SIGN_CANCEL", Common.getString(R.string.ids_sign_cancel));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

	}

	public boolean signIn(SignListener signListener) {  return false; }
	public boolean linkIn(Long sid, SignListener signListener) {  Log.d(TAG, "SIGN BASE!"); return false; }
	public void signOut() {  }

	protected void onSignInSuccess()
	{
		// Saves the numeric code from toString, which getLastSignType parses back.
		Common.SavePreferenceData("LAST_SIGN_TYPE", m_signType.toString());

		DevBase.getInstance().initBilling();
		DevBase.getInstance().loadDeviceInfo();
	}

	public interface SignAuthWithServerListener
	{
		public void onLoadSuccess(SignResultData signResultData);
		public void onLoadFail(String error, String strDetail);
	}

	/**
	 * Forwards both outcomes straight to m_signListener, without the saving and loading done in
	 * onSignInSuccess.
	 */
	public void authWithServer()
	{
		authWithServer(new SignAuthWithServerListener()
		{
			@Override
			public void onLoadSuccess(SignResultData signResultData)
			{
				m_signListener.onSignInSuccess(signResultData);
			}

			@Override
			public void onLoadFail(String error, String strDetail)
			{
				m_signListener.onSignInFail(error, strDetail);
			}
		});
	}

	protected void authWithServer(SignAuthWithServerListener authListener)
	{

		Log.d(TAG, "Send to Server : LOGIN" + m_memberSID);
		m_clientinfo = DevBase.getInstance().getHashInfo();

		// isDeviceRooted returns false unless RECORD_ROOTING_DATA is "on", so details are sent
		// only when that config is enabled.
		if (RootDetection.isDeviceRooted())
		{
			m_checkDetails = RootDetection.getDetailString();
		}

		// Every value is sent as a string; a linkIn to member 42 through Apple sends m_strSignType
		// "2" and m_nLinkSID "42".
		Internet.getMainInstance().getContents(Internet.Packet("login").
				add("m_strSignType", m_signType.toString()).
				add("m_strAccountID", safeString(m_accountID)).
				add("m_strNickName", safeString(m_nickName)).
				add("m_strAccessToken", safeString(m_accessToken)).
				add("m_strPassword", safeString(m_password)).
				add("m_strClientInfo", safeString(m_clientinfo)).
				add("m_nLinkSID", Long.toString(m_memberSID)).
				add("m_strCheckDetails", m_checkDetails), new Internet.InternetListener()
		{
			@Override
			public <T> void onLoadSuccess(T data)
			{
                // The cast relies on SignData.class being passed to getContents; a reply missing
                // account or member makes the field copies below throw.
                SignData signData = (SignData) data;

				SignResultData signResultData = new SignResultData();
				signResultData.account_sid = signData.account.ac_sid;
				signResultData.member_state = signData.member.mb_state;
				signResultData.member_sid = signData.account.mb_sid;
				signResultData.access_token	= signData.member.access_token;
				signResultData.access_id	= signData.account.ac_id;
				signResultData.access_pw	= signData.account.ac_pw;
				signResultData.mb_logindate	= signData.member.mb_logindate;
				signResultData.cms_token = signData.member.cms_token;
				signResultData.is_new = signData.member.is_new;
				signResultData.last_server = signData.member.last_server;
				signResultData.last_area= signData.member.last_area;
				signResultData.country= signData.member.country;
				signResultData.extraInfo1= signData.member.extraInfo1;
				signResultData.extraInfo2= signData.member.extraInfo2;
				signResultData.extraInfo3= signData.member.extraInfo3;
				signResultData.notifych1 = signData.member.notifych1;
				signResultData.notifych2 = signData.member.notifych2;
				signResultData.notifych3 = signData.member.notifych3;

				Log.d(TAG, "MEMBER.LASTSERVER = " + signData.member.last_server);
				// user_name comes from m_nickName rather than the reply; sign_type comes from the
				// account's sn_code, where a non-number throws and an unknown number becomes None.
				signResultData.user_name	= m_nickName;
				signResultData.mb_tester = signData.member.mb_tester;
				signResultData.sign_type	= SignType.getType(signData.account.sn_code);

				// Storing m_SignInfo before the callbacks, all on the UI thread, lets
				// onSignInComplete and the listener see the new sign info.
				DevBase.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						DevBase.getInstance().m_SignInfo = signResultData;

						DevBase.getInstance().onSignInComplete();

						authListener.onLoadSuccess(signResultData);

						// A non-empty is_new text is shown as a toast after the listener has run.
						if(!signResultData.is_new.isEmpty())
							Common.ShowToast(signResultData.is_new);
					}
				});
			}

			@Override
			public void onLoadFail(String error, String errorDesc)
			{
				Log.e(TAG, "Sign:onLoadFail" + error);

				// These three codes show the maintenance message and skip authListener, so the
				// caller gets neither success nor failure.
				if(error.equals("ERROR_MAINTENANCE_ING") || error.equals("ERROR_MAINTENANCE_UPDATE") || error.equals("IDS_ERROR_KICKED_ACCOUNT"))
				{
					Log.d(TAG, errorDesc);

					Common.showMaintenanceMessage(errorDesc);
				}
				else
				{
					// 로그인 실패를 UI 스레드에서 리스너에 전달한다
					DevBase.getInstance().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							authListener.onLoadFail(error, errorDesc);
						}
					});
				}
			}
		}, SignData.class, true);
	}
}
