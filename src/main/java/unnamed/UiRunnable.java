/* Kind 1: cancels the toast last shown. */
package unnamed;

public final class UiRunnable implements Runnable {
    public final UiController ui;
    public final int kind;

    public UiRunnable(UiController ui, int kind) {
        this.ui = ui;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) {
            Errors.noBranchMatched();
        }
        // Only a recorded toast is cancelled, and clearing the field makes a second run do
        // nothing.
        if (ui.toast != null) {
            ui.toast.cancel();
            ui.toast = null;
        }
    }
}
