/*
 * Login screen that lets the user through to the main screens only after checking an email and a
 * device model. On start it goes straight to the next screen when stored preferences already hold
 * the required values. Otherwise a click runs validateInput, which checks the email format and
 * then matches the model against either a bundled string array or a list downloaded on a worker
 * thread. The downloaded text comes back to modelsHandler on the main looper, which may post a
 * JSON record through postSubscription, and that outcome reaches subsidHandler. Both handlers save
 * the inputs and open the tutorial or main screen on success, and they share one lazily built
 * dialog that shows either progress or an error.
 */
package com.fenvetia.terksignalfinder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import config.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class LoginActivity extends AppCompatActivity {
    /**
     * Input views looked up in onCreate; the handlers read them again when saving preferences or
     * building the JSON body.
     */
    EditText mailInput;
    EditText modelInput;
    Spinner modelSpinner;
    Button loginButton;
    CheckBox acceptCheck;
    /**
     * Views inside the dialog layout, found once when showDialog first builds the dialog; they
     * stay null until then.
     */
    private ProgressBar progressBar;
    private TextView messageView;
    private Button confirmButton;
    private LinearLayout progressLayout;
    private LinearLayout confirmLayout;

    /**
     * Preference file and keys holding the last accepted email and model; onCreate reads them to
     * skip this screen.
     */
    private final String prefsName = "RCA_SHARED_DATA";
    private final String emailKey = "rca_email";
    private final String modelKey = "rca_model";
    /**
     * Newline-separated model list fetched in validateInput when the bundled list is not used.
     */
    private final String modelsUrl = "https://files.example/models/models.txt";
    /**
     * Endpoint that receives the JSON login record from postSubscription.
     */
    private final String subsidUrl = "https://api.example/prod/subsid";
    public final static Pattern EMAIL_PATTERN = Pattern.compile("^[\\w+-]+(\\.[\\w+-]+)*@([\\w-]+\\.){1,5}[a-zA-Z]{2,}$");

    ArrayAdapter modelAdapter = null;

    private String unusedText = "";
    /**
     * Switches for optional behaviour, read in onCreate, validateInput, onLoginClicked and the
     * handlers.
     */
    private boolean useModelSpinner = false;
    private boolean useAcceptCheck = false;
    private boolean autoLogin = false;
    private boolean toastOnly = false;
    private boolean skipPrefsSave = false;
    private boolean skipMailCheck = false;
    private boolean useLocalModels = false;

    /**
     * Receives the downloaded list text on the main thread, so it can touch views and the dialog.
     * The dialog is already non-null here because validateInput showed the progress dialog before
     * starting the download.
     */
    Handler modelsHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String res = msg.getData().getString("value");
            boolean find = false;

            // The download thread sends an empty string after any I/O exception, so this branch
            // covers network failures as well as an empty file.
            if(res.equals("")) {
                showDialog(getString(R.string.loginErrorModelNoData));
                return;
            }

            // String.split drops trailing empty entries. The loops below start at index 1, so the
            // first line of the list is never compared.
            String[] model = res.split("\n");
            int lenModel = model.length;

            String input = modelInput.getText().toString();
            // With prefix matching, an input of four or more characters needs only to share its
            // first four characters with an entry. For example, input Abcd-9 gives abcd, which
            // matches entry abcd100. A shorter input must equal an entry, ignoring case.
            if(AppSettings.matchModelPrefix) {
                if(input.length() >= 4) {
                    // Only the first four characters are compared. A list entry shorter than four
                    // characters never matches.
                    String inputModel = input.toLowerCase().substring(0, 4);
                    for (int i = 1; i < lenModel; i++) {
                        if (model[i].toLowerCase().startsWith(inputModel)) {
                            find = true;
                            break;
                        }
                    }
                } else {
                    for (int i = 1; i < lenModel; i++) {
                        if (input.toLowerCase().equals(model[i].toLowerCase())) {
                            find = true;
                            break;
                        }
                    }
                }
            } else {
                // Otherwise an entry matches when it is a case-insensitive prefix of a longer
                // input, or equal to an input of the same or shorter length. For example, entry
                // xy100 matches input XY100PRO (first five characters compared) and input xy100,
                // but not xy10. A blank interior line has length zero, so it matches any non-empty
                // input.
                for (int i = 1; i < lenModel; i++) {
                    int pos = input.length();
                    if (pos > model[i].length()) {
                        if (input.toLowerCase().substring(0, model[i].length()).equals(model[i].toLowerCase())) {
                            find = true;
                            break;
                        }
                    } else {
                        if (input.toLowerCase().equals(model[i].toLowerCase())) {
                            find = true;
                            break;
                        }
                    }
                }
            }

            // Normal mode: a match either reports the login first or saves and navigates directly;
            // a mismatch shows the error dialog and leaves this screen open.
            if(!toastOnly) {
                if (find) {
                    // When reporting is on, saving and navigation wait for subsidHandler, so they
                    // happen only after the POST answers with status 200.
                    if (AppSettings.reportSubscription) {
                        postSubscription();
                    } else {
                        if (dialog.isShowing()) dialog.dismiss();
                        if (!skipPrefsSave) {
                            // commit writes the preferences synchronously before navigation; on a
                            // later launch, onCreate reads these keys to skip login.
                            getSharedPreferences(prefsName, 0).edit()
                                    .putString(emailKey, mailInput.getText().toString())
                                    .putString(modelKey, modelInput.getText().toString()).commit();
                        }
                        if (AppSettings.showTutorial) openTutorial(); else openMain();
                    }
                } else {
                    showDialog(getString(R.string.loginErrorModelDismatch));
                }
            } else {
                // Toast mode only reports the result; nothing is saved and the screen stays open.
                if (find) {
                    Toast.makeText(LoginActivity.this, "Login Success !!", Toast.LENGTH_LONG).show();
                    if (dialog.isShowing()) dialog.dismiss();
                } else {
                    showDialog(getString(R.string.loginErrorModelDismatch));
                }
            }
        }
    };

    /**
     * Receives the POST outcome as msg.what from the OkHttp callbacks, which run off the main
     * thread; sending through this handler moves the dialog and navigation work onto the main
     * looper.
     */
    Handler subsidHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 0: request succeeded, 1: server answered with an error code or the request failed
            switch(msg.what) {
                // Mirrors the success path of modelsHandler. Any non-200 reply or failed request
                // only closes the dialog, with no error shown.
                case 0:
                    if (dialog.isShowing()) dialog.dismiss();
                    if (!skipPrefsSave) {
                        getSharedPreferences(prefsName, 0).edit()
                                .putString(emailKey, mailInput.getText().toString())
                                .putString(modelKey, modelInput.getText().toString()).commit();
                    }
                    if (AppSettings.showTutorial) openTutorial(); else openMain();
                    break;
                case 1:
                    if (dialog.isShowing()) dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One dialog reused for progress and errors; it is created on the first showDialog call and
     * kept for the activity's life.
     */
    Dialog dialog = null;

    /**
     * Builds the dialog once, then picks its mode by comparing the text with the show_align
     * string. That exact text shows only the progress section; any other text is shown as a
     * message with a confirm button.
     */
    private void showDialog(String text) {
        if(dialog == null) {
            dialog = new Dialog(LoginActivity.this);
            dialog.setContentView(R.layout.login_dialog);
            messageView = dialog.findViewById(R.id.message);
            confirmButton = dialog.findViewById(R.id.btConfirm);
            progressBar = dialog.findViewById(R.id.login_progress);
            progressLayout = dialog.findViewById(R.id.progress_ll);
            confirmLayout = dialog.findViewById(R.id.confirm_ll);
        }

        // Dismissing first lets a new message replace the progress dialog before show is called
        // again.
        if(dialog.isShowing()) {
            dialog.dismiss();
        }

        if(text.equals(getString(R.string.show_align))) {
            progressLayout.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);

            messageView.setText(text);
            // The listener is set again on each call and only dismisses, so the user stays on this
            // screen to correct the input.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Opens the prepare screen or the main screen according to AppSettings.usePrepareScreen, and
     * finishes this activity so Back does not return to login.
     */
    private void openMain(){
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, AppSettings.usePrepareScreen ? PrepareActivity.class : MainActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Same as openMain, but the target is the tutorial screen.
     */
    private void openTutorial() {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, TutorialActivity.class);
        startActivity(intent);

        finish();
    }

    public static boolean isValidEmail(String email) {
        Matcher matcher = EMAIL_PATTERN.matcher(email);
        // matches() requires the whole string to fit the pattern, so any trailing text after a
        // valid address fails.
        return matcher.matches();
    }

    /**
     * Returns true only for autoLogin or a local-list match. The remote check starts a download
     * and returns false at once, and modelsHandler handles the outcome later, so a false return
     * does not by itself mean the input was rejected.
     */
    private boolean validateInput(String email, String model) {
        String msg;

        if(autoLogin) {
            return true;
        }

        // The email must be present unless email is optional or the mail check is skipped.
        if(!AppSettings.emailOptional && !skipMailCheck && email.equals("")) {
            msg = getString(R.string.loginErrorMailEmpty);
            showDialog(msg);
            return false;
        }

        // When email is optional, only a non-empty email is format-checked; otherwise every email
        // is checked unless skipMailCheck is set.
        if (AppSettings.emailOptional ? !email.equals("") && !skipMailCheck && !isValidEmail(email) : !skipMailCheck && !isValidEmail(email)) {
            msg = getString(R.string.loginErrorMailFormat);
            showDialog(msg);
            return false;
        }

        if(model.equals("")) {
            msg = getString(R.string.loginErrorModelEmpty);
            showDialog(msg);
            return false;
        }

        // Bundled list: a case-insensitive exact match against R.array.models_array; the first
        // match saves both values and succeeds.
        if(useLocalModels) {
            String models[] = getResources().getStringArray(R.array.models_array);
            for(String var : models) {
                if(model.toLowerCase().equals(var.toLowerCase())) {
                    if(!skipPrefsSave) {
                        getSharedPreferences(prefsName, 0).edit()
                                .putString(emailKey, email)
                                .putString(modelKey, model).commit();
                    }
                    return true;
                }
            }

            msg = getString(R.string.loginErrorModelDismatch);

            showDialog(msg);
            return false;
        } else {
            // Progress is shown before the worker starts, so the dialog exists when modelsHandler
            // later dismisses or replaces it.
            showDialog(getString(R.string.show_align));

            // A one-element array lets the anonymous thread assign the connection while the
            // captured local stays final.
            final HttpsURLConnection[] connection = {null};
            // Network I/O runs on a separate thread because Android does not allow it on the main
            // thread; the text is then handed to modelsHandler.
            new Thread() {
                @Override
                public void run() {
                    String res = "";
                    StringBuffer buffer = new StringBuffer("");
                    BufferedReader reader = null;
                    try {
                        URL url = new URL(modelsUrl);
                        connection[0] = (HttpsURLConnection) url.openConnection();
                        // The later setRequestMethod call replaces this one, so the request is
                        // sent as a GET.
                        connection[0].setRequestMethod("HEAD");
                        connection[0].setRequestProperty("User-Agent", "");
                        connection[0].setRequestMethod("GET");
                        connection[0].setDoInput(true);

                        if (connection[0].getResponseCode() != HttpsURLConnection.HTTP_OK) {
                            connection[0].disconnect();
                            Log.d("LoginActivity", "File can't found !!");
                        }

                        InputStream is = connection[0].getInputStream();
                        reader = new BufferedReader(new InputStreamReader(is));

                        String line = null;

                        // Each line is joined back with a newline so modelsHandler can split the
                        // text into entries again.
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                            buffer.append("\n");
                        }

                        res = buffer.toString();
                    } catch (SocketTimeoutException exception) {
                        Log.d("LoginActivity", "SocketTimeoutException");
                    } catch (IOException e) {
                        Log.d("LoginActivity", "IOException");
                    } finally {
                        // Disconnecting in finally releases the connection on both the success and
                        // the exception paths.
                        if (connection[0] != null) {
                            connection[0].disconnect();
                        }
                    }
                    // The result is posted after both success and I/O failure, so the progress
                    // dialog gets replaced in either case.
                    Message message = new Message();
                    Bundle b = new Bundle();
                    b.putString("value", res);
                    message.setData(b);
                    modelsHandler.sendMessage(message);
                }
            }.start();
        }

        return false;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Queries the network types with indices 0 and 1; the connecting state also counts as
        // connected. The result is ignored in onCreate, where it only serves to show the toast.
        // A device without one of the radios (a Wi-Fi-only tablet) has no info for its type.
        NetworkInfo mobileInfo = cm.getNetworkInfo(0);
        NetworkInfo wifiInfo = cm.getNetworkInfo(1);
        NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
        NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState();
        if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING || wifi == NetworkInfo.State.CONNECTING || wifi == NetworkInfo.State.CONNECTED) {
            return true;
        } else if (mobile == NetworkInfo.State.DISCONNECTED || wifi == NetworkInfo.State.DISCONNECTED) {
            Toast.makeText(this, " Not Connected ", Toast.LENGTH_LONG).show();
            return false;
        }
        return false;
    }

    // Escapes a value for use inside a JSON string literal
    private static String jsonEscape(String value) {
        String quoted = JSONObject.quote(value);
        // JSONObject.quote wraps the escaped value in double quotes, and the substring drops them;
        // for example a"b comes back as a\"b, ready to sit between the quotes added by
        // postSubscription.
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Sends a login record to subsidUrl and routes the result to subsidHandler: 0 for an HTTP 200
     * reply; 1 for any other status, a failed call or an exception while building the request. It
     * runs on its own thread and then enqueues the OkHttp call asynchronously.
     */
    private void postSubscription() {
        new Thread(){
            @Override
            public void run(){
                try {
                    OkHttpClient client = new OkHttpClient();
                    MediaType t = MediaType.parse("application/json; charset=utf-8");

                    PackageInfo info = null;
                    try {
                        info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String json;
                    // An optional email left empty is sent as the literal na. The model is
                    // upper-cased, and both strings are escaped. The timestamp is in whole
                    // seconds; for example, 12345 ms gives 12.
                    if(AppSettings.emailOptional && mailInput.getText().toString().equals("")) {
                        json =  "{" +
                                "\"email\":\"na\"," +
                                "\"model\":\"" + jsonEscape(modelInput.getText().toString().toUpperCase()) + "\"," +
                                "\"timestamp\":" + System.currentTimeMillis() / 1000 + "," +
                                "\"ver\":\"Android " + info.versionName + "\"" +
                                "}";
                    } else {
                        json =  "{" +
                                "\"email\":\"" + jsonEscape(mailInput.getText().toString()) + "\"," +
                                "\"model\":\"" + jsonEscape(modelInput.getText().toString().toUpperCase()) + "\"," +
                                "\"timestamp\":" + System.currentTimeMillis() / 1000 + "," +
                                "\"ver\":\"Android " + info.versionName + "\"" +
                                "}";
                    }

                    RequestBody body = RequestBody.create(t, json);

                    Request request = new Request.Builder().url(subsidUrl).post(body).build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request call, IOException e) {
                            AppSettings.log("LoginActivity", "Request fail !!");
                            subsidHandler.sendEmptyMessage(1);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            // The body is read once here for logging; string() consumes the
                            // response stream.
                            final String res = response.body().string();

                            AppSettings.log("LoginActivity", "Response code : " + response.code());
                            AppSettings.log("LoginActivity", "Response message : " + response.message());
                            AppSettings.log("LoginActivity", "Response body : " + res);

                            // Only a 200 status counts as success. A network failure is reported as
                            // an error (1) in onFailure.
                            if(200 == response.code()) {
                                subsidHandler.sendEmptyMessage(0);
                            } else {
                                subsidHandler.sendEmptyMessage(1);
                            }
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                    subsidHandler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * In the remote-list path validateInput returns false, so navigation here happens only for
     * autoLogin or a local-list match; otherwise modelsHandler and subsidHandler finish the flow.
     */
    private void onLoginClicked() {
        String email = mailInput.getText().toString();
        String model = modelInput.getText().toString();

        boolean check = validateInput(email, model);
        if(autoLogin) openMain();

        if(!toastOnly) {
            if (check) openMain();
        } else {
            // Toast mode reports success here only for the bundled list, since the remote path
            // shows its toast from modelsHandler.
            if(useLocalModels) {
                if (check)
                    Toast.makeText(this, "Login Success !!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saved values skip this screen: with an optional email only a stored model is needed,
     * otherwise both are. The early return skips view setup because openMain finishes the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if(AppSettings.fullScreen) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Mode 0 is MODE_PRIVATE, the same mode used by the writes in the handlers and in
        // validateInput.
        String email = getSharedPreferences(prefsName, 0).getString(emailKey, "");
        String model = getSharedPreferences(prefsName, 0).getString(modelKey, "");

        if(AppSettings.emailOptional) {
            if(!model.equals("")) {
                openMain();
                return;
            }
        } else {
            if(!(email.equals("") || model.equals(""))) {
                openMain();
                return;
            }
        }

        mailInput = findViewById(R.id.loginMail);
        modelInput = findViewById(R.id.loginModel);

        // The spinner is filled from the same array used for local matching, with selection
        // listeners that take no action.
        if(useModelSpinner) {
            modelSpinner = findViewById(R.id.spinModel);
            modelAdapter = ArrayAdapter.createFromResource(this, R.array.models_array, R.layout.dropdown_model_item);
            modelAdapter.setDropDownViewResource(R.layout.dropdown_model_styly);
            modelSpinner.setAdapter(modelAdapter);
            modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        loginButton = findViewById(R.id.loginBtn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoginClicked();
            }
        });

        // With the accept box enabled, login stays disabled until the box is checked, and
        // unchecking it disables login again.
        if(useAcceptCheck) {
            acceptCheck = findViewById(R.id.loginCheck);
            acceptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    loginButton.setEnabled(isChecked);
                }
            });
            loginButton.setEnabled(false);
        }

        isNetworkConnected();
    }
}
