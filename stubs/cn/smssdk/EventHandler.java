package cn.smssdk;

/**
 * Stand-in for SMSSDK's EventHandler (SMS verification SDK, not served): SMSSDK calls afterEvent
 * on a worker thread; when result is not SMSSDK.RESULT_COMPLETE, data is a Throwable.
 */
public abstract class EventHandler {
	/**
	 * SMSSDK's EventHandler also has beforeEvent, onRegister and onUnregister hooks, which this
	 * one lacks.
	 */
	public void afterEvent(int event, int result, Object data) {
	}
}
