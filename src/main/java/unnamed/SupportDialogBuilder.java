/*
 * Creates the dialog in the constructor and applies each setter to it at once, unlike the platform
 * AlertDialog.Builder. So create and show return the same instance every time, and setter calls
 * made later still change that dialog. Only the message is deferred: it is stored in the
 * controller and applied when the dialog is first created.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Builds a SupportAlertDialog. */
public class SupportDialogBuilder {
    private final SupportAlertDialog dialog;

    public SupportDialogBuilder(Context context) {
        // Theme 0 lets AlertDialog resolve the context's default alert dialog theme.
        this(context, 0);
    }

    public SupportDialogBuilder(Context context, int theme) {
        dialog = new SupportAlertDialog(context, theme);
    }

    public SupportDialogBuilder setView(View view) {
        dialog.setView(view);
        return this;
    }

    public SupportDialogBuilder setTitle(CharSequence title) {
        dialog.setTitle(title);
        return this;
    }

    public SupportDialogBuilder setMessage(CharSequence message) {
        // Only stored here; SupportAlertDialog.onCreate applies it, so calls made after the dialog
        // was first shown have no visible effect.
        dialog.controller.message = message;
        return this;
    }

    public SupportDialogBuilder setIcon(int resId) {
        dialog.controller.setIcon(resId);
        return this;
    }

    public SupportDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // A null Message makes the controller use the listener overload, even when the listener is
        // also null.
        dialog.controller.setButton(DialogInterface.BUTTON_POSITIVE, text, listener, null);
        return this;
    }

    public SupportDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        dialog.controller.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener, null);
        return this;
    }

    public SupportDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        dialog.controller.setButton(DialogInterface.BUTTON_NEUTRAL, text, listener, null);
        return this;
    }

    public SupportDialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public SupportAlertDialog create() {
        // Returns the one dialog built in the constructor, so repeated calls give the same object.
        return dialog;
    }

    public SupportAlertDialog show() {
        // The first show runs onCreate, which is when the stored message is applied.
        dialog.show();
        return dialog;
    }
}
