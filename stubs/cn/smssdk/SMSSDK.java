package cn.smssdk;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for SMSSDK (SMS verification service, not served). getVerificationCode issues a
 * 4-digit code for the phone instead of texting it; a run reads it from {@link #codes} (key
 * country + phone, e.g. "8613800000000"). submitVerificationCode checks the code. Every result
 * goes to the registered handlers on a worker thread, as the service's replies do.
 */
public class SMSSDK {
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

	/** Codes issued, by country + phone. */
	public static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	/** Registered handlers (the app's screens unregister theirs when destroyed; a test may clear this). */
	public static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
	private static final Random random = new Random();

	/**
	 * The app key and secret are ignored here and nothing is registered, while SMSSDK's initSDK
	 * uses them to register the app with its service before any code can be sent.
	 */
	public static void initSDK(Context context, String appKey, String appSecret) {
	}

	public static void registerEventHandler(EventHandler handler) {
		handlers.add(handler);
	}

	public static void getVerificationCode(String country, String phone) {
		codes.put(country + phone, String.format("%04d", random.nextInt(10000)));
		post(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		if (code.equals(codes.get(country + phone))) {
			codes.remove(country + phone);
			// On success the data here is the phone number as a String, while SMSSDK hands a
			// HashMap holding the country and the phone.
			post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, phone);
		} else {
			post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new IllegalStateException("verification code does not match"));
		}
	}

	private static void post(final int event, final int result, final Object data) {
		new Thread("SMSSDK") {
			@Override
			public void run() {
				for (EventHandler h : handlers) {
					h.afterEvent(event, result, data);
				}
			}
		}.start();
	}

	public static void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}
}
