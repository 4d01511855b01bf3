package feedback;

/**
 * Part of the stand-in for the keyed app-state feedback library (see {@link FeedbackService}):
 * one state that the app reports, built with {@link #builder()}.
 */
public final class FeedbackEntry {

    public final int type;
    public final String title;
    public final String text;
    public final String detail;

    FeedbackEntry(Builder builder) {
        this.type = builder.type;
        this.title = builder.title;
        this.text = builder.text;
        this.detail = builder.detail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        int type;
        String title;
        String text;
        String detail;

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setDetail(String detail) {
            this.detail = detail;
            return this;
        }

        public FeedbackEntry build() {
            return new FeedbackEntry(this);
        }
    }
}
