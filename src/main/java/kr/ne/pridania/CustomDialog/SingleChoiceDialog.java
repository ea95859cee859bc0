/*
 * Wraps an AlertDialog builder that lists the items as radio choices with one preselected. A tap
 * dismisses the dialog and passes the tapped index to the callback, if one is set. Each showDlg
 * builds and shows a fresh dialog from the same builder.
 */
package kr.ne.pridania.CustomDialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import kr.ne.pridania.R;

/**
 * A titled list of choices; the chosen position is handed to the result callback.
 */
public class SingleChoiceDialog {
    public interface SelectSingleChoiceInterface {
        void notifySelectedMenu(int selectedMenu);
    }

    private final AlertDialog.Builder builder;
    /**
     * Read when a choice is tapped, so it may be set after construction but must be set before
     * that tap; without it the choice is dropped.
     */
    private SelectSingleChoiceInterface resultCallback;

    public SingleChoiceDialog(Context context, String title, ArrayList<String> items, int checkedItem) {
        builder = new AlertDialog.Builder(context, R.style.AlertDialogeTheme);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items.toArray(new String[0]), checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (resultCallback != null) {
                    resultCallback.notifySelectedMenu(which);
                }
            }
        });
    }

    public void setResultCallback(SelectSingleChoiceInterface resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void showDlg() {
        builder.show();
    }
}
