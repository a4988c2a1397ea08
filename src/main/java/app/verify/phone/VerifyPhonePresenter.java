/*
 * Drives a phone verification in three steps: fetch an image captcha, send its answer with the
 * phone number so an SMS code is sent, then submit that code. The steps share state: captchaTicket
 * from the captcha step goes into the code request, and ticket from the code request goes into
 * verification, so requestCaptcha, requestCode and verifyCode must run in that order. Every
 * callback returns early once the view is detached. Phone numbers are sent as country code,
 * hyphen, local number.
 */
package app.verify.phone;

import app.service.request.RequestTask;

import android.text.TextUtils;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.AcquireCodeRes;
import com.transsion.xuanniao.account.model.data.CaptchaRes;
import com.transsion.xuanniao.account.model.data.CountryData;
import com.transsion.xuanniao.account.model.data.VerifyCodeReq;
import com.transsion.xuanniao.account.model.data.VerifyCodeRes;
import com.transsion.xuanniao.account.verify.view.VerifyPhoneActivity;

import app.account.api.ApiUrls;
import app.account.http.ApiCallback;
import app.account.timer.CountdownTimer;
import app.account.prefs.AccountPrefs;

public class VerifyPhonePresenter extends BasePresenter<VerifyPhoneView> {
	/**
	 * At most one timer is kept here; startCountdown cancels the old one before replacing it.
	 */
	public CountdownTimer countdown;
	/**
	 * Null until a captcha fetch succeeds; each later fetch overwrites it.
	 */
	public String         captchaTicket;
	/**
	 * Set only when a code request succeeds, so verifyCode sends null if none has.
	 */
	public String         ticket;
	public RequestTask requester = new RequestTask("RESET_PASSWORD");
	/**
	 * Filled lazily by getCountryCode or getDialCode; an empty lookup result is retried on the
	 * next call.
	 */
	public String                      countryCode;

	public void requestCaptcha() {
		requester.fetchCaptcha(getActivity(), new ApiCallback(getActivity(), CaptchaRes.class) {
			@Override
			public void retry() {
				if ( !isViewAttached() ) {
					return;
				}
				requestCaptcha();
			}

			@Override
			public void onFailure(BaseData baseData, String msg) {
				if ( !isViewAttached() ) {
					return;
				}
				getActivity().hideLoading();
				// Captcha requests are blocked until the end time sent by the server
				if ( baseData.code == 400407 ) {
					// Without errorExtend the limit is neither stored nor counted down, though
					// onCaptchaFailed below still fires.
					if ( baseData.errorExtend != null ) {
						AccountPrefs prefs = AccountPrefs.getInstance(getActivity());
						long endTime = baseData.errorExtend.getEndTime();
						prefs.edit();
						// Persisted so the limit can outlast this presenter.
						prefs.editor.putLong("key_captcha_limit_reset_pwd", endTime);
						prefs.apply();
						startCountdown(baseData.errorExtend.getEndTime());
					}
				} else {
					super.onFailure(baseData, msg);
				}
				// Reached for every failure, including the limit case above.
				view.onCaptchaFailed();
			}

			@Override
			public void onSuccess(int code, Object result, String msg) {
				CaptchaRes data = (CaptchaRes) result;
				if ( !isViewAttached() ) {
					return;
				}
				getActivity().hideLoading();
				captchaTicket = data.getCaptchaTicket();
				view.showCaptcha(ApiUrls.decodeBase64(data.getCaptchaBase64()));
			}
		});
	}

	public void startCountdown(long endTime) {
		// An end time 30000 ms ahead gives a 30000 ms countdown; a past end time gives delay <= 0,
		// so no timer starts and any running one is left alone.
		long delay = endTime - System.currentTimeMillis();
		if ( delay > 0 ) {
			if ( countdown != null ) {
				countdown.cancel();
			}
			countdown = new CountdownTimer(new CountdownTimer.CountdownCallback() {
				@Override
				public void onTick(long time) {
					if ( !isViewAttached() ) {
						return;
					}
					view.onCountdown(true, time);
				}

				@Override
				public void onFinish() {
					if ( !isViewAttached() ) {
						return;
					}
					view.onCountdown(false, 0);
				}
			});
			// Must be set before start so the timer runs for the remaining time.
			countdown.duration = delay;
			countdown.start();
		}
	}

	public void requestCode() {
		getActivity().showLoading(getActivity().getString(R.string.xn_loading));
		AcquireCodeReq request = new AcquireCodeReq();
		request.setCaptchaCode(view.getCaptchaCode());
		request.setCaptchaTicket(captchaTicket);
		// A country code of 44 and a phone of 7000000000 are sent as "44-7000000000".
		request.setPhone(getCountryCode() + '-' + view.getPhone());
		requester.submit(getActivity(), request, new ApiCallback(getActivity(), AcquireCodeRes.class) {
			@Override
			public void retry() {
				if ( !isViewAttached() ) {
					return;
				}
				requestCode();
			}

			@Override
			public void onFailure(BaseData baseData, String msg) {
				if ( !isViewAttached() ) {
					return;
				}
				getActivity().hideLoading();
				int code = baseData.code;
				// The two SMS limit codes keep the current captcha; every other failure branch
				// below fetches a new one.
				if ( code == 400408 ) {
					view.onSmsLimitReached();
				} else if ( code == 400409 ) {
					view.onIpSmsLimitReached();
				} else if ( code == 400100 ) {
					view.onCaptchaError();
					requestCaptcha();
				} else if ( code == 400000 ) {
					// The same 400000 code shows an account notice when logged in, and a phone
					// error otherwise.
					AccountPrefs prefs = AccountPrefs.getInstance(getActivity());
					if ( prefs.isLoggedIn() ) {
						view.showAccountNotice();
					} else {
						view.showPhoneError(true);
					}
					requestCaptcha();
				} else {
					super.onFailure(baseData, msg);
					requestCaptcha();
				}
			}

			@Override
			public void onSuccess(int code, Object result, String msg) {
				AcquireCodeRes data = (AcquireCodeRes) result;
				if ( !isViewAttached() ) {
					return;
				}
				getActivity().hideLoading();
				view.onCodeSent();
				ticket = data.getTicket();
				// Clears any phone error left by an earlier 400000 failure.
				view.showPhoneError(false);
			}
		});
	}

	public void verifyCode() {
		getActivity().showLoading(getActivity().getString(R.string.xn_loading_verify_account));
		VerifyCodeReq request = new VerifyCodeReq();
		request.setPhone(getCountryCode() + '-' + view.getPhone());
		request.setTicket(ticket);
		request.setVerificationCode(view.getVerificationCode());
		try {
			requester.submit(getActivity(), request, new ApiCallback(getActivity(), VerifyCodeRes.class) {
				@Override
				public void retry() {
					if ( !isViewAttached() ) {
						return;
					}
					verifyCode();
				}

				@Override
				public void onFailure(BaseData baseData, String msg) {
					if ( !isViewAttached() ) {
						return;
					}
					getActivity().hideLoading();
					// A wrong SMS code only reports the error; no new captcha is fetched.
					if ( baseData.code == 400100 ) {
						view.onVerifyCodeError();
					} else {
						super.onFailure(baseData, msg);
					}
				}

				@Override
				public void onSuccess(int code, Object result, String msg) {
					if ( !isViewAttached() ) {
						return;
					}
					view.onVerified();
				}
			});
		} catch ( Exception e ) {
			// Catches only exceptions thrown while submitting, not failures delivered to the
			// callback.
			e.printStackTrace();
			getActivity().hideLoading();
			getActivity().showToast(getActivity().getString(R.string.xn_net_unavailable));
		}
	}


	public String getCountryCode() {
		if ( TextUtils.isEmpty(countryCode) ) {
			countryCode = CountryData.getCountryCode(view.getHostContext());
		}
		return countryCode;
	}

	public String getDialCode() {
		if ( TextUtils.isEmpty(countryCode) ) {
			countryCode = CountryData.getCountryCode(view.getHostContext());
		}
		// An empty or null code is returned unchanged; otherwise "44" becomes "+44".
		return TextUtils.isEmpty(countryCode) ? countryCode : "+" + countryCode;
	}

	public final VerifyPhoneActivity getActivity() {
		// The view's host context must be a VerifyPhoneActivity, or this cast throws
		// ClassCastException.
		return (VerifyPhoneActivity) view.getHostContext();
	}
}
