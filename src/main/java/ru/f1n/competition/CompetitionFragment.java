/*
 * Sign-in screen for the competition: it collects a username, password and email, and opens
 * CompetitionActivity after a successful login or sign-up. Each button first writes the username
 * and password to default shared preferences. It then checks connectivity through
 * ConnectionDetector and either validates the input or shows a no-network alert. Validation marks
 * each bad field with an error and focuses the last one found, and only valid input reaches the
 * asynchronous login or sign-up call. The username is lowercased before either call. The progress
 * dialog is used only on the login path.
 */
package ru.f1n.competition;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.Locale;

import ru.f1n.ConnectionDetector;
import ru.f1n.R;
import ru.f1n.quotes.QuoteDialog;

public class CompetitionFragment extends Fragment {

    /**
     * Assigned in onCreateView and read by both click handlers and the prefill.
     */
    private SharedPreferences prefs;
    
    private Boolean isInternetPresent = false;
    /**
     * Built in onCreate, which runs before onCreateView, so it is ready when the buttons are first
     * clicked.
     */
    ConnectionDetector cd;

    private EditText LoginText;
    private EditText EmailText;
    private EditText PassText;
    /**
     * Created anew on every login attempt; the sign-up path never touches it.
     */
    private QuoteDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cd = new ConnectionDetector(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("Конкурс");

        View layoutView = inflater.inflate(R.layout.start_copmetition, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        LoginText = (EditText) layoutView.findViewById(R.id.etUsername);
        PassText = (EditText) layoutView.findViewById(R.id.etPassword);
        EmailText = (EditText) layoutView.findViewById(R.id.etEmail);
        
        // Prefills the fields from the values saved on the last button press, using the keys
        // exactly as spelled here.
        LoginText.setText(prefs.getString("copmetition_login", ""));
        PassText.setText(prefs.getString("copmetition_pass", ""));

        Button LoginB = (Button) layoutView.findViewById(R.id.btnLogin);
        LoginB.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.d("Competition", "Login");
                
                // commit writes synchronously before the network check, so the values persist even
                // when the device is offline or validation fails.
                SharedPreferences.Editor e = prefs.edit();
                e.putString("copmetition_login", LoginText.getText().toString());
                e.putString("copmetition_pass", PassText.getText().toString());
                e.commit();
                
                // Connectivity is checked on each click instead of once, so it reflects the state
                // at the moment of the press.
                isInternetPresent = cd.isConnectingToInternet();
                
                if (isInternetPresent) {
                	attemptLogin();
                } else {
                	showAlertDialog(getActivity(), "Нет сети", "Нет подключения к интернет.", false);
                }
                
            }
        });


        Button SignUpB = (Button) layoutView.findViewById(R.id.btnCreateAccount);
        SignUpB.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	Log.d("Competition", "SignUp");
                
                SharedPreferences.Editor e = prefs.edit();
                e.putString("copmetition_login", LoginText.getText().toString());
                e.putString("copmetition_pass", PassText.getText().toString());
                e.commit();
            	
                isInternetPresent = cd.isConnectingToInternet();
                
                if (isInternetPresent) {
                	createAccount();
                } else {
                    showAlertDialog(getActivity(), "Нет сети", "Нет подключения к интернет.", false);
                }
            }
        });


        return layoutView;
    }


    public void attemptLogin() {
    	
    	// Shown before validation, so the cancel branch below must dismiss it.
    	mProgressDialog = new QuoteDialog(getActivity());
        mProgressDialog.show();
    	
    	clearLoginErrors();

        String username = LoginText.getText().toString();
        String password = PassText.getText().toString();

        // The password is checked before the username, so when both are bad, focus lands on the
        // username; for example, an empty username and the password abc give two errors and focus
        // LoginText.
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
        	PassText.setError(getString(R.string.error_field_required));
            focusView = PassText;
            cancel = true;
        } else if (password.length() < 4) {
        	PassText.setError(getString(R.string.error_invalid_password));
            focusView = PassText;
            cancel = true;
        }

        if (TextUtils.isEmpty(username)) {
        	LoginText.setError(getString(R.string.error_field_required));
            focusView = LoginText;
            cancel = true;
        }

        if (cancel) {
        	mProgressDialog.dismiss();
            focusView.requestFocus();
        } else {
            // Lowercasing with the default locale matches what signUp stores, so the login name
            // matches the username that sign-up created.
            login(username.toLowerCase(Locale.getDefault()), password);
        }
    }

    /**
     * Both outcomes dismiss the dialog that attemptLogin showed before moving on.
     */
    private void login(String lowerCase, String password) {

        ParseUser.logInInBackground(lowerCase, password, new LogInCallback() {

            public void done(ParseUser user, com.parse.ParseException e) {
                if (e == null) {
                    mProgressDialog.dismiss();
                    loginSuccessful();
                } else {
                	mProgressDialog.dismiss();
                    loginUnSuccessful();
                }
            }
        });
    }

    /**
     * Opens the voting screen on top of this one; the fragment stays in the back stack.
     */
    protected void loginSuccessful() {
        Intent in = new Intent(getActivity(), CompetitionActivity.class);
        startActivity(in);
    }

    protected void loginUnSuccessful() {
        showAlertDialog(getActivity(), "Вход", "Неверное имя пользователя или пароль.", false);
    }

    private void clearLoginErrors() {
    	LoginText.setError(null);
        PassText.setError(null);
        EmailText.setError(null);
    }
    
    /**
     * The dialog is not cancelable, so only its OK button, whose handler adds nothing to the
     * default dismissal, closes it.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Checks the username, then the password, then the email, so focus goes to the last invalid
     * field; for example, a bad password together with an empty email focuses EmailText. No
     * progress dialog is shown on this path.
     */
    private void createAccount() {
        clearSignUpErrors();

        boolean cancel = false;
        View focusView = null;

        String username = LoginText.getText().toString();
        String password = PassText.getText().toString();
        String email = EmailText.getText().toString();

        if (TextUtils.isEmpty(username)) {
        	LoginText.setError(getString(R.string.error_field_required));
            focusView = LoginText;
            cancel = true;
        }

        if (TextUtils.isEmpty(password)) {
        	PassText.setError(getString(R.string.error_field_required));
            focusView = PassText;
            cancel = true;
        } else if (password.length() < 4) {
        	PassText.setError(getString(R.string.error_invalid_password));
            focusView = PassText;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
        	EmailText.setError(getString(R.string.error_field_required));
            focusView = EmailText;
            cancel = true;
        } else if (!email.contains("@")) {
        	EmailText.setError(getString(R.string.error_invalid_email));
            focusView = EmailText;
            cancel = true;
        }


        if (cancel) {
            focusView.requestFocus();
        } else {
            signUp(username.toLowerCase(Locale.getDefault()), email, password);
        }
    }

    /**
     * The username arrives lowercased, but the email is stored exactly as typed.
     */
    private void signUp(String mUsername, String mEmail, String mPassword) {
        ParseUser user = new ParseUser();
        user.setUsername(mUsername);
        user.setPassword(mPassword);
        user.setEmail(mEmail);

        user.signUpInBackground(new SignUpCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    Intent in = new Intent(getActivity(), CompetitionActivity.class);
                    startActivity(in);
                } else {
                	// A taken username and a taken email both map to the same message; any other
                	// failure shows the exception's own message.
                	signUpMsg(e.getCode() == ParseException.USERNAME_TAKEN || e.getCode() == ParseException.EMAIL_TAKEN
                			? "Пользователь с такими данными уже существует!" : e.getMessage());
                }
            }
        });
    }

    protected void signUpMsg(String msg) {
        Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the same three field errors as clearLoginErrors, so any marks left from an earlier
     * attempt on either path are removed.
     */
    private void clearSignUpErrors() {
    	EmailText.setError(null);
    	LoginText.setError(null);
    	PassText.setError(null);
    }

}
