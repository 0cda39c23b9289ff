/*
 * Turns FlapClient's success or failure callback into one Observer event whose sender is the
 * manager. Success carries SUCCEEDED and no data, and a failure carries its message as data.
 */
package flipboard.service;

import flipboard.toolbox.Observer;

/** Passes an UpdateAccountRequest's result to an Observer as (manager, ResultStatus, message). */
public class UpdateObserverAdapter implements FlapClient.UpdateCallback {
    private final FlipboardManager manager;
    private final Observer observer;

    public UpdateObserverAdapter(FlipboardManager manager, Observer observer) {
        this.manager = manager;
        this.observer = observer;
    }

    @Override
    public void success() {
        observer.onEvent(manager, FlipboardManager.ResultStatus.SUCCEEDED, null);
    }

    @Override
    public void failure(String message) {
        // A null message picks FAILED and any other picks FAILED_WITH_MESSAGE, so observers can
        // tell whether data holds text.
        observer.onEvent(manager, message != null ? FlipboardManager.ResultStatus.FAILED_WITH_MESSAGE : FlipboardManager.ResultStatus.FAILED, message);
    }
}
