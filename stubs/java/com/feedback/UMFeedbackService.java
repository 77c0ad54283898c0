// Stand-in for the feedback SDK (com.feedback.UMFeedbackService): there is no feedback server
// here, so no reply ever arrives to be notified of.
package com.feedback;

import android.content.Context;

public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}
