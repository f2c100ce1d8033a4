/*
 * An AlertDialog that keeps its message in the Controller until onCreate applies it, while icon
 * and button calls pass straight through. After onCreate, Controller.messageView points at the
 * platform message view, so callers such as the tests can read the shown text.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

/** An AlertDialog whose message and buttons are set through its public controller. */
public class SupportAlertDialog extends AlertDialog {
    public final Controller controller = new Controller();

    public SupportAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate builds the layout. A message stored after onCreate has run
        // is not shown.
        if (controller.message != null) setMessage(controller.message);
        super.onCreate(savedInstanceState);
        // android.R.id.message can be found only once super.onCreate has installed the content.
        controller.messageView = findViewById(android.R.id.message);
    }

    public class Controller {
        public CharSequence message;
        /** The message's view, null until the dialog is shown. */
        public TextView messageView;

        public void setIcon(int resId) {
            SupportAlertDialog.this.setIcon(resId);
        }

        public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener, Message msg) {
            // The Message overload is used only when no listener is given. When both are null, the
            // listener overload installs a button with no listener.
            if (listener == null && msg != null) {
                SupportAlertDialog.this.setButton(which, text, msg);
            } else {
                SupportAlertDialog.this.setButton(which, text, listener);
            }
        }
    }
}
