/*
 * Wraps AlertDialog and Dialog creation. Each alert method shows an OK/Cancel box in which OK runs
 * the caller's listener and Cancel only closes the box. All three named list methods delegate to
 * one builder that shows a title-less dialog holding a single-column ListView.
 */
package collaboration.infrastructure.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import collaboration.infrastructure.ui.R;

/**
 * Stock dialogs. The list dialogs are returned so that the caller dismisses them from its item
 * listener; their ListView carries the item texts as its tag.
 */
public class DialogUtility {

    public static void showAlertDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
        // A null listener makes OK just close the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok, onOk)
                .setNegativeButton(R.string.alert_cancel, null)
                .show();
    }

    public static void showAlertDialog(Context context, int messageRes, DialogInterface.OnClickListener onOk) {
        // The message text is resolved first, so this overload builds the same dialog as the
        // String one.
        showAlertDialog(context, context.getString(messageRes), onOk);
    }

    /**
     * Unlike the other two overloads, this one also sets a title.
     */
    public static void showAlertDialog(Context context, int titleRes, int messageRes, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.alert_ok, onOk)
                .setNegativeButton(R.string.alert_cancel, null)
                .show();
    }

    /**
     * Choice of a photo's source (camera or album).
     */
    public static Dialog showChooseDialog(Activity activity, String[] items, AdapterView.OnItemClickListener listener) {
        return showListDialog(activity, items, listener);
    }

    /**
     * The long-press menu of a message.
     */
    public static Dialog showNewDialog(Context context, String[] items, AdapterView.OnItemClickListener listener) {
        return showListDialog(context, items, listener);
    }

    /**
     * The ways to invite a colleague (R.array.invataction).
     */
    public static Dialog showInviteAlertDialog(Activity activity, String[] items, AdapterView.OnItemClickListener listener) {
        return showListDialog(activity, items, listener);
    }

    private static Dialog showListDialog(Context context, String[] items, AdapterView.OnItemClickListener listener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        // The tag lets the item listener map a position back to its text, for example ((String[])
        // parent.getTag())[position].
        list.setTag(items);
        list.setOnItemClickListener(listener);
        dialog.setContentView(list);
        // A touch outside the dialog cancels it without calling the item listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }
}
