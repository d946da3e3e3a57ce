package mobi.oneway.sdk;

/** Hands a show error to the listener; posted to the UI thread through UiExecutor. */
class ErrorNotifier implements Runnable {
    private final OnewaySdkListener listener;
    private final OnewaySdkError error;
    private final String message;

    // The listener's onSdkError takes no placement id.
    ErrorNotifier(OnewaySdkListener listener, OnewaySdkError error, String message, String placementId) {
        this.listener = listener;
        this.error = error;
        this.message = message;
    }

    @Override
    public void run() {
        listener.onSdkError(error, message);
    }
}
