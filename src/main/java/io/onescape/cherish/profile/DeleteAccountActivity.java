/*
 * Asks the user to confirm account deletion and reports a confirmed choice to the starting
 * activity; it deletes nothing itself.
 */
package io.onescape.cherish.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;
import io.onescape.cherish.Util;

public class DeleteAccountActivity extends HomeAsUpEnabledActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        findViewById(R.id.button10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.yesNoDialog(DeleteAccountActivity.this, R.string.delete_account,
                        R.string.delete_confirm, R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a yes in the dialog sets RESULT_OK; leaving any other way returns
                        // RESULT_CANCELED, so the caller can tell confirmation apart from backing
                        // out.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }
}
