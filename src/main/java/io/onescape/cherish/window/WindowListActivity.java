package io.onescape.cherish.window;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;
import io.onescape.cherish.Warehouse;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the windows by name. A tap opens that window's screen, and its RESULT_OK is passed on to
 * the caller.
 */
public class WindowListActivity extends HomeAsUpEnabledActivity implements AdapterView.OnItemClickListener {

    private static final int CODE_DETAIL = 51;

    private ListView listView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        listView = findViewById(R.id.listView);
        emptyView = findViewById(R.id.emptyView);
        emptyView.setText(R.string.no_device);
        listView.setOnItemClickListener(this);

        bindView();
    }

    /**
     * Rows follow windowList order, so a row's position is the window's index.
     */
    private void bindView() {
        List<String> list = new ArrayList<>();

        if (Warehouse.getInstance().windowList != null) {
            for (WindowItem item : Warehouse.getInstance().windowList) {
                list.add(item.name);
            }
        }

        listView.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_1, list));
        emptyView.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, WindowActivity.class);
        intent.putExtra("index", position);
        startActivityForResult(intent, CODE_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_DETAIL) {
            if (resultCode == RESULT_OK) {
                // A rename or delete changed the list. The caller is told so it refreshes too.
                setResult(RESULT_OK, data);
                bindView();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
