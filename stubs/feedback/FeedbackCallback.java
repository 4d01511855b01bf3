package feedback;

/**
 * Part of the stand-in for the keyed app-state feedback library (see {@link FeedbackService}):
 * told when a send has ended, with 0 on success.
 */
public interface FeedbackCallback {
    void onSent(int resultCode, Throwable cause);
}
