/*
 * Shows a dialog where the user enters an address, either in one field or as street, city, state
 * and zip, or picks one of the saved addresses; the user can also ask for a location lookup,
 * cancel, or open a tutorial. Each action ends by passing a string to
 * AddressController.setAddress, or by calling onCancel or onShowTutorial, and most actions then
 * dismiss the dialog. onCreateView inflates one of two layouts depending on
 * AppSettings.singleLineAddress, binds progress views that live in the hosting activity, and then
 * calls setupAddressViews, which fills the fields from SharedPreferences and wires the click
 * listeners. When AppSettings.animateButtons is set, a click goes through pulseView, which posts a
 * delayed message to the main-thread handler, and the handler performs the action. The listeners
 * and the handler call controller without a null check, so setController is expected to run before
 * the dialog is shown.
 */
package app.addressdialog;

import android.animation.ValueAnimator;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import config.AppSettings;

import com.fenvetia.terksignalfinder.R;
import com.fenvetia.terksignalfinder.TutorialActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressDialogFragment extends DialogFragment {

  /**
   * Tag that the handler and the listeners pass to AppSettings.log.
   */
  private static final String TAG = "BasicDialogFragment";

  // DialogFragment
  private static boolean showCancel;
  /**
   * Static, so a value set through setCurrentAddress is shared by every instance of this dialog.
   */
  private static String currentAddress = "";
  /**
   * Layout inflated in onCreateView; all views that belong to the dialog itself are looked up in
   * it.
   */
  private View rootView;

  /**
   * Bound only in the single-line layout; the four fields below are bound only in the multi-field
   * layout, so the set that is not inflated stays null.
   */
  private EditText singleAddressField;
  private EditText streetField;
  private EditText cityField;
  private EditText stateField;
  private EditText zipcodeField;
  /**
   * These TextViews act as the dialog's buttons.
   */
  private TextView locationButton;
  private TextView okButton;
  private View spareView;
  private TextView cancelButton;
  private TextView helpButton;
  private TextView currentLocationCheckBox;

  /**
   * Receives every result: the address string, the locating flag, cancel and tutorial notices.
   */
  private AddressController controller;
  /**
   * These four views are found in the hosting activity's layout, not in the dialog, and they show
   * progress while the address is being resolved.
   */
  private LinearLayout initLayout;
  private TextView initText;
  private ProgressBar initProgress;
  private TextView initProgressText;
  /**
   * Set by postMessage and cleared at the end of handleMessage; while it is true, further posts
   * are dropped.
   */
  private boolean busy;
  /**
   * Chooses the OK branch: when true, OK is blocked while a lookup is running and nothing is
   * saved; when false, the multi-field address may be saved to preferences.
   */
  private boolean singleLineMode;
  // Message
  private final int MSG_LOCATION = 0; //show location
  private final int MSG_SELECT_SAVED = 1; //select from saved address
  private final int MSG_CLOSE = 2; // close dialog
  private final int MSG_OK = 3; // ok dialog
  /**
   * handleMessage switches on the literal values 0 to 4, so these constants must stay in step with
   * its cases.
   */
  private final int MSG_TUTORIAL = 4;
  // Save Address
  private final String prefsName = "RCA_SHARED_DATA";
  /**
   * Saved-address keys are this prefix plus a 1-based index, so slot 0 reads "RCA_ADDRESS_1".
   */
  private final String addressKeyPrefix = "RCA_ADDRESS_";
  /**
   * These four keys hold the fields of the last multi-field address, written on OK when
   * AppSettings.savePreviousAddress is set.
   */
  private final String streetKey = "RCA_PRE_ADDR_STREET";
  private final String cityKey = "RCA_PRE_ADDR_CITY";
  private final String stateKey = "RCA_PRE_ADDR_STATE";
  private final String zipcodeKey = "RCA_PRE_ADDR_ZIPCODE";
  /**
   * Strings read from preferences in setupAddressViews; its size bounds every loop over
   * savedAddrTexts.
   */
  private ArrayList savedAddresses;

  private TextView savedAddrText1;
  private TextView savedAddrText2;
  private TextView savedAddrText3;
  private TextView savedAddrText4;
  private TextView savedAddrText5;
  /**
   * The array copies the fields' values at construction, which are null at that point;
   * setupAddressViews fills only the first savedAddresses.size() slots.
   */
  private TextView[] savedAddrTexts= {
      savedAddrText1, savedAddrText2, savedAddrText3, savedAddrText4, savedAddrText5
  };
  /**
   * Index of the tapped saved address for the animated path, where -1 means none; it travels to
   * the handler as arg1.
   */
  private int selectedIndex = -1;
  /**
   * Parallel to savedAddrTexts: position i holds the view for preference key suffix i + 1.
   */
  private int[] savedAddrIds = {
      R.id.save_addr_1, R.id.save_addr_2, R.id.save_addr_3, R.id.save_addr_4, R.id.save_addr_5,
  };
  /**
   * Lets the first focus gain on a street or city field pass without hiding the saved addresses.
   */
  private boolean firstFocus;
  private View savedAddrSpare1;
  private View savedAddrSpare2;
  private View savedAddrSpare3;
  private View savedAddrSpare4;
  private View savedAddrSpare5;
  /**
   * Divider views paired by index with savedAddrTexts; like that array, they start null.
   */
  private View[] savedAddrSpareViews = {
      savedAddrSpare1, savedAddrSpare2,
      savedAddrSpare3, savedAddrSpare4,
      savedAddrSpare5,
  };
  private int[] savedAddrSpareIds = {
      R.id.save_addr_spare_1,
      R.id.save_addr_spare_2,
      R.id.save_addr_spare_3,
      R.id.save_addr_spare_4,
      R.id.save_addr_spare_5,
  };
  /**
   * Bound only when AppSettings.existAddressUsingSpinner is set.
   */
  private Spinner addressSpinner;

  // Constructor
  public AddressDialogFragment() {
    // The first focus event is skipped, and no message is pending.
    firstFocus = true;
    busy = false;
  }

  // Briefly enlarges the tapped text, then posts the message stored in its tag.
  private void pulseView(final View view) {
    // findViewById on a view with that view's own id returns the view itself, so textView is the
    // tapped view.
    final TextView textView = (TextView) view.findViewById(view.getId());
    textView.setEnabled(false);
    final float baseSize = textView.getTextSize();
    // hold message
    final int msg = ((Integer) textView.getTag()).intValue();

    // Counts 0 to 20 in 200 ms, then repeats once in reverse (mode 2), so the text grows by up to
    // 20 px and shrinks back over 400 ms.
    ValueAnimator money1AnimateIn =
        ValueAnimator.ofInt(0, 20);
    money1AnimateIn.setDuration(200L);
    money1AnimateIn.setRepeatCount(1);
    money1AnimateIn.setRepeatMode(2);
    money1AnimateIn.setInterpolator(new LinearInterpolator());
    money1AnimateIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator anim) {
        int modifier = ((Integer) anim.getAnimatedValue()).intValue();
        // Pixel units match getTextSize, which returns pixels; using scaled units here would
        // change the base size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize + modifier);
      }
    });

    money1AnimateIn.start();
    // The action runs 300 ms later, while the text is shrinking back; selectedIndex is attached
    // only when msg is MSG_SELECT_SAVED.
    postMessage(msg, selectedIndex, 300);
    // start() returns at once, so the view is enabled again right away; repeated taps are held
    // back only by the busy check in postMessage.
    textView.setEnabled(true);
  }

  /**
   * Bound to the main looper, so delayed messages change views on the UI thread.
   */
  final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 0: // show location
          // Same steps as the non-animated location click: show progress and disable the
          // activity's addrButton.
          initText.setText(R.string.show_align);
          initText.setVisibility(View.VISIBLE);
          initProgress.setVisibility(View.VISIBLE);
          initProgressText.setVisibility(View.VISIBLE);
          ((Button) (AddressDialogFragment.this.getActivity().findViewById(R.id.addrButton))).setEnabled(false);
          // When a lookup is already running, the progress stays visible and the dialog stays
          // open; in multi-field mode an empty address is passed, which leaves the lookup to
          // location.
          if (!AddressDialogFragment.this.controller.isLocating()) {
            AddressDialogFragment.this.controller.setLocating(true);
            AddressDialogFragment.this.controller.setAddress(AppSettings.singleLineAddress ? singleAddressField.getText().toString() : "");
            AddressDialogFragment.this.dismiss();
          }
          break;
        case 1: // select from saved address.
          // Looks the progress views up again in the activity before using them.
          AddressDialogFragment.this.initText = (TextView) (AddressDialogFragment.this.getActivity().findViewById(R.id.init_view_text));
          AddressDialogFragment.this.initProgress = (ProgressBar) (AddressDialogFragment.this.getActivity().findViewById(R.id.init_view_progress));
          AddressDialogFragment.this.initProgressText = (TextView) (AddressDialogFragment.this.getActivity().findViewById(R.id.init_view_progress_text));
          AddressDialogFragment.this.initText.setText(R.string.show_align);
          AddressDialogFragment.this.initText.setVisibility(View.VISIBLE);
          AddressDialogFragment.this.initProgress.setVisibility(View.VISIBLE);
          AddressDialogFragment.this.initProgressText.setVisibility(View.VISIBLE);
          ((Button) (AddressDialogFragment.this.getActivity().findViewById(R.id.addrButton))).setEnabled(false);
          int index = msg.arg1;
          // -1 means the tapped view matched none of savedAddrIds; the progress is then shown, but
          // the dialog stays open.
          if (index != -1) {
            AppSettings.log(TAG, "set address = " + AddressDialogFragment.this.savedAddrTexts[index].getText().toString());
            // The address sent is the text shown on the tapped row, not the entry in
            // savedAddresses.
            AddressDialogFragment.this.controller.setAddress(AddressDialogFragment.this.savedAddrTexts[index].getText().toString());
            AddressDialogFragment.this.dismiss();
          }
          break;
        case 2: // cancel
          // Hides the progress overlay and shows actionLayout again, undoing the visibility that
          // onCreateView set.
          AddressDialogFragment.this.initLayout.setVisibility(View.INVISIBLE);
          LinearLayout actionLayout = (LinearLayout) AddressDialogFragment.this.getActivity().findViewById(R.id.actionLayout);
          actionLayout.setVisibility(View.VISIBLE);
          AddressDialogFragment.this.controller.onCancel();
          AddressDialogFragment.this.dismiss();
          break;
        case 3: // ok
          // Mirrors the non-animated OK listener in setupAddressViews; changes must be made in
          // both places.
          if (singleLineMode) {
            // The break skips the dismiss below, so the dialog stays open while a lookup is
            // running.
            if (AddressDialogFragment.this.controller.isLocating()) {
              break;
            }

            AddressDialogFragment.this.controller.setLocating(true);
            if (!AppSettings.singleLineAddress) {
              // Fields are joined with bare commas: "1 Main St", "Springfield", "IL", "62701"
              // becomes "1 Main St,Springfield,IL,62701", and four empty fields give ",,,".
              String addr = AddressDialogFragment.this.streetField.getText().toString()
                  + ","
                  + AddressDialogFragment.this.cityField.getText().toString()
                  + ","
                  + AddressDialogFragment.this.stateField.getText().toString()
                  + ","
                  + AddressDialogFragment.this.zipcodeField.getText().toString();
              AddressDialogFragment.this.controller.setAddress(addr);
            } else {
              AddressDialogFragment.this.controller.setAddress(singleAddressField.getText().toString());
            }

          } else {
            String fullAddress;
            if (!AppSettings.singleLineAddress) {
              String addr = AddressDialogFragment.this.streetField.getText().toString()
                  + ","
                  + AddressDialogFragment.this.cityField.getText().toString()
                  + ","
                  + AddressDialogFragment.this.stateField.getText().toString()
                  + ","
                  + AddressDialogFragment.this.zipcodeField.getText().toString();
              fullAddress = addr;
              AppSettings.log(TAG, "Full Address = " + fullAddress);
              // Each field goes through its own edit and synchronous commit, four writes in all;
              // the non-animated path writes all four in one commit.
              if (AppSettings.savePreviousAddress) {
                // Save address.
                SharedPreferences prefs =
                    (SharedPreferences)
                        AddressDialogFragment.this.getActivity()
                            .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                prefs.edit()
                .putString(streetKey, streetField.getText().toString())
                .commit();
                prefs.edit()
                .putString(cityKey, cityField.getText().toString())
                .commit();
                prefs.edit()
                .putString(stateKey, stateField.getText().toString())
                .commit();
                prefs.edit()
                .putString(zipcodeKey, zipcodeField.getText().toString())
                .commit();
              }
              AddressDialogFragment.this.controller.setAddress(addr);
            } else {
              AddressDialogFragment.this.controller.setAddress(singleAddressField.getText().toString());
            }
          }

          // Reached on every OK path except the locating break above.
          AddressDialogFragment.this.dismiss();
          break;
        case 4:
          // The controller is told first, then TutorialActivity starts; the dialog stays open.
          AddressDialogFragment.this.controller.onShowTutorial();
          AddressDialogFragment.this.openTutorial();
          break;
        default:
          break;
      }
      // Cleared after every message, unknown codes included, so the next tap can post again.
      busy = false;
    }
  };

  /**
   * Builds five rows, "Address 0" to "Address 4", each under the key "addr" that the spinner's
   * SimpleAdapter maps to R.id.address; they are fixed labels, not the saved addresses.
   */
  private List buildAddressList() {
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    for (int i = 0; i < 5; i++) {
      Map<String, String> m = new HashMap<String, String>();
      m.put("addr", "Address " + i);
      data.add(m);
    }
    return data;
  }

  /**
   * Starts TutorialActivity with an explicit class set against the application context.
   */
  private void openTutorial() {
    Intent intent = new Intent();
    intent.setClass(getActivity().getApplicationContext(), TutorialActivity.class);
    startActivity(intent);
  }

  /**
   * Called on focus changes of the street and city fields, which share one firstFocus flag: the
   * first gain of focus on either field is ignored, each later gain hides every shown saved row,
   * and loss of focus does nothing. Rows come back only when setupAddressViews runs again.
   */
  private void hideSavedAddresses(boolean hasFocus) {
    if (hasFocus) {
      if (firstFocus) {
        firstFocus = false;
      } else {
        AppSettings.log(TAG, "hidden_save_address");
        // Bounded by savedAddresses.size() so that only the slots filled in setupAddressViews are
        // touched.
        int savedSize = savedAddresses.size();
        for (int i = 0; i < savedSize; i++) {
          savedAddrTexts[i].setVisibility(View.GONE);
          savedAddrSpareViews[i].setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Drops the request while busy, so at most one message is pending; busy stays true until
   * handleMessage finishes. The index goes into arg1 only for MSG_SELECT_SAVED.
   */
  private void postMessage(int msgId, int index, int delay) {
    if (busy) return;
    busy = true;
    Message msg = new Message();
    msg.what = msgId;
    if (msgId == MSG_SELECT_SAVED) msg.arg1 = index;
    handler.sendMessageDelayed(msg, delay);
  }

  /**
   * Writes a static flag that setupAddressViews reads, so the flag must be set before the view is
   * created.
   */
  public void setShowCancel(boolean value) {
    showCancel = value;
  }

  public void setController(AddressController controller) {
    this.controller = controller;
  }

  /**
   * Writes the static currentAddress, which every instance shares.
   */
  public void setCurrentAddress(String addres) {
    this.currentAddress = addres;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    AppSettings.log("MainActivity", "[BasicDialogFragment] onCreateView");

    // Sets the dialog title; getDialog() is non-null when the fragment is shown as a dialog.
    getDialog().setTitle("Setup Antenna");

    // The layout follows AppSettings.singleLineAddress, and only that layout's fields are bound;
    // setupAddressViews and the handler branch on the same flag.
    if (AppSettings.singleLineAddress) {
      rootView = inflater.inflate(R.layout.fragment_dialog, container, false);
      singleAddressField = (EditText) rootView.findViewById(R.id.id_addr);
    } else {
      rootView = inflater.inflate(R.layout.fragment_dialog_new, container, false);
      streetField = (EditText) rootView.findViewById(R.id.mAddr_street);
      cityField = (EditText) rootView.findViewById(R.id.mAddr_city);
      stateField = (EditText) rootView.findViewById(R.id.mAddr_state);
      zipcodeField = (EditText) rootView.findViewById(R.id.mAddr_zipcode);
    }

    // Fills the spinner with the placeholder rows from buildAddressList; its selection listener is
    // empty, so picking a row has no effect.
    if (AppSettings.existAddressUsingSpinner) {
      AppSettings.log(TAG, "EXIST_ADDRESS_USING_SPINNER");
      addressSpinner = (Spinner) rootView.findViewById(R.id.addr_spinner);
      addressSpinner.setVisibility(View.VISIBLE);
      AppSettings.log(TAG, "1");
      SimpleAdapter adapter =
          new SimpleAdapter(
              getActivity().getApplicationContext(),
              buildAddressList(),
              R.layout.addr_spinner,
              new String[] {"addr"},
              new int[] {R.id.address});
      addressSpinner.setAdapter(adapter);
      AppSettings.log(TAG, "2");
      AppSettings.log(TAG, "3");

      addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
          });
    }

    // Initialize views.
    locationButton = (TextView) rootView.findViewById(R.id.locationTextBtn);
    okButton = (TextView) rootView.findViewById(R.id.okTextBtn);
    spareView = (View) rootView.findViewById(R.id.id_spare1);
    cancelButton = (TextView) rootView.findViewById(R.id.id_cancel);
    helpButton = (TextView) rootView.findViewById(R.id.id_help);
    // The view is cast to CheckBox and stored as a TextView.
    currentLocationCheckBox = (CheckBox) rootView.findViewById(R.id.idCurrentLocation);

    // Initialize views.
    initLayout = (LinearLayout) this.getActivity().findViewById(R.id.init_view);
    // These ids must exist in the activity's layout; initLayout is made visible while its text and
    // progress stay hidden until an action starts.
    initText = (TextView) this.getActivity().findViewById(R.id.init_view_text);
    initProgress = (ProgressBar) this.getActivity().findViewById(R.id.init_view_progress);
    initProgressText = (TextView) this.getActivity().findViewById(R.id.init_view_progress_text);
    initLayout.setVisibility(View.VISIBLE);
    initText.setVisibility(View.INVISIBLE);
    initProgress.setVisibility(View.INVISIBLE);
    initProgressText.setVisibility(View.INVISIBLE);

    // Must run after the buttons and progress views above are bound, because it attaches listeners
    // to them.
    setupAddressViews();

    return rootView;
  }

  /**
   * Loads the initial field values, resets the locating flag, builds the saved-address rows from
   * preferences, and attaches the listeners for location, saved rows, OK, cancel and help.
   */
  public void setupAddressViews() {
    // Set up views.
    SharedPreferences prefs =
        (SharedPreferences) this.getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    String loadedStreet = "";
    String loadedCity = "";
    String loadedState = "";
    String loadedZipcode = "";
    String loadedSingle = "";
    // Test values take precedence over saved ones; the test zipcode stays empty, and the
    // single-line field is filled only from loadedSingle, which preferences never supply.
    if (AppSettings.useTestAddress) {
      loadedStreet = "100 Sample Road";
      loadedCity = "Sampleville";
      loadedState = "ZZ";
      loadedSingle = "200 Example Lane Testville, ZZ 00000";
    } else if (AppSettings.savePreviousAddress) {
      // Load saved address.
      loadedStreet = prefs.getString(streetKey, "");
      loadedCity = prefs.getString(cityKey, "");
      loadedState = prefs.getString(stateKey, "");
      loadedZipcode = prefs.getString(zipcodeKey, "");
    }

    // Resets the flag so this dialog can start a new lookup; any exception, such as a
    // NullPointerException when no controller is set, is only logged.
    try {
      controller.setLocating(false);
    } catch (Exception e) {
      AppSettings.log(TAG, "try catch error!");
    }
    if (AppSettings.singleLineAddress) {
      singleAddressField.setText(loadedSingle);
      // Places the cursor after the preset text.
      singleAddressField.setSelection(loadedSingle.length());
      singleAddressField.requestFocus();
    } else {
      streetField.setText(loadedStreet);
      cityField.setText(loadedCity);
      stateField.setText(loadedState);
      zipcodeField.setText(loadedZipcode);
    }
    // These listeners go on streetField and cityField, which exist only in the multi-field layout.
    if (AppSettings.hideSavedOnFocus && !AppSettings.singleLineAddress) {
      streetField.setOnFocusChangeListener(
          new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              hideSavedAddresses(hasFocus);
            }
          });

      cityField.setOnFocusChangeListener(
          new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
              hideSavedAddresses(hasFocus);
            }
          });
    }
    locationButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The animated path defers the action to handler case 0 through the view's tag; the
            // other path runs the same steps at once.
            if (AppSettings.animateButtons) {
              v.setTag(Integer.valueOf(MSG_LOCATION));
              pulseView(v);
            } else {
              initText.setText(R.string.show_align);
              initText.setVisibility(View.VISIBLE);
              initProgress.setVisibility(View.VISIBLE);
              initProgressText.setVisibility(View.VISIBLE);
              ((Button) (AddressDialogFragment.this.getActivity().findViewById(R.id.addrButton))).setEnabled(false);
              if (!AddressDialogFragment.this.controller.isLocating()) {
                AddressDialogFragment.this.controller.setLocating(true);
                AddressDialogFragment.this.controller.setAddress(AppSettings.singleLineAddress ? singleAddressField.getText().toString() : "");
                AddressDialogFragment.this.dismiss();
              }
            }
          }
        });

    // Saved addresses.
    int ACTUALLY_SHOWN_SAVED_ADDR = AppSettings.maxSavedAddresses;
    // The list is reused across calls and cleared, so rows never pile up from an earlier setup.
    if (savedAddresses == null) savedAddresses = new ArrayList<String> ();
    else savedAddresses.clear();

    // Reads keys RCA_ADDRESS_1 up to the configured count and stops at the first empty or missing
    // one: with keys 1 and 2 set and key 3 empty, only two rows appear even if key 4 is set.
    for (int i = 0; i < ACTUALLY_SHOWN_SAVED_ADDR; i++) {
      String savedAddress = prefs.getString(addressKeyPrefix + (i + 1), "");
      if (savedAddress.equals("")) {
        break;
      }
      savedAddresses.add(savedAddress);
    }
    int savedSize = savedAddresses.size();
    if (savedSize > 0) {
      for (int i = 0; i < savedSize; i++) {
        // Only the slots needed are bound from rootView; the remaining slots stay null, and their
        // views keep the visibility set in the layout.
        savedAddrTexts[i] = (TextView) rootView.findViewById(savedAddrIds[i]);
        savedAddrSpareViews[i] = rootView.findViewById(savedAddrSpareIds[i]);
        savedAddrTexts[i].setText((String) savedAddresses.get(i));
        savedAddrTexts[i].setVisibility(View.VISIBLE);
        savedAddrSpareViews[i].setVisibility(View.VISIBLE);
        savedAddrTexts[i].setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (AppSettings.animateButtons) {
                  // Finds the tapped row's position by matching its id against savedAddrIds, then
                  // lets the handler act after the pulse.
                  int length = AddressDialogFragment.this.savedAddrIds.length;
                  AddressDialogFragment.this.selectedIndex = -1;
                  for (int i = 0; i < length; i++) {
                    if (v.getId() == AddressDialogFragment.this.savedAddrIds[i]) {
                      AddressDialogFragment.this.selectedIndex = i;
                      break;
                    }
                  }
                  v.setTag(Integer.valueOf(MSG_SELECT_SAVED));
                  pulseView(v);
                } else {
                  initText.setText(R.string.show_align);
                  initText.setVisibility(View.VISIBLE);
                  initProgress.setVisibility(View.VISIBLE);
                  initProgressText.setVisibility(View.VISIBLE);
                  ((Button) (AddressDialogFragment.this.getActivity().findViewById(R.id.addrButton))).setEnabled(false);
                  // The non-animated path resolves the index the same way and sets the address
                  // straight away.
                  int index = -1;
                  int length = AddressDialogFragment.this.savedAddrIds.length;
                  for (int i = 0; i < length; i++) {
                    if (v.getId() == AddressDialogFragment.this.savedAddrIds[i]) {
                      index = i;
                      break;
                    }
                  }
                  if (index != -1) {
                    AppSettings.log(TAG, "set address = " + savedAddrTexts[index].getText().toString());
                    AddressDialogFragment.this.controller.setAddress(AddressDialogFragment.this.savedAddrTexts[index].getText().toString());
                    AddressDialogFragment.this.dismiss();
                  }
                }
              }
            });
      }
    }

    okButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AppSettings.log(TAG, "mOkTextView.setOnClickListener");
            // The animated path shows the progress and disables addrButton before the pulse,
            // because handler case 3 does not do so itself.
            if (AppSettings.animateButtons) {
              initText.setText(R.string.show_align);
              initText.setVisibility(View.VISIBLE);
              initProgress.setVisibility(View.VISIBLE);
              initProgressText.setVisibility(View.VISIBLE);
              ((Button) (AddressDialogFragment.this.getActivity().findViewById(R.id.addrButton))).setEnabled(false);
              v.setTag(Integer.valueOf(MSG_OK));
              pulseView(v);
            } else {
              initText.setText(R.string.show_align);
              initText.setVisibility(View.VISIBLE);
              initProgress.setVisibility(View.VISIBLE);
              initProgressText.setVisibility(View.VISIBLE);
              ((Button) (AddressDialogFragment.this.getActivity().findViewById(R.id.addrButton))).setEnabled(false);
              if (singleLineMode) {
                if (AddressDialogFragment.this.controller.isLocating()) {
                  // Returns with the progress shown and the dialog open while a lookup is already
                  // running.
                  return;
                }
                AddressDialogFragment.this.controller.setLocating(true);
                if (!AppSettings.singleLineAddress) {
                  String addr = AddressDialogFragment.this.streetField.getText().toString()
                      + ","
                      + AddressDialogFragment.this.cityField.getText().toString()
                      + ","
                      + AddressDialogFragment.this.stateField.getText().toString()
                      + ","
                      + AddressDialogFragment.this.zipcodeField.getText().toString();
                  AddressDialogFragment.this.controller.setAddress(addr);
                } else {
                  AddressDialogFragment.this.controller.setAddress(singleAddressField.getText().toString());
                }

              } else {

                String fullAddress;
                if (!AppSettings.singleLineAddress) {
                  String addr = AddressDialogFragment.this.streetField.getText().toString()
                      + ","
                      + AddressDialogFragment.this.cityField.getText().toString()
                      + ","
                      + AddressDialogFragment.this.stateField.getText().toString()
                      + ","
                      + AddressDialogFragment.this.zipcodeField.getText().toString();
                  fullAddress = addr;
                  AppSettings.log(TAG, "Full Address = " + fullAddress);
                  if (AppSettings.savePreviousAddress) {
                    // All four fields go through one editor and a single synchronous commit.
                    AddressDialogFragment.this.getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                        .putString(streetKey, streetField.getText().toString())
                        .putString(cityKey, cityField.getText().toString())
                        .putString(stateKey, stateField.getText().toString())
                        .putString(zipcodeKey, zipcodeField.getText().toString())
                        .commit();
                  }
                  AddressDialogFragment.this.controller.setAddress(addr);
                } else {
                  AddressDialogFragment.this.controller.setAddress(singleAddressField.getText().toString());
                }
              }

              AddressDialogFragment.this.dismiss();
            }
          }
        });
    // Cancel and its divider appear only when setShowCancel(true) was called before setup;
    // otherwise both are removed from the layout with GONE.
    if (showCancel) {
      cancelButton.setVisibility(View.VISIBLE);
      spareView.setVisibility(View.VISIBLE);
      cancelButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (AppSettings.animateButtons) {
                v.setTag(Integer.valueOf(MSG_CLOSE));
                pulseView(v);
              } else {
                initLayout.setVisibility(View.INVISIBLE);
                LinearLayout actionLayout = (LinearLayout) AddressDialogFragment.this.getActivity().findViewById(R.id.actionLayout);
                actionLayout.setVisibility(View.VISIBLE);
                AddressDialogFragment.this.controller.onCancel();
                AddressDialogFragment.this.dismiss();
              }
            }
          });
    } else {
      cancelButton.setVisibility(View.GONE);
      spareView.setVisibility(View.GONE);
    }
    // Help opens the tutorial, through handler case 4 when animated; the non-animated path skips
    // controller.onShowTutorial.
    helpButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (AppSettings.animateButtons) {
              v.setTag(Integer.valueOf(MSG_TUTORIAL));
              pulseView(v);
            } else {
              openTutorial();
            }
          }
        });
  }
}
