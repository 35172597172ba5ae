/*
 * Defines the sign-in contract for the provider classes. signIn starts a fresh login, linkIn
 * attaches a login to an existing member number, signOut clears it, and onActivityResult forwards
 * activity results to the provider. Results arrive asynchronously through SignListener, either as
 * a filled SignResultData or as an error code plus detail text. SignType maps each provider to a
 * fixed integer used both in the login packet and in saved preferences.
 */
package net.quadetec.devbase;

import android.content.Intent;

public interface Sign
{
//----------------------------------------------------------------------------------------------------------------
// 국가 코드 및 인증 결과
//----------------------------------------------------------------------------------------------------------------
    public final static String TAG = "DEVBASE:Sign:";

    /**
     * Defaults are empty strings and a zero-length buttons array rather than null.
     */
    public static class MaintenanceData
    {
        public String title = "";
        public String message = "";
        public ButtonData[] buttons = new ButtonData[0];
    }

    public static class ButtonData
    {
        public String msg = "";
        public String type = "";
        public String value = "";
        public String google = "";
        public String apple = "";
        public String one = "";
        public String strong = "";
    }

    public static class SignResultData
    {
        public String member_sid	= ""; // 멤버 넘버
        public String member_state	= ""; // 멤버 상태 코드
        public String account_sid	= ""; // account 넘버
        public String user_name		= ""; // 유저 별명

        public SignType sign_type	= SignType.None; // 인증방식
        public String access_token	= ""; // 인증 토큰
        public String access_id		= "";
        public String access_pw		= "";

        public String mb_tester = "";
        public String mb_logindate = "";
        public String cms_token   = ""; // cms token 정보

        public String is_new = ""; // 처음 로그인
        public String last_server = ""; //last server
        public String last_area = "";
        public String country = "";

        public String extraInfo1 = "";
        public String extraInfo2 = "";
        public String extraInfo3 = "";

        public String notifych1 = ""; //Notify Ch1
        public String notifych2 = ""; //Notify Ch2
        public String notifych3 = ""; //Notify Ch3

        /**
         * Throws NumberFormatException when member_sid is still the empty default or not a decimal
         * number; "1024" gives 1024L, while "" throws.
         */
        public long getMemberSID()
        {
            return Long.parseLong(member_sid);
        }
    };

//----------------------------------------------------------------------------------------------------------------
    void		onActivityResult(int requestCode, int resultCode, Intent data);

    boolean		signIn(SignListener signListener);
    boolean		linkIn(Long sid, SignListener signListener);
    void		signOut();

//----------------------------------------------------------------------------------------------------------------
// 로그인 결과 수신
//----------------------------------------------------------------------------------------------------------------
    public interface SignListener 
    {
    	void onSignInSuccess(SignResultData signResultData);
		void onSignInFail(String error, String strDetail);
    }

    public enum SignType
	{
		None (0),

		GOOGLE (1),
		APPLE (2),
		FACEBOOK (3),
		GAMECENTER (4),
		NAVER (5),
		HUAWEI (6),

		EMAIL (98),
		GUEST (99),

		DIRECT (100),
		DEEPLINK (101);

		private final int signTypeValue;

		SignType(final int value)
		{
			this.signTypeValue = value;
		}

		/**
		 * Unknown codes such as 7 fall back to None instead of throwing, so an unexpected saved
		 * value reads as no sign-in type.
		 */
		public static SignType getType(final int value)
		{
			switch(value)
			{
				case 0: return None;

				case 1: return GOOGLE;
				case 2: return APPLE;
				case 3: return FACEBOOK;
				case 4: return GAMECENTER;
				case 5: return NAVER;
				case 6: return HUAWEI;

				case 99: return GUEST;
				case 98: return EMAIL;
				case 100: return DIRECT;
				case 101: return DEEPLINK;

				default:
					return None;
			}
		}

		/**
		 * Integer.parseInt throws NumberFormatException for non-numeric text such as "", so only
		 * numeric strings reach the mapping.
		 */
		public static SignType getType(final String value)
		{
			return SignType.getType(Integer.parseInt(value));
		}

		public int getValue() { return signTypeValue; }
		/**
		 * toString yields the numeric code (EMAIL gives "98"), which is what gets saved and sent
		 * and what getType(String) reads back.
		 */
		public String toString() { return Integer.toString(signTypeValue); }
	};
}
