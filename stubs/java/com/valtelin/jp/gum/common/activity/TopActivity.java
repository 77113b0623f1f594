// Stand-in for the maker's shared library screen TopActivity, the sign-in screen: a name and a button
// that stores that user as the current one (and among the accounts signed in here), then opens the
// app's start screen. The maker's sign-in server is not reached.
package com.valtelin.jp.gum.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valtelin.jp.gum.common.Utils.SharedPreferenceUtil;
import com.valtelin.jp.gum.common.pojo.user.info.User;

import org.json.JSONArray;
import org.json.JSONException;

public class TopActivity extends Activity {
    /** JSON array of the users signed in on this device (AccountListViewActivity lists them). */
    static final String ACCOUNTS = "accounts_signed_in";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(32, 32, 32, 32);
        final EditText name = new EditText(this);
        name.setHint("Name");
        column.addView(name);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (name.getText().toString().trim().length() > 0) {
                    signIn(name.getText().toString().trim());
                }
            }
        });
        column.addView(signIn);
        setContentView(column);
    }

    private void signIn(String name) {
        SharedPreferenceUtil prefs = new SharedPreferenceUtil(this);
        try {
            JSONArray accounts = new JSONArray(prefs.get(ACCOUNTS, "[]"));
            User user = null;
            int lastId = 0;
            for (int i = 0; i < accounts.length(); i++) {
                User known = new User();
                known.parseJson(accounts.getString(i));
                lastId = Math.max(lastId, known.idUser);
                if (known.name.equals(name)) {
                    user = known;
                }
            }
            if (user == null) {
                user = new User();
                user.name = name;
                user.idUser = lastId + 1;
                accounts.put(user.asJsonString());
                prefs.set(ACCOUNTS, accounts.toString());
            }
            prefs.set("api_current_user", user.asJsonString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
