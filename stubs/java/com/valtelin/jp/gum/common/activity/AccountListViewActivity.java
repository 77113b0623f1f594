// Stand-in for the maker's shared library screen AccountListViewActivity: lists the users signed in
// on this device (stored by TopActivity); picking one makes it the current user.
package com.valtelin.jp.gum.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valtelin.jp.gum.common.Utils.SharedPreferenceUtil;
import com.valtelin.jp.gum.common.pojo.user.info.User;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class AccountListViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferenceUtil prefs = new SharedPreferenceUtil(this);
        final List<String> users = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        try {
            JSONArray accounts = new JSONArray(prefs.get(TopActivity.ACCOUNTS, "[]"));
            for (int i = 0; i < accounts.length(); i++) {
                User user = new User();
                user.parseJson(accounts.getString(i));
                users.add(accounts.getString(i));
                names.add(user.name);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                prefs.set("api_current_user", users.get(position));
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(list);
    }
}
