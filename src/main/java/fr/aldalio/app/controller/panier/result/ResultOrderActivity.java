/*
 * Displays the result of a checkout. An extra on the launching intent picks either a success view
 * with the order number or a failure view with a message, and then one confirmation request is
 * sent through the shared BasketManager. The request's success path records purchase analytics,
 * calls reinitBasket and refreshes the customer account. Its failure path switches the screen to
 * the failure view, shows the server error in a dialog, and calls reinitBasket only once that
 * dialog's OK is tapped.
 */
package fr.aldalio.app.controller.panier.result;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.AdjustHelper;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.CompteManager;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.OpenLinkingHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.model.basket.LoaderWithSuccessAndFailureWithMessage;

/**
 * Shows the outcome of an order and sends the order confirmation request once, keeping that state
 * across recreation of the activity.
 */
public class ResultOrderActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    Context context;
    BasketManager basketManager;
    String orderID;

    RelativeLayout successView;
    TextView successTitleEditText;
    TextView successSubtitleEditText;

    LinearLayout failureView;
    TextView failureTitleEditText;
    TextView failureSubtitleEditText;

    boolean confirmationSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        this.context = this.getApplicationContext();

        basketManager = ((Aldalio)getApplication()).basketManagerGet();
        // The payment object's command ID is preferred. When it is an empty string, the basket
        // manager's numeric order ID is used instead, so the titles below always carry an order
        // number.
        orderID = basketManager.paylineObjectGet().cmdIDGet();
        if (orderID.isEmpty()) {
            orderID = String.valueOf(basketManager.orderIDGet());
        }
        setContentView(R.layout.activity_basket_result_order);
        setTitle("");
        onCreateBackButton();

        successView = (RelativeLayout) findViewById(R.id.success_view);
        successTitleEditText = (TextView) findViewById(R.id.success_title_textView);
        successSubtitleEditText = (TextView) findViewById(R.id.success_subtitle_textView);

        failureView = (LinearLayout) findViewById(R.id.failure_view);
        failureTitleEditText = (TextView) findViewById(R.id.failure_title_textView);
        failureSubtitleEditText = (TextView) findViewById(R.id.failure_subtitle_textView);

        Intent intent = getIntent();
        String extraResult = intent.getStringExtra("BasketResultOrderExtraMessage");

        // Only the exact string "BasketResultOrderSuccess" counts as success. Any other non-null
        // extra becomes the failure subtitle, and a missing extra falls back to the generic
        // failure description.
        if (extraResult != null && extraResult.equals("BasketResultOrderSuccess")) {

            successView.setVisibility(View.VISIBLE);
            failureView.setVisibility(View.GONE);

            String message = getString(R.string.messageSuccessBeforeOrderID) + " " + orderID;
            successTitleEditText.setText(message);
            successSubtitleEditText.setText(R.string.messageSuccessDescription);

        } else {

            successView.setVisibility(View.GONE);
            failureView.setVisibility(View.VISIBLE);

            failureTitleEditText.setText(R.string.messageFailure);
            if (extraResult != null) {
                failureSubtitleEditText.setText(extraResult);
            } else {
                failureSubtitleEditText.setText(R.string.messageFailureDescription);
            }

        }

        // confirmationSent is set when the request goes out and restored from the saved instance
        // state, so a recreated activity does not send the request again, even while it is pending.
        if (savedInstanceState != null) {
            confirmationSent = savedInstanceState.getBoolean("confirmationSent", false);
        }
        if(!confirmationSent){
            confirmationSent = true;
            sendConfirmation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate, or the flag is lost on recreation and the
        // request is sent again.
        outState.putBoolean("confirmationSent", confirmationSent);
    }

    private void sendConfirmation() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        basketManager.sendConfirmationRequest(new LoaderWithSuccessAndFailureWithMessage() {

            @Override
            public void success() {
                // Both calls read basketManager and run before reinitBasket below; moved after it,
                // they would read the basket in whatever state reinitBasket leaves.
                AdjustHelper.sendPurchaseEvent(basketManager.totalTTC());
                OpenLinkingHelper.Companion.sendCheckout(getApplicationContext(), basketManager, 4);
                basketManager.reinitBasket();
                confirmationSent = true;
                CompteManager.updateCompteClient(ResultOrderActivity.this);
            }

            @Override
            public void failure(String error) {
                confirmationSent = true;
                // This replaces whatever onCreate displayed, even a success view. The title is now
                // the failure prefix followed by a space and the order ID, e.g. "<prefix> 1234".
                successView.setVisibility(View.GONE);
                failureView.setVisibility(View.VISIBLE);
                String failureTitle = getString(R.string.messageFailureBeforeOrderID) + " " + orderID;
                failureTitleEditText.setText(failureTitle);
                failureSubtitleEditText.setText(R.string.messageFailureDescription);

                // The dialog is built on the activity rather than the stored application context,
                // since an AlertDialog needs an activity window.
                AlertDialog alertDialog = new AlertDialog.Builder(ResultOrderActivity.this).create();
                alertDialog.setTitle(getString(R.string.erreur));
                alertDialog.setMessage(error);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // On this path the basket is reinitialised only after the user
                                // taps OK, unlike the success path where it happens at once.
                                basketManager.reinitBasket();
                            }
                        });
                alertDialog.show();
            }
        });
    }
}
