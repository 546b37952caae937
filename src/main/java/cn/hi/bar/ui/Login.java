/*
 * Drives the sign-in screen: it reads an id and password into the static User fields, blocks the
 * attempt when either is missing, stores the user through LocalAccessor, and sends the login
 * through the inherited statusListener. doLogin shows a progress dialog, prepares the socket
 * client, and starts the listener thread once. It hands this activity in as the login callback
 * while a timer thread waits 15 seconds. The answer ends in action, which opens Contacts on
 * success or posts an alert; if the dialog is still up when the timer fires, timeOut detaches the
 * callback and posts a timeout alert. No network, or a login call that throws, ends in handler
 * instead.
 */
package cn.hi.bar.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.hi.bar.R;
import cn.hi.bar.api.LocalAccessor;
import cn.hi.bar.api.StatusListener;
import cn.hi.bar.model.ContactStatus;
import cn.hi.bar.model.User;
import cn.hi.bar.util.CheckUtils;

import java.util.concurrent.TimeUnit;

public class Login extends BaseActivity implements StatusListener.LoginListener {
    private static final String LOG_TAG = "Login";

    private Button loginButton;
    
    private Button getIDButton;

    private EditText username;

    private EditText password;

    private ProgressDialog progressDialog = null;
    
    private User user;

    // Counts the login attempts, so a timer only times out the attempt that started it.
    private volatile int attempts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        ContactStatus.loginStatus = true;
        // The id and password live in static User fields shared by every User instance, so what
        // those fields hold is what updateUser and login see; only user.flag is read from this
        // instance here, to decide whether the form is refilled.
        user = LocalAccessor.getInstance(this).getUser();
        username = (EditText) findViewById(R.id.login_username);
        password = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_btn);
        getIDButton = (Button) findViewById(R.id.get_hi8_id_btn);
        getIDButton.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		// Opens the registration address from the string resources in whatever app handles
        		// ACTION_VIEW for it.
        		Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.url_register)));
        		startActivity(myIntent);
        	}
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String sid = username.getText().toString();
                if (sid.length() != 0) {
                	// Non-empty input replaces the stored id; non-digits or values past the int
                	// range leave no id, which the check below warns about. An empty field keeps
                	// whatever id was set before.
                	try {
                		User.usersid = Integer.parseInt(sid);
                	} catch (NumberFormatException e) {
                		User.usersid = null;
                	}
                }
                // The password field is copied as is, even when empty, so the check below sees
                // this attempt's value.
                User.password = password.getText().toString();
                // The id check catches an id that is not a number, since an empty field leaves
                // any earlier value in place; an empty password always blocks the login.
                if (User.usersid == null || User.password.length() == 0) {
                    if ( ContactStatus.debuging) {
                        Log.i(LOG_TAG, "Username/Password is empty");
                    }
                    buildWarningDialog(R.string.login_empty_alert, null);
                } else {
                    try {
                        // Any failure while storing the user is ignored and the login still goes
                        // ahead.
                        LocalAccessor.getInstance(Login.this).updateUser(user);
                    } catch (Exception e) {
                    }
                    doLogin();
                }
            }
        });
        // Refills the form only when the stored user has flag set and both static values exist;
        // the id is shown as its decimal string.
        if (user.flag && User.usersid != null && User.password != null) {
            username.setText(User.usersid.toString());
            password.setText(User.password);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean f = false;
        // Back does not leave the screen; it opens the exit dialog instead and reports the key as
        // handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            f = true;
            showDialog(MENU_EXIT);

        } else {
            f = super.onKeyDown(keyCode, event);
        }
        return f;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.FIRST, MENU_EXIT, 1, R.string.exit_btn);
        return true;
    }

    private void doLogin() {
        // Shown first because handler, action and timeOut all dismiss or test this dialog, so
        // every path out of doLogin relies on it being set.
        progressDialog = ProgressDialog.show(Login.this, getString(R.string.wait), getString(R.string.login_dialog_message),
                true);
        // With no network, or when login throws, control falls through to handler at the end; only
        // a login call that returns normally leaves by the early return.
        if (CheckUtils.checkNetwork(this)) {
            statusListener.initSocketClient();
            // The listener thread is created once per activity and reused by later attempts, while
            // initSocketClient runs on every attempt.
            if (statusThread == null) {
                statusThread = new Thread(statusListener);
                statusThread.start();
            }
            try {
                // Pauses the click thread for one second to give the socket time to connect; the
                // connection state is only logged, and login is sent either way.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (statusListener.isConnected()) {
                if (ContactStatus.debuging)
                    Log.w(LOG_TAG, "yes connected");
            } else {
                if (ContactStatus.debuging)
                    Log.w(LOG_TAG, "no connected");
            }
            try {
                statusListener.login(user, this);

                // Give up waiting for the login answer after 15 seconds
                final int attempt = ++attempts;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            TimeUnit.SECONDS.sleep(15);
                        } catch (InterruptedException e) {
                        }
                        // Example: attempt 1 starts at 0 s and fails, and the user retries at 10
                        // s, making attempts 2; the first timer wakes at 15 s, sees 1 against 2
                        // and does nothing, leaving the timeout to the second timer.
                        if (attempt == attempts) {
                            timeOut();
                        }
                    }
                }).start();
                return;
            } catch (Exception e) {
                if (ContactStatus.debuging)
                    Log.e(LOG_TAG, "Login failed", e);
            }
        }
        handler();
    }

    /**
     * Runs on the timer thread. The showing check skips the timeout once action or handler has
     * dismissed the dialog, and clearing the login listener keeps a late answer from reaching
     * action after the timeout alert.
     */
    private void timeOut() {
        if (progressDialog.isShowing()) {
            statusListener.setLoginListener(null);
            progressDialog.dismiss();
            // The alert is built inside handler.post so it is created on the handler's thread
            // rather than the timer thread.
            handler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Login.this);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    if (ContactStatus.debuging) {
                        Log.w(LOG_TAG, "login timeout!");
                    }
                    alert.setTitle(R.string.login_dialog_title);
                    alert.setMessage(R.string.login_timeout_alert);
                    alert.setPositiveButton(R.string.tryagain_btn, listener);
                    alert.show();
                }
            });
        }
    }

    @Override
    public void handler() {
        progressDialog.dismiss();
        super.handler();
    }

    /**
     * Callback from statusListener with the login answer: signal true opens Contacts and closes
     * this screen; otherwise signExisted picks between the already-signed-in message and the wrong
     * id or password message, both posted through handler.
     */
    public void action(boolean signal, boolean signExisted) {
        progressDialog.dismiss();
        if (signal) {
            Intent i = new Intent(Login.this, Contacts.class);
            if (ContactStatus.debuging)
                Log.i(LOG_TAG, "Login Success");
            startActivity(i);
            finish();
        } else {
            handler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Login.this);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    if (signExisted) {
                        if (ContactStatus.debuging) {
                            Log.w(LOG_TAG, "User had signed from other device");
                        } 
                        alert.setTitle(R.string.login_dialog_title);
                        alert.setMessage(R.string.login_existed_alert);
                        alert.setPositiveButton(R.string.ok_btn, listener);
                    } else {
                        if (ContactStatus.debuging) {
                            Log.w(LOG_TAG, "UserID OR Password is not correct!");  	
                        }
                        alert.setTitle(R.string.login_dialog_title);
                        alert.setMessage(R.string.login_incorrect_alert);
                        alert.setPositiveButton(R.string.tryagain_btn, listener);
                    }
                    alert.show();
                }
            });
        }
    }
}
