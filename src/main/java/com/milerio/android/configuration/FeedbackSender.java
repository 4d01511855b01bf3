package com.milerio.android.configuration;

import android.content.Context;

import app.log.Logger2;
import feedback.FeedbackCallback;
import feedback.FeedbackEntry;
import feedback.FeedbackService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

/**
 * Collects feedback entries and sends them with the feedback service. You can use any of the following methods to register messages:
 * 
 * <pre>
 * <b>FeedbackSender.addFeedbackEntry(int, String, String, String)</b>
 * <b>FeedbackSender.addSimpleFeedback(String, String)</b>
 * <b>FeedbackSender.addFeedback(String, String, String)</b>
 * <b>FeedbackSender.clearFeedbacks()</b> {@code // to clear all the pending messages}
 * <b>FeedbackSender.getFeedbackCount()</b> {@code // returns the number of pending messages}
 * </pre>
 * 
 * Once you registered the entries you can send them by the following method:
 * 
 * <pre>
 * <b>FeedbackSender.sendFeedbacks()</b>
 * </pre>
 */
public class FeedbackSender implements FeedbackCallback {

    public enum SendStatus {
        NOT_SENT, PENDING, SUCCESS, ERROR
    };

    public final static Logger2 logger = AppConfigManager.logger;
    public final FeedbackService service;
    public final Collection<FeedbackEntry> entries;
    /**
     * Empty before any send and after a successful one. After a failure it holds the error text.
     */
    public String message;

    public FeedbackSender(Context context) {
        this.service = FeedbackService.getInstance(context.getApplicationContext());
        // A HashSet stores entries that are equal by FeedbackEntry.equals/hashCode only once, and
        // keeps no order.
        this.entries = new HashSet<FeedbackEntry>();
        SendStatus sent = SendStatus.NOT_SENT;
        this.message = "";
    }

    @Override
    public void onSent(int resultCode, Throwable cause) {
        // resultCode 0 means success. Any other code builds a message, e.g. code 3 gives "Error on
        // Feedback. Error Code: 3." with the cause's text, if any, appended directly after the
        // dot.
        if (resultCode == 0) {
            logger.debug("-- Feedback successfully sent.", resultCode);
            this.message = "";
            SendStatus sent = SendStatus.SUCCESS;
        } else {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            this.message = String.format(Locale.US, "Error on Feedback. Error Code: %d.", resultCode);
            if (cause != null) {
                this.message += cause.getLocalizedMessage();
            }
            logger.logThrowable(this.message, cause);
            SendStatus sent = SendStatus.ERROR;
        }
    }

    /**
     * Convenience method when you use a title and a (short) text and no detailed description.
     * 
     * @param title Title of this diagnostic message
     * @param text Detailed message to submit to the developer, for example, the exception stack trace, etc.
     */
    public void addSimpleFeedback(String title, String text) {
        addFeedback(title, text, null);
    }

    /**
     * Convenience method when you have both a short and full description to add to the feedback.
     * 
     * @param title Title of this diagnostic message
     * @param text Detailed message to submit to the developer, for example, the exception stack trace, etc.
     * @param detail A few lines of explanation to describe this feedback at a slightly higher level (no technical details, though).
     */
    public void addFeedback(String title, String text, String detail) {
        // addFeedback() and addSimpleFeedback() always use type 1.
        addFeedbackEntry(1, title, text, detail);
    }

    /**
     * Based on the type, title and text, create an entry and store it in the registry of entries.
     * 
     * @param type Type of the feedback entry
     * @param title Simple title of the feedback
     * @param text Information to the developer
     * @param detail (optional) In case you need to add longer description to help the developer understand the problem. If you pass null it will be ignored.
     */
    public final void addFeedbackEntry(int type, String title, String text, String detail) {
        FeedbackEntry.Builder builder = FeedbackEntry.builder().setTitle(title).setType(type).setText(text);
        // A null detail is not passed to the builder.
        if (detail != null) {
            builder.setDetail(detail);
        }
        this.entries.add(builder.build());
    }

    /**
     * Clears all the previously registered feedback messages.
     */
    public void clearFeedbacks() {
        this.entries.clear();
    }

    /**
     * Number of feedback messages.
     */
    public int getFeedbackCount() {
        return this.entries.size();
    }

    /**
     * Sends a copy of the registered feedback messages; the result is reported to {@link #onSent(int, Throwable)}. The messages stay in the queue.
     */
    public void sendFeedbacks() {

        SendStatus sent = SendStatus.PENDING;

        // A copy is sent, so entries added or cleared while the service sends do not change what
        // is sent. Entries are not removed afterwards, so calling this again resends them.
        this.service.send(new HashSet<FeedbackEntry>(this.entries), this);
    }
}
