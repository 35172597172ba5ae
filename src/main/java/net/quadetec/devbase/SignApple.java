/*
 * Runs the Apple sign-in flow on top of SignBase's server login. When a LAST_APPLE_ID is stored,
 * startSignIn logs in again with the stored ID and password. Otherwise it opens SignAppleActivity
 * and waits. A token passed to SignInWithToken is split, and its body is decoded and parsed with
 * Gson to get the user id before it is sent to the server. On success the ID and any returned
 * password are stored for the next start. m_IngSignIn marks a browser sign-in in progress, so a
 * failed activity result cancels after a short delay unless a token cleared the flag first.
 */
package net.quadetec.devbase;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SignApple extends SignBase implements Sign
{
	public SignApple()
	{
		m_signType = Sign.SignType.APPLE;
	}

	private void SignInApplePasswd()
	{
		// 저장된 계정 정보를 불러온다
		String accessID = DevBase.getInstance().LoadUserData("LAST_APPLE_ID");
		String accessPW = DevBase.getInstance().LoadUserData("LAST_APPLE_PW");

		// A fixed marker is sent in place of an identity token on this stored-credential path.
		m_accessToken = "PASSWORD_MODE";

		// 저장된 계정으로 로그인한다
		m_accountID = accessID;
		m_password = accessPW;

		authWithServer(new SignAuthWithServerListener() {
			@Override
			public void onLoadFail(String error, String strDetail)
			{
				// A failed stored-credential login also calls signOut, which wipes the saved ID
				// and password so the next start falls back to the browser flow.
				m_signListener.onSignInFail(error, strDetail);
				signOut();
			}

			@Override
			public void onLoadSuccess(SignResultData signResultData) {
				Log.d(TAG, "onLoadSuccess");

				m_signListener.onSignInSuccess(signResultData);

				onSignInSuccess();
			}
		});
	}

	/**
	 * volatile because the flag is set on the calling thread, cleared in SignInWithToken and read
	 * by the delayed cancel task on a scheduler thread.
	 */
	private volatile boolean m_IngSignIn = false;

	private boolean startSignIn(SignListener signListener)
	{
		Log.d(TAG, "Start SignApple!");

		if (!init(signListener)) return false;

		String last_apple_id = DevBase.getInstance().LoadUserData("LAST_APPLE_ID");

		// Any stored value other than exactly "" takes the stored-credential path.
		if(!Objects.equals(last_apple_id, ""))
		{
			SignInApplePasswd();
		}
		else
		{
			m_IngSignIn = true;

			// Sign In
			Intent signInIntent = new Intent(DevBase.getInstance().m_activity, SignAppleActivity.class);
			// The request code 0 is not checked later; onActivityResult reacts only to resultCode.
			DevBase.getInstance().m_activity.startActivityForResult(signInIntent, 0);
		}

		return true;
	}

	public void SignInWithToken(String resultToken)
	{
		// Clearing the flag first stops a pending delayed cancel from firing once a token has
		// arrived.
		m_IngSignIn = false;

		if(m_signListener == null)
		{
			Log.e(TAG, "Apple sign listener is null. Ignore token callback.");
			return;
		}

		if (resultToken != null)
		{
			try
			{
				// JWT의 헤더와 본문을 디코딩한다
				String[] split_jwt = resultToken.split("\\.");
				// The token's parts are URL-safe Base64; a token with fewer than two dot-separated
				// parts throws here and ends in Cancel.
				String jwtHeaderStr = new String(Base64.decode(split_jwt[0], Base64.URL_SAFE), StandardCharsets.UTF_8);
				String jwtBodyStr = new String(Base64.decode(split_jwt[1], Base64.URL_SAFE), StandardCharsets.UTF_8);

				Gson gson = new Gson();
				AppleData appleData = gson.fromJson(jwtBodyStr, AppleData.class);

				String issuer = appleData.iss;
				String email = appleData.email;
				String appleUserId = appleData.sub;

				System.out.println("appleID: " + appleUserId);

				// The sub claim becomes the account ID, the raw token is sent as the access token,
				// and the password is cleared.
				m_accountID = appleUserId;
				m_accessToken = resultToken;
				m_password = "";
			}
			catch (Exception ex)
			{
				Log.w(TAG, "signInResult:" + ex.getMessage());
				Cancel();
				return;
			}
		}
		else
		{
			Log.w(TAG, "resultToken is Null");
			Cancel();
			return;
		}

		authWithServer(new SignAuthWithServerListener() {
			@Override
			public void onLoadFail(String error, String strDetail)
			{
				Log.d(TAG, "onLoadFail");

				m_signListener.onSignInFail(error, strDetail);
			}

			@Override
			public void onLoadSuccess(SignResultData signResultData) {
				Log.d(TAG, "onLoadSuccess");

				// Saving the ID makes the next startSignIn take the stored-credential path; the
				// password is saved only when the server returned a non-empty one.
				DevBase.getInstance().SaveUserData("LAST_APPLE_ID", m_accountID);

				if(!Objects.equals(signResultData.access_pw, ""))
					DevBase.getInstance().SaveUserData("LAST_APPLE_PW", signResultData.access_pw);

				m_signListener.onSignInSuccess(signResultData);

				onSignInSuccess();
			}
		});
	}

	@Override
	public boolean signIn(SignListener signListener)
	{
		// m_memberSID is sent as m_nLinkSID; zero here separates a plain sign-in from linkIn.
		m_memberSID = 0;
		return startSignIn(signListener);
	}

	@Override
	public boolean linkIn(Long sid, SignListener signListener)
	{
		Log.d(TAG, "linkIn Apple!");
		m_memberSID = sid;
		return startSignIn(signListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, Integer.toString(resultCode));

		// Only a failure result during a browser sign-in schedules a cancel; the 100 ms delay lets
		// a token that arrives just after the activity closes clear m_IngSignIn first, so Cancel
		// is skipped.
		if(m_IngSignIn && resultCode == SignAppleActivity.APPLE_SIGN_RESULT_FAIL )
		{
			ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

			Runnable task = new Runnable()
			{
				public void run()
				{
					if(m_IngSignIn)
					{
						m_IngSignIn = false;

						Log.d(TAG, "SignIn ing And cancel");

						Cancel();
					}
				}
			};

			worker.schedule(task, 100, TimeUnit.MILLISECONDS);
			worker.shutdown(); // the delayed cancel still runs, then the thread ends
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void signOut()
	{
		// Clearing both stored values forces the browser flow on the next sign-in.
		m_memberSID = 0;
		DevBase.getInstance().SaveUserData("LAST_APPLE_ID", "");
		DevBase.getInstance().SaveUserData("LAST_APPLE_PW", "");

		super.signOut();
	}

	static class AppleData
	{
		boolean nonce_supported;
		String sub;
		String c_hash;
		String email;
		String email_verified;
		String is_private_email;
		long auth_time;
		String iss;
		String aud;
		long exp;
		long iat;
	}
}
