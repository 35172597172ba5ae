/*
 * Signs in again through SignBase's server login, using the current member number as the account
 * ID and the last deep-link token as the access token. On success it saves the sign type.
 */
package net.quadetec.devbase;

import android.util.Log;

public class SignDeepLink extends SignBase implements Sign
{
	public SignDeepLink()
	{
		m_signType = SignType.DEEPLINK;
	}

	@Override
	public boolean signIn(final SignListener signListener)
	{
		if(!DevBase.getInstance().isInit())
		{
			if(signListener == null) return false;

			signListener.onSignInFail("ERROR_NOT_INIT", Common.getString(R.string.ids_not_init));
			return false;
		}

		Log.d(TAG, "SignDeepLink!");

		// Relies on m_SignInfo from an earlier sign-in; with the default empty member_sid, an
		// empty account ID is sent.
		m_accountID		= DevBase.getInstance().m_SignInfo.member_sid;
		m_accessToken	= DevBase.LAST_DEEPLINK_TOKEN;

		m_signListener = signListener;

		authWithServer(new SignAuthWithServerListener()
		{
			@Override
			public void onLoadFail(String error, String strDetail)
			{
				m_signListener.onSignInFail(error, strDetail);
			}

			@Override
			public void onLoadSuccess(SignResultData signResultData)
			{
				m_signListener.onSignInSuccess(signResultData);

				onSignInSuccess();
			}
		});

		// The returned value says nothing about the login; the outcome arrives only through the
		// listener.
		return false;
	}
}
