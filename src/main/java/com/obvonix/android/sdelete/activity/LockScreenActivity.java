/*
 * A four-digit PIN keypad screen that runs in one of two modes, chosen at creation by the
 * "intentType" extra: "1" sets a new PIN, and any other value checks the stored one. All digit and
 * backspace presses go through one shared click listener, which calls updatePassword or backSpace;
 * both edit the text in passwordField. In check mode a matching PIN returns RESULT_OK with a
 * "loginSuccess" extra. In set mode the PIN must be typed twice, after which it is saved through
 * PreferenceStore and the "pref_key_security_lock" preference is turned on.
 */
package com.obvonix.android.sdelete.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import com.obvonix.android.sdelete.R;

import common.util.prefs.data.store.PreferenceStore;

public class LockScreenActivity extends AppCompatActivity {

    /**
     * Stays null until initViews runs from onCreate, and every handler reads it, so clicks and
     * onNewIntent depend on onCreate having run first.
     */
    EditText passwordField = null;
    /**
     * True means entries are compared with the saved PIN; onCreate sets it to false when
     * intentType is "1".
     */
    boolean isForUnlock = true;
    /**
     * Holds the first entry of a new PIN in set mode. Null means the next four digits are the
     * first entry; non-null means they are the confirmation.
     */
    String firstPassword;
    String secondPassword;

    //Appends the pressed digit; at 4 digits either checks the saved PIN or runs the set-and-confirm flow for a new PIN
    private void updatePassword(String text){
        String s = passwordField.getText().toString();
        // Caps the input at four digits: once the field holds four characters, a further press
        // adds nothing.
        if(s.length() < 4){
            s += text;
        }
        passwordField.setText(s);
        // Runs only at exactly four characters. Every branch below except a successful unlock or
        // set clears the field, so the next press starts a fresh PIN.
        if(s.length() == 4){
            if(isForUnlock){
                if (s.equals(PreferenceStore.load(this, "savedPassword"))) {
                    Intent output = new Intent();
                    output.putExtra("loginSuccess", true);
                    // The caller that started this activity for a result gets RESULT_OK with
                    // loginSuccess true; a wrong PIN sets no result and keeps the screen open.
                    this.setResult(RESULT_OK, output);
                    finish();
                }
                else {
                    Toast.makeText(this, "Entered PIN is incorrect", Toast.LENGTH_SHORT).show();
                    passwordField.setText("");
                }
            }
            else {
                String toastText;
                // For example, typing 1234 stores firstPassword "1234" and asks for confirmation.
                // Typing 1234 again saves the PIN, while typing 1243 resets both entries and the
                // flow starts over from the first PIN.
                if(firstPassword == null){
                    firstPassword = s;
                    passwordField.setText("");
                    toastText = "Confirm 4 digit PIN.";
                }
                else{
                    secondPassword = s;
                    passwordField.setText("");
                    if(firstPassword.equals(secondPassword)){
                        PreferenceStore.save(this, "savedPassword", s);
                        toastText = "Password lock is set.";
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();

                        // Marks the lock as enabled in the default shared preferences. apply
                        // writes asynchronously, so finish does not wait for the write to
                        // complete.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putBoolean("pref_key_security_lock", true);
                        editor.apply();

                        finish();
                        // The early return skips the shared toast at the end of the method, which
                        // has already been shown above for this case.
                        return;
                    }
                    else{
                        firstPassword = null;
                        secondPassword = null;
                        toastText = "PINs does not match. Enter new 4 digit PIN again.";
                    }
                }
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
        }
    }

    //Remove last character from password field
    private void backSpace(){
        String s = passwordField.getText().toString();

        // Guards the substring call on an empty field, where removing a character would throw.
        if(s.length() > 0){
            s = s.substring(0, s.length()-1);
        }

        passwordField.setText(s);
    }

    private void initViews(){

        passwordField = (EditText) findViewById(R.id.passwordText);

        ImageView back = (ImageView) findViewById(R.id.backSpaceBtn);

        Button button0 = (Button) findViewById(R.id.passwdBtn0);
        Button button1 = (Button) findViewById(R.id.passwdBtn1);
        Button button2 = (Button) findViewById(R.id.passwdBtn2);
        Button button3 = (Button) findViewById(R.id.passwdBtn3);
        Button button4 = (Button) findViewById(R.id.passwdBtn4);
        Button button5 = (Button) findViewById(R.id.passwdBtn5);
        Button button6 = (Button) findViewById(R.id.passwdBtn6);
        Button button7 = (Button) findViewById(R.id.passwdBtn7);
        Button button8 = (Button) findViewById(R.id.passwdBtn8);
        Button button9 = (Button) findViewById(R.id.passwdBtn9);

        button0.setOnClickListener(onClickListener);
        button1.setOnClickListener(onClickListener);
        button2.setOnClickListener(onClickListener);
        button3.setOnClickListener(onClickListener);
        button4.setOnClickListener(onClickListener);
        button5.setOnClickListener(onClickListener);
        button6.setOnClickListener(onClickListener);
        button7.setOnClickListener(onClickListener);
        button8.setOnClickListener(onClickListener);
        button9.setOnClickListener(onClickListener);
        back.setOnClickListener(onClickListener);

        GridLayout layout = (GridLayout) findViewById(R.id.buttonGridLayout);
        // Draws the launcher icon faintly behind the keypad; an alpha of 25 out of 255 is roughly
        // 10% opacity.
        Drawable d = getResources().getDrawable(R.mipmap.ic_launcher);
        d.setAlpha(25);
        layout.setBackgroundDrawable(d);
    }

    /**
     * One listener serves all ten digit buttons and the backspace image, telling them apart by
     * view id; views with other ids are ignored.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String text = "";
            switch (v.getId()) {
                case R.id.passwdBtn0:
                    text = "0";
                    updatePassword(text);
                    break;
                case R.id.passwdBtn1:
                    text = "1";
                    updatePassword(text);
                    break;
                case R.id.passwdBtn2:
                    text = "2";
                    updatePassword(text);
                    break;
                case R.id.passwdBtn3:
                    text = "3";
                    updatePassword(text);
                    break;
                case R.id.passwdBtn4:
                    text = "4";
                    updatePassword(text);
                    break;
                case R.id.passwdBtn5:
                    text = "5";
                    updatePassword(text);
                    break;
                case R.id.passwdBtn6:
                    text = "6";
                    updatePassword(text);
                    break;
                case R.id.passwdBtn7:
                    text = "7";
                    updatePassword(text);
                    break;
                case R.id.passwdBtn8:
                    text = "8";
                    updatePassword(text);
                    break;
                case R.id.passwdBtn9:
                    text = "9";
                    updatePassword(text);
                    break;
                case R.id.backSpaceBtn:
                    backSpace();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // In check mode Back does not dismiss the screen: it starts the home screen and leaves
        // this activity in place. In set mode Back closes it normally, with no new PIN saved.
        if(isForUnlock) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
        else super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and theme are set before super.onCreate and setContentView, because
        // window features must be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock_screen);

        initViews();

        String intentType = getIntent().getStringExtra("intentType");
        String s;

        // In set mode the stored PIN is overwritten with an empty string right away, before any
        // new PIN has been entered.
        if (intentType.equals("1")) {
            isForUnlock = false;
            PreferenceStore.save(this, "savedPassword", "");
            s = "Enter new 4 digit PIN.";
        } else s = "Enter PIN to open app.";

        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    //Clears the entered PIN when the activity receives a new intent
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Drops any partly typed digits when the activity is brought back with a new intent;
        // firstPassword is not reset here.
        passwordField.setText("");
    }
}
