/*
 * Fills two inputs, from the menu being edited in mode 1. On save it validates them and writes to
 * DBManager: a new row with a fresh id when no menu was passed, otherwise an update of that menu's
 * id. Only a save sets RESULT_OK, so leaving by back keeps the default cancelled result.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Adds (mode 0) or edits (mode 1, the menu under "editBundle"/"editMenu") a custom site of the
 * home menu: a name and a URL. Saving returns RESULT_OK.
 */
public class AddSiteHomeMenuActivity extends BaseAppCompatActivity {
    private static final String TAG = AddSiteHomeMenuActivity.class.getSimpleName();
    private EditText siteNameInput;
    private EditText siteUrlInput;
    /**
     * Null in add mode. At save time its presence, not the mode extra, decides between insert and
     * update.
     */
    private HomeMenuModel editMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_site_home_menu);
        siteNameInput = findViewById(R.id.site_name_input);
        siteUrlInput = findViewById(R.id.site_url_input);

        if (getIntent().getIntExtra("mode", 0) == 1) {
            setTitle(R.string.menu_edit);
            // Mode 1 needs the "editBundle" extra holding "editMenu"; without the bundle this line
            // throws.
            editMenu = getIntent().getBundleExtra("editBundle").getParcelable("editMenu");
            siteNameInput.setText(editMenu.siteName);
            siteUrlInput.setText(editMenu.siteUrl);
        } else {
            setTitle(R.string.site_add);
        }

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String siteName = siteNameInput.getText().toString().trim();
                String siteUrl = siteUrlInput.getText().toString().trim();
                // Checked after trimming, so an input of only spaces counts as empty and nothing
                // is saved.
                if (siteName.isEmpty() || siteUrl.isEmpty()) {
                    Toast.makeText(AddSiteHomeMenuActivity.this, R.string.site_input_check, Toast.LENGTH_SHORT).show();
                    return;
                }
                DBManager dbManager = DBManager.getInstance(AddSiteHomeMenuActivity.this);
                if (editMenu == null) {
                    // The id is the custom-site prefix plus the current time in milliseconds,
                    // which gives each added site its own id.
                    dbManager.insertHomeMenu(HomeMenuHelper.CUSTOM_SITE_PREFIX + System.currentTimeMillis(), siteName, siteUrl);
                } else {
                    dbManager.updateHomeMenuSite(editMenu.menuId, siteName, siteUrl);
                }
                LogHelper.d(TAG, "saved site " + siteName);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
