/*
 * Shows a tip dialog that starts with connect and cancel buttons and can switch to a state with
 * one cancel button and two tip texts. Every button click is forwarded to a single static
 * listener, so setOnDelayedListener must run before any click. If the listener is null at that
 * point, the click throws NullPointerException. getInstance lazily creates and caches one dialog.
 * dismiss clears that cache, so the next getInstance call builds a fresh dialog with the context
 * it is given.
 */
package app.ui.delayedtip;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dj.djmhome.R;

public class DelayedTipDialog extends Dialog {
    /**
     * This cache is set only by getInstance and cleared only by dismiss.
     */
    private static DelayedTipDialog cachedInstance;
    /**
     * The listener is static, so every instance shares it and the most recent setOnDelayedListener
     * call wins.
     */
    private static DelayedTipListener listener;
    /**
     * This field is never assigned in this class, only cleared to null by dismiss.
     */
    public static DelayedTipDialog sharedInstance;

    private Context context;
    public Button connectButton;
    public Button cancelButton;
    public Button cancelButton2;
    public TextView tipTextOne;
    public TextView tipTextTwo;
    public TextView contentText;

    public DelayedTipDialog(Context context) {
        super(context, R.style.transparentDialog);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        setContentView(inflater.inflate(R.layout.djm_dialog_ls02_delayed_tip, null));

        connectButton = findViewById(R.id.djm_btn_dialog_exit_tip_connect);
        cancelButton = findViewById(R.id.djm_btn_dialog_exit_tip_cancel);
        cancelButton2 = findViewById(R.id.djm_btn_dialog_exit_tip_cancel02);
        tipTextOne = findViewById(R.id.djm_btn_dialog_exit_tip_tv01);
        tipTextTwo = findViewById(R.id.djm_btn_dialog_exit_tip_tv02);
        contentText = findViewById(R.id.djm_btn_dialog_exit_tv_content);

        // These five calls set the starting state. onCancelTip inverts every one of them.
        connectButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton2.setVisibility(View.GONE);
        tipTextOne.setVisibility(View.GONE);
        tipTextTwo.setVisibility(View.GONE);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static listener is read when the click happens, so a listener set after
                // construction still receives it.
                DelayedTipDialog.listener.onConnect();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DelayedTipDialog.listener.onCancelClicked();
            }
        });

        // The second cancel button calls the same callback as the first, so the listener cannot
        // tell which button was pressed.
        cancelButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DelayedTipDialog.listener.onCancelClicked();
            }
        });
    }

    /**
     * The switch only goes one way. After dismiss, a new dialog from getInstance starts in the
     * connect/cancel state again.
     */
    public void onCancelTip() {
        connectButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        cancelButton2.setVisibility(View.VISIBLE);
        tipTextOne.setVisibility(View.VISIBLE);
        tipTextTwo.setVisibility(View.VISIBLE);
    }

    /**
     * The context is used only when no dialog is cached. Later calls ignore their argument and
     * return the dialog built with the first context.
     */
    public static DelayedTipDialog getInstance(Context context) {
        if (cachedInstance == null) {
            synchronized (DelayedTipDialog.class) {
                if (cachedInstance == null) {
                    cachedInstance = new DelayedTipDialog(context);
                }
            }
        }
        return cachedInstance;
    }

    public static void setOnDelayedListener(DelayedTipListener listener) {
        DelayedTipDialog.listener = listener;
    }

    public void setContent(String str) {
        this.contentText.setText(str);
    }

    @Override
    public void dismiss() {
        // Clearing the cache here is what makes the next getInstance build a new dialog instead of
        // returning this dismissed one.
        DelayedTipDialog.sharedInstance = null;
        this.context = null;
        DelayedTipDialog.cachedInstance = null;
        super.dismiss();
    }

    public interface DelayedTipListener {
        void onConnect();
        void onCancelClicked();
    }
}
