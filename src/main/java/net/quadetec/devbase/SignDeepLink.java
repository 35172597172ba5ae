package net.quadetec.devbase;

import android.util.Log;

public class SignDeepLink extends SignBase implements Sign
{
	public SignDeepLink()
	{
		m_signType = SignType.DEEPLINK;
	}

	@Override
	public boolean signIn(final SignListener SignListener)
	{
		if(!DevBase.getInstance().isInit())
		{
			if(SignListener == null) return false;

			SignListener.onSignInFail("ERROR_NOT_INIT", Common.getString(R.string.ids_not_init));
			return false;
		}

		Log.d(TAG, "SignDeepLink!");

		m_accountID		= DevBase.getInstance().m_SignInfo.member_sid;
		m_accessToken	= DevBase.LAST_DEEPLINK_TOKEN;

		m_signListener = SignListener;

		authWithServer(new SignAuthWithServerListener()
		{
			@Override
			public void onLoadFail(String error, String strDetail)
			{
				m_signListener.onSignInFail(error, strDetail);
			}

			@Override
			public void onLoadSuccess(SignResultData SignResultData)
			{
				m_signListener.onSignInSuccess(SignResultData);

				onSignInSuccess();
			}
		});

		return false;
	}
}
