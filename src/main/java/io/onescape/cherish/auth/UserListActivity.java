/*
 * Lists the strings from the "ids" intent extra, one per row in list_item_forgot_id, and shows the
 * empty view when there are none. The extra is copied into a fresh list, so a missing intent or
 * extra gives the adapter an empty list rather than null.
 */
package io.onescape.cherish.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends HomeAsUpEnabledActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        ListView listView = findViewById(R.id.listView);
        TextView emptyView = findViewById(R.id.emptyView);
        List<String> list = new ArrayList<>();

        if (getIntent() != null) {
            ArrayList<String> ids = getIntent().getStringArrayListExtra("ids");

            if (ids != null) {
                list.addAll(ids);
            }
        }

        listView.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_forgot_id, list));

        // The empty message is hidden only when at least one id is present.
        emptyView.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }
}
