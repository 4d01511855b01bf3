package feedback;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the keyed app-state feedback library, which no registry here serves: it reports
 * the app's states to the device's management server, which is not rebuilt. The states that were
 * sent are kept here, where that server would read them, and each send ends in success.
 */
public final class FeedbackService {

    private static FeedbackService instance;

    /** The states of the last send, as the management server would hold them */
    public final List<FeedbackEntry> sent = new ArrayList<>();

    public static synchronized FeedbackService getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackService();
        }
        return instance;
    }

    public void send(Collection<FeedbackEntry> entries, FeedbackCallback callback) {
        synchronized (sent) {
            sent.clear();
            sent.addAll(entries);
        }
        callback.onSent(0, null);
    }
}
