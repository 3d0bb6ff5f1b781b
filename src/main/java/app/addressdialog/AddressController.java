package app.addressdialog;

/**
 * Host callbacks. This interface sets no threading rule for callers.
 */
public interface AddressController {

    void notifyChanged();
    void showMessage(final String message);
    void setBusy(boolean state);
    void refresh();
    boolean isActive();
}
