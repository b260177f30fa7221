/*
 * Backup menu screen whose three entries each open their own activity: backup, restore or the
 * backup tutorial. The up arrow in the action bar finishes the screen.
 */
package com.lormerel.closet.backupfragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lormerel.closet.R;
import com.lormerel.closet.TrackingActivity;

public class BackupMenuActivity extends TrackingActivity {

    private TextView mBackupButton;
    private TextView mRestoreButton;
    private TextView mTutorialButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The layout must be set before findViewById; the null checks below leave an entry inert
        // if the layout lacks its id.
        setContentView(R.layout.fragment_backup);
        setTitle(getString(R.string.backup));

        mBackupButton = (TextView) findViewById(R.id.button_backup);
        mRestoreButton = (TextView) findViewById(R.id.button_restore);
        mTutorialButton = (TextView) findViewById(R.id.button_backup_tutorial);

        if(mBackupButton!=null){
            mBackupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BackupActivity opens the document picker as soon as it is created.
                    startActivity(new Intent(BackupMenuActivity.this,BackupActivity.class));
                }
            });
        }
        if(mRestoreButton!=null){
            mRestoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(BackupMenuActivity.this,RestoreActivity.class));
                }
            });
        }
        if(mTutorialButton!=null){
            mTutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(BackupMenuActivity.this,BackupTutorialActivity.class));
                }
            });
        }
    }

    //Options Menu Related
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled, but true is returned for every item, so none is
        // passed on.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

}
