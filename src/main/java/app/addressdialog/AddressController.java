/*
 * Receives an address, tracks a locating flag, and handles cancel and tutorial requests.
 */
package app.addressdialog;

public interface AddressController {

    void setAddress(String address);
    void setLocating(boolean locating);
    boolean isLocating();
    void onCancel();
    void onShowTutorial();
}
